package app.history.model;

import android.database.Cursor;

import g.q.k_2;

import java.util.concurrent.Callable;

/**
 * Reads the first column of the first row as an Integer. The statement lives as long as this
 * object and is released in finalize, not after each call.
 */
public class ScalarIntQuery implements Callable<Integer> {
    public final LocationDao dao;
    public final k_2 statement;


    public ScalarIntQuery(LocationDao dda, k_2 statement) {
        this.dao = dda;
        this.statement = statement;
    }

    @Override
    public Integer call() {
        Integer num;
        Cursor cursor = g.q.q.b.a(this.dao.database, this.statement, false, null);
        try {
            // Null when there are no rows or the value is SQL NULL, so callers must handle null.
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    num = Integer.valueOf(cursor.getInt(0));
                    return num;
                }
            }
            num = null;
            return num;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void finalize() {
        this.statement.r();
    }
}
