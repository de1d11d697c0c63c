/*
 * Keeps a picker dialog's views under a LinearLayout root: a confirm MaterialButton, a geotagHelp
 * text, a NumberPickerView, and an optional header and spacer. The constructor is the only way to
 * build it, so the caller finds each view and passes null for header or spacer when the layout
 * lacks them.
 */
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
 * header and spacer may be null, so callers must check them before use. The confirm button,
 * geotagHelp and picker are always set.
 */
public final class PickerDialogBinding implements ViewBinding {

  @NonNull public final LinearLayout rootView;

  @NonNull public final MaterialButton confirmButton;

  @NonNull public final TextView geotagHelp;

  @NonNull public final NumberPickerView picker;

  @Nullable public final TextPairBinding header;

  @Nullable public final Space spacer;

  public PickerDialogBinding(@NonNull final LinearLayout rootView,
      @NonNull final MaterialButton confirmButton, @NonNull final TextView geotagHelp,
      @NonNull final NumberPickerView picker, @Nullable final TextPairBinding header,
      @Nullable final Space spacer) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.geotagHelp = geotagHelp;
    this.picker = picker;
    this.header = header;
    this.spacer = spacer;
  }

  /**
   * Returns the LinearLayout type so callers can skip a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
