/*
 * Base fragment giving subclasses back handling and guarded access to the host activity. The host
 * asks onBackPressed and canLeave, which subclasses override; onPageBackPressed unwinds nested
 * child fragments one entry per call.
 */
package com.mivolia.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's fragments: the Fragment twin of BackStackListFragment, plus the back and leave
 * questions the hosting activity asks.
 */
public class BaseFragment extends Fragment implements PageStateListener {

    @Override
    public void onTrimMemory(int level) {

    }

    /**
     * Each call pops one child back-stack entry and returns true, or returns false when the stack
     * is empty.
     */
    @Override
    public boolean onPageBackPressed() {
        if ( getChildFragmentManager().getBackStackEntryCount() == 0 ) {
            return false;
        } else {
            // popBackStack is asynchronous, so the entry count falls only once the manager runs
            // the pop.
            getChildFragmentManager().popBackStack();
            return true;
        }
    }

    /**
     * r runs on the UI thread only while attached to an activity that is not finishing. Otherwise
     * it is dropped.
     */
    public void runIfAttached( Runnable r ) {
        FragmentActivity activity = getActivity();
        // A finishing activity is skipped as well, so work posted during teardown never reaches
        // its views.
        if ( activity != null && !activity.isFinishing() ) {
            activity.runOnUiThread( r );
        }
    }

    /**
     * @return true when the fragment handled back itself and the activity must stay
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * @return false to keep the user on this fragment
     */
    public boolean canLeave() {
        return true;
    }

    public void finishActivity() {
        FragmentActivity activity = getActivity();
        // Does nothing when detached, as getActivity then returns null.
        if ( activity != null ) {
            activity.finish();
        }
    }
}
