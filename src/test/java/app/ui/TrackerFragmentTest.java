/*
 * Robolectric tests of TrackerFragment, the panel that starts and stops tracking inside
 * MainActivity. setUp grants fine location and turns location mode on before launching, then finds
 * the fragment with a recursive search of nested fragment managers. submit drives the start path
 * through the tag dialog: the picker value becomes the interval, and the trimmed tag goes both to
 * LocService and to preferences "r". share clicks the status container and waits for either a
 * chooser intent or the no_signal snackbar, because the latest row is read off the main thread.
 * Rows are inserted from background threads, and tearDown closes the shared database.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.history.model.LocEntry;
import app.ui.binding.PickerPanelBinding;

import com.evrorio.loc.LocService;
import com.evrorio.loc.MainActivity;
import com.evrorio.loc.R;
import com.evrorio.loc.db.LocDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackerFragmentTest {
    private Application app;
    private MainActivity activity;
    private TrackerFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both the permission and the location mode are set before the activity is built, so it
        // starts with location already available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment may sit in a child fragment manager, hence the recursive search rather than
        // a lookup by id.
        fragment = find(activity.getSupportFragmentManager());
        assertNotNull(fragment);
    }

    @After
    public void tearDown() {
        LocDb.companion.closeDatabase();
    }

    private static TrackerFragment find(FragmentManager fm) {
        // The search is depth first: it checks each fragment, then that fragment's child manager,
        // and returns the first match.
        for (Fragment f : fm.getFragments()) {
            if (f instanceof TrackerFragment) return (TrackerFragment) f;
            TrackerFragment child = find(f.getChildFragmentManager());
            if (child != null) return child;
        }
        return null;
    }

    /** Opens the tag dialog with the tracker button, types the tag and presses OK. */
    private void submit(String tag, int interval) {
        // The picker value is the interval handed to the service, and it is set before the button
        // click opens the dialog.
        fragment.getBinding().picker.setValue(interval);
        fragment.getBinding().actionButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.tag_name)).setText(tag);
        // The idle runs work posted by the OK handler, such as showing a snackbar, before the
        // caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private boolean snackbarShows(int resId) {
        // Snackbars are looked for only inside coordinator_for_snackbar, and only by their exact
        // text.
        return shows(activity.findViewById(R.id.coordinator_for_snackbar), app.getString(resId));
    }

    /** Runs the share coroutine, which reads the database off the main thread, to its end. */
    private Intent share() throws InterruptedException {
        fragment.getBinding().container.performClick();
        // The loop runs up to 200 rounds of 10 ms. null comes back both when no_signal shows and
        // on timeout, so callers check the snackbar separately.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null || snackbarShows(R.string.no_signal)) return started;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void startThroughDialogStartsServiceWithTagAndInterval() {
        // The surrounding spaces check that the tag is trimmed before use.
        submit(" trip ", 3);

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocService.class.getName(), service.getComponent().getClassName());
        assertEquals("trip", service.getStringExtra("tag"));
        assertEquals(3, service.getIntExtra("track_interval", -1));
        PickerPanelBinding b = fragment.getBinding();
        // The button's tag holds the running state: true while tracking and false otherwise.
        assertEquals(true, b.actionButton.getTag());
        assertEquals(app.getString(R.string.stop_tracking), b.actionButton.getText().toString());
        assertEquals(View.GONE, b.picker.getVisibility());
        assertEquals(View.VISIBLE, b.container.getVisibility());
        assertEquals("trip", app.getSharedPreferences("r", Context.MODE_PRIVATE).getString("tag", null));
    }

    @Test
    public void emptyTagOrZeroIntervalStartsNothing() {
        // A blank tag and a zero interval are each refused with their own snackbar. The button
        // stays in start mode, so the second submit reopens the dialog.
        submit("   ", 5);
        assertTrue(snackbarShows(R.string.no_text));
        submit("trip", 0);
        assertTrue(snackbarShows(R.string.low_time_interval));

        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(false, fragment.getBinding().actionButton.getTag());
        assertNull(app.getSharedPreferences("r", Context.MODE_PRIVATE).getString("tag", null));
    }

    @Test
    public void stopSendsBroadcastAndResetsUi() {
        submit("trip", 3);
        // A second click on the action button, now in stop mode, stops tracking without opening a
        // dialog.
        fragment.getBinding().actionButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        boolean sent = false;
        // Any recorded broadcast with the stop action counts, since other broadcasts may have been
        // sent as well.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            sent |= "com.evrorio.loc.stop".equals(i.getAction());
        assertTrue(sent);
        PickerPanelBinding b = fragment.getBinding();
        assertEquals(false, b.actionButton.getTag());
        assertEquals(app.getString(R.string.start_tracking), b.actionButton.getText().toString());
        assertEquals(View.VISIBLE, b.picker.getVisibility());
        assertEquals(View.GONE, b.container.getVisibility());
    }

    @Test
    public void shareOffersMapsLinkOfLocatedLatestRow() throws InterruptedException {
        LocEntry entry = new LocEntry();
        entry.tag = "trip";
        entry.time = 1000L;
        entry.lati = 1.5;
        entry.longi = 2.5;
        // With lookupdone at -2 and coordinates set, the test expects the share text to carry a
        // maps query built from lati and longi, here 1.5 and 2.5.
        entry.lookupdone = -2;
        Thread insert = new Thread(() -> LocDb.companion.getDatabase(app).locDao().insert(entry));
        insert.start(); // Room refuses the main thread
        insert.join();
        // Sharing reads the rows for the tag stored under "tag" in preferences "r".
        app.getSharedPreferences("r", Context.MODE_PRIVATE).edit().putString("tag", "trip").commit();

        Intent chooser = share();
        assertNotNull(chooser);
        // share returns the chooser, and the actual send intent is wrapped in the chooser's
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_found_text, "https://maps.google.com/maps?q=1.5,2.5"),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // a later row not located yet: its cell link, all on one line
        entry.time = 2000L;
        entry.lookupdone = 0;
        // The same entry object is inserted again with the later time, so it becomes the newest
        // row for the tag.
        insert = new Thread(() -> LocDb.companion.getDatabase(app).locDao().insert(entry));
        insert.start();
        insert.join();
        String text = ((Intent) share().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The not-found text is checked only by its prefix, up to the link host, and it must stay
        // on a single line.
        assertTrue(text, text.startsWith(app.getString(R.string.share_not_found_text, "tracker-share.example/")));
        assertFalse(text, text.contains("\n"));
    }

    @Test
    public void shareWithoutRowShowsNoSignal() throws InterruptedException {
        app.getSharedPreferences("r", Context.MODE_PRIVATE).edit().putString("tag", "trip").commit();
        // With the tag set but no rows stored, sharing starts nothing and shows no_signal.
        assertNull(share());
        assertTrue(snackbarShows(R.string.no_signal));
    }
}
