// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie;

/** A parent item that can be opened and closed; its ExpandableItem reads the state. */
public class ExpandableGroup extends Node {
    private final Node parentItem;
    private boolean expanded;

    public ExpandableGroup(Group expandableItem) {
        parentItem = adopt(this, expandableItem);
        ((ExpandableItem) expandableItem).setExpandableGroup(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void onToggleExpanded() {
        expanded = !expanded;
        onChanged();
    }

    @Override
    public int getItemCount() {
        return parentItem.getItemCount();
    }

    @Override
    public Item getItem(int position) {
        return parentItem.getItem(position);
    }
}
