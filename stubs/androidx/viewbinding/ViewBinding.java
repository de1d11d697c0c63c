// A small stand-in for androidx.viewbinding (the Android build's view binding runtime), not served by any registry here.
package androidx.viewbinding;

import android.view.View;

/** A class holding the views of one layout. */
public interface ViewBinding {
    View getRoot();
}
