/*
 * Robolectric tests of LocService, the foreground service that polls the current cell and stores
 * rows in the loc table. Each test sets the radio state through the TelephonyManager shadow and
 * starts the service with tag trip and a 2 minute interval. It then reads the table with raw SQL
 * through rows, which retries because the inserts happen on a background thread. Poll timing is
 * driven by advancing the paused main looper with idleFor. Checks on the next scheduled task show
 * whether any poll is still queued after a stop.
 */
package com.evrorio.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.gsm.GsmCellLocation;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.evrorio.loc.db.LocDb;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The default radio state is a single LTE cell with mcc 262, mnc 01, tac 4711 and ci
        // 123456, which the first test expects as row 1.
        cells(CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("262").setMnc("01").setTac(4711).setCi(123456).build()).build());
        // opened here first, so the poll's background thread finds the shared instance
        LocDb.companion.getDatabase(app);
    }

    @After
    public void tearDown() {
        LocDb.companion.closeDatabase();
    }

    private void cells(CellInfo... cells) {
        // A null array becomes a null cell-info list, which is the case where the service falls
        // back to the GsmCellLocation path.
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(cells == null ? null : Arrays.asList(cells));
    }

    private LocService start() {
        Intent intent = new Intent(app, LocService.class).putExtra("tag", "trip").putExtra("track_interval", 2);
        // create runs onCreate, then startCommand(0, 1) delivers the intent with flags 0 and start
        // id 1.
        return Robolectric.buildService(LocService.class, intent).create().startCommand(0, 1).get();
    }

    /** Rows as "_id|tag|mcc|mnc|lac|cid|type|lookupdone", waiting up to 5 s until there are count of them. */
    private List<String> rows(int count) throws InterruptedException {
        // The table is read up to 101 times, 50 ms apart, for about 5 s in all. The rows are
        // returned early once count of them exist, otherwise whatever is there after the last try.
        for (int i = 0; ; i++) {
            List<String> rows = new ArrayList<>();
            try (Cursor c = LocDb.companion.getDatabase(app).getOpenHelper().getReadableDatabase()
                    .query("select _id, tag, mcc, mnc, lac, cid, type, lookupdone from loc order by _id")) {
                while (c.moveToNext()) {
                    StringBuilder row = new StringBuilder(c.getString(0));
                    // StringBuilder.append of a null String writes "null", which is how the empty
                    // columns of reference rows show up.
                    for (int column = 1; column < 8; column++) row.append('|').append(c.getString(column));
                    rows.add(row.toString());
                }
            }
            if (rows.size() >= count || i == 100) return rows;
            Thread.sleep(50);
        }
    }

    @Test
    public void pollsStoreFullRowThenReferenceRowEveryInterval() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocService service = start();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tracking trip", notification.extras.getString(Notification.EXTRA_TITLE));
        // a foreground notification's channel may not be of no importance
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getImportance());
        // The mnc "01" reads back as 1, and the LTE tac lands in the lac column.
        assertEquals(Collections.singletonList("1|trip|262|1|4711|123456|CellInfoLte|0"), rows(1));

        // the next poll waits the whole interval of 2 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2).minusMillis(1));
        // rows(1) returns at once, since one row already exists; it does not wait for a second
        // row.
        assertEquals(1, rows(1).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // same cell again: only a reference to row 1
        assertEquals("2|null|null|null|null|null|CellInfoLte|1", rows(2).get(1));

        // a second start polls at once and then keeps one poll chain
        service.onStartCommand(new Intent(app, LocService.class).putExtra("tag", "trip").putExtra("track_interval", 2), 0, 2);
        rows(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // rows(5) runs out its whole wait. Getting 4 shows the restart added one immediate poll
        // and one timed poll, rather than starting a second parallel poll chain.
        assertEquals(4, rows(5).size());
    }

    @Test
    public void withoutLocationPermissionItStopsAndStoresNothing() throws Exception {
        LocService service = start();

        // Without the fine location grant, the service shows the no_location_perm toast, stops
        // itself and leaves its foreground state.
        assertEquals(app.getString(R.string.no_location_perm), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Duration.ZERO from getNextScheduledTaskTime means nothing is queued on the main looper,
        // so no poll was scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        assertEquals(0, rows(0).size());
    }

    @Test
    public void stopBroadcastStopsItAndClearsPendingPolls() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocService service = start();
        // Waiting for the first poll's row means the stop arrives while a timed poll is already
        // queued.
        rows(1);

        app.sendBroadcast(new Intent("com.evrorio.loc.stop"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The queued poll must be removed as well, not just the service stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void cellsWithUnknownValuesAreSkipped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An LTE cell built with builder defaults has no known identity values and is dropped,
        // which leaves the GSM cell as the only row.
        cells(CellInfoLteBuilder.newBuilder().build(), CellInfoGsmBuilder.newBuilder().setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setMcc("234").setMnc("15").setLac(10).setCid(20).build()).build());
        start();

        assertEquals(Collections.singletonList("1|trip|234|15|10|20|CellInfoGsm|0"), rows(1));
    }

    @Test
    public void withoutCellInfoListTheGsmCellLocationIsUsed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        cells((CellInfo[]) null);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // The operator "23401" splits into mcc 234 and mnc 01, stored as 1. The lac 10 and cid 20
        // come from the GsmCellLocation.
        telephony.setNetworkOperator("23401");
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(10, 20);
        telephony.setCellLocation(location);
        start();

        // The type column is empty for this fallback row, while rows taken from CellInfo store the
        // class name.
        assertEquals(Collections.singletonList("1|trip|234|1|10|20||0"), rows(1));
    }
}
