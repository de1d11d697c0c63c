/*
 * Records one cell-location sample from a CellInfoRecord as a row in the loc table through the
 * Room LocationDao. The entry is tagged "connectivityChange" or with the service's current tag,
 * then compared with the latest entry under that tag. If mcc, mnc, lac and cid are unchanged, a
 * compact row pointing at that earlier row's id is inserted. Otherwise the table is searched for a
 * row of the same cell with lookupdone -2, and that row's coordinates and radius are copied before
 * inserting. All of this runs synchronously inside invoke().
 */
package app.location;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.location.cell.CellInfoRecord;
import app.history.model.LocEntry;
import app.history.model.LocationDao;

import com.evrorio.loc.LocService;
import com.evrorio.loc.db.LocDb;

import java.util.Objects;

public final class PollNetworkInfoCoroutine {
    public final LocService service;
    /**
     * When true, the entry's tag is "connectivityChange" instead of the service's tag.
     */
    public final boolean connectivityChange;
    public final CellInfoRecord cellInfo;

    /**
     * The body of one poll, run once per poll by LocService inside its launch.
     */
    public final void invoke() {
        // Starts from an entry with zero and null defaults. The cell fields and time set below
        // replace them, while lati, longi and radius stay as constructed unless a cached row fills
        // them.
        LocEntry locEntry = new LocEntry(0, 0L, null, null, null, null, null, null, null, null, null, 0, 4095);
        locEntry.tag = this.connectivityChange ? "connectivityChange" : this.service.tag;
        locEntry.mcc = this.cellInfo.mcc;
        locEntry.mnc = this.cellInfo.mnc;
        locEntry.cid = new Long(this.cellInfo.cid);
        locEntry.lac = new Integer(this.cellInfo.lac);
        locEntry.type = this.cellInfo.type;
        locEntry.time = System.currentTimeMillis();
        // The DAO is fetched from LocDb with the application context on every poll.
        LocationDao locDao = (LocationDao) LocDb.companion.getDatabase(this.service.getApplicationContext()).locDao();
        Objects.requireNonNull(locDao);
        String tag = locEntry.tag;
        Objects.requireNonNull(tag);
        // Null when the tag has no rows yet, which sends control to the lookup branch.
        LocEntry lastEntry = locDao.getLatestByTag(tag);
        // All four identifiers must match. Type and time are not compared, so a new radio type on
        // the same cell still takes the compact path.
        if (lastEntry != null && Objects.equals(lastEntry.mcc, locEntry.mcc) && Objects.equals(lastEntry.mnc, locEntry.mnc)
                && Objects.equals(lastEntry.lac, locEntry.lac) && Objects.equals(lastEntry.cid, locEntry.cid)) {
            // Same cell as the last entry: store only a reference to it
            locEntry.tag = null;
            locEntry.mcc = null;
            locEntry.mnc = null;
            locEntry.cid = null;
            locEntry.lac = null;
            // Tag and cell fields are cleared, and lookupdone carries the id of the matching row,
            // so the new row stores little beyond its time and type.
            locEntry.lookupdone = lastEntry.id;
        } else {
            String mcc = locEntry.mcc;
            // These checks throw if the CellInfoRecord gave a null mcc or mnc. cid and lac were
            // boxed from the record just above.
            Objects.requireNonNull(mcc);
            String mnc = locEntry.mnc;
            Objects.requireNonNull(mnc);
            Long cid = locEntry.cid;
            Objects.requireNonNull(cid);
            long cidValue = cid;
            Integer lac = locEntry.lac;
            Objects.requireNonNull(lac);
            int lacValue = lac;
            // Matches any earlier row of the same cell with lookupdone -2. With limit 1 and no
            // ordering, which row is used is unspecified when several match.
            RoomSQLiteQuery query = RoomSQLiteQuery.acquire("select * from loc where lookupdone = -2 and mcc = ? and mnc = ? and cid = ? and lac = ? limit 1",
                    4);
            query.bindString(1, mcc);
            query.bindString(2, mnc);
            query.bindLong(3, cidValue);
            query.bindLong(4, lacValue);
            // Room throws here if the current thread is inside a suspending transaction, before
            // any cursor is opened.
            locDao.database.assertNotSuspendingTransaction();
            // false means the cursor is not copied into memory first, so it stays open until the
            // finally block.
            Cursor cursor = DBUtil.query(locDao.database, query, false, null);
            LocEntry cached;
            try {
                // Each lookup throws IllegalArgumentException if the loc table lacks that column
                // name.
                int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
                int timeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "time");
                int tagColumn = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
                int cidColumn = CursorUtil.getColumnIndexOrThrow(cursor, "cid");
                int lacColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lac");
                int mccColumn = CursorUtil.getColumnIndexOrThrow(cursor, "mcc");
                int mncColumn = CursorUtil.getColumnIndexOrThrow(cursor, "mnc");
                int typeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "type");
                int latitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lati");
                int longitudeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "longi");
                int radiusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
                int lookupDoneColumn = CursorUtil.getColumnIndexOrThrow(cursor, "lookupdone");
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(idColumn);
                    long time = cursor.getLong(timeColumn);
                    String entryTag = cursor.getString(tagColumn);
                    // Nullable columns are checked with isNull first, so a SQL NULL becomes null
                    // rather than a number.
                    Long entryCid = cursor.isNull(cidColumn) ? null : Long.valueOf(cursor.getLong(cidColumn));
                    Integer entryLac = cursor.isNull(lacColumn) ? null : Integer.valueOf(cursor.getInt(lacColumn));
                    String entryMcc = cursor.getString(mccColumn);
                    String entryMnc = cursor.getString(mncColumn);
                    String type = cursor.getString(typeColumn);
                    Double latitude = cursor.isNull(latitudeColumn) ? null : Double.valueOf(cursor.getDouble(latitudeColumn));
                    Double longitude = cursor.isNull(longitudeColumn) ? null : Double.valueOf(cursor.getDouble(longitudeColumn));
                    Double radius = cursor.isNull(radiusColumn) ? null : Double.valueOf(cursor.getDouble(radiusColumn));
                    int lookupDone = cursor.getInt(lookupDoneColumn);
                    cached = new LocEntry(id, time, entryTag, entryCid, entryLac, entryMcc, entryMnc, type, latitude, longitude, radius, lookupDone);
                } else {
                    cached = null;
                }
            } finally {
                // Runs even when reading fails: the cursor is closed and the query returned to
                // Room's pool.
                cursor.close();
                query.release();
            }
            // Only position data is copied. With no match the entry is inserted with those fields
            // as constructed.
            if (cached != null) {
                locEntry.lati = cached.lati;
                locEntry.longi = cached.longi;
                locEntry.radius = cached.radius;
            }
        }
        // Both branches end here, so each call that gets this far inserts one row.
        locDao.insert(locEntry);
    }

    public PollNetworkInfoCoroutine(LocService locService, boolean connectivityChange, CellInfoRecord cellInfoRecord) {
        this.service = locService;
        this.connectivityChange = connectivityChange;
        this.cellInfo = cellInfoRecord;
    }
}
