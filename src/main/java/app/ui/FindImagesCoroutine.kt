/*
 * Widens a journey's time range by a threshold in minutes on both sides and collects the images
 * taken in that window. If there are none, it hides the list and shows a no-images message.
 * Otherwise it fills a grid with one tile per image and then shows the tagging hint.
 */
package app.ui

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.evrorio.loc.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ImagesFragment.startFindImages() {
    // Minutes become milliseconds, so a threshold of 5 gives 5 * 60 * 1000 = 300000 ms, subtracted
    // from the start and added to the end.
    val threshMillis = arguments!!.getInt("thresh") * 60 * 1000L
    val windowStart = arguments!!.getLong("fdates") - threshMillis
    val windowEnd = arguments!!.getLong("tdates") + threshMillis
    foundImages = withContext(Dispatchers.Main) {
        findImages(windowStart, windowEnd)
    }
    if (foundImages.isEmpty()) {
        binding?.run {
            cancelButton.visibility = View.GONE
            list.visibility = View.GONE
            header.startText.setText(R.string.no_images_journey)
        }
    } else {
        val adapter = GroupAdapter<GroupieViewHolder>()
        val gridCols = gridColumnCount()
        binding!!.list.apply {
            layoutManager = GridLayoutManager(context, gridCols)
            this.adapter = adapter
        }
        val imageItemList = ArrayList<ImageItem>()
        foundImages.forEach { (id, _) ->
            val width = resources.displayMetrics.widthPixels / gridCols
            imageItemList += ImageItem(id, width)
        }
        // The animation and hint run only after the async update has been applied to the list.
        adapter.updateAsync(imageItemList, false) {
            binding!!.run {
                list.scheduleLayoutAnimation()
                header.startText.setText(R.string.images_will_be_tagged)
            }
        }
    }
}
