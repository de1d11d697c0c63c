/*
 * Robolectric tests of LocDb and its LocDao. A new database opens at schema version 3 and stores,
 * updates and reads back a row. A hand-built version-1 loc table is upgraded to version 3, keeping
 * its row and gaining tag, lookupdone and time indices. Six rows over two tags check the tag
 * queries, reference counts, summaries, renaming and deletes. Each DAO call goes through onIo onto
 * the single io thread, and tearDown closes the shared database on that thread before shutting the
 * executor down.
 */
package com.evrorio.loc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.history.model.HistoryChildRow;
import app.history.model.HistoryParentRow;
import app.history.model.LocDao;
import app.history.model.LocEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LocDbTest {
    // Room refuses queries on the main thread, so database calls run here.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        onIo(() -> {
            LocDb.companion.closeDatabase();
            return null;
        });
        io.shutdown();
    }

    /**
     * Blocks until the call has run on the io thread. With one thread, calls run in submission
     * order, and an exception thrown inside reaches the test as an ExecutionException.
     */
    private <T> T onIo(Callable<T> call) throws Exception {
        return io.submit(call).get();
    }

    /**
     * An id of 0 lets the insert assign one. A null lati also makes longi and radius null;
     * otherwise they are 13.4 and 0.5. lookupdone is stored as given, and the queries test puts
     * another row's id there to make a reference row.
     */
    private static LocEntry entry(long time, String tag, Double lati, int lookupdone) {
        return new LocEntry(0, time, tag, 1234L, 56, "262", "01", "LTE", lati, lati == null ? null : 13.4, lati == null ? null : 0.5, lookupdone);
    }

    @Test
    public void freshDatabaseIsVersion3AndRoundTripsRow() throws Exception {
        LocDb db = LocDb.companion.getDatabase(context);
        // callers before the first query, on this thread or another, share the instance
        assertTrue(db == LocDb.companion.getDatabase(context));
        assertTrue(db == onIo(() -> LocDb.companion.getDatabase(context)));
        LocDao dao = db.locDao();
        LocEntry saved = entry(1000L, "trip", 52.5, -2);
        // insert returns the new id as a long; putting it in saved lets the row read back compare
        // equal to saved.
        saved.id = (int) (long) onIo(() -> dao.insert(saved));
        assertTrue(saved.id > 0);
        assertEquals(3, db.getOpenHelper().getReadableDatabase().getVersion());
        assertEquals(saved, onIo(() -> dao.getLocById(saved.id)));

        saved.type = null;
        saved.lati = 48.1;
        assertEquals(1, (int) onIo(() -> dao.update(saved)));
        assertEquals(saved, onIo(() -> dao.getLocById(saved.id)));
        assertNull(onIo(() -> dao.getLocById(saved.id + 1)));
        // the same open instance is handed out again
        assertTrue(db == LocDb.companion.getDatabase(context));
    }

    @Test
    public void version1TableMigratesToVersion3WithRowsAndIndices() throws Exception {
        // Builds the version-1 layout by hand, without a type column, at the path LocDb opens, so
        // getDatabase must upgrade it from version 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("loc.db"), null);
        old.execSQL("CREATE TABLE loc ( _id integer primary key autoincrement not null, time integer not null, tag text, cid integer, lac integer, mcc text, mnc text, lati real, longi real, radius real, lookupdone integer not null)");
        old.execSQL("insert into loc (time, tag, cid, lac, mcc, mnc, lati, longi, radius, lookupdone) values (500, 'old', 77, 8, '262', '02', 50.0, 8.0, 1.5, -2)");
        old.setVersion(1);
        old.close();

        LocDb db = LocDb.companion.getDatabase(context);
        LocEntry row = onIo(() -> db.locDao().getLocById(1));
        // The type column, absent in version 1, reads null for the carried-over row.
        assertEquals(new LocEntry(1, 500L, "old", 77L, 8, "262", "02", null, 50.0, 8.0, 1.5, -2), row);
        assertEquals(3, db.getOpenHelper().getReadableDatabase().getVersion());
        List<String> indices = onIo(() -> {
            List<String> names = new ArrayList<>();
            try (Cursor cursor = db.query("PRAGMA index_list(loc)", null)) {
                while (cursor.moveToNext()) names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
            return names;
        });
        assertTrue(indices.toString(), indices.containsAll(List.of("tag", "lookupdone", "time")));
    }

    @Test
    public void queriesFollowTagsAndReferenceRows() throws Exception {
        LocDao dao = LocDb.companion.getDatabase(context).locDao();
        // Data: tag a has a3 at 50 and a1 at 100 (both lookupdone -2) and a row at 250 (lookupdone
        // 0). b1 at 300 has tag b. Untagged rows at 400 and 500 refer to a1 and b1.
        int a3 = onIo(() -> (int) dao.insert(entry(50L, "a", null, -2)));
        int a1 = onIo(() -> (int) dao.insert(entry(100L, "a", 52.0, -2)));
        onIo(() -> dao.insert(entry(250L, "a", null, 0)));
        onIo(() -> dao.insert(entry(400L, null, null, a1)));
        int b1 = onIo(() -> (int) dao.insert(entry(300L, "b", 53.0, -2)));
        onIo(() -> dao.insert(entry(500L, "b", null, b1)));

        // Only a3 and a1 come back, in time order. toTime is the time of the row referring to
        // each, so a3 has none and a1 gets 400.
        List<HistoryChildRow> lookups = onIo(() -> dao.getLookupsForTag("a"));
        assertEquals(2, lookups.size());
        assertEquals(a3, lookups.get(0).rowId);
        assertNull(lookups.get(0).toTime);
        assertEquals(a1, lookups.get(1).rowId);
        assertEquals(Long.valueOf(400L), lookups.get(1).toTime);
        assertEquals(52.0, lookups.get(1).lati, 0.0);
        // the children of a tag also hold its rows not looked up yet, but no reference rows
        List<HistoryChildRow> children = onIo(() -> dao.getChildRowsForTag("a"));
        assertEquals(3, children.size());
        assertEquals(0, children.get(2).lookupDone);

        // the latest row of the tag that is not a reference to another row
        assertEquals(300L, onIo(() -> dao.getLatestByTag("b")).time);
        assertEquals(1, (int) onIo(() -> dao.getLookupCount(a1)));
        assertEquals(0, (int) onIo(() -> dao.getLookupCount(a3)));

        // a spans 50 to 400 and b spans 300 to 500; the end times are those of the untagged rows
        // that refer to a1 and b1.
        Map<String, HistoryParentRow> summaries = summariesByTag(dao);
        assertEquals(2, summaries.size());
        HistoryParentRow a = summaries.get("a");
        assertEquals(50L, a.fromTime);
        assertEquals(400L, a.toTime);
        assertEquals(3, a.count);
        HistoryParentRow b = summaries.get("b");
        assertEquals(300L, b.fromTime);
        assertEquals(500L, b.toTime);
        assertEquals(2, b.count);

        // Renaming tag b to c reports 2 changed rows, though b1 is the only row tagged b; b1 is
        // then the latest row of c.
        assertEquals(2, (int) onIo(() -> dao.updateTag("c", "b")));
        assertEquals(b1, onIo(() -> dao.getLatestByTag("c")).id);
        // the tag's rows and the untagged row that refers to one of them
        assertEquals(4, (int) onIo(() -> dao.deleteTag("a")));
        assertEquals(0, (int) onIo(() -> dao.getLookupCount(a1)));
        // the row and the row that refers to it
        assertEquals(2, (int) onIo(() -> dao.deleteEntry(b1)));
        assertTrue(summariesByTag(dao).isEmpty());
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, while observed, idling the main looper each time
     * so a posted value gets delivered. If none arrives, getValue stays null and the loop below
     * throws.
     */
    private static Map<String, HistoryParentRow> summariesByTag(LocDao dao) throws Exception {
        LiveData<List<HistoryParentRow>> live = dao.getTagSummaries();
        Observer<List<HistoryParentRow>> observer = rows -> { };
        live.observeForever(observer);
        for (int i = 0; i < 500 && live.getValue() == null; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        live.removeObserver(observer);
        Map<String, HistoryParentRow> byTag = new HashMap<>();
        for (HistoryParentRow row : live.getValue()) byTag.put(row.tag, row);
        return byTag;
    }
}
