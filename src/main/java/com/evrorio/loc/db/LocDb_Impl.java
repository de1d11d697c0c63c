/*
 * Implements LocDb for Room. createOpenHelper wraps a version-3 RoomOpenHelper delegate in the
 * open helper made by the configuration's factory. The delegate creates the loc table and its
 * indexes, forwards create and open events to the registered callbacks, and checks on open that
 * the file's loc schema matches what is expected. The invalidation tracker watches only loc.
 * clearAllTables empties loc and then compacts the file. locDao hands out one shared LocationDao.
 */
package com.evrorio.loc.db;

import app.history.model.LocDao;
import app.history.model.LocationDao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocDb_Impl extends LocDb {

    // Volatile, so the unlocked read in locDao sees a fully built DAO published by another thread.
    public volatile LocDao dao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 3 must equal the end version of MIGRATION_2_3; otherwise Room finds no migration
        // path for older files.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Same columns, types and order as _loc in Migration1To2, so new and migrated
                // files pass onValidateSchema alike.
                db.execSQL("CREATE TABLE IF NOT EXISTS `loc` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `tag` TEXT, `cid` INTEGER, `lac` INTEGER, `mcc` TEXT, `mnc` TEXT, `type` TEXT, `lati` REAL, `longi` REAL, `radius` REAL, `lookupdone` INTEGER NOT NULL)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `tag` ON `loc` (`tag`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `lookupdone` ON `loc` (`lookupdone`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `time` ON `loc` (`time`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the same identity hash that is passed to RoomOpenHelper below; on open
                // the stored value is compared with it.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5e3a952425ed81d8711fac4e02af1c16')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops only loc; room_master_table is left in place.
                db.execSQL("DROP TABLE IF EXISTS `loc`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored before the tracker and callbacks run, so they work
                // against the open database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each Column gives the name, the SQL type, whether it is NOT NULL, and its
                // primary-key position: 1 for _id and 0 for every other column.
                HashMap<String, TableInfo.Column> _columnsLoc = new HashMap<>(12);
                _columnsLoc.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, 1));
                _columnsLoc.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
                _columnsLoc.put("tag", new TableInfo.Column("tag", "TEXT", false, 0, null, 1));
                _columnsLoc.put("cid", new TableInfo.Column("cid", "INTEGER", false, 0, null, 1));
                _columnsLoc.put("lac", new TableInfo.Column("lac", "INTEGER", false, 0, null, 1));
                _columnsLoc.put("mcc", new TableInfo.Column("mcc", "TEXT", false, 0, null, 1));
                _columnsLoc.put("mnc", new TableInfo.Column("mnc", "TEXT", false, 0, null, 1));
                _columnsLoc.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
                _columnsLoc.put("lati", new TableInfo.Column("lati", "REAL", false, 0, null, 1));
                _columnsLoc.put("longi", new TableInfo.Column("longi", "REAL", false, 0, null, 1));
                _columnsLoc.put("radius", new TableInfo.Column("radius", "REAL", false, 0, null, 1));
                _columnsLoc.put("lookupdone", new TableInfo.Column("lookupdone", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysLoc = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesLoc = new HashSet<>(3);
                _indicesLoc.add(new TableInfo.Index("tag", false, Arrays.asList("tag")));
                _indicesLoc.add(new TableInfo.Index("lookupdone", false, Arrays.asList("lookupdone")));
                _indicesLoc.add(new TableInfo.Index("time", false, Arrays.asList("time")));
                TableInfo _infoLoc = new TableInfo("loc", _columnsLoc, _foreignKeysLoc, _indicesLoc);

                // Reads the file's actual columns, foreign keys and indexes for loc, so that they
                // can be compared with the expected ones.
                TableInfo _existingLoc = TableInfo.read(db, "loc");
                if (!_infoLoc.equals(_existingLoc)) {
                    // The message prints both schemas, so a missing index such as time shows up as
                    // a difference between them.
                    return new RoomOpenHelper.ValidationResult(false, "loc(com.evrorio.loc.db.LocEntry).\n Expected:\n" + _infoLoc + "\n Found:\n" + _existingLoc);
                } else {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
            }
        }, "5e3a952425ed81d8711fac4e02af1c16", "298e32901fcec101292e76a555708ae2");
        // The name comes from the configuration, which LocDb's builder set to "loc.db".
        SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name).callback(_openCallback).build();
        // Creation of the helper is delegated to the configuration's factory.
        return configuration.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so changes are tracked for loc alone.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "loc");
    }

    @Override
    public void clearAllTables() {
        // The delete, checkpoint and VACUUM block the calling thread, so the main thread is
        // refused.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            // The delete runs inside a Room transaction, so observers are notified once it ends.
            beginTransaction();
            db.execSQL("DELETE FROM `loc`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // Runs in finally, so the checkpoint runs even if the delete throws; it writes the
            // write-ahead log back into the main file.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer one is still
            // open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public LocDao locDao() {
        // Fast path without the lock once the DAO exists.
        if (this.dao != null) {
            return this.dao;
        }
        synchronized (this) {
            // Checked again under the lock, so two threads that both saw null create only one
            // LocationDao.
            if (this.dao == null) {
                this.dao = new LocationDao(this);
            }
            return this.dao;
        }
    }
}
