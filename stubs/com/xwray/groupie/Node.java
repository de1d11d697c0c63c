// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie;

import java.util.List;

/** A group linked to the group (or adapter) holding it, so that changes reach the adapter. */
abstract class Node implements Group {
    Node parent;

    /** The items below this node changed in number or order. */
    void onChanged() {
        if (parent != null)
            parent.onChanged();
    }

    /** The content of one item below this node changed. */
    void onItemChanged(Item item) {
        if (parent != null)
            parent.onItemChanged(item);
    }

    /** Adds this node's items, in order, to out. */
    void collect(List<Item> out) {
        for (int i = 0; i < getItemCount(); i++)
            out.add(getItem(i));
    }

    static Node adopt(Node parent, Group child) {
        Node node = (Node) child;
        node.parent = parent;
        return node;
    }
}
