package app.ui;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

import app.history.model.LocEntry;

/**
 * Writes the entry's location into an image's EXIF data when the image has none. Images whose
 * entry location is not yet known are counted instead.
 */
@h.k.j.a.e(c = "com.evrorio.loc.ui.ImagesFragment$tagImage$2", f = "ImagesFragment.kt", l = {}, m = "invokeSuspend")
public final class TagImageJob extends h.k.j.a.h_2 implements h.m.a.c_2 {
    public final ImagesFragment fragment;
    public final Uri uri;
    public final LocEntry tagData;

    public TagImageJob(final ImagesFragment fragment, final Uri uri, final LocEntry tagData,
                        final h.k.d completion) {
        super(2, completion);
        this.fragment = fragment;
        this.uri = uri;
        this.tagData = tagData;
    }

    @Override
    public final h.k.d<h.h_2> e(final Object value, h.k.d<?> completion) {
        h.m.b.e.e(completion, "completion");
        return new TagImageJob(fragment, uri, tagData, completion);
    }

    @Override
    public final Object c(Object scope, Object completion) {
        // Each call builds a fresh instance bound to the given completion and runs it.
        return ((TagImageJob) e(scope, (h.k.d<?>) completion)).g(h.h_2.a);
    }

    @Override
    public final Object g(Object data) {
        ParcelFileDescriptor pfd;

        c.c.a.b.a.o0(data);
        try {
            Context context = this.fragment.j0();
            h.m.b.e.d(context, "requireContext()");
            // Opened "rw" because the tags are written back into the same file.
            pfd = context.getContentResolver().openFileDescriptor(this.uri, "rw");
        } catch (SecurityException e) {
            e.printStackTrace();
            return h.h_2.a;
        } catch (FileNotFoundException e) {
            // g declares no checked exceptions, so this checked exception is rethrown unchanged
            // through sneakyThrow.
            throw sneakyThrow(e);
        }
        try {
            if (pfd != null) {
                try {
                    g.k.a.a exif = new g.k.a.a(pfd.getFileDescriptor());

                    final double[] latLong = exif.o();
                    // only images without a location get tagged
                    if (latLong == null) {
                        final LocEntry tagData1 = this.tagData;
                        // -2: the entry's location is known
                        if (tagData1.lookupdone == -2) {
                            final Double latValue = tagData1.lati;
                            h.m.b.e.c(latValue);
                            final double lat = latValue;
                            final Double lngValue = this.tagData.longi;
                            h.m.b.e.c(lngValue);
                            final double lng = lngValue;
                            exif.M(lat, lng);
                            exif.H();
                        } else {
                            ImagesFragment imagesFragment = this.fragment;
                            // Counts images left untagged because their entry's location is not
                            // yet known.
                            imagesFragment.lookupNeededCount += 1;
                        }
                    }
                } catch (Throwable t) {
                    // The same call runs with the throwable here and with null on the normal path
                    // below, even when pfd is null.
                    c.c.a.b.a.l(pfd, t);
                    throw t;
                }
            }
            c.c.a.b.a.l(pfd, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return h.h_2.a;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
