// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie;

/** The parent item of an ExpandableGroup, told which group it opens and closes. */
public interface ExpandableItem {
    void setExpandableGroup(ExpandableGroup onToggleListener);
}
