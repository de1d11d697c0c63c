// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(Item item, View view);
}
