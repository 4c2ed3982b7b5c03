package com.galvibex.fragments.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galvibex.fragments.base.BaseUberSocialFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the fragments in the order they were added; a page's title is its caption.
 */
public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<Fragment>();

    public FragmentListPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        return fragment instanceof BaseUberSocialFragment ? ((BaseUberSocialFragment) fragment).getCaption() : null;
    }
}
