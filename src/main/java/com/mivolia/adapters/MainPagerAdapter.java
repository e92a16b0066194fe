/*
 * Supplies the five top-level pages of a ViewPager, building a new fragment for each position from
 * 0 to 4 in fixed order: record, recordings, statistics, settings, more. FragmentStatePagerAdapter
 * calls getItem only when a page needs a fragment, so each call makes a fresh instance.
 */
package com.mivolia.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mivolia.fragments.FragmentMore;
import com.mivolia.fragments.FragmentSettings;
import com.mivolia.fragments.RecordFragment;
import com.mivolia.fragments.RecordingsFragment;
import com.mivolia.fragments.StatisticsFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return RecordFragment.newInstance();
            case 1:
                return RecordingsFragment.newInstance();
            case 2:
                return StatisticsFragment.newInstance();
            case 3:
                return FragmentSettings.newInstance();
            case 4:
                return FragmentMore.newInstance();
        }

        // Reached only for positions outside 0..4, which getCount keeps the pager from requesting.
        return null;
    }

    @Override
    public int getCount() {
        return 5;
    }
}
