package app.ui;

import android.view.View;
import android.widget.ImageView;

import app.location.databinding.ItemImageBinding;

import com.evrorio.loc.R;

import f.a.j0;

public final class ImageItem extends c.d.a.o.a {
    public final long id;
    public final int size;

    @Override
    public void e(g.w.a viewBinding, int position) {
        ItemImageBinding binding = (ItemImageBinding) viewBinding;
        h.m.b.e.e(binding, "binding");
        ImageView imageView = binding.root;
        h.m.b.e.d(imageView, "binding.root");
        // Setting both the minimum width and minimum height to size makes each cell at least size
        // by size pixels.
        imageView.setMinimumWidth(this.size);
        ImageView rootView = binding.root;
        h.m.b.e.d(rootView, "binding.root");
        rootView.setMinimumHeight(this.size);
        // The image content is set by ThumbnailBindCoroutine, not here.
        c.c.a.b.a.P(j0.e, null, 0, new ThumbnailBindCoroutine(this, binding, null), 3, null);
    }

    @Override
    public g.w.a h(View view) {
        h.m.b.e.e(view, "view");
        ImageView imageView = (ImageView) view;
        // The view must itself be an ImageView, or the cast throws. It serves as both the root and
        // the image.
        ItemImageBinding binding = new ItemImageBinding(imageView, imageView);
        h.m.b.e.d(binding, "ItemImageBinding.bind(view)");
        return binding;
    }

    public ImageItem(long id, int size) {
        super(id);
        this.id = id;
        this.size = size;
    }

    @Override
    public int f() {
        return R.layout.item_image;
    }
}
