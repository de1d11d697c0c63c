package app.location.geolocate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.history.model.LocDao;
import app.history.model.LocEntry;
import app.location.model.LatLngAccuracy;
import app.ui.HistoryViewModel;

import com.evrorio.loc.db.LocDb;
import com.sun.net.httpserver.HttpServer;

import geoserver.GeoServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlinx.coroutines.Job;

import okhttp3.ConnectionPool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Cell lookups against the stand-in geolocation server on loopback. The MLS-style service knows
 * cell 250/01/7840/12345; the Yandex-style one knows that cell and 250/02/100/777.
 */
@RunWith(RobolectricTestRunner.class)
public class CellLocatorTest {
    // Room refuses queries on the main thread, which is the test's thread here.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private HttpServer server;
    private Application app;
    private LocDao dao;

    @Before
    public void setUp() throws Exception {
        Path mls = Files.createTempFile("mls", ".csv");
        Files.writeString(mls, "# mcc,mnc,lac,cid,lat,lng,accuracy\n250,01,7840,12345,55.7558261,37.6176,1234.56\n");
        Path yandex = Files.createTempFile("yandex", ".csv");
        Files.writeString(yandex, Files.readString(mls) + "250,2,100,777,59.9386301,30.3141,456.7\n");
        server = GeoServer.start(0, mls, yandex);
        System.setProperty("geolocate.base", "http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        dao = LocDb.companion.getDatabase(app).locDao();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("geolocate.base");
        LocDb.companion.closeDatabase();
        worker.shutdown();
    }

    private <T> T off(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    private LocEntry row(String mnc, int lac, long cid) throws Exception {
        LocEntry entry = new LocEntry(0, 1000L, "trip", cid, lac, "250", mnc, "CellInfoGsm", null, null, null, 0);
        entry.id = (int) (long) off(() -> dao.insert(entry));
        return entry;
    }

    private LocEntry stored(LocEntry entry) throws Exception {
        return off(() -> dao.getLocById(entry.id));
    }

    private void runLookup(HistoryViewModel vm) throws Exception {
        vm.startLookup();
        Job job = vm.getLookupJob();
        for (int i = 0; i < 1000 && !job.isCompleted(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, job.isCompleted());
    }

    // Job 6: startLookup locates a new row through the MLS-style service and stores it with -2;
    // a later run takes a new row of the same cell from that cached row (server down by then).
    @Test
    public void startLookupLocatesThenAnswersSameCellFromCache() throws Exception {
        HistoryViewModel vm = new HistoryViewModel(app);
        LocEntry first = row("01", 7840, 12345L);
        runLookup(vm);
        LocEntry located = stored(first);
        assertEquals(-2, located.lookupdone);
        assertEquals(55.7558261, located.lati, 0.0);
        assertEquals(37.6176, located.longi, 0.0);
        // accuracy 1234.56 m -> rint(12345.6) / 10000
        assertEquals(1.2346, located.radius, 0.0);
        assertEquals(Integer.valueOf(1), vm.getProgress().getValue().getFirst());

        server.stop(0);
        LocEntry second = row("01", 7840, 12345L);
        runLookup(vm);
        LocEntry cached = stored(second);
        assertEquals(-2, cached.lookupdone);
        assertEquals(55.7558261, cached.lati, 0.0);
        assertEquals(1.2346, cached.radius, 0.0);
    }

    // Job 16's lookup (save = false): a cell the MLS-style service lacks (404) is answered by the
    // Yandex-style one, coordinates rounded to six decimals, and the row is left as it was.
    @Test
    public void cellMissingFromFirstServiceIsAnsweredBySecondWithoutSaving() throws Exception {
        LocEntry entry = row("02", 100, 777L);
        ConnectionPool pool = CellLocator.httpClientLazy.getValue().client.connectionPool();
        pool.evictAll();
        LatLngAccuracy loc = off(() -> CellLocator.locateCell(app, entry, false));
        // the 404 answer was closed, so the second request reused its connection
        assertEquals(1, pool.connectionCount());
        assertEquals(59.93863, loc.latitude, 0.0);
        assertEquals(30.3141, loc.longitude, 0.0);
        assertEquals(0.4567, loc.accuracy, 0.0);
        assertEquals(0, stored(entry).lookupdone);
    }

    // A cell neither service knows: the Yandex-style answer is IP-based, so the row gets -1 and no position.
    @Test
    public void ipAnswerStoresMinusOne() throws Exception {
        LocEntry entry = row("03", 1, 1L);
        assertNotNull(off(() -> CellLocator.locateCell(app, entry, true)));
        LocEntry after = stored(entry);
        assertEquals(-1, after.lookupdone);
        assertNull(after.lati);
    }

    @Test
    public void serverDownLeavesRowUnlookedAndReturnsNull() throws Exception {
        server.stop(0);
        LocEntry entry = row("01", 7840, 12345L);
        assertNull(off(() -> CellLocator.locateCell(app, entry, true)));
        assertEquals(0, stored(entry).lookupdone);
    }
}
