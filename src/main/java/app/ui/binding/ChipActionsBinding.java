package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

/**
 * The root is typed as a plain View, so no layout-specific methods are available through it.
 * endButton may be null and must be checked.
 */
public final class ChipActionsBinding implements ViewBinding {

  @NonNull public final View rootView;

  @NonNull public final MaterialButton startButton;

  /**
   * This is the only optional button; the start and center buttons are always set.
   */
  @Nullable public final MaterialButton endButton;

  @NonNull public final MaterialButton centerButton;

  @NonNull public final Chip chip;

  public ChipActionsBinding(@NonNull final View rootView, @NonNull final MaterialButton startButton,
      @Nullable final MaterialButton endButton, @NonNull final MaterialButton centerButton,
      @NonNull final Chip chip) {
    this.rootView = rootView;
    this.startButton = startButton;
    this.endButton = endButton;
    this.centerButton = centerButton;
    this.chip = chip;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
