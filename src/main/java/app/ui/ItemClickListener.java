package app.ui;

import android.view.View;

import com.xwray.groupie.viewbinding.BindableItem;

/**
 * Receives the clicked holder, its view and the int i.
 */
public interface ItemClickListener {
    void onItemClick(BindableItem<?> holder, View view, int i);
}
