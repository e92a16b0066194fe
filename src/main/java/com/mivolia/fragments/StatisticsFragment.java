/*
 * Hosts three statistics pages (recordings, remedies and factors) in a ViewPagerEx, with a header
 * radio group that stays in step with it. Checking a header button moves the pager to that tab's
 * ordinal, and selecting a page checks the matching button, so the order of the Tab constants is
 * the page order. onCreateView also sends a screen-view hit to the application's analytics tracker
 * each time the view is created. Listeners are attached in onViewCreated, and the adapter is set
 * in onActivityCreated.
 */
package com.mivolia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.mivolia.DoISnoreOrGrind;
import com.mivolia.R;
import com.mivolia.widgets.ViewPagerEx;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class StatisticsFragment extends BaseFragment {

  private StatisticsPagerAdapter pagerAdapter;
  private RadioGroup headerGroup;
  private ViewPagerEx pager;

  /**
   * Static, so it is shared by all instances and replaced with the application's tracker on every
   * onCreateView.
   */
  private static Tracker tracker;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_statistics, container, false);
    headerGroup = view.findViewById(R.id.radio_group_header);
    pager = view.findViewById(R.id.pager);

    // Get tracker.
    tracker = ((DoISnoreOrGrind) getActivity().getApplication()).getTracker();
    tracker.setScreenName("StatisticsViewController");
    tracker.send(new HitBuilders.ScreenViewBuilder().build());

    return view;
  }

  public static StatisticsFragment newInstance() {
    Bundle bundle = new Bundle();
    StatisticsFragment fragment = new StatisticsFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    headerGroup.setOnCheckedChangeListener(headerCheckListener);
    // Starts with forwarding on, to match the first page (RECORDINGS); onPageSelected changes it
    // for the other pages.
    pager.setForwardTouchesToChildren(true);
    pager.setOnPageChangeListener(pageChangeListener);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The child fragment manager keeps the page fragments nested inside this fragment's lifecycle.
    pagerAdapter = new StatisticsPagerAdapter(getChildFragmentManager());
    pager.setAdapter(pagerAdapter);
  }

  private final RadioGroup.OnCheckedChangeListener headerCheckListener = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      final StatisticsPagerAdapter.Tab tab;
      switch (checkedId) {
        case R.id.radio_button_recordings:
          tab = StatisticsPagerAdapter.Tab.RECORDINGS;
          break;
        case R.id.radio_button_remedies:
          tab = StatisticsPagerAdapter.Tab.REMEDIES;
          break;
        case R.id.radio_button_factors:
          tab = StatisticsPagerAdapter.Tab.FACTORS;
          break;
        default:
          // An unrecognised id leaves the pager where it is.
          tab = null;
      }
      if (tab != null) {
        // Selecting the page fires onPageSelected, which checks the same button again. RadioGroup
        // ignores a check of the id that is already checked, so the two listeners do not loop.
        pager.setCurrentItem(tab.ordinal());
      }
    }
  };

  private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
    @Override
    public void onPageSelected(int position) {
      // The position indexes the Tab constants directly; for example, position 2 gives FACTORS.
      StatisticsPagerAdapter.Tab tab = StatisticsPagerAdapter.Tab.values()[position];
      switch (tab) {
        case RECORDINGS:
          headerGroup.check(R.id.radio_button_recordings);
          // Only the recordings page forwards touches to its children; the other two pages turn
          // forwarding off.
          pager.setForwardTouchesToChildren(true);
          break;
        case REMEDIES:
          headerGroup.check(R.id.radio_button_remedies);
          pager.setForwardTouchesToChildren(false);
          break;
        case FACTORS:
          headerGroup.check(R.id.radio_button_factors);
          pager.setForwardTouchesToChildren(false);
          break;
      }
    }
  };

  /**
   * FragmentStatePagerAdapter can destroy pages that scroll away and keep only their saved state,
   * so getItem must build a fresh fragment each time it is called.
   */
  private static class StatisticsPagerAdapter extends FragmentStatePagerAdapter {
    public StatisticsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      final Tab tab = Tab.values()[position];
      switch (tab) {
        case RECORDINGS: return StatisticsRecordingsFragment.newInstance();
        case REMEDIES: return RemediesFragment.newInstance();
        case FACTORS: return FactorsFragment.newInstance();
      }
      // Reached only if a Tab constant has no case above.
      return null;
    }

    @Override
    public int getCount() {
      // Three pages, one for each Tab constant.
      return Tab.values().length;
    }

    public static enum Tab {
      RECORDINGS, REMEDIES, FACTORS
    }
  }
}
