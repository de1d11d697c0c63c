package com.evrorio.loc.db;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import app.history.model.LocDao;

import g.q.g_2;
import g.q.h_2;
import g.q.i_2;
import g.q.m;
import g.q.o;
import g.s.a.f.d;

import java.util.HashSet;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Lock;

/**
 * Single shared database. Callers get it through companion.getDatabase and release it through
 * companion.closeDatabase.
 */
public abstract class LocDb extends i_2 {

    public static final Companion companion = new Companion(null);

    public static LocDb instance;

    public static final LocDb.Migration1To2 MIGRATION_1_2 = new LocDb.Migration1To2();

    public static final LocDb.Migration2To3 MIGRATION_2_3 = new LocDb.Migration2To3();

    public abstract LocDao locDao();

    @SuppressWarnings({"MemberVisibilityCanBePrivate"})
    public static final class Companion {
        public Companion(h.m.b.c_2 marker) {
        }

        public final LocDb getDatabase(Context context) {
            // A new instance is built when there is none or when instance.i() is false.
            if (LocDb.instance == null || !LocDb.instance.i()) {
                Context appContext = context.getApplicationContext();
                i_2.b migrationContainer = new i_2.b();
                g.q.p.a[] migrations = {LocDb.MIGRATION_1_2, LocDb.MIGRATION_2_3};
                HashSet<Integer> versions = new HashSet<>();
                for (g.q.p.a migration : migrations) {
                    versions.add(migration.a);
                    versions.add(migration.b);
                }
                // Migrations are indexed by start version, then by end version. A second migration
                // for the same pair replaces the first and logs a warning.
                for (g.q.p.a migration : migrations) {
                    int start = migration.a;
                    int end = migration.b;
                    TreeMap<Integer, g.q.p.a> targets = migrationContainer.a.get(start);
                    if (targets == null) {
                        targets = new TreeMap<>();
                        migrationContainer.a.put(start, targets);
                    }
                    g.q.p.a existing = targets.get(end);
                    if (existing != null) {
                        Log.w("ROOM", "Overriding migration " + existing + " with " + migration);
                    }
                    targets.put(end, migration);
                }
                // This throws only after the migration map is built, so a null context still fails
                // before any database work.
                if (appContext == null) {
                    throw new IllegalArgumentException("Cannot provide null context for the database.");
                }
                Executor ioExecutor = g.c.a.a.a.b;
                d factory = new d();
                // journal mode 3 enables write-ahead logging; low-RAM devices get 2
                ActivityManager activityManager = (ActivityManager) appContext.getSystemService("activity");
                int journalMode = activityManager != null && !activityManager.isLowRamDevice() ? 3 : 2;
                g.q.a config = new g.q.a(appContext, "loc.db", factory, migrationContainer, null, false,
                        journalMode, ioExecutor, ioExecutor, false, true, false, null, null, null);

                // the generated implementation is looked up by name
                String packageName = LocDb.class.getPackage().getName();
                String canonicalName = LocDb.class.getCanonicalName();
                // For example, with package "com.evrorio.loc.db" and canonical name
                // "com.evrorio.loc.db.LocDb", this gives "LocDb_Impl", which is loaded as
                // "com.evrorio.loc.db.LocDb_Impl". For nested classes, dots become underscores.
                String implName = (!packageName.isEmpty() ? canonicalName.substring(packageName.length() + 1) : canonicalName)
                        .replace('.', '_') + "_Impl";
                Object impl;
                try {
                    // Needs a public no-argument constructor. Each reflection failure is rethrown
                    // as a RuntimeException.
                    impl = Class.forName(packageName.isEmpty() ? implName : packageName + "." + implName).newInstance();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(c.b.a.a.a.i("cannot find implementation for ")
                            .append(LocDb.class.getCanonicalName()).append(". ").append(implName).append(" does not exist")
                            .toString());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(c.b.a.a.a.i("Cannot access the constructor")
                            .append(LocDb.class.getCanonicalName()).toString());
                } catch (InstantiationException e) {
                    throw new RuntimeException(c.b.a.a.a.i("Failed to create an instance of ")
                            .append(LocDb.class.getCanonicalName()).toString());
                }
                i_2 database = (i_2) impl;
                // f is LocDb_Impl's override, which builds the open helper with the schema
                // callback.
                g.s.a.c_2 openHelper = database.f(config);
                database.d = openHelper;
                if (openHelper instanceof m) {
                    ((m) openHelper).f = config;
                }
                // The helper and the database both take their write-ahead flag from the same
                // journal mode, so the two always agree.
                boolean writeAheadLogging = journalMode == 3;
                openHelper.a(writeAheadLogging);
                database.h_3 = null;
                Executor executor = database.b = ioExecutor;
                database.c_4 = new o(executor);
                database.f = false;
                database.g_3 = writeAheadLogging;
                // Published only after every field above is set.
                LocDb.instance = (LocDb) database;
            }

            return LocDb.instance;
        }

        public final void closeDatabase() {
            // Closing happens under the database's write lock, so it cannot interleave with other
            // holders of that lock.
            if (instance != null && instance.i()) {
                i_2 database = instance;
                if (database != null && database.i()) {
                    Lock lock = database.i.writeLock();
                    try {
                        lock.lock();
                        g_2 tracker = database.e_3;
                        h_2 autoCloser = tracker.l;
                        if (autoCloser != null) {
                            // compareAndSet lets only the first close submit the task, even if
                            // close is reached again.
                            if (autoCloser.b.compareAndSet(false, true)) {
                                autoCloser.a.execute(autoCloser.c);
                            }
                            tracker.l = null;
                        }
                        database.d.close();
                    } finally {
                        lock.unlock();
                    }
                }
            }

            // Cleared even when the instance was already closed, so getDatabase always rebuilds
            // afterwards.
            instance = null;
        }

    }

    public static final class Migration1To2 extends g.q.p.a {
        public Migration1To2() {
            super(1, 2);
        }

        @Override
        public void a(g.s.a.b database) {
            // Rebuilds the table to add a nullable type column after mnc, and copied rows get null
            // for it. The order matters: the drop must come before the rename, because the name
            // loc is still taken until then.
            String stmt_create = "CREATE TABLE _loc ( _id integer primary key autoincrement not null, time integer not null, tag text, cid integer, lac integer, mcc text, mnc text, type text, lati real, longi real, radius real, lookupdone integer not null)";
            ((g.s.a.f.a) database).f.execSQL(stmt_create);
            String stmt_insert = "insert into _loc select _id, time, tag, cid, lac, mcc, mnc, null, lati, longi, radius, lookupdone from loc";
            ((g.s.a.f.a) database).f.execSQL(stmt_insert);
            String stmt_drop = "drop table loc";
            ((g.s.a.f.a) database).f.execSQL(stmt_drop);
            String stmt_rename = "ALTER TABLE _loc RENAME TO loc";
            ((g.s.a.f.a) database).f.execSQL(stmt_rename);
        }
    }

    public static final class Migration2To3 extends g.q.p.a {
        public Migration2To3() {
            super(2, 3);
        }

        @Override
        public void a(g.s.a.b database) {
            // These index names must match the ones LocDb_Impl creates and validates, or schema
            // validation fails.
            String idx1 = "create index tag on loc(tag)";
            ((g.s.a.f.a) database).f.execSQL(idx1);
            String idx2 = "create index lookupdone on loc(lookupdone)";
            ((g.s.a.f.a) database).f.execSQL(idx2);
            String idx3 = "create index time on loc(time)";
            ((g.s.a.f.a) database).f.execSQL(idx3);
        }
    }
}
