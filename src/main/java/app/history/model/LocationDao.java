/*
 * Reads and writes the loc table through Room for the LocDao interface, all on the RoomDatabase
 * passed to the constructor. The constructor prepares an insert adapter, an update adapter and
 * three shared delete or update statements. Each read acquires a RoomSQLiteQuery, binds it, runs
 * it through DBUtil.query, maps cursor columns by name into LocEntry or history row objects, and
 * then closes the cursor and releases the query in finally. Writes run inside a transaction that
 * is committed only when the statement succeeds. Rows link to one another through lookupdone
 * holding another row's _id, and the child, summary and delete queries follow those links.
 */
package app.history.model;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class LocationDao implements LocDao {
    /**
     * Public so that ScalarIntQuery can run its query on this same database.
     */
    public final RoomDatabase database;
    public final EntityInsertionAdapter<LocEntry> insertAdapter;
    /**
     * Each shared statement is acquired by one write method, bound, then handed to
     * executeUpdateDelete, which releases it, so acquire and release stay paired.
     */
    public final SharedSQLiteStatement deleteByIdStatement;
    public final SharedSQLiteStatement deleteByTagStatement;
    public final SharedSQLiteStatement updateTagStatement;
    public final EntityDeletionOrUpdateAdapter<LocEntry> updateAdapter;


    public LocationDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<LocEntry>(database) {

            // Parameter positions 1 to 12 follow the column list in createQuery(), so adding or reordering a
            // column means changing both. Nullable boxed fields go in as SQL NULL rather than 0.
            @Override
            public void bind(SupportSQLiteStatement statement, LocEntry value) {
                // The id goes in unchanged; the query's nullif decides whether it becomes the key.
                statement.bindLong(1, value.id);
                statement.bindLong(2, value.time);
                if (value.tag == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.tag);
                }
                if (value.cid == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.cid.longValue());
                }
                if (value.lac == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.lac.intValue());
                }
                if (value.mcc == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.mcc);
                }
                if (value.mnc == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.mnc);
                }
                if (value.type == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.type);
                }
                if (value.lati == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindDouble(9, value.lati.doubleValue());
                }
                if (value.longi == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindDouble(10, value.longi.doubleValue());
                }
                if (value.radius == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindDouble(11, value.radius.doubleValue());
                }
                // lookupdone is a primitive, so it is always bound as a number, never NULL.
                statement.bindLong(12, value.lookupdone);
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so the database assigns _id and
                // insertAndReturnId returns it. OR REPLACE makes an insert that clashes on a
                // unique or primary key constraint replace the existing row instead of failing.
                return "INSERT OR REPLACE INTO `loc` (`_id`,`time`,`tag`,`cid`,`lac`,`mcc`,`mnc`,`type`,`lati`,`longi`,`radius`,`lookupdone`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<LocEntry>(database) {

            @Override
            public void bind(SupportSQLiteStatement statement, LocEntry value) {
                statement.bindLong(1, value.id);
                statement.bindLong(2, value.time);
                if (value.tag == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.tag);
                }
                if (value.cid == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindLong(4, value.cid.longValue());
                }
                if (value.lac == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindLong(5, value.lac.intValue());
                }
                if (value.mcc == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.mcc);
                }
                if (value.mnc == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.mnc);
                }
                if (value.type == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.type);
                }
                if (value.lati == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindDouble(9, value.lati.doubleValue());
                }
                if (value.longi == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindDouble(10, value.longi.doubleValue());
                }
                if (value.radius == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindDouble(11, value.radius.doubleValue());
                }
                statement.bindLong(12, value.lookupdone);
                // Position 13 fills the WHERE clause, so the row is found by the entry's id;
                // position 1 writes that same id back, leaving the key unchanged.
                statement.bindLong(13, value.id);
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint failure throw, and update() then ends its
                // transaction without marking it successful, so the change rolls back.
                return "UPDATE OR ABORT `loc` SET `_id` = ?,`time` = ?,`tag` = ?,`cid` = ?,`lac` = ?,`mcc` = ?,`mnc` = ?,`type` = ?,`lati` = ?,`longi` = ?,`radius` = ?,`lookupdone` = ? WHERE `_id` = ?";
            }
        };
        this.updateTagStatement = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery() {
                // updateTag binds the new tag at position 1 and the old tag at position 2.
                return "update loc set tag = ? where tag=?";
            }
        };
        this.deleteByIdStatement = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery() {
                // deleteEntry binds the same id to both placeholders, so deleteEntry(5) removes
                // row 5 and every row whose lookupdone is 5.
                return "delete from loc where _id = ? or lookupdone = ?";
            }
        };
        this.deleteByTagStatement = new SharedSQLiteStatement(database) {

            @Override
            public String createQuery() {
                // Removes the tag's own rows plus every row whose lookupdone points at one of
                // them, whatever tag those linked rows carry.
                return "delete from loc where lookupdone in (select _id from loc where tag = ?) or tag = ?";
            }
        };
    }

    @Override
    public LocEntry getLocById(int id) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from loc where _id= ? limit 1", 1);
        statement.bindLong(1, id);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            // Columns are looked up by name, so the column order of select * does not matter; a
            // missing column makes getColumnIndexOrThrow throw.
            int idColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int timeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int tagColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
            int cidColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cid");
            int lacColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lac");
            int mccColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mcc");
            int mncColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mnc");
            int typeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int latiColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lati");
            int longiColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longi");
            int radiusColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
            int lookupdoneColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lookupdone");
            LocEntry loc = null;
            if (cursor.moveToFirst()) {
                int entId = cursor.getInt(idColumnIndex);
                long entTime = cursor.getLong(timeColumnIndex);
                String entTag = cursor.getString(tagColumnIndex);
                // Boxed numeric columns are checked with isNull first, so SQL NULL stays null
                // instead of becoming 0; id, time and lookupdone are read as primitives.
                Long entCid = cursor.isNull(cidColumnIndex) ? null : Long.valueOf(cursor.getLong(cidColumnIndex));
                Integer entLac = cursor.isNull(lacColumnIndex) ? null : Integer.valueOf(cursor.getInt(lacColumnIndex));
                String entMcc = cursor.getString(mccColumnIndex);
                String entMnc = cursor.getString(mncColumnIndex);
                String entType = cursor.getString(typeColumnIndex);
                Double entLati = cursor.isNull(latiColumnIndex) ? null : Double.valueOf(cursor.getDouble(latiColumnIndex));
                Double entLongi = cursor.isNull(longiColumnIndex) ? null : Double.valueOf(cursor.getDouble(longiColumnIndex));
                Double entRadius = cursor.isNull(radiusColumnIndex) ? null : Double.valueOf(cursor.getDouble(radiusColumnIndex));
                loc = new LocEntry(entId, entTime, entTag, entCid, entLac, entMcc, entMnc, entType, entLati, entLongi, entRadius, cursor.getInt(lookupdoneColumnIndex));
            }
            // Stays null when no row has this _id.
            return loc;
        } finally {
            // Runs even if mapping throws, so the cursor closes and the query returns to Room's
            // pool either way.
            cursor.close();
            statement.release();
        }
    }

    @Override
    public List<HistoryChildRow> getLookupsForTag(String tag) {
        // Picks only the tag's rows with lookupdone -2, oldest first. totime is the latest time
        // among rows linked to each of them.
        return queryChildRows("select _id, time, lookupdone, lati, longi, radius, (select max(time) from loc where lookupdone = out._id) as totime from loc out where tag= ? and lookupdone = -2 order by time asc", tag);
    }

    /**
     * Lists the rows for a tag that are not references to another row (lookupdone 0, -1 or -2),
     * oldest first, with totime as in getLookupsForTag.
     */
    @Override
    public List<HistoryChildRow> getChildRowsForTag(String tag) {
        return queryChildRows("select _id, time, lookupdone, lati, longi, radius, (select max(time) from loc where lookupdone = out._id) as totime from loc out where tag = ? and lookupdone <= 0 order by time asc", tag);
    }

    /**
     * Shared mapper for both child-row queries. The SQL must have one placeholder for the tag and
     * must return _id, time, lookupdone, lati, longi, radius and totime.
     */
    private List<HistoryChildRow> queryChildRows(String sql, String tag) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, 1);
        // A null tag is bound as NULL, and tag = NULL matches no row in SQL, so the list comes
        // back empty.
        if (tag == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, tag);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            int idColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int timeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int lookupdoneColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lookupdone");
            int latiColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lati");
            int longiColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longi");
            int radiusColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
            int totimeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "totime");
            // The list is sized to the cursor's row count, so it does not grow while the loop
            // fills it.
            ArrayList<HistoryChildRow> rows = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                int rowId = cursor.getInt(idColumnIndex);
                long time = cursor.getLong(timeColumnIndex);
                int lookupdone = cursor.getInt(lookupdoneColumnIndex);
                double lati = cursor.getDouble(latiColumnIndex);
                double longi = cursor.getDouble(longiColumnIndex);
                double radius = cursor.getDouble(radiusColumnIndex);
                // totime is NULL when no row links to this one and stays null here. For example,
                // row 7 linked by rows at times 100 and 250 gets 250.
                Long toTime = cursor.isNull(totimeColumnIndex) ? null : Long.valueOf(cursor.getLong(totimeColumnIndex));
                rows.add(new HistoryChildRow(rowId, time, lookupdone, lati, longi, radius, toTime));
            }
            return rows;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public LocEntry getLatestByTag(String tag) {
        // Returns the newest row of the tag that is not a link (lookupdone 0 or below), or null
        // when there is none.
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from loc where tag = ? and lookupdone <= 0 order by time desc limit 1", 1);
        statement.bindString(1, tag);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            int idColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
            int timeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
            int tagColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
            int cidColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cid");
            int lacColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lac");
            int mccColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mcc");
            int mncColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mnc");
            int typeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
            int latiColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lati");
            int longiColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longi");
            int radiusColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
            int lookupdoneColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lookupdone");
            LocEntry loc = null;
            if (cursor.moveToFirst()) {
                int entId = cursor.getInt(idColumnIndex);
                long entTime = cursor.getLong(timeColumnIndex);
                String entTag = cursor.getString(tagColumnIndex);
                Long entCid = cursor.isNull(cidColumnIndex) ? null : Long.valueOf(cursor.getLong(cidColumnIndex));
                Integer entLac = cursor.isNull(lacColumnIndex) ? null : Integer.valueOf(cursor.getInt(lacColumnIndex));
                String entMcc = cursor.getString(mccColumnIndex);
                String entMnc = cursor.getString(mncColumnIndex);
                String entType = cursor.getString(typeColumnIndex);
                Double entLati = cursor.isNull(latiColumnIndex) ? null : Double.valueOf(cursor.getDouble(latiColumnIndex));
                Double entLongi = cursor.isNull(longiColumnIndex) ? null : Double.valueOf(cursor.getDouble(longiColumnIndex));
                Double entRadius = cursor.isNull(radiusColumnIndex) ? null : Double.valueOf(cursor.getDouble(radiusColumnIndex));
                loc = new LocEntry(entId, entTime, entTag, entCid, entLac, entMcc, entMnc, entType, entLati, entLongi, entRadius, cursor.getInt(lookupdoneColumnIndex));
            }
            return loc;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    @Override
    public LiveData<List<HistoryParentRow>> getTagSummaries() {
        // Groups the tagged rows, with each row joined to the rows linking to it. ftime is the
        // earliest time in the group; ttime is the later of the group's latest time and its linked
        // rows' latest time. For example, tag x with rows at 10 and 40, plus a row at 60 linked to
        // the first, gives ftime 10 and ttime 60. cnt comes from a subquery, so the join's extra
        // rows do not inflate it. Rows with a null tag form no group.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select a._id, a.tag, min(a.time) as ftime, (case when max(b.time) is null or max(a.time)> max(b.time) then max(a.time) else max(b.time) end) as ttime, (select count(1) from loc where tag = a.tag) as cnt from loc a left join loc b on a._id = b.lookupdone where a.tag is not null group by a.tag order by a.time desc", 0);
        // Room reruns the callable whenever the loc table is invalidated while the LiveData is
        // observed; false means the query runs outside a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"loc"}, false, new Callable<List<HistoryParentRow>>() {

            @Override
            public List<HistoryParentRow> call() {
                // The statement is not released after each run, because later reruns reuse it;
                // only the cursor is closed here.
                Cursor cursor = DBUtil.query(LocationDao.this.database, statement, false, null);
                try {
                    int idColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id");
                    int tagColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag");
                    int ftimeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ftime");
                    int ttimeColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ttime");
                    int cntColumnIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cnt");
                    ArrayList<HistoryParentRow> rows = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        int entId = cursor.getInt(idColumnIndex);
                        String entTag = cursor.getString(tagColumnIndex);
                        long entFtime = cursor.getLong(ftimeColumnIndex);
                        long entTtime = cursor.getLong(ttimeColumnIndex);
                        int entCnt = cursor.getInt(cntColumnIndex);
                        rows.add(new HistoryParentRow(entId, entTag, entFtime, entTtime, entCnt));
                    }
                    return rows;
                } finally {
                    cursor.close();
                }
            }

            // Releases the query once the LiveData's callable is collected.
            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    /**
     * Inserts the entry in a transaction and returns its new _id.
     */
    @Override
    public long insert(LocEntry entry) {
        this.database.assertNotSuspendingTransaction();
        // If insertAndReturnId throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the insert back.
        this.database.beginTransaction();
        try {
            long id = this.insertAdapter.insertAndReturnId(entry);
            this.database.setTransactionSuccessful();
            return id;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Updates the row with the entry's _id in a transaction and returns the number of rows changed.
     */
    @Override
    public int update(LocEntry entry) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // handle returns the number of rows changed, which is 0 when no row has the entry's
            // id.
            int count = this.updateAdapter.handle(entry);
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int deleteEntry(int id) {
        // The same id fills both placeholders, the row itself and the rows linking to it.
        SupportSQLiteStatement statement = this.deleteByIdStatement.acquire();
        statement.bindLong(1, id);
        statement.bindLong(2, id);
        return executeUpdateDelete(this.deleteByIdStatement, statement);
    }

    @Override
    public int deleteTag(String tag) {
        SupportSQLiteStatement statement = this.deleteByTagStatement.acquire();
        // The same tag fills both placeholders; a null tag matches nothing, so no row is deleted.
        bindStringOrNull(statement, 1, tag);
        bindStringOrNull(statement, 2, tag);
        return executeUpdateDelete(this.deleteByTagStatement, statement);
    }

    @Override
    public int updateTag(String newTag, String oldTag) {
        SupportSQLiteStatement statement = this.updateTagStatement.acquire();
        // Binding order must match the SET and WHERE placeholders: new tag first, then old tag.
        bindStringOrNull(statement, 1, newTag);
        bindStringOrNull(statement, 2, oldTag);
        return executeUpdateDelete(this.updateTagStatement, statement);
    }

    /**
     * Counts the rows whose lookupdone holds this _id.
     */
    @Override
    public int getLookupCount(int id) {
        RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select count(1) from loc where lookupdone = ?", 1);
        statement.bindLong(1, id);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, statement, false, null);
        try {
            // count(1) always yields one row, so the 0 fallback applies only to an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    /**
     * Binds SQL NULL for a null value, because binding a null string directly is not supported.
     */
    private static void bindStringOrNull(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    // Runs the bound statement in a transaction, returns the number of rows changed and hands the
    // statement back to its owner.
    private int executeUpdateDelete(SharedSQLiteStatement owner, SupportSQLiteStatement statement) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            int count = statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
            return count;
        } finally {
            this.database.endTransaction();
            // Runs in finally, after execution, so the shared statement goes back to its owner
            // even when executeUpdateDelete throws.
            owner.release(statement);
        }
    }
}
