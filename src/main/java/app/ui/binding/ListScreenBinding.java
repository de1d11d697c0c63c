package app.ui.binding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

/**
 * header is a nested TextPairBinding, so its text views are reached through header.startText or
 * header.getRoot(), not through this root.
 */
public final class ListScreenBinding implements ViewBinding {

  @NonNull public final LinearLayout rootView;

  @NonNull public final TextPairBinding header;

  @NonNull public final RecyclerView list;

  @NonNull public final ImageButton closeButton;

  /**
   * The progress bar and the list are separate views, so showing one does not hide the other.
   */
  @NonNull public final ProgressBar progress;

  @NonNull public final LinearLayout footer;

  public ListScreenBinding(@NonNull final LinearLayout rootView, @NonNull final TextPairBinding header,
      @NonNull final RecyclerView list, @NonNull final ImageButton closeButton, @NonNull final
      ProgressBar progress, @NonNull final LinearLayout footer) {
    this.rootView = rootView;
    this.header = header;
    this.list = list;
    this.closeButton = closeButton;
    this.progress = progress;
    this.footer = footer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
