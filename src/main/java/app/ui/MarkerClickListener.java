package app.ui;

/**
 * Passes marker clicks to the callback.
 */
public final class MarkerClickListener implements c.c.a.a.f.a.c_2 {
    public final h.m.a.b callback;

    public MarkerClickListener(h.m.a.b cb) {
        callback = cb;
    }

    @Override
    public final boolean a(final c.c.a.a.f.g.f_2 marker) {
        // The result is cast to boolean, so a null or non-Boolean result throws.
        final Object obj = callback.e(marker);
        h.m.b.e.d(obj, "invoke(...)");
        return (boolean) obj;
    }
}
