/*
 * Runs a prepared Room query on the LocationDao's database and returns the first column of the
 * first row as an Integer. The cursor closes after each call, while the query stays acquired until
 * finalize, so call can run again.
 */
package app.history.model;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

public class ScalarIntQuery implements Callable<Integer> {
    public final LocationDao dao;
    public final RoomSQLiteQuery statement;


    public ScalarIntQuery(LocationDao dao, RoomSQLiteQuery statement) {
        this.dao = dao;
        this.statement = statement;
    }

    @Override
    public Integer call() {
        Cursor cursor = DBUtil.query(this.dao.database, this.statement, false, null);
        try {
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) {
                    return Integer.valueOf(cursor.getInt(0));
                }
            }
            // Returned both for an empty result and for a NULL first value.
            return null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void finalize() {
        this.statement.release();
    }
}
