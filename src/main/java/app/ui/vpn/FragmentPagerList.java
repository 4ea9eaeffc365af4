/*
 * Keeps fragments in the order addFragment receives them and serves them by position to
 * FragmentPagerAdapter; addFragment does not call notifyDataSetChanged itself.
 */
package app.ui.vpn;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentPagerList extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public FragmentPagerList(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }
}
