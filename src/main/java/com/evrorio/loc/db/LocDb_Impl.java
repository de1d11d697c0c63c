package com.evrorio.loc.db;

import android.content.Context;
import android.database.Cursor;

import app.history.model.LocDao;
import app.history.model.LocationDao;

import g.q.g_2;
import g.q.j_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocDb_Impl extends LocDb {

    // volatile so the unlocked read in locDao sees a fully built dao.
    public volatile LocDao dao;

    @Override
    public g.s.a.c_2 f(g.q.a configuration) {
        // Schema version 3 must equal the end version of the last migration in LocDb.
        j_2 _openCallback = new j_2(configuration, new j_2.a(3) {
            @Override
            public void a(g.s.a.b db) {
                ((g.s.a.f.a) db).f.execSQL("CREATE TABLE IF NOT EXISTS `loc` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `tag` TEXT, `cid` INTEGER, `lac` INTEGER, `mcc` TEXT, `mnc` TEXT, `type` TEXT, `lati` REAL, `longi` REAL, `radius` REAL, `lookupdone` INTEGER NOT NULL)");
                ((g.s.a.f.a) db).f.execSQL("CREATE INDEX IF NOT EXISTS `tag` ON `loc` (`tag`)");
                ((g.s.a.f.a) db).f.execSQL("CREATE INDEX IF NOT EXISTS `lookupdone` ON `loc` (`lookupdone`)");
                ((g.s.a.f.a) db).f.execSQL("CREATE INDEX IF NOT EXISTS `time` ON `loc` (`time`)");
                ((g.s.a.f.a) db).f.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                ((g.s.a.f.a) db).f.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5e3a952425ed81d8711fac4e02af1c16')");
            }

            @Override
            public j_2.b b(g.s.a.b db) {
                HashMap<String, g.q.q.c_2.a> _columnsLoc = new HashMap<>(12);
                _columnsLoc.put("_id", new g.q.q.c_2.a("_id", "INTEGER", true, 1, (String) null, 1));
                _columnsLoc.put("time", new g.q.q.c_2.a("time", "INTEGER", true, 0, (String) null, 1));
                _columnsLoc.put("tag", new g.q.q.c_2.a("tag", "TEXT", false, 0, (String) null, 1));
                _columnsLoc.put("cid", new g.q.q.c_2.a("cid", "INTEGER", false, 0, (String) null, 1));
                _columnsLoc.put("lac", new g.q.q.c_2.a("lac", "INTEGER", false, 0, (String) null, 1));
                _columnsLoc.put("mcc", new g.q.q.c_2.a("mcc", "TEXT", false, 0, (String) null, 1));
                _columnsLoc.put("mnc", new g.q.q.c_2.a("mnc", "TEXT", false, 0, (String) null, 1));
                _columnsLoc.put("type", new g.q.q.c_2.a("type", "TEXT", false, 0, (String) null, 1));
                _columnsLoc.put("lati", new g.q.q.c_2.a("lati", "REAL", false, 0, (String) null, 1));
                _columnsLoc.put("longi", new g.q.q.c_2.a("longi", "REAL", false, 0, (String) null, 1));
                _columnsLoc.put("radius", new g.q.q.c_2.a("radius", "REAL", false, 0, (String) null, 1));
                _columnsLoc.put("lookupdone", new g.q.q.c_2.a("lookupdone", "INTEGER", true, 0, (String) null, 1));
                HashSet<g.q.q.c_2.b> _foreignKeysLoc = new HashSet<>(0);
                HashSet<g.q.q.c_2.d> _indicesLoc = new HashSet<>(3);
                _indicesLoc.add(new g.q.q.c_2.d("tag", false, Arrays.asList("tag")));
                _indicesLoc.add(new g.q.q.c_2.d("lookupdone", false, Arrays.asList("lookupdone")));
                _indicesLoc.add(new g.q.q.c_2.d("time", false, Arrays.asList("time")));
                g.q.q.c_2 _infoLoc = new g.q.q.c_2("loc", _columnsLoc, _foreignKeysLoc, _indicesLoc);

                g.s.a.f.a database = (g.s.a.f.a) db;

                // read the existing columns
                Cursor _columnsCursor = database.e(new g.s.a.a("PRAGMA table_info(`loc`)"));
                HashMap<String, g.q.q.c_2.a> _existingColumns = new HashMap<>();
                try {
                    // A missing table yields no columns, so the comparison below reports a
                    // mismatch.
                    if (_columnsCursor.getColumnCount() > 0) {
                        int nameIndex = _columnsCursor.getColumnIndex("name");
                        int typeIndex = _columnsCursor.getColumnIndex("type");
                        int notNullIndex = _columnsCursor.getColumnIndex("notnull");
                        int pkIndex = _columnsCursor.getColumnIndex("pk");
                        int defaultValueIndex = _columnsCursor.getColumnIndex("dflt_value");
                        while (_columnsCursor.moveToNext()) {
                            String name = _columnsCursor.getString(nameIndex);
                            String type = _columnsCursor.getString(typeIndex);
                            boolean notNull = _columnsCursor.getInt(notNullIndex) != 0;
                            int primaryKeyPosition = _columnsCursor.getInt(pkIndex);
                            String defaultValue = _columnsCursor.getString(defaultValueIndex);
                            _existingColumns.put(name,
                                    new g.q.q.c_2.a(name, type, notNull, primaryKeyPosition, defaultValue, 2));
                        }
                    }
                } finally {
                    _columnsCursor.close();
                }

                // read the existing foreign keys
                HashSet<g.q.q.c_2.b> _existingForeignKeys = new HashSet<>();
                Cursor _foreignKeyCursor = database.e(new g.s.a.a("PRAGMA foreign_key_list(`loc`)"));
                try {
                    int idIndex = _foreignKeyCursor.getColumnIndex("id");
                    int seqIndex = _foreignKeyCursor.getColumnIndex("seq");
                    int tableIndex = _foreignKeyCursor.getColumnIndex("table");
                    int onDeleteIndex = _foreignKeyCursor.getColumnIndex("on_delete");
                    int onUpdateIndex = _foreignKeyCursor.getColumnIndex("on_update");
                    List<g.q.q.c_2.c_3> columnReferences = g.q.q.c_2.a(_foreignKeyCursor);
                    int count = _foreignKeyCursor.getCount();
                    for (int i = 0; i < count; i++) {
                        _foreignKeyCursor.moveToPosition(i);
                        // foreign_key_list returns one row per column of each key. Rows with seq 0
                        // start a key, and its columns are gathered by id from columnReferences.
                        if (_foreignKeyCursor.getInt(seqIndex) != 0) {
                            continue;
                        }
                        int id = _foreignKeyCursor.getInt(idIndex);
                        ArrayList<String> fromColumns = new ArrayList<>();
                        ArrayList<String> toColumns = new ArrayList<>();
                        for (g.q.q.c_2.c_3 reference : columnReferences) {
                            if (reference.e == id) {
                                fromColumns.add(reference.g);
                                toColumns.add(reference.h);
                            }
                        }
                        _existingForeignKeys.add(new g.q.q.c_2.b(_foreignKeyCursor.getString(tableIndex),
                                _foreignKeyCursor.getString(onDeleteIndex), _foreignKeyCursor.getString(onUpdateIndex),
                                fromColumns, toColumns));
                    }
                } finally {
                    _foreignKeyCursor.close();
                }

                // read the existing indices; null when they cannot be read
                Cursor _indexCursor = database.e(new g.s.a.a("PRAGMA index_list(`loc`)"));
                HashSet<g.q.q.c_2.d> _existingIndices;
                try {
                    int nameIndex = _indexCursor.getColumnIndex("name");
                    int originIndex = _indexCursor.getColumnIndex("origin");
                    int uniqueIndex = _indexCursor.getColumnIndex("unique");
                    // If any needed column is absent, the indices become null rather than an empty
                    // set.
                    if (nameIndex == -1 || originIndex == -1 || uniqueIndex == -1) {
                        _existingIndices = null;
                    } else {
                        _existingIndices = new HashSet<>();
                        while (_indexCursor.moveToNext()) {
                            // Origin "c" marks indices made by CREATE INDEX. Indices from UNIQUE
                            // or PRIMARY KEY constraints are skipped.
                            if (!"c".equals(_indexCursor.getString(originIndex))) {
                                continue;
                            }
                            g.q.q.c_2.d index = g.q.q.c_2.b(database, _indexCursor.getString(nameIndex),
                                    _indexCursor.getInt(uniqueIndex) == 1);
                            // One unreadable index makes the whole set null.
                            if (index == null) {
                                _existingIndices = null;
                                break;
                            }
                            _existingIndices.add(index);
                        }
                    }
                } finally {
                    _indexCursor.close();
                }

                g.q.q.c_2 _existingLoc = new g.q.q.c_2("loc", _existingColumns, _existingForeignKeys, _existingIndices);
                // A mismatch is returned as a result carrying the expected and found schemas.
                // Nothing is thrown here.
                if (!_infoLoc.equals(_existingLoc)) {
                    return new j_2.b(false, "loc(com.evrorio.loc.db.LocEntry).\n Expected:\n" + _infoLoc + "\n Found:\n" + _existingLoc);
                } else {
                    return new j_2.b(true, (String) null);
                }
            }
        }, "5e3a952425ed81d8711fac4e02af1c16", "298e32901fcec101292e76a555708ae2");
        Context context = configuration.b;
        String name = configuration.c;
        // A null context fails here, before any helper is built.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        } else {
            g.s.a.c_2.b helperConfig = new g.s.a.c_2.b(context, name, _openCallback);
            // Creation of the helper is delegated to configuration.a.
            return configuration.a.a(helperConfig);
        }
    }

    @Override
    public g_2 e() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Only the loc table is tracked. There are no shadow tables or views.
        return new g_2(this, _shadowTablesMap, _viewTables, "loc");
    }

    @Override
    public LocDao locDao() {
        // Fast path with no lock once the dao exists.
        if (this.dao != null) {
            return this.dao;
        }
        synchronized (this) {
            // Checked again under the lock, so only one LocationDao is ever created.
            if (this.dao == null) {
                this.dao = new LocationDao(this);
            }
            return this.dao;
        }
    }
}
