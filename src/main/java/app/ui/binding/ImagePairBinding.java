/*
 * Pairs an ImageView root with a second, optional ImageView. There is no inflate or bind method,
 * so the caller passes both views in and must null-check startIcon before use.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class ImagePairBinding implements ViewBinding {

  @NonNull public final ImageView rootView;

  @Nullable public final ImageView startIcon;

  public ImagePairBinding(@NonNull final ImageView rootView, @Nullable final ImageView startIcon) {
    this.rootView = rootView;
    this.startIcon = startIcon;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
