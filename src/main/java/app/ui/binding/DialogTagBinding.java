/*
 * Inflates the tag dialog layout and wraps its LinearLayout root, a TextInputEditText and a
 * CheckBox in one object. inflate looks each view up in order and throws if either is absent, so a
 * returned binding always has both.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.evrorio.loc.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogTagBinding implements ViewBinding {

  @NonNull public final LinearLayout rootView;

  @NonNull public final TextInputEditText tagName;

  @NonNull public final CheckBox tagPrev;

  public DialogTagBinding(@NonNull final LinearLayout rootView, @NonNull final TextInputEditText tagName,
      @NonNull final CheckBox tagPrev) {
    this.rootView = rootView;
    this.tagName = tagName;
    this.tagPrev = tagPrev;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTagBinding inflate(@NonNull final LayoutInflater inflater) {
    // Inflated with no parent, so the root is not attached and gets no layout params from a
    // parent.
    final View view = inflater.inflate(R.layout.dialog_tag, null, false);
    // id is moved forward before each lookup; for example, if tag_name is found but tag_prev is
    // not, id ends as R.id.tag_prev.
    int id = R.id.tag_name;
    TextInputEditText tagName = view.findViewById(R.id.tag_name);
    if (tagName != null) {
      id = R.id.tag_prev;
      CheckBox tagPrev = view.findViewById(R.id.tag_prev);
      if (tagPrev != null) {
        return new DialogTagBinding((LinearLayout) view, tagName, tagPrev);
      }
    }
    // id holds the first view that could not be found
    throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id
        )));
  }
}
