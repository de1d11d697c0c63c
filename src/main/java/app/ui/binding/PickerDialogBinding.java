package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evrorio.loc.ui.NumberPickerView;
import com.google.android.material.button.MaterialButton;

/**
 * dateRow and spacer may be null, so callers must check them before use. The confirm button, title
 * and picker are always set.
 */
public final class PickerDialogBinding implements ViewBinding {

  @NonNull public final LinearLayout rootView;

  @NonNull public final MaterialButton confirmButton;

  @NonNull public final TextView title;

  @NonNull public final NumberPickerView picker;

  /**
   * This is a nested binding, not a View; reach its views through its own fields or getRoot.
   */
  @Nullable public final TextPairBinding dateRow;

  @Nullable public final Space spacer;

  public PickerDialogBinding(@NonNull final LinearLayout rootView,
      @NonNull final MaterialButton confirmButton, @NonNull final TextView title,
      @NonNull final NumberPickerView picker, @Nullable final TextPairBinding dateRow,
      @Nullable final Space spacer) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.title = title;
    this.picker = picker;
    this.dateRow = dateRow;
    this.spacer = spacer;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
