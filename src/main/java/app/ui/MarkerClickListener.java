/*
 * Forwards marker clicks to a Kotlin function and returns its Boolean, which tells the map whether
 * the click was consumed.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class MarkerClickListener implements GoogleMap.OnMarkerClickListener {
    public final Function1<Marker, Boolean> callback;

    public MarkerClickListener(Function1<Marker, Boolean> cb) {
        callback = cb;
    }

    @Override
    public final boolean onMarkerClick(final Marker marker) {
        final Boolean handled = callback.invoke(marker);
        // A null result throws here rather than during unboxing.
        Objects.requireNonNull(handled, "invoke(...)");
        return handled;
    }
}
