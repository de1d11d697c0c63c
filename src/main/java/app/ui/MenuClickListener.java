/*
 * Click handler for a history row's options button. It passes the row, the clicked view and the
 * position captured at bind time to the row's menuClickListener.
 */
package app.ui;

import android.view.View;

public final class MenuClickListener implements View.OnClickListener {
    public final HistoryChildItem holder;
    public final int position;

    @Override
    public final void onClick(View view) {
        this.holder.menuClickListener.onItemClick(this.holder, view, this.position);
    }

    public MenuClickListener(HistoryChildItem historyChildItem, int position) {
        this.holder = historyChildItem;
        this.position = position;
    }
}
