package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * Only button may be null; check it before setting listeners. The root is a ConstraintLayout.
 */
public final class CardBinding implements ViewBinding {

  @NonNull public final ConstraintLayout rootView;

  @NonNull public final ImageView avatar;

  @NonNull public final TextView name;

  @NonNull public final TextView date;

  @Nullable public final Button button;

  @NonNull public final TextView amount;

  @NonNull public final TextView status;

  public CardBinding(@NonNull final ConstraintLayout rootView, @NonNull final ImageView avatar,
      @NonNull final TextView name, @NonNull final TextView date, @Nullable final Button button,
      @NonNull final TextView amount, @NonNull final TextView status) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.name = name;
    this.date = date;
    this.button = button;
    this.amount = amount;
    this.status = status;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
