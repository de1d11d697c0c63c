/*
 * Builds the info-window contents for a marker from the fragment's context: a vertical layout with
 * a bold black centred title and, only when the marker has a snippet, a grey centred snippet below
 * it.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Objects;

public final class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
    public final RouteMapFragment fragment;

    public MarkerInfoAdapter(RouteMapFragment rmf) {
        fragment = rmf;
    }

    @Override
    public final View getInfoContents(final Marker marker) {
        Objects.requireNonNull(marker, "marker");
        // New views are built on every call; nothing is reused between markers.
        final LinearLayout linearLayout = new LinearLayout(fragment.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView title = new TextView(fragment.getContext());
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(marker.getTitle());
        linearLayout.addView(title);

        // Markers without a snippet get a one-line window holding just the title.
        if (marker.getSnippet() != null) {
            final TextView snippet = new TextView(fragment.getContext());
            snippet.setTextColor(Color.GRAY);
            snippet.setGravity(Gravity.CENTER);
            snippet.setText(marker.getSnippet());
            linearLayout.addView(snippet);
        }

        return linearLayout;
    }

    @Override
    public final View getInfoWindow(final Marker marker) {
        Objects.requireNonNull(marker, "marker");
        // Returning null keeps the map's default window frame, which then calls getInfoContents
        // for the inner view.
        return null;
    }
}
