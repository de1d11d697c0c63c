// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie;

/** A run of items shown by a GroupAdapter: an item, or a group of groups. */
public interface Group {
    /** The number of items this group shows. */
    int getItemCount();

    /** The item at a position within this group. */
    Item getItem(int position);
}
