/*
 * Gathers a picker panel's views under a LinearLayout root: a label, a NumberPickerView, an inner
 * container layout, the action and history buttons, a nested header binding and an optional
 * spacer. The caller passes every view through the constructor, since the class has no inflate or
 * bind method.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evrorio.loc.ui.NumberPickerView;
import com.google.android.material.button.MaterialButton;

/**
 * header is a nested TextPairBinding and spacer may be null. The panel has two buttons of
 * different types: actionButton is a MaterialButton and showHistoryButton a plain Button.
 */
public final class PickerPanelBinding implements ViewBinding {

  @NonNull public final LinearLayout rootView;

  /**
   * This is a nested binding, so the header's own text views are reached through it rather than
   * being held here.
   */
  @NonNull public final TextPairBinding header;

  @Nullable public final Space spacer;

  @NonNull public final MaterialButton actionButton;

  @NonNull public final TextView label;

  @NonNull public final NumberPickerView picker;

  @NonNull public final LinearLayout container;

  @NonNull public final Button showHistoryButton;

  public PickerPanelBinding(@NonNull final LinearLayout rootView, @NonNull final TextPairBinding header,
      @Nullable final Space spacer, @NonNull final MaterialButton actionButton,
      @NonNull final TextView label, @NonNull final NumberPickerView picker,
      @NonNull final LinearLayout container, @NonNull final Button showHistoryButton) {
    this.rootView = rootView;
    this.header = header;
    this.spacer = spacer;
    this.actionButton = actionButton;
    this.label = label;
    this.picker = picker;
    this.container = container;
    this.showHistoryButton = showHistoryButton;
  }

  /**
   * The narrowed LinearLayout return type lets callers use layout methods on the root without
   * casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
