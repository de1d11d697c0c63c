/*
 * Must run in a coroutine: it fetches the item's MINI_KIND thumbnail on the caller's context, then
 * switches to the main thread to show it in rootView.
 */
package app.ui

import android.provider.MediaStore
import app.ui.binding.ImagePairBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ThumbnailBindCoroutine(item: ImageItem, binding: ImagePairBinding) {
    val resolver = binding.root.context.contentResolver
    val thumb = MediaStore.Images.Thumbnails.getThumbnail(resolver, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
    withContext(Dispatchers.Main) {
        binding.rootView.setImageBitmap(thumb)
    }
}
