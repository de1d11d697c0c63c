/*
 * Grid cell that shows a thumbnail for one image id. The square minimum size is applied at once on
 * bind, then a coroutine launched on GlobalScope loads the image into the binding.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;

import app.ui.binding.ImagePairBinding;

import com.evrorio.loc.R;
import com.xwray.groupie.viewbinding.BindableItem;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

public final class ImageItem extends BindableItem<ImagePairBinding> {
    public final long id;
    public final int size;

    @Override
    public void bind(ImagePairBinding binding, int position) {
        binding.rootView.setMinimumWidth(this.size);
        binding.rootView.setMinimumHeight(this.size);
        BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> ThumbnailBindCoroutineKt.ThumbnailBindCoroutine(this, binding, continuation));
    }

    @Override
    public ImagePairBinding initializeViewBinding(View view) {
        ImageView imageView = (ImageView) view;
        // The root view is the ImageView itself, so it fills both the root and the image slot.
        return new ImagePairBinding(imageView, imageView);
    }

    public ImageItem(long id, int size) {
        super(id);
        this.id = id;
        this.size = size;
    }

    @Override
    public int getLayout() {
        return R.layout.item_image;
    }
}
