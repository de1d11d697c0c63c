/*
 * Pairs two TextViews, the root and startText. It also serves as the nested header in the list,
 * dialog and picker bindings.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class TextPairBinding implements ViewBinding {

  @NonNull public final TextView rootView;

  @NonNull public final TextView startText;

  public TextPairBinding(@NonNull final TextView rootView, @NonNull final TextView startText) {
    this.rootView = rootView;
    this.startText = startText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
