/*
 * Holds the history screen's observable state and runs a background pass that looks up positions
 * for stored cell entries. Tag summaries and the tag count come from the local database, and the
 * count is re-queried whenever the loc table changes. startLookup reads every entry not yet looked
 * up with a raw Room query on the IO dispatcher. It then calls CellLocator for each entry in
 * order, checking for cancellation between steps and posting progress as (done, total) pairs. Only
 * one lookup job runs at a time, tracked in lookupJob.
 */
package app.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import app.history.model.LocEntry
import app.history.model.LocationDao
import app.history.model.ScalarIntQuery
import app.location.geolocate.CellLocator
import com.evrorio.loc.db.LocDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Each pair is (entries processed, total entries), posted from the background thread.
     */
    val progress by lazy { MutableLiveData<Pair<Int, Int>>() }
    val uriLiveData by lazy { MutableLiveData<Uri?>() }
    /**
     * The database is opened on first access, not when the view model is created.
     */
    val tagSummaries by lazy { LocDb.companion.getDatabase(app).locDao().getTagSummaries() }
    val tagCount by lazy {
        val db = LocDb.companion.getDatabase(app)
        val locDao = db.locDao() as LocationDao
        // count(tag) counts only rows whose tag is not null.
        val query = RoomSQLiteQuery.acquire("SELECT count(tag) FROM loc", 0)
        // Watches the loc table, so every change re-runs the scalar count; false means the query
        // is not run inside a transaction.
        db.invalidationTracker.createLiveData(arrayOf("loc"), false, ScalarIntQuery(locDao, query))
    }
    var lookupJob: Job? = null

    fun startLookup() {
        // a new run starts unless one is still running
        if (lookupJob?.isActive != true)
            lookupJob = viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    with(getApplication<Application>()) {
                        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo?.run {
                            // With no active, connected network, the job ends without reading
                            // anything or posting progress.
                            if (isConnected) {
                                val db = LocDb.companion.getDatabase(this@with)
                                // entries whose cell location has not been looked up yet
                                val query = RoomSQLiteQuery.acquire("select * from loc where lookupdone = 0", 0)
                                // Room's check that this blocking read is not made from inside a
                                // suspending transaction.
                                db.assertNotSuspendingTransaction()
                                // false asks for no copied cursor, and null gives no cancellation
                                // signal.
                                val cursor = DBUtil.query(db, query, false, null)
                                // The finally block closes the cursor and returns the query to
                                // Room's pool even if a column lookup or row read throws.
                                val list = try {
                                    // Columns are found by name once, before the loop; a missing
                                    // column throws and ends the job.
                                    val idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "_id")
                                    val timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time")
                                    val tagIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tag")
                                    val cidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cid")
                                    val lacIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lac")
                                    val mccIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mcc")
                                    val mncIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mnc")
                                    val typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type")
                                    val latiIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lati")
                                    val longiIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longi")
                                    val radiusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "radius")
                                    val lookupDoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lookupdone")
                                    // Nullable columns become null in the entry rather than 0, so
                                    // a missing position stays distinguishable from a real zero.
                                    val entries = ArrayList<LocEntry>(cursor.count)
                                    while (cursor.moveToNext()) {
                                        entries += LocEntry(
                                            cursor.getInt(idIndex),
                                            cursor.getLong(timeIndex),
                                            cursor.getString(tagIndex),
                                            if (cursor.isNull(cidIndex)) null else cursor.getLong(cidIndex),
                                            if (cursor.isNull(lacIndex)) null else cursor.getInt(lacIndex),
                                            cursor.getString(mccIndex),
                                            cursor.getString(mncIndex),
                                            cursor.getString(typeIndex),
                                            if (cursor.isNull(latiIndex)) null else cursor.getDouble(latiIndex),
                                            if (cursor.isNull(longiIndex)) null else cursor.getDouble(longiIndex),
                                            if (cursor.isNull(radiusIndex)) null else cursor.getDouble(radiusIndex),
                                            cursor.getInt(lookupDoneIndex)
                                        )
                                    }
                                    entries
                                } finally {
                                    cursor.close()
                                    query.release()
                                }
                                // Counts null results over the whole run, not in a row, so a run
                                // with some successes between failures still stops.
                                var failedLookups = 0
                                for ((index, entry) in list.withIndex()) {
                                    // Cancelling the job stops the loop before the next lookup,
                                    // not during one.
                                    if (isActive) {
                                        if (CellLocator.locateCell(
                                                this@with,
                                                entry,
                                                true
                                            ) == null)
                                            // On the fourth failure the loop breaks before posting
                                            // progress; failures on entries 2, 5, 7 and 9 stop at
                                            // entry 9 with 8 of the total as the last posted
                                            // value.
                                            failedLookups++
                                        // give up after more than three failed lookups
                                        if (failedLookups > 3)
                                            break
                                    } else break
                                    if (isActive)
                                        // postValue is needed off the main thread; three entries
                                        // post (1,3), (2,3), (3,3), though observers may see only
                                        // the latest if posts come quickly.
                                        progress.postValue((index + 1) to list.size)
                                    else break
                                }
                            }
                        }
                    }
                }
            }
    }
}
