/*
 * Robolectric tests of the history screen inside MainActivity. Each test inserts loc rows through
 * LocDao on a worker thread, builds the activity and turns the pager to page 2, then drives the
 * list through clicks, popup menus and dialogs. waitFor advances the main looper until a condition
 * holds, so the fragment's background work can finish. Results are checked in the database through
 * the same dao, or in the bound views. setUp closes any open database before fetching the dao, and
 * tearDown destroys the activity and closes the database, so each test starts from its own
 * database instance.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.history.model.HistoryChildRow;
import app.history.model.LocDao;
import app.history.model.LocEntry;
import app.location.DateRangeFormatter;

import com.evrorio.loc.MainActivity;
import com.evrorio.loc.R;
import com.evrorio.loc.db.LocDb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
    /**
     * One hour in milliseconds, 3,600,000, used to place rows relative to t0.
     */
    private static final long HOUR = 3600_000L;
    private Application app;
    private LocDao dao;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HistoryFragment fragment;
    private long t0;
    /**
     * Id of the first alpha row; rows() stores it as the second alpha row's lookupdone, and the
     * tests check getLookupCount(first) after deletes.
     */
    private int first;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // no network: the rows keep their lookup state
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // work a finished test left running may have opened its own database again
        LocDb.companion.closeDatabase();
        // The dao is fetched after the close above, so it belongs to a newly opened database.
        dao = LocDb.companion.getDatabase(app).locDao();
        // Hour, minute and second are fixed but the millisecond field keeps the current instant's
        // value; every offset used stays well inside the day boundaries, so only the seconds are
        // exact.
        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.MARCH, 10, 9, 0, 0);
        t0 = cal.getTimeInMillis();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        LocDb.companion.closeDatabase();
    }

    /**
     * Every row shares one cell and one located position (55.75, 37.6, radius 0.25); only tag,
     * time and lookupdone differ. The generated id is narrowed to int.
     */
    private int row(String tag, long time, int lookupdone) {
        return io(() -> (int) dao.insert(new LocEntry(0, time, tag, 1234L, 56, "250", "01", "LTE",
                55.75, 37.6, 0.25, lookupdone)));
    }

    /** Room refuses the main thread. */
    private static <T> T io(Callable<T> call) {
        // A fresh single-thread executor runs the call and get() blocks until it finishes, so the
        // caller sees the database state afterwards; any failure becomes an AssertionError, which
        // lets waitFor lambdas call io without checked exceptions.
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** alpha: two located rows on one day (the first with a reference row), one the next day; beta: one row. */
    private void rows() {
        // alpha gets four rows at t0, t0+30 min (pointing at the first), t0+1 h and t0+24 h, so
        // its card shows 4 entries spanning t0 to t0+24 h; beta has one row at t0+48 h.
        first = row("alpha", t0, -2);
        row("alpha", t0 + HOUR / 2, first);
        row("alpha", t0 + HOUR, -2);
        row("alpha", t0 + 24 * HOUR, -2);
        row("beta", t0 + 48 * HOUR, -2);
    }

    private void open() {
        // setup() runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ViewPager2) activity.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        // The lambda assigns fragment as a side effect; the wait also requires a binding, which
        // exists only once the fragment's view is created.
        waitFor(() -> (fragment = find(activity.getSupportFragmentManager())) != null
                && fragment.getBinding() != null);
    }

    /**
     * Depth-first search through each fragment and its child manager, since the history fragment
     * may sit below another fragment.
     */
    private static HistoryFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof HistoryFragment) return (HistoryFragment) f;
            HistoryFragment child = find(f.getChildFragmentManager());
            if (child != null) return child;
        }
        return null;
    }

    /**
     * Up to 300 rounds, each advancing the main looper by 20 ms and sleeping 5 ms of real time so
     * worker threads can progress; fails after that.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }

    private RecyclerView list() {
        return fragment.getBinding().historyList;
    }

    /**
     * Robolectric does no layout on its own, so the list is measured and laid out at a fixed 480
     * by 4000 pixels; the tall height makes every card and child bind, otherwise the view holder
     * lookup returns null.
     */
    private View item(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Only parent cards carry p_tag, so child rows are skipped; the position is recomputed each
     * time because renames, expands and deletes move cards.
     */
    private int card(String tag) {
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        for (int i = 0; i < list().getAdapter().getItemCount(); i++)
            if (item(i).findViewById(R.id.p_tag) != null && text(item(i), R.id.p_tag).equals(tag)) return i;
        throw new AssertionError("no card " + tag);
    }

    /** Opens the options menu at position of the list and picks menuId. */
    private void menu(int position, int buttonId, int menuId) {
        item(position).findViewById(buttonId).performClick();
        ListView menu = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == menuId) {
                menu.performItemClick(null, i, i);
                return;
            }
        fail("no menu item");
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Fills the tag field of the latest dialog and presses its positive button.
     */
    private void renameTo(String tag) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.tag_name)).setText(tag);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Two cards alone give two items, so a count above two means the children of the clicked card
     * have been inserted below it.
     */
    private int expand(String tag) {
        int position = card(tag);
        item(position).performClick();
        waitFor(() -> list().getAdapter().getItemCount() > 2);
        return position;
    }

    @Test
    public void cardsShowCountsAndRangesAndOpenToDatedChildren() {
        rows();
        open();
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);
        View alpha = item(card("alpha"));
        assertEquals("4 entries", text(alpha, R.id.p_n));
        kotlin.Pair<String, String> range = DateRangeFormatter.formatRange(app, t0, t0 + 24 * HOUR);
        assertEquals(range.getFirst(), text(alpha, R.id.p_from));
        assertEquals(range.getSecond(), text(alpha, R.id.p_to));
        assertEquals("1 entry", text(item(card("beta")), R.id.p_n));

        int position = expand("alpha");
        // Two cards plus three children: the row pointing at the first is not listed on its own.
        assertEquals(5, list().getAdapter().getItemCount());
        String day = android.text.format.DateFormat.getMediumDateFormat(app).format(t0);
        assertEquals(day, text(item(position + 1), R.id.c_date));
        // A child on the same day as the one above shows an empty date; the next child, a day
        // later, shows one.
        assertEquals("", text(item(position + 2), R.id.c_date));
        assertTrue(text(item(position + 3), R.id.c_date).length() > 0);

        item(card("alpha")).performClick();
        waitFor(() -> list().getAdapter().getItemCount() == 2);

        // a year on, on the same day of the year: a new day, so it shows its date
        row("beta", t0 + (48 + 366 * 24) * HOUR, -2);
        position = expand("beta");
        assertTrue(text(item(position + 2), R.id.c_date).length() > 0);
    }

    @Test
    public void tagMenuRenamesExportsAndDeletes() throws Exception {
        rows();
        open();
        menu(card("beta"), R.id.p_options, R.id.menu_change_tag);
        renameTo("gamma");
        // Done once the renamed tag has the one beta row.
        waitFor(() -> io(() -> dao.getLookupsForTag("gamma").size() == 1));

        menu(card("alpha"), R.id.p_options, R.id.menu_export_kml);
        assertEquals("alpha", fragment.getPendingExportTag());
        File file = new File(app.getFilesDir(), "alpha.kml");
        assertTrue(file.createNewFile());
        // Answers the pending export as if a document had been picked, with request code 10 and
        // the prepared file's uri; the closing tag marks the write as finished.
        fragment.onActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> file.length() > 0 && read(file).contains("</kml>"));
        String kml = read(file);
        assertEquals(4, kml.split("<Placemark").length - 1);
        assertTrue(kml.contains("<Style id=\"start\">") && kml.contains("<Style id=\"end\">"));
        assertTrue(kml.contains("<styleUrl>#start</styleUrl>") && kml.contains("<styleUrl>#mid</styleUrl>"));
        // KML writes coordinates longitude first.
        assertTrue(kml.contains("<LineString>") && kml.contains("37.6,55.75"));

        menu(card("alpha"), R.id.p_options, R.id.menu_delete_confirm);
        // The referencing row is gone as well once the first row's lookup count is zero.
        waitFor(() -> io(() -> dao.getLookupsForTag("alpha").isEmpty() && dao.getLookupCount(first) == 0));
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void entryMenuShowsDetailsChangesTagAndDeletes() {
        rows();
        open();
        int position = expand("alpha");
        menu(position + 1, R.id.c_options, R.id.menu_details);
        // The dialog may first appear without its final text, so the wait also needs the message
        // to start with MCC.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && message().startsWith("MCC"));
        String details = message();
        // Entries: 2 counts the first row together with the row pointing at it.
        assertTrue(details, details.contains("MCC: 250") && details.contains("CellId: 1234")
                && details.contains("Entries: 2") && details.contains("Latitude: 55.75"));

        menu(position + 2, R.id.c_options, R.id.menu_change_tag);
        renameTo("solo");
        waitFor(() -> io(() -> dao.getLookupsForTag("solo").size() == 1));

        // The card position is looked up again because the rename added a solo card.
        menu(card("alpha") + 1, R.id.c_options, R.id.menu_delete_confirm);
        waitFor(() -> io(() -> dao.getLocById(first) == null && dao.getLookupCount(first) == 0));
    }

    @Test
    public void tapOpensRouteMapOrExplainsAnUnlocatedRow() {
        rows();
        // An alpha row at t0+25 h that was never looked up becomes the fourth child, at
        // position+4.
        row("alpha", t0 + 25 * HOUR, 0);
        open();
        int position = expand("alpha");
        item(position + 4).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.not_resolved), message());

        item(position + 1).performClick();
        // Tapping a located child replaces the content with RouteMapFragment; its arguments carry
        // the tag's points, the first being the first row.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof RouteMapFragment);
        Fragment map = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        Parcelable[] points = map.getArguments().getParcelableArray("historyChildArray");
        assertEquals(first, ((HistoryChildRow) points[0]).rowId);
        assertEquals("alpha", map.getArguments().getString("tag"));
    }

    @Test
    public void emptyDatabaseShowsNoJourneys() {
        open();
        // The check waits for the summaries to be delivered at least once, so the empty state is
        // the loaded one.
        waitFor(() -> fragment.getVm().getTagSummaries().getValue() != null);
        assertEquals(app.getString(R.string.no_journeys), text(fragment.getBinding().getRoot(), R.id.header));
        assertEquals(View.GONE, list().getVisibility());
    }
}
