/*
 * Backs a ViewPager2 in TestPanelActivity with a fixed list of fragments, reporting the list size
 * as the page count and returning the stored fragment at each position.
 */
package app.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.example.ad_lib.test.TestPanelActivity;

import java.util.List;

public final class FragmentListAdapter extends FragmentStateAdapter {
    public final List<Fragment> fragments;

    public FragmentListAdapter(@NonNull TestPanelActivity activity, @NonNull List<Fragment> fragments) {
        super(activity);
        this.fragments = fragments;
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Hands back the stored instance instead of creating a new one.
        return fragments.get(position);
    }
}
