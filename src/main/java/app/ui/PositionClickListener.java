/*
 * Forwards a tap on a card's options button to the item's listener, together with the adapter
 * position captured when the card was bound.
 */
package app.ui;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
    public final HistoryParentItem item;
    public final int position;

    public PositionClickListener(final HistoryParentItem item, final int position) {
        this.item = item;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        item.listener.onItemClick(item, view, position);
    }
}
