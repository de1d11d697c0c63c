/*
 * Handles a selected map marker. It records the marker as the fragment's selected marker and sets
 * a time label as the title if the title is empty. It then draws a circle around the marker, sized
 * from the row's radius, and shows the launch button.
 */
package app.ui

import android.view.View
import androidx.core.content.ContextCompat
import app.history.model.HistoryChildRow
import com.evrorio.loc.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Marker

class MarkerSelectHandler(
    private val fragment: RouteMapFragment,
    private val googleMap: GoogleMap
) : (Marker) -> Boolean {

    override fun invoke(marker: Marker): Boolean {
        fragment.selectedMarker = marker
        // Every marker reaching this handler must carry a HistoryChildRow tag; any other tag fails
        // this cast.
        val historyItem = marker.tag as HistoryChildRow
        if (marker.title == "") {
            marker.title = fragment.formatTimeLabel(historyItem)
        }
        val circleOptions = CircleOptions().apply {
            fillColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorCircle))
            strokeColor(ContextCompat.getColor(fragment.requireContext(), R.color.colorCircleSolid))
            strokeWidth(5f)
            center(marker.position)
            // Multiplies by 1000 to give the meters CircleOptions takes; a row radius of 0.5 gives
            // a 500 m circle.
            radius((historyItem.radius * 1000).toDouble())
        }
        fragment.binding!!.mapLaunch.visibility = View.VISIBLE
        fragment.selectionCircle = googleMap.addCircle(circleOptions)
        return false
    }

}
