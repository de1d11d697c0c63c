// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An optional header group followed by the section's own groups. */
public class Section extends Node {
    private Node header;
    private final List<Node> children = new ArrayList<>();

    public void setHeader(Group header) {
        if (this.header != null)
            this.header.parent = null;
        this.header = adopt(this, header);
        onChanged();
    }

    /** Replaces the groups below the header by groups. */
    public void update(Collection<? extends Group> groups, boolean detectMoves) {
        // This stub ignores detectMoves and reports the whole section as changed. Groupie instead
        // compares the old and new groups with DiffUtil and reports only the inserts, removals,
        // moves and changes it finds.
        unlink();
        for (Group group : groups)
            children.add(adopt(this, group));
        onChanged();
    }

    /** Removes the groups below the header. */
    public void clear() {
        unlink();
        onChanged();
    }

    public void notifyItemChanged(int position) {
        onItemChanged(getItem(position));
    }

    private void unlink() {
        for (Node child : children)
            child.parent = null;
        children.clear();
    }

    private List<Node> parts() {
        List<Node> parts = new ArrayList<>(children.size() + 1);
        if (header != null)
            parts.add(header);
        parts.addAll(children);
        return parts;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Node part : parts())
            count += part.getItemCount();
        return count;
    }

    @Override
    public Item getItem(int position) {
        int start = 0;
        for (Node part : parts()) {
            int count = part.getItemCount();
            if (position < start + count)
                return part.getItem(position - start);
            start += count;
        }
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only " + start);
    }

    @Override
    void collect(List<Item> out) {
        for (Node part : parts())
            part.collect(out);
    }
}
