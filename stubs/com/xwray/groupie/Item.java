// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie;

import android.view.View;

/** One row of a GroupAdapter; its layout resource is its view type. */
public abstract class Item<VH extends GroupieViewHolder> extends Node {
    private final long id;

    public Item(long id) {
        this.id = id;
    }

    public abstract int getLayout();

    public abstract void bind(VH viewHolder, int position);

    @SuppressWarnings("unchecked")
    public VH createViewHolder(View itemView) {
        return (VH) new GroupieViewHolder(itemView);
    }

    public long getId() {
        return id;
    }

    public boolean isClickable() {
        return true;
    }

    /** Whether other shows the same content, so that its view need not be bound again. */
    public boolean hasSameContentAs(Item<?> other) {
        return equals(other);
    }

    /** Binds this item's view again. */
    public void notifyChanged() {
        onItemChanged(this);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        if (position != 0)
            throw new IndexOutOfBoundsException("Wanted item at " + position + " but an item has only 1");
        return this;
    }
}
