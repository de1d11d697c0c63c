/*
 * Declares the Room database for the loc table and keeps one process-wide instance in a static
 * field. The Companion builds and opens that instance on demand and closes it again. Both of its
 * methods are synchronized on the one Companion object, so building and closing never overlap. Two
 * migrations bring a version 1 file to version 3: the first rebuilds loc to add the type column,
 * and the second adds its three indexes.
 */
package com.evrorio.loc.db;

import android.app.ActivityManager;
import android.content.Context;

import app.history.model.LocDao;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.concurrent.Executor;

public abstract class LocDb extends RoomDatabase {

    public static final Companion companion = new Companion();

    /**
     * Null until the first getDatabase call and again after closeDatabase; getDatabase also
     * replaces it once it reports closed.
     */
    public static LocDb instance;

    public static final LocDb.Migration1To2 MIGRATION_1_2 = new LocDb.Migration1To2();

    public static final LocDb.Migration2To3 MIGRATION_2_3 = new LocDb.Migration2To3();

    public abstract LocDao locDao();

    @SuppressWarnings({"MemberVisibilityCanBePrivate"})
    public static final class Companion {
        public Companion() {
        }

        // synchronized, so that threads calling at once share one instance
        public final synchronized LocDb getDatabase(Context context) {
            // A new instance is built when there is none or when instance.isOpen() is false.
            if (LocDb.instance == null || !LocDb.instance.isOpen()) {
                // The static instance keeps the application context rather than the caller's,
                // which may be an activity.
                Context appContext = context.getApplicationContext();
                Executor ioExecutor = ArchTaskExecutor.getIOThreadExecutor();
                // write-ahead logging; low-RAM devices get TRUNCATE
                ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                // When there is no ActivityManager, TRUNCATE is used as well.
                RoomDatabase.JournalMode journalMode = activityManager != null && !activityManager.isLowRamDevice()
                        ? RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING : RoomDatabase.JournalMode.TRUNCATE;
                // the generated implementation LocDb_Impl is looked up by name
                LocDb.instance = Room.databaseBuilder(appContext, LocDb.class, "loc.db")
                        .addMigrations(LocDb.MIGRATION_1_2, LocDb.MIGRATION_2_3)
                        .setJournalMode(journalMode)
                        .setQueryExecutor(ioExecutor)
                        .build();
                // Room opens lazily on the first query; opened now, the instance counts as open
                // for the next caller instead of being built again.
                LocDb.instance.getOpenHelper().getWritableDatabase();
            }

            return LocDb.instance;
        }

        // Shares the Companion lock with getDatabase, so a close cannot run in the middle of a
        // build.
        public final synchronized void closeDatabase() {
            if (instance != null && instance.isOpen()) {
                instance.close();
            }

            // Set to null even when the instance was already closed, so the next getDatabase
            // always builds a new one.
            instance = null;
        }

    }

    /**
     * Copies every row into a new _loc table and then swaps the names, so existing data survives
     * the new column layout.
     */
    public static final class Migration1To2 extends Migration {
        public Migration1To2() {
            super(1, 2);
        }

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE _loc ( _id integer primary key autoincrement not null, time integer not null, tag text, cid integer, lac integer, mcc text, mnc text, type text, lati real, longi real, radius real, lookupdone integer not null)");
            // The select lists columns in _loc's order, and a null takes the eighth place, the new
            // type column, for every copied row; reordering either list would shift values into
            // the wrong columns.
            database.execSQL("insert into _loc select _id, time, tag, cid, lac, mcc, mnc, null, lati, longi, radius, lookupdone from loc");
            database.execSQL("drop table loc");
            database.execSQL("ALTER TABLE _loc RENAME TO loc");
        }
    }

    /**
     * The index names tag, lookupdone and time must match those that LocDb_Impl's schema check
     * expects, or a migrated file fails validation.
     */
    public static final class Migration2To3 extends Migration {
        public Migration2To3() {
            super(2, 3);
        }

        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("create index tag on loc(tag)");
            database.execSQL("create index lookupdone on loc(lookupdone)");
            database.execSQL("create index time on loc(time)");
        }
    }
}
