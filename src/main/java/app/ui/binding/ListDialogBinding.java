/*
 * Holds a dialog made of a header, a RecyclerView list, and ok and cancel buttons under one
 * LinearLayout root. The header is itself a TextPairBinding, so its text views are reached through
 * header rather than being found again here.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

public final class ListDialogBinding implements ViewBinding {

  @NonNull public final LinearLayout rootView;

  @NonNull public final TextPairBinding header;

  @NonNull public final Button cancelButton;

  @NonNull public final RecyclerView list;

  @NonNull public final Button okButton;

  public ListDialogBinding(@NonNull final LinearLayout rootView, @NonNull final TextPairBinding header,
      @NonNull final Button cancelButton, @NonNull final RecyclerView list, @NonNull final Button okButton) {
    this.rootView = rootView;
    this.header = header;
    this.cancelButton = cancelButton;
    this.list = list;
    this.okButton = okButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
