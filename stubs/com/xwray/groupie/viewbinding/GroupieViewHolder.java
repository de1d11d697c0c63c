// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie.viewbinding;

import androidx.viewbinding.ViewBinding;

@SuppressWarnings({"WeakerAccess"})
public class GroupieViewHolder<T extends ViewBinding> extends com.xwray.groupie.GroupieViewHolder {

    public final T binding;

    // Passes the result of item.getRoot() to the superclass and keeps the item itself in binding.
    public GroupieViewHolder(T item) {
        super(item.getRoot());
        this.binding = item;
    }

}
