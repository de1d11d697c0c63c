/*
 * Robolectric tests that drive MainActivity and its MainFragment end to end: the bottom tabs and
 * pager, the restore menu's file picker, the rate prompt and the VIEW-intent link handoff. Each
 * test builds a fresh activity through launch, which runs the whole lifecycle and then drains the
 * main looper so posted work has run before any assertion. Results that arrive from a background
 * coroutine are awaited with waitForText, which alternates looper idling with short sleeps, while
 * findText walks the view tree depth first. The rate-prompt tests write shared preferences before
 * launching, because the test expects the prompt decision to be made at start-up.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.evrorio.loc.MainActivity;
import com.evrorio.loc.R;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /**
     * setup() moves the activity through create, start, postCreate, resume and visible. The idle
     * afterwards runs whatever those steps posted to the main looper, such as fragment
     * transactions, so callers see the settled screen.
     */
    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until a TextView shows the text, for work that comes back from a background coroutine. */
    private static TextView waitForText(Activity activity, String text) throws InterruptedException {
        // Each of up to 500 rounds idles the looper and then sleeps 10 ms, so the wait lasts
        // roughly five seconds. The sleep gives the background thread time to post its result, and
        // a timeout returns null so callers can assert on it.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = findText(activity.getWindow().getDecorView(), text);
            if (found != null) return found;
            Thread.sleep(10);
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        // contentEquals compares against the CharSequence, so styled or spanned text still matches
        // the plain string. The first match in depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void opensWithThreeTabsOnTrackAndTabTapChangesPage() {
        MainActivity activity = launch();
        BottomNavigationView nav = activity.findViewById(R.id.tabs);
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        // The three menu items and three pages must match one to one, since a tab tap selects a
        // page by position.
        assertEquals(3, nav.getMenu().size());
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(R.id.nav_track, nav.getSelectedItemId());
        // Page 1 belongs to the track tab, so the app opens on the middle page rather than the
        // first.
        assertEquals(1, pager.getCurrentItem());

        nav.findViewById(R.id.nav_history).performClick();
        // The tab tap is handled through the main looper, and without this idle the pager would
        // still report the old page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // The pager's fragments are children of the fragment placed in android.R.id.content, so
        // HistoryFragment is looked up in that fragment's child manager.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getChildFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof HistoryFragment));
    }

    @Test
    public void restoreOfFileThatIsNotSqliteShowsItsMessage() throws Exception {
        MainActivity activity = launch();
        File notDb = new File(activity.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notDb)) {
            out.write("just some text, not a database".getBytes());
        }
        BottomAppBar bar = activity.findViewById(R.id.app_bar);
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The menu handler is called directly instead of clicking the bottom bar, and the picker
        // it launches for a result is then taken from the shadow.
        fragment.onMenuItemClick(bar.getMenu().findItem(R.id.menu_restore));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        // Returning a file Uri as RESULT_OK runs the restore path. Plain text bytes are not a
        // SQLite database, so the test expects the restore error message, which appears only after
        // the background check finishes.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notDb)));
        assertNotNull(waitForText(activity, activity.getString(R.string.restore_hey_wtf)));
    }

    @Test
    public void ratePromptShowsAndItsActionStoresNeverAgain() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE);
        // The test expects an entry_count of 20, with a first-launch time 1 ms after the epoch, to
        // bring up the prompt. commit writes synchronously, so launch reads these values.
        prefs.edit().putInt("entry_count", 20).putLong("date_firstlaunch", 1L).commit();
        MainActivity activity = launch();

        assertNotNull(waitForText(activity, activity.getString(R.string.rate_msg)));
        // Pressing the rate action must both store dontshowagain and start an activity with a
        // market Uri.
        waitForText(activity, activity.getString(R.string.rate_action)).performClick();
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void ratePromptWaitsForEnoughEntriesAndComesSoonerAfterRemindLater() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE);
        // With 15 entries the prompt stays hidden, yet setting remindmelater on the same count
        // makes the next launch show it. So remind-later lowers the threshold.
        prefs.edit().putInt("entry_count", 15).putLong("date_firstlaunch", 1L).commit();
        MainActivity activity = launch();
        // This uses findText rather than waitForText, because absence is checked once, right after
        // launch, without waiting.
        assertNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.rate_msg)));

        prefs.edit().putBoolean("remindmelater", true).commit();
        activity = launch();
        assertNotNull(waitForText(activity, activity.getString(R.string.rate_msg)));
    }

    @Test
    public void viewIntentReachesUriLiveDataAndIsConsumed() {
        Uri link = Uri.parse("https://tracker-share.example/c29tZXRoaW5n");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).create();
        // After create alone, the activity has already put the VIEW intent's Uri into
        // intentLiveData, before any observer runs.
        assertEquals(link, controller.get().intentLiveData.getValue());

        controller.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the activity is resumed and the looper idled, an observer has taken the Uri and
        // reset the value to null, so the link is handled only once.
        assertNull(controller.get().intentLiveData.getValue());

        // after recreation a new link goes the same way
        controller.recreate();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().intentLiveData.getValue());
    }
}
