package app.ui

import androidx.lifecycle.lifecycleScope
import com.xwray.groupie.OnAsyncUpdateListener
import kotlinx.coroutines.launch

/**
 * Given to updateAsync by HistoryFragment: once the cards are updated, the first load of a list
 * plays its entrance animation, and the children of the cards that were open are loaded again, as
 * their rows may have changed.
 */
class HistoryUpdateListener(
    private val fragment: HistoryFragment,
    private val wasInitialized: Boolean,
    private val expanded: List<Pair<String, ItemAdapter>>
) : OnAsyncUpdateListener {

    override fun onUpdateComplete() {
        if (!wasInitialized)
            fragment.binding?.historyList?.scheduleLayoutAnimation()
        fragment.lifecycleScope.launch {
            for ((tag, section) in expanded)
                fragment.updateChildren(tag, section)
        }
    }
}
