package app.ui;

import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import java.util.Objects;

/**
 * Removes the selection circle when there is one and hides the launch button. binding is used without a
 * null check.
 */
public final class RouteClearListener implements GoogleMap.OnInfoWindowCloseListener {
    public final RouteMapFragment rmf;

    public RouteClearListener(final RouteMapFragment rmf) {
        this.rmf = rmf;
    }

    @Override
    public final void onInfoWindowClose(final Marker marker) {
        final Circle selectionCircle = rmf.selectionCircle;
        if (selectionCircle != null) {
            selectionCircle.remove();
        }
        final Button mapLaunch = rmf.binding.mapLaunch;
        Objects.requireNonNull(mapLaunch, "binding.mapLaunch");
        mapLaunch.setVisibility(View.GONE);
    }
}
