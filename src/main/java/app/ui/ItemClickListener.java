package app.ui;

import android.view.View;

import com.xwray.groupie.viewbinding.BindableItem;

/**
 * Receives the clicked holder, its view and its position.
 */
public interface ItemClickListener {
    void onItemClick(BindableItem<?> holder, View view, int position);
}
