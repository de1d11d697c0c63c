package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * All five views are required. The title and subtitle are separate TextViews inside the
 * LinearLayout root.
 */
public final class ItemRowBinding implements ViewBinding {

  @NonNull public final LinearLayout rootView;

  @NonNull public final TextView title;

  @NonNull public final Button actionButton;

  @NonNull public final ImageView icon;

  @NonNull public final TextView subtitle;

  public ItemRowBinding(@NonNull final LinearLayout rootView, @NonNull final TextView title,
      @NonNull final Button actionButton, @NonNull final ImageView icon, @NonNull final
      TextView subtitle) {
    this.rootView = rootView;
    this.title = title;
    this.actionButton = actionButton;
    this.icon = icon;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
