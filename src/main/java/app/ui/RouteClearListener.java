package app.ui;

import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

/**
 * Removes the route line when there is one and hides the launch button. binding is used without a
 * null check.
 */
public final class RouteClearListener implements c.c.a.a.f.a.b {
    public final RouteMapFragment rmf;

    public RouteClearListener(final RouteMapFragment rmf) {
        this.rmf = rmf;
    }

    @Override
    public final void a(final c.c.a.a.f.g.f_2 marker) {
        final c.c.a.a.f.g.d routeLine = rmf.routeLine;
        if (routeLine != null) {
            try {
                routeLine.a.remove();
            } catch (RemoteException e) {
                throw new c.c.a.a.f.g.j_2(e);
            }
        }
        final Button mapLaunch = rmf.binding.mapLaunch;
        h.m.b.e.d(mapLaunch, "binding.mapLaunch");
        mapLaunch.setVisibility(View.GONE);
    }
}
