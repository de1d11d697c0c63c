package app.ui;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Fragment-hosted pager adapter whose i() always reports 3.
 */
public final class TabPagerAdapter extends FragmentStateAdapter {
    public TabPagerAdapter(Fragment fragment) {
        super(fragment);
        h.m.b.e.e(fragment, "f");
    }

    @Override
    public int i() {
        return 3;
    }
}
