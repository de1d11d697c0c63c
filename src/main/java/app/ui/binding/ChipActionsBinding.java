package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

/**
 * The root is typed as a plain View, so no layout-specific methods are available through it.
 * mapMode may be null and must be checked.
 */
public final class ChipActionsBinding implements ViewBinding {

  @NonNull public final View rootView;

  @NonNull public final MaterialButton mapLaunch;

  /**
   * This is the only optional button; mapLaunch and mapRoute are always set.
   */
  @Nullable public final MaterialButton mapMode;

  @NonNull public final MaterialButton mapRoute;

  @NonNull public final Chip mapTitle;

  public ChipActionsBinding(@NonNull final View rootView, @NonNull final MaterialButton mapLaunch,
      @Nullable final MaterialButton mapMode, @NonNull final MaterialButton mapRoute,
      @NonNull final Chip mapTitle) {
    this.rootView = rootView;
    this.mapLaunch = mapLaunch;
    this.mapMode = mapMode;
    this.mapRoute = mapRoute;
    this.mapTitle = mapTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
