/*
 * Holds the views of one list row so callers can set them without repeated lookups. The caller
 * supplies every view through the constructor, since there is no inflate or bind method.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * All five views are required. cDate and cTime are separate TextViews inside the
 * LinearLayout root.
 */
public final class ItemRowBinding implements ViewBinding {

  @NonNull public final LinearLayout root;

  @NonNull public final TextView cDate;

  @NonNull public final Button cOptions;

  @NonNull public final ImageView cStatus;

  @NonNull public final TextView cTime;

  public ItemRowBinding(@NonNull final LinearLayout root, @NonNull final TextView cDate,
      @NonNull final Button cOptions, @NonNull final ImageView cStatus, @NonNull final
      TextView cTime) {
    this.root = root;
    this.cDate = cDate;
    this.cOptions = cOptions;
    this.cStatus = cStatus;
    this.cTime = cTime;
  }

  /**
   * The LinearLayout comes back as a plain View, so code that needs LinearLayout methods should
   * read root directly.
   */
  @Override
  @NonNull
  public View getRoot() {
    return root;
  }
}
