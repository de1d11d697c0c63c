package app.ui;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Fragment-hosted pager adapter whose getItemCount() always reports 3.
 */
public final class TabPagerAdapter extends FragmentStateAdapter {
    public TabPagerAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    @Override
    public Fragment createFragment(int position) {
        // in the order of MainFragment's tabIds: geotag, track, history
        switch (position) {
            case 0:
                return new GeotagFragment();
            case 1:
                return new TrackerFragment();
            default:
                return new HistoryFragment();
        }
    }
}
