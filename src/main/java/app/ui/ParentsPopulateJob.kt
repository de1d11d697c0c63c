package app.ui

import com.xwray.groupie.Item
import kotlinx.coroutines.CoroutineScope

/**
 * Launched by ExpandClickListener when a card opens: fills the card's section with the children
 * of its tag.
 */
class ParentsPopulateJob(
    private val listener: ExpandClickListener,
    private val item: Item<*>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val parentItem = item as HistoryParentItem
        listener.fragment.updateChildren(parentItem.data.tag, parentItem.section)
    }
}
