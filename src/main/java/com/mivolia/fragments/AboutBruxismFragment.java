/*
 * Hosts the bruxism information screen, keeping a BruxismTopicsFragment list and WebPageFragment
 * pages as child fragments. onCreateView picks single-pane or two-pane mode from the inflated
 * layout. onActivityCreated then adds or recovers the list and attaches topicListener to it. Each
 * selected topic is logged through the shared tracker. It is then shown either in place of the
 * list, with a back-stack entry, or in the separate content pane.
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

public class AboutBruxismFragment extends BaseFragment {

    /**
     * Static, so every instance shares the tracker last fetched in onActivityCreated; trackPage
     * needs that call to have run first.
     */
    private static Tracker tracker;

    /**
     * Generated once per class load, so topic pages pushed by any instance share one back-stack
     * name.
     */
    private final static String topicBackStackName = UUID.randomUUID().toString();

    /**
     * A list rebuilt by the system after recreation has no listener, so each back-stack change
     * re-attaches topicListener if R.id.fragment now shows the list. In two-pane mode that id is
     * absent, and the instanceof check fails on the null lookup.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment);
            if (fragment instanceof BruxismTopicsFragment) {
                ((BruxismTopicsFragment) fragment).setListener(topicListener);
            }
        }
    };

    private boolean singlePane = false;


    public static AboutBruxismFragment newInstance() {
        final Bundle args = new Bundle();

        final AboutBruxismFragment fragment = new AboutBruxismFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * BruxismTopicsFragment sends null when it clears its selection, so nothing is shown or logged
     * then.
     */
    private final BruxismTopicsFragment.OnTopicSelectedListener topicListener = new BruxismTopicsFragment.OnTopicSelectedListener() {
        @Override
        public void onTopicSelected(BruxismTopicsFragment.BruxismTopic topic) {
            if (topic == null) {
                return;
            }

            final WebPageFragment fragment = WebPageFragment.newInstance(topic.getAssetUrl(getActivity()));

            // Report the selected topic to analytics
            trackPage(topic.ordinal());

            // In single pane the page replaces the list and the transaction is pushed, so Back
            // pops it and brings the list back. In two pane only the content pane is swapped and
            // nothing is pushed, so switching topics adds no Back steps.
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
        // Only the single-pane layout has R.id.fragment; the two-pane branches target
        // fragment_info_title and fragment_info_content instead.
        singlePane = fragment != null;

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tracker = ((DoISnoreOrGrind) this.getActivity().getApplication()).getTracker();
        tracker.setScreenName("MoreViewController");

        getChildFragmentManager().addOnBackStackChangedListener(backStackListener);

        // On first creation the two-pane list gets row highlighting and WHAT_IS_TEETH_GRINDING
        // preselected. That selection fires topicListener at once and fills the content pane. The
        // single-pane list starts with nothing selected.
        if (savedInstanceState == null) {
            final BruxismTopicsFragment listFragment = BruxismTopicsFragment.newInstance(!singlePane, !singlePane ? BruxismTopicsFragment.BruxismTopic.WHAT_IS_TEETH_GRINDING : null);
            listFragment.setListener(topicListener);
            if (singlePane) {
                getChildFragmentManager().beginTransaction().add(R.id.fragment, listFragment).commit();
            } else {
                getChildFragmentManager().beginTransaction().add(R.id.fragment_info_title, listFragment).commit();
            }
        } else {
            // After recreation the system restores child fragments itself. In single pane
            // R.id.fragment may hold a WebPageFragment instead of the list, hence the type check
            // before re-attaching the listener.
            final BruxismTopicsFragment listFragment;
            if (singlePane) {
                final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment);
                if (fragment instanceof BruxismTopicsFragment) {
                    listFragment = (BruxismTopicsFragment) fragment;
                } else {
                    listFragment = null;
                }
            } else {
                listFragment = (BruxismTopicsFragment) getChildFragmentManager().findFragmentById(R.id.fragment_info_title);
            }

            if (listFragment != null) {
                listFragment.setListener(topicListener);
            }
        }
    }

    /**
     * topicOrdinal is a BruxismTopic ordinal, so these cases must follow the enum's declaration
     * order. Any other value sends the bare "AboutBruxism<<" label.
     */
    public void trackPage(final int topicOrdinal){
        // Example: ordinal 3 yields "AboutBruxism<<Causes>>", while 9 or -1 leaves only the
        // prefix.
        String label = "AboutBruxism<<";
        switch(topicOrdinal){
          case 0:
              label = "AboutBruxism<<" + "WhatIsTeethGrinding>>";
              break;
          case 1:
              label = "AboutBruxism<<" + "ClarityOnClassification>>";
              break;
          case 2:
              label = "AboutBruxism<<" + "Symptoms>>";
              break;
          case 3:
              label = "AboutBruxism<<" + "Causes>>";
              break;
          case 4:
              label = "AboutBruxism<<" + "RiskFactors>>";
              break;
          case 5:
              label = "AboutBruxism<<" + "Complications>>";
              break;
          case 6:
              label = "AboutBruxism<<" + "TestAndDiagnosis>>";
              break;
          case 7:
              label = "AboutBruxism<<" + "Treatments>>";
              break;
          case 8:
              label = "AboutBruxism<<" + "LifestyleAndRemedies>>";
              break;
        }

        // Each selection goes out as a "More" / "Button Press" event carrying the label built
        // above.
        tracker.send(new HitBuilders.EventBuilder().setCategory("More").setAction("Button Press").setLabel(label).build());
    }



}
