// A small stand-in for the Groupie library, not served by any registry here.
package com.xwray.groupie;

/** Told when GroupAdapter.updateAsync has put its groups on screen. */
public interface OnAsyncUpdateListener {
    void onUpdateComplete();
}
