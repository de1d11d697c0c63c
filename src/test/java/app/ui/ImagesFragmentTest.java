/*
 * Robolectric tests of the geotag flow: choosing a journey in GeotagFragment, then ImagesFragment
 * finding photos taken in the journey's time window and pairing each with a located loc row.
 * MediaProvider is registered under the media authority, so the fragment's MediaStore queries,
 * file opens and write request reach an in-memory SQLite table filled by image(). ShadowDupOs is
 * installed through Config so ExifInterface can open those descriptors. Loc rows go in on a
 * separate thread before the fragment is opened, and tearDown closes the database so each test
 * gets a new one.
 */
package app.ui;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.history.model.LocEntry;
import com.evrorio.loc.R;
import com.evrorio.loc.db.LocDb;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagesFragmentTest.ShadowDupOs.class)
public class ImagesFragmentTest {
    /**
     * T is a base time in epoch milliseconds; HOUR is 3,600,000 ms. open() uses T to T+HOUR as the
     * window.
     */
    private static final long T = 1_600_000_000_000L, HOUR = 3_600_000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // MediaStore uris use the media authority, so this routes every content resolver call for
        // images to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        LocDb.companion.closeDatabase();
    }

    @Test
    public void choosingJourneyStoresThresholdAndOpensImages() throws Exception {
        // Two unlocated rows of one tag, an hour apart, form the journey offered in the dialog.
        row(1, T, null, 0);
        row(2, T + HOUR, null, 0);
        GeotagFragment geotag = new GeotagFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, geotag).commitNow();
        geotag.binding.picker.setValue(7);
        geotag.binding.confirmButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Picking the first journey must pass its first and last row times and the picker's value
        // on, and store that value in preferences.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        waitFor(() -> shown() instanceof ImagesFragment);
        Bundle args = shown().getArguments();
        assertEquals(T, args.getLong("fdates"));
        assertEquals(T + HOUR, args.getLong("tdates"));
        assertEquals(7, args.getInt("thresh"));
        assertEquals(7, ctx.getSharedPreferences("r", Context.MODE_PRIVATE).getInt("tag_threshold", 0));
    }

    @Test
    public void imageIsPairedWithNearestLocatedRowInWindow() throws Exception {
        // Row 3 at T+10 s is closest to the image at T but has no position; row 2 at T+60 s is the
        // nearest located one, ahead of row 1 at T+200 s.
        row(1, T + 200_000, 1.0, -2);
        row(2, T + 60_000, 48.1, -2);
        row(3, T + 10_000, null, 0);
        image(T);
        // Outside the T to T+HOUR window, so it is not listed.
        image(T + 3 * HOUR);
        ExifInterface located = new ExifInterface(image(T + 1_000));
        // An image that already carries GPS tags is left out of the found list.
        located.setLatLong(5, 5);
        located.saveAttributes();
        ImagesFragment f = open(true);
        waitFor(() -> header(f).equals(ctx.getString(R.string.images_will_be_tagged)));
        assertEquals(1, f.getFoundImages().size());
        assertEquals(48.1, f.getFoundImages().get(0).getSecond().lati, 0);
    }

    @Test
    public void imageWhoseRowIsNotLocatedIsCountedAsLookupNeeded() throws Exception {
        row(1, T - 600_000, null, 0);
        // Neither row has a position, so the one image needs a lookup first.
        row(2, T + 30_000, null, 1);
        image(T);
        ImagesFragment f = open(true);
        waitFor(() -> header(f).equals(ctx.getString(R.string.images_will_be_tagged)));
        f.getBinding().okButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.getLastIntentSenderRequest() != null);
        // The OK button leads to a write request whose pending intent the activity starts; the
        // test answers it as granted.
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        waitFor(() -> header(f).equals(ctx.getString(R.string.geotag_lookup_needed, 1)));
    }

    @Test
    public void noImagesShowsMessage() throws Exception {
        ImagesFragment f = open(true);
        waitFor(() -> header(f).equals(ctx.getString(R.string.no_images_journey)));
        assertEquals(View.GONE, f.getBinding().list.getVisibility());
    }

    @Test
    public void refusedPermissionShowsMessage() {
        // Permissions are not granted, so the fragment requests them; the test answers every
        // requested permission as denied.
        ImagesFragment f = open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(ctx.getString(R.string.no_read_perm), header(f));
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String header(ImagesFragment f) {
        return f.getBinding().header.startText.getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling the main looper with 10 ms real sleeps, then asserts the
        // condition.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Inserts a loc row off the main thread, as Room requires. */
    private void row(int id, long time, Double lat, int lookupdone) throws InterruptedException {
        // A plain thread started and joined, so the insert has finished before the test goes on;
        // lat fills both latitude and longitude, and a located row gets radius 500.
        Thread insert = new Thread(() -> LocDb.companion.getDatabase(ctx).locDao().insert(
                new LocEntry(id, time, "trip", 7L, 3, "262", "01", "LTE", lat, lat, lat == null ? null : 500.0, lookupdone)));
        insert.start();
        insert.join();
    }

    /** Writes a JPEG under DCIM and lists it in the media provider; returns its path. */
    private String image(long taken) throws Exception {
        // The file name is the taken time; a 4 by 4 bitmap compressed to JPEG gives a file
        // ExifInterface can read and write.
        File file = new File(ctx.getCacheDir(), "DCIM/" + taken + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    private ImagesFragment open(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        }
        ImagesFragment f = new ImagesFragment();
        Bundle args = new Bundle();
        args.putLong("fdates", T);
        args.putLong("tdates", T + HOUR);
        args.putInt("thresh", 5);
        f.setArguments(args);
        // commitNow creates the fragment synchronously, so its binding is there when open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f;
    }

    /** Host stand-in for MediaStore: image rows in SQLite, files opened from their paths. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes an in-memory database, new for each provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text, _display_name text, date_added integer, datetaken integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and order pass straight through, so the fragment's own query
            // decides which rows match.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The returned uri ends with the new row id, which openFile reads back.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            // The content uri's last segment is the image row id, used to find the stored file
            // path.
            try (Cursor c = db.rawQuery("select _data from images where _id = ?", new String[] {uri.getLastPathSegment()})) {
                c.moveToFirst();
                // The mode string, such as r or rw, is turned into open flags.
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The write request: a pending intent for the user's consent. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            // The pending intent is returned under the key result; the activity then starts it as
            // an intent sender, which the lookup test answers.
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Host stand-in: Robolectric's Os.dup gives null; ExifInterface only reads here, so the same descriptor serves. */
    @Implements(android.system.Os.class)
    public static class ShadowDupOs {
        /**
         * Returns the same descriptor instead of a duplicate.
         */
        @Implementation
        protected static FileDescriptor dup(FileDescriptor fd) {
            return fd;
        }
    }
}
