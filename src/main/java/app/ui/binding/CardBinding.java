/*
 * Holds the views of one card layout as final fields so callers reach them without repeated
 * lookups. It has no inflate or bind method, so whoever builds it must find each view and pass it
 * to the constructor.
 */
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
 * Only pOptions may be null; check it before setting listeners. The root is a ConstraintLayout.
 */
public final class CardBinding implements ViewBinding {

  @NonNull public final ConstraintLayout root;

  @NonNull public final ImageView pArrow;

  @NonNull public final TextView pFrom;

  @NonNull public final TextView pN;

  @Nullable public final Button pOptions;

  @NonNull public final TextView pTag;

  @NonNull public final TextView pTo;

  public CardBinding(@NonNull final ConstraintLayout root, @NonNull final ImageView pArrow,
      @NonNull final TextView pFrom, @NonNull final TextView pN, @Nullable final Button pOptions,
      @NonNull final TextView pTag, @NonNull final TextView pTo) {
    this.root = root;
    this.pArrow = pArrow;
    this.pFrom = pFrom;
    this.pN = pN;
    this.pOptions = pOptions;
    this.pTag = pTag;
    this.pTo = pTo;
  }

  /**
   * Returns the root typed as View, as ViewBinding requires; read the root field directly to keep
   * ConstraintLayout methods.
   */
  @Override
  @NonNull
  public View getRoot() {
    return root;
  }
}
