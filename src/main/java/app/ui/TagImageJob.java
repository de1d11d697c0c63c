package app.ui;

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
            // Opened "rw" because the tags are written back into the same file.
            pfd = this.fragment.requireContext().getContentResolver().openFileDescriptor(this.uri, "rw");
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
                        // -2: the entry's location is known
                        if (this.tagData.lookupdone == -2) {
                            exif.setLatLong(this.tagData.lati, this.tagData.longi);
                            exif.saveAttributes();
                        } else {
                            // Counts images left untagged because their entry's location is not
                            // yet known.
                            this.fragment.lookupNeededCount += 1;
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
