package app.location;

import com.evrorio.loc.LocService;

/**
 * Asks the service for a cell location update, passing false.
 */
public final class PollRunnable implements Runnable {
    public final LocService service;

    public PollRunnable(LocService locService) {
        this.service = locService;
    }

    @Override
    public final void run() {
        LocService.Companion.updateCellLocations(this.service, false);
    }
}
