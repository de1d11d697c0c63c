package app.location;

import android.content.Context;
import android.database.Cursor;

import app.location.cell.CellInfoRecord;
import app.history.model.LocEntry;
import app.history.model.LocationDao;

import c.c.a.b.a;

import com.evrorio.loc.LocService;
import com.evrorio.loc.db.LocDb;

import g.q.k_2;

import java.util.Objects;

/**
 * Stores one location row for the given cell record, either as a reference to the previous row
 * with the same tag or as a full row.
 */
@h.k.j.a.e(c = "com.evrorio.loc.LocService$pollNetworkInfo$3", f = "LocService.kt", l = {}, m = "invokeSuspend")
public final class PollNetworkInfoCoroutine extends h.k.j.a.h_2 implements h.m.a.c_2 {
    public final LocService service;
    public final boolean connectivityChange;
    public final CellInfoRecord cellInfo;

    @Override
    public final Object c(Object scope, Object continuation) {
        // Builds a fresh instance for the given completion and runs its body at once with the unit
        // value.
        h.k.d completion = (h.k.d) continuation;
        h.m.b.e.e(completion, "completion");
        PollNetworkInfoCoroutine coroutine = new PollNetworkInfoCoroutine(this.service, this.connectivityChange, this.cellInfo, completion);
        h.h_2 unit = h.h_2.a;
        coroutine.g(unit);
        return unit;
    }

    @Override
    public final Object g(Object result) {
        a.o0(result);
        LocEntry locEntry = new LocEntry(0, 0L, null, null, null, null, null, null, null, null, null, 0, 4095);
        // The literal tag "connectivityChange" replaces the service tag when a connectivity change
        // triggered the poll.
        locEntry.tag = this.connectivityChange ? "connectivityChange" : this.service.tag;
        locEntry.mcc = this.cellInfo.mcc;
        locEntry.mnc = this.cellInfo.mnc;
        locEntry.cid = new Long(this.cellInfo.cid);
        locEntry.lac = new Integer(this.cellInfo.lac);
        locEntry.type = this.cellInfo.type;
        // The stored time is the wall clock at the moment of the poll, not a time taken from the
        // cell record.
        locEntry.time = System.currentTimeMillis();
        LocDb.Companion companion = LocDb.companion;
        Context applicationContext = this.service.getApplicationContext();
        h.m.b.e.d(applicationContext, "applicationContext");
        LocationDao locDao = (LocationDao) companion.getDatabase(applicationContext).locDao();
        Objects.requireNonNull(locDao);
        h.m.b.e.e(locEntry, "entry");
        String tag = locEntry.tag;
        h.m.b.e.c(tag);
        // Only rows with the same tag are compared, so a reference never points across tags.
        LocEntry lastEntry = locDao.findLastByTag(tag);
        // All four of mcc, mnc, lac and cid must match; a null last entry always leads to a full
        // row.
        if (lastEntry != null && h.m.b.e.a(lastEntry.mcc, locEntry.mcc) && h.m.b.e.a(lastEntry.mnc, locEntry.mnc)
                && h.m.b.e.a(lastEntry.lac, locEntry.lac) && h.m.b.e.a(lastEntry.cid, locEntry.cid)) {
            // Same cell as the last entry: store only a reference to it
            locEntry.tag = null;
            locEntry.mcc = null;
            locEntry.mnc = null;
            locEntry.cid = null;
            locEntry.lac = null;
            locEntry.lookupDone = lastEntry.id;
        } else {
            String mcc = locEntry.mcc;
            h.m.b.e.c(mcc);
            String mnc = locEntry.mnc;
            h.m.b.e.c(mnc);
            Long cid = locEntry.cid;
            h.m.b.e.c(cid);
            long cidValue = cid;
            Integer lac = locEntry.lac;
            h.m.b.e.c(lac);
            int lacValue = lac;
            // Reuses the coordinates of a stored row that has lookupdone equal to -2 and the same
            // cell. Only the first match is read.
            k_2 query = k_2.h("select * from loc where lookupdone = -2 and mcc = ? and mnc = ? and cid = ? and lac = ? limit 1",
                    4);
            query.n(1, mcc);
            query.n(2, mnc);
            query.i(3, cidValue);
            query.i(4, lacValue);
            locDao.db.b();
            Cursor cursor = g.q.q.b.a(locDao.db, query, false, null);
            LocEntry cached;
            try {
                int idColumn = g.h.b.e.x(cursor, "_id");
                int timeColumn = g.h.b.e.x(cursor, "time");
                int tagColumn = g.h.b.e.x(cursor, "tag");
                int cidColumn = g.h.b.e.x(cursor, "cid");
                int lacColumn = g.h.b.e.x(cursor, "lac");
                int mccColumn = g.h.b.e.x(cursor, "mcc");
                int mncColumn = g.h.b.e.x(cursor, "mnc");
                int typeColumn = g.h.b.e.x(cursor, "type");
                int latitudeColumn = g.h.b.e.x(cursor, "lati");
                int longitudeColumn = g.h.b.e.x(cursor, "longi");
                int radiusColumn = g.h.b.e.x(cursor, "radius");
                int lookupDoneColumn = g.h.b.e.x(cursor, "lookupdone");
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(idColumn);
                    long time = cursor.getLong(timeColumn);
                    String entryTag = cursor.getString(tagColumn);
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
                cursor.close();
                query.r();
            }
            // When no row matches, latitude, longitude and radius keep their constructor defaults.
            if (cached != null) {
                locEntry.latitude = cached.latitude;
                locEntry.longitude = cached.longitude;
                locEntry.radius = cached.radius;
            }
        }
        locDao.db.b();
        // The insert runs between c() and g(). Since g() sits in finally, it is reached even when
        // the insert throws.
        locDao.db.c();
        try {
            g.q.c_2 insertionAdapter = locDao.insertionAdapter;
            g.s.a.f.f_2 statement = insertionAdapter.a();
            try {
                insertionAdapter.d(statement, locEntry);
                statement.f.executeInsert();
            } catch (Throwable throwable) {
                insertionAdapter.c(statement);
                throw throwable;
            }
            if (statement == insertionAdapter.c) {
                insertionAdapter.a.set(false);
            }
            locDao.db.k();
        } finally {
            locDao.db.g();
        }
        return h.h_2.a;
    }

    public PollNetworkInfoCoroutine(LocService locService, boolean connectivityChange, CellInfoRecord cellInfoRecord, h.k.d completion) {
        super(2, completion);
        this.service = locService;
        this.connectivityChange = connectivityChange;
        this.cellInfo = cellInfoRecord;
    }

    @Override
    public final h.k.d<h.h_2> e(Object value, h.k.d<?> completion) {
        h.m.b.e.e(completion, "completion");
        return (h.k.d<h.h_2>) (h.k.d) new PollNetworkInfoCoroutine(this.service, this.connectivityChange, this.cellInfo, completion);
    }
}
