/*
 * Binds the main screen layout: inflate builds the view tree, bind looks up the bottom app bar,
 * bottom navigation and ViewPager2 by id, and the constructor keeps those three plus the
 * LinearLayout root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.evrorio.loc.R;

public final class MainScreenBinding implements ViewBinding {

  @NonNull public final LinearLayout rootView;

  @NonNull public final BottomAppBar bottomBar;

  @NonNull public final BottomNavigationView bottomNav;

  @NonNull public final ViewPager2 pager;

  public MainScreenBinding(@NonNull final LinearLayout rootView,
      @NonNull final BottomAppBar bottomBar, @NonNull final CoordinatorLayout layout,
      @NonNull final CoordinatorLayout contentLayout,
      @NonNull final BottomNavigationView bottomNav, @NonNull final ViewPager2 pager) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.bottomNav = bottomNav;
    this.pager = pager;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and then calling addView keeps root as the inflated view;
    // passing true would make inflate return the parent instead.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainScreenBinding bind(@NonNull View rootView) {
    // The cast requires the layout root to be a LinearLayout, or a ClassCastException is thrown.
    // The lookups follow constructor order, so the two CoordinatorLayout ids sit between app_bar
    // and tabs.
    return new MainScreenBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.app_bar),
        rootView.findViewById(R.id.layout),
        rootView.findViewById(R.id.coordinator_for_snackbar),
        rootView.findViewById(R.id.tabs),
        rootView.findViewById(R.id.view_pager));
  }
}
