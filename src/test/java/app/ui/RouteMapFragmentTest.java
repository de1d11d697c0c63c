/*
 * Robolectric tests of RouteMapFragment, which plots an array of HistoryChildRow points passed in
 * its arguments. open builds a bare activity, replaces android.R.id.content with the fragment on
 * the back stack, idles the looper and takes the GoogleMap from the child map fragment. The tests
 * then inspect that map's markers, polylines, circles and camera fields. Points come from row,
 * which spaces them one minute and 0.1 degree apart so that markers and bounds are predictable.
 * One test also fills the Room database from a background thread so the route button can load a
 * whole tagged route, and tearDown closes the shared database after each test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.history.model.HistoryChildRow;
import app.history.model.LocEntry;

import com.evrorio.loc.R;
import com.evrorio.loc.db.LocDb;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RouteMapFragmentTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86_400_000L;
    /**
     * A fixed base time in epoch milliseconds; every row time is an offset from it.
     */
    private static final long T0 = 1_600_000_000_000L;
    private AppCompatActivity activity;
    private RouteMapFragment fragment;
    private GoogleMap map;

    @After
    public void tearDown() {
        // Closing the shared LocDb instance keeps the next test from reusing a database opened for
        // an earlier application.
        LocDb.companion.closeDatabase();
    }

    private static HistoryChildRow row(int i, Long toTime) {
        // Row i gets id i+1, a time of T0 plus i minutes, and coordinates 52.0+i/10.0 and
        // 13.0+i/10.0, so row(1) sits at 52.1, 13.1. The 0.5 value shows up in the tests as a 500
        // m radius.
        return new HistoryChildRow(i + 1, T0 + i * 60_000L, -2, 52.0 + i / 10.0, 13.0 + i / 10.0, 0.5, toTime);
    }

    /** Opens the map as the history list does: replace android.R.id.content, add to the back stack. */
    private void open(String tag, HistoryChildRow... rows) {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("historyChildArray", rows);
        bundle.putString("tag", tag);
        fragment = new RouteMapFragment();
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        // A fragment that pops itself, as it does with no rows, has no view and no map fragment to
        // query.
        if (fragment.getView() == null)
            return;
        SupportMapFragment mapFragment =
                (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        // The test reads map as soon as open returns, so it depends on this callback running
        // before getMapAsync returns.
        mapFragment.getMapAsync(m -> map = m);
    }

    private boolean sameIcon(Marker marker, int drawable) {
        // Marker icons are compared pixel by pixel with Bitmap.sameAs, against an icon that the
        // fragment builds fresh for the same drawable.
        return marker.icon.bitmap.sameAs(fragment.createMarkerIcon(drawable).bitmap);
    }

    @Test
    public void threeRowsDrawFlagsLineCameraAndSelectFirst() {
        open(null, row(0, null), row(1, null), row(2, null));

        assertEquals(3, map.markers.size());
        Marker first = map.markers.get(0), middle = map.markers.get(1), last = map.markers.get(2);
        assertTrue(sameIcon(first, R.drawable.ic_flag_green));
        assertFalse(sameIcon(first, R.drawable.ic_flag_red));
        assertTrue(sameIcon(middle, R.drawable.ic_circle));
        assertTrue(sameIcon(last, R.drawable.ic_flag_red));
        // Circle markers are anchored at their vertical centre, while the red flag is anchored at
        // 0.9, near its bottom edge.
        assertEquals(0.5f, middle.anchorV, 0f);
        assertEquals(0.9f, last.anchorV, 0f);
        assertEquals(3, map.polylines.get(0).getPoints().size());
        assertEquals(52.1, ((HistoryChildRow) middle.getTag()).lati, 0);
        // fitted to the points, widened by the first row's 500 m each way
        LatLngBounds bounds = map.camera.bounds;
        // Worked numbers: the northeast corner is the last point, 52.2 and 13.2. The southwest
        // corner is the first point, 52.0, pushed 0.00445 degrees further south for the 500 m
        // radius, and west of 13.0 as well.
        assertEquals(52.0 - 0.00445, bounds.southwest.latitude, 1e-9);
        assertEquals(52.2, bounds.northeast.latitude, 1e-9);
        assertTrue(bounds.southwest.longitude < 13.0);
        assertEquals(13.2, bounds.northeast.longitude, 1e-9);
        assertEquals(50, map.camera.padding);
        // a short route shows the first marker's time label, selected with its circle
        assertTrue(first.infoWindowShown);
        assertFalse(first.getTitle().isEmpty());
        assertEquals("", last.getTitle());
        assertSame(first, fragment.selectedMarker);
        assertEquals(500.0, map.circles.get(0).radius, 1e-9);
        // Without a tag there is no route to load, so both the route button and the title stay
        // hidden.
        assertEquals(View.GONE, fragment.binding.mapRoute.getVisibility());
        assertEquals(View.GONE, fragment.binding.mapTitle.getVisibility());
    }

    @Test
    public void markerTapAddsCircleAndLaunchSendsGeoUntilInfoWindowCloses() {
        open(null, row(0, null), row(1, null), row(2, null));
        // Closing the first marker's info window deselects it: its circle goes away and the launch
        // button hides.
        map.onInfoWindowCloseListener.onInfoWindowClose(map.markers.get(0));
        assertTrue(map.circles.isEmpty());
        assertEquals(View.GONE, fragment.binding.mapLaunch.getVisibility());

        Marker middle = map.markers.get(1);
        // Returning false leaves the map's default click handling in place, while the fragment
        // adds the circle and sets the title.
        assertFalse(map.onMarkerClickListener.onMarkerClick(middle));
        assertEquals(1, map.circles.size());
        assertEquals(52.1, map.circles.get(0).center.latitude, 0);
        assertEquals(fragment.formatTimeLabel((HistoryChildRow) middle.getTag()), middle.getTitle());
        assertEquals(View.VISIBLE, fragment.binding.mapLaunch.getVisibility());

        fragment.binding.mapLaunch.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The geo Uri is built from the selected row's latitude and longitude, which are 52.1 and
        // 13.1 for the middle marker.
        assertEquals("geo:52.1,13.1", intent.getDataString());
        // with no app to take it, a toast says so
        shadowOf(activity.getApplication()).checkActivities(true);
        fragment.binding.mapLaunch.performClick();
        assertEquals(activity.getString(R.string.no_maps_app), ShadowToast.getTextOfLatestToast());

        // Closing the selected marker's window clears the circle and hides the launch button
        // again.
        map.onInfoWindowCloseListener.onInfoWindowClose(middle);
        assertTrue(map.circles.isEmpty());
        assertEquals(View.GONE, fragment.binding.mapLaunch.getVisibility());
    }

    @Test
    public void singleTaggedRowShowsLabelAndRouteButtonLoadsWholeRoute() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Room refuses the main thread
        Thread insert = new Thread(() -> {
            for (int i = 0; i < 3; i++)
                LocDb.companion.getDatabase(context).locDao().insert(new LocEntry(0, T0 + i * 60_000L,
                        "trip", 1L, 2, "262", "01", "LTE", 52.0 + i / 10.0, 13.0 + i / 10.0, 0.5, -2));
        });
        insert.start();
        insert.join();
        // This is a single row whose toTime is one day after T0, so the label must span both dates
        // and no line is drawn.
        HistoryChildRow single = row(1, T0 + DAY);
        open("trip", single);

        assertEquals(1, map.markers.size());
        Marker marker = map.markers.get(0);
        assertTrue(sameIcon(marker, R.drawable.ic_circle));
        // anchorU 0.5 centres the circle horizontally on its point.
        assertEquals(0.5f, marker.anchorU, 0f);
        // "time, date until time, other date"
        String title = marker.getTitle();
        assertTrue(title, title.contains(DateFormat.getMediumDateFormat(context).format(new Date(T0))));
        assertTrue(title, title.endsWith(", " + DateFormat.getMediumDateFormat(context).format(new Date(T0 + DAY))));
        assertTrue(map.polylines.isEmpty());
        // When a tag is given, the title shows it and the route button appears.
        assertEquals("trip", fragment.binding.mapTitle.getText().toString());
        assertEquals(View.VISIBLE, fragment.binding.mapRoute.getVisibility());

        // The route button hides itself and loads all rows for the tag off the main thread. The
        // loop below waits up to about 2 s for the line to appear.
        fragment.binding.mapRoute.performClick();
        assertEquals(View.GONE, fragment.binding.mapRoute.getVisibility());
        for (int i = 0; i < 200 && map.polylines.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The three inserted rows replace the single point, giving three markers, a three-point
        // line and bounds that reach the last row at 52.2.
        assertEquals(3, map.markers.size());
        assertEquals(3, map.polylines.get(0).getPoints().size());
        assertEquals(52.2, map.camera.bounds.northeast.latitude, 1e-9);
    }

    @Test
    public void mapTypeButtonCyclesAndStores() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The map type stored under map_type in preferences "r" is applied when the map opens.
        context.getSharedPreferences("r", Context.MODE_PRIVATE).edit().putInt("map_type", 3).commit();
        open(null, row(0, null));
        assertEquals(3, map.getMapType());
        // Using the Maps type constants, each press steps the type from 3 to 4, then wraps to 1
        // and goes on to 2. Every new type is stored.
        int[] expected = {4, 1, 2};
        for (int type : expected) {
            fragment.binding.mapMode.performClick();
            assertEquals(type, map.getMapType());
            assertEquals(type, context.getSharedPreferences("r", Context.MODE_PRIVATE).getInt("map_type", 0));
        }
    }

    @Test
    public void noRowsPopsBack() {
        // With no rows the fragment removes itself. Its transaction is popped, which leaves
        // content empty and the back stack at zero.
        open(null);
        assertNull(activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
