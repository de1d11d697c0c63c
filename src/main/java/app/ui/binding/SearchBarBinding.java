/*
 * Holds a search bar's input EditText, hint TextView, and clear and search ImageButtons, with the
 * root kept as a plain View. searchButton is the only field that may be null, so callers must
 * check it before attaching a listener.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class SearchBarBinding implements ViewBinding {

  @NonNull public final View rootView;

  @NonNull public final ImageButton clearButton;

  @Nullable public final ImageButton searchButton;

  @NonNull public final TextView hint;

  @NonNull public final EditText input;

  public SearchBarBinding(@NonNull final View rootView, @NonNull final ImageButton clearButton,
      @Nullable final ImageButton searchButton, @NonNull final TextView hint,
      @NonNull final EditText input) {
    this.rootView = rootView;
    this.clearButton = clearButton;
    this.searchButton = searchButton;
    this.hint = hint;
    this.input = input;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
