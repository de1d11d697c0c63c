/*
 * Resolves a stored entry's cell to a position off the main thread and, when that works, opens a
 * route map showing that one point over the current screen.
 */
package app.ui

import android.os.Bundle
import app.history.model.HistoryChildRow
import app.history.model.LocEntry
import app.location.geolocate.CellLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainFragment.decodeUri(entry: LocEntry) {
    val latLong = withContext(Dispatchers.IO) {
        CellLocator.locateCell(requireContext(), entry, false)
    }
    // A null result from the lookup leaves the screen unchanged.
    latLong?.run {
        val historyChildRow =
            HistoryChildRow(1, -1, -2, latitude, longitude, accuracy, null)
        val historyChildArray = arrayOf(historyChildRow)
        val args = Bundle().apply { putParcelableArray("historyChildArray", historyChildArray) }
        RouteMapFragment().run {
            arguments = args
            // The map replaces the whole content view and goes on the back stack, so Back returns
            // to this screen.
            this@decodeUri.parentFragmentManager.beginTransaction().replace(
                android.R.id.content, this
            ).addToBackStack(null).commit()
        }
    }
}
