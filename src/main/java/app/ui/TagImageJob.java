package app.ui;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import java.io.FileNotFoundException;

import kotlin.io.CloseableKt;

import app.history.model.LocEntry;

/**
 * Writes the entry's location into an image's EXIF data when the image has none. Images whose
 * entry location is not yet known are counted instead.
 */
public final class TagImageJob {
    public final ImagesFragment fragment;
    public final Uri uri;
    public final LocEntry tagData;

    public TagImageJob(final ImagesFragment fragment, final Uri uri, final LocEntry tagData) {
        this.fragment = fragment;
        this.uri = uri;
        this.tagData = tagData;
    }

    // Runs on the caller's thread; ImagesFragment.tagImages calls it inside its IO context.
    public final void tagImage() {
        ParcelFileDescriptor pfd;

        try {
            Context context = this.fragment.requireContext();
            // Opened "rw" because the tags are written back into the same file.
            pfd = context.getContentResolver().openFileDescriptor(this.uri, "rw");
        } catch (SecurityException e) {
            e.printStackTrace();
            return;
        } catch (FileNotFoundException e) {
            // tagImage declares no checked exceptions, so this checked exception is rethrown unchanged
            // through sneakyThrow.
            throw sneakyThrow(e);
        }
        try {
            if (pfd != null) {
                try {
                    ExifInterface exif = new ExifInterface(pfd.getFileDescriptor());

                    final double[] latLong = exif.getLatLong();
                    // only images without a location get tagged
                    if (latLong == null) {
                        final LocEntry tagData1 = this.tagData;
                        // -2: the entry's location is known
                        if (tagData1.lookupdone == -2) {
                            final Double latValue = tagData1.lati;
                            final double lat = latValue;
                            final Double lngValue = this.tagData.longi;
                            final double lng = lngValue;
                            exif.setLatLong(lat, lng);
                            exif.saveAttributes();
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
                    CloseableKt.closeFinally(pfd, t);
                    throw sneakyThrow(t);
                }
            }
            CloseableKt.closeFinally(pfd, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
