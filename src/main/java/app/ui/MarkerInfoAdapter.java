package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds marker info views in code.
 */
public final class MarkerInfoAdapter implements c.c.a.a.f.a.a_2 {
    public final RouteMapFragment fragment;

    public MarkerInfoAdapter(RouteMapFragment rmf) {
        fragment = rmf;
    }

    @Override
    public final View b(final c.c.a.a.f.g.f_2 marker) {
        h.m.b.e.e(marker, "marker");
        final LinearLayout linearLayout = new LinearLayout(fragment.i());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView title = new TextView(fragment.i());
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        String titleText;
        try {
            titleText = marker.a.getTitle();
        } catch (RemoteException e) {
            throw new c.c.a.a.f.g.j_2(e);
        }
        title.setText(titleText);
        linearLayout.addView(title);

        String snippetText;
        try {
            snippetText = marker.a.K();
        } catch (RemoteException e) {
            throw new c.c.a.a.f.g.j_2(e);
        }
        if (snippetText != null) {
            final TextView snippet = new TextView(fragment.i());
            snippet.setTextColor(Color.GRAY);
            snippet.setGravity(Gravity.CENTER);
            String snippetValue;
            try {
                snippetValue = marker.a.K();
            } catch (RemoteException e) {
                throw new c.c.a.a.f.g.j_2(e);
            }
            snippet.setText(snippetValue);
            linearLayout.addView(snippet);
        }

        return linearLayout;
    }

    @Override
    public final View a(final c.c.a.a.f.g.f_2 arg0) {
        h.m.b.e.e(arg0, "arg0");
        return null;
    }
}
