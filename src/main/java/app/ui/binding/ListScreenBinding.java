/*
 * Groups a list screen's views: a nested TextPairBinding header, the historyList RecyclerView, and
 * a lookup progress row made of a layout, a ProgressBar and a cancel ImageButton. Every view is
 * required, and the constructor is the only way to build it.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class ListScreenBinding implements ViewBinding {

  @NonNull public final LinearLayout rootView;

  @NonNull public final TextPairBinding header;

  @NonNull public final RecyclerView historyList;

  @NonNull public final ImageButton lookupCancel;

  @NonNull public final ProgressBar lookupProgress;

  @NonNull public final LinearLayout lookupProgressLayout;

  public ListScreenBinding(@NonNull final LinearLayout rootView, @NonNull final TextPairBinding header,
      @NonNull final RecyclerView historyList, @NonNull final ImageButton lookupCancel, @NonNull final
      ProgressBar lookupProgress, @NonNull final LinearLayout lookupProgressLayout) {
    this.rootView = rootView;
    this.header = header;
    this.historyList = historyList;
    this.lookupCancel = lookupCancel;
    this.lookupProgress = lookupProgress;
    this.lookupProgressLayout = lookupProgressLayout;
  }

  /**
   * getRoot narrows its return type to LinearLayout, which Java allows for an override, so callers
   * get layout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
