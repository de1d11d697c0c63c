/*
 * On click, hides the clicked view, loads the LocDb lookups for the tag held in tagRef on the IO
 * dispatcher, then returns to the fragment's lifecycle scope to clear the map and draw those
 * lookups as a route.
 */
package app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.evrorio.loc.db.LocDb
import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads tagRef.element when clicked, so the tag current at that moment is loaded.
 */
class HistoryClickListener(
    private val fragment: RouteMapFragment,
    private val tagRef: Ref.ObjectRef<String>,
    private val googleMap: GoogleMap
) : View.OnClickListener {

    override fun onClick(v: View) {
        v.visibility = View.GONE
        fragment.lifecycleScope.launch {
            val lookups = withContext(Dispatchers.IO) {
                LocDb.companion.getDatabase(fragment.requireContext()).locDao()
                    .getLookupsForTag(tagRef.element)
            }
            // Clearing first removes earlier markers and shapes, so only the reloaded route stays
            // on the map.
            googleMap.clear()
            fragment.showRoute(googleMap, lookups.toTypedArray(), true)
        }
    }

}
