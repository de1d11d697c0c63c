package app.ui;

import android.view.View;

/**
 * Receives the clicked holder, its view and the int i.
 */
public interface ItemClickListener {
    void onItemClick(c.d.a.o.a<?> holder, View view, int i);
}
