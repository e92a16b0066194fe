/*
 * Hosts the snoring information screen, with a SnoringTopicsFragment list and WebPageFragment
 * pages as child fragments. The inflated layout decides whether the screen is single-pane or
 * two-pane. onActivityCreated adds the list, or finds the restored one, and hooks topicListener to
 * it. Each chosen topic is logged and its localized page is either stacked over the list or placed
 * in the content pane.
 */
package com.mivolia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivolia.DoISnoreOrGrind;
import com.mivolia.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

public class AboutSnoringFragment extends BaseFragment {

    /**
     * Shared by all instances and set in onActivityCreated, which must run before trackPage sends
     * anything.
     */
    private static Tracker tracker;

    /**
     * One random name per class load, used for every topic page pushed in single-pane mode.
     */
    private final static String topicBackStackName = UUID.randomUUID().toString();


    /**
     * The list keeps its listener only in a plain field, so a list rebuilt after recreation starts
     * without one. Each back-stack change therefore re-attaches topicListener when R.id.fragment
     * shows the list.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment);
            if (fragment instanceof SnoringTopicsFragment) {
                ((SnoringTopicsFragment) fragment).setListener(topicListener);
            }
        }
    };

    private boolean singlePane = false;

    public static AboutSnoringFragment newInstance() {
        final Bundle args = new Bundle();

        final AboutSnoringFragment fragment = new AboutSnoringFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private final SnoringTopicsFragment.OnTopicSelectedListener topicListener = new SnoringTopicsFragment.OnTopicSelectedListener() {
        @Override
        public void onTopicSelected(SnoringTopicsFragment.SnoringTopic topic) {
            // Null means the list cleared its selection, so nothing is opened or logged.
            if (topic == null) {
                return;
            }

            // The URL is null if neither the locale folder nor the English folder has this topic's
            // page.
            final WebPageFragment fragment = WebPageFragment.newInstance(topic.getAssetUrl(getActivity()));

            // Report the selected topic to analytics
            trackPage(topic.ordinal());

            // Pushing the single-pane transaction lets Back return from the page to the list. In
            // two pane the content pane is swapped without a back-stack entry.
            if (singlePane) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment, fragment)
                        .addToBackStack(topicBackStackName)
                        .commit();

            } else {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_info_content, fragment)
                        .commit();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_info, container, false);

        //check if the layout is tablet or phone
        final View fragment = v.findViewById(R.id.fragment);
        // singlePane is fixed here, before onActivityCreated relies on it to choose containers.
        singlePane = fragment != null;

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);

        tracker = ((DoISnoreOrGrind)this.getActivity().getApplication()).getTracker();
        tracker.setScreenName("MoreViewController");

        if (savedInstanceState == null) {
            // Only the two-pane list highlights rows and preselects WHAT_IS_SNORING. That
            // selection immediately loads the first page into the content pane.
            final SnoringTopicsFragment listFragment = SnoringTopicsFragment.newInstance(!singlePane, !singlePane ? SnoringTopicsFragment.SnoringTopic.WHAT_IS_SNORING : null);
            listFragment.setListener(topicListener);
            if (singlePane) {
                getChildFragmentManager().beginTransaction().add(R.id.fragment, listFragment).commit();
            } else {
                getChildFragmentManager().beginTransaction().add(R.id.fragment_info_title, listFragment).commit();
            }
        } else {
            final SnoringTopicsFragment listFragment;
            // The single-pane container may hold a page rather than the list after recreation, so
            // the listener is re-attached only when the list is found.
            if (singlePane) {
                final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment);
                if (fragment instanceof SnoringTopicsFragment) {
                    listFragment = (SnoringTopicsFragment) fragment;
                } else {
                    listFragment = null;
                }
            } else {
                listFragment = (SnoringTopicsFragment) getChildFragmentManager().findFragmentById(R.id.fragment_info_title);
            }

            if (listFragment != null) {
                listFragment.setListener(topicListener);
            }
        }
    }

    /**
     * topicOrdinal is a SnoringTopic ordinal, so the cases must stay aligned with the enum order.
     * Unknown values send only "AboutSnoring<<".
     */
    public void trackPage(final int topicOrdinal){
        // For example, ordinal 2 gives "AboutSnoring<<PositionalObstructiveSleepApnea>>", and 5 or
        // more gives just the prefix.
        String label = "AboutSnoring<<";
        switch(topicOrdinal){
            case 0:
                label = "AboutSnoring<<" + "WhatIsSnoring>>";
                break;
            case 1:
                label = "AboutSnoring<<" + "ObstructiveSleepApnea>>";
                break;
            case 2:
                label = "AboutSnoring<<" + "PositionalObstructiveSleepApnea>>";
                break;
            case 3:
                label = "AboutSnoring<<" + "RiskFactors>>";
                break;
            case 4:
                label = "AboutSnoring<<" + "Remedies>>";
                break;
        }

        tracker.send(new HitBuilders.EventBuilder().setCategory("More").setAction("Button Press").setLabel(label).build());
    }
 }
