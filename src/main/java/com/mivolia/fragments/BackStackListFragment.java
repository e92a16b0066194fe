/*
 * Adjusts the list view once the activity exists: it enables fast scrolling and, on API levels
 * below 11, clears the cache colour hint. On destroy it hands a null cursor to a support
 * CursorAdapter so the adapter releases its old cursor. onPageBackPressed answers back presses for
 * a page by popping the child fragment back stack. runIfAttached posts work to the UI thread only
 * while a live activity is attached.
 */
package com.mivolia.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;

/**
 * A list fragment that pops its child fragment back stack on back press.
 */
public class BackStackListFragment extends ListFragment implements PageStateListener {


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if( Build.VERSION.SDK_INT < 11 )
            getListView().setCacheColorHint(0);
        getListView().setFastScrollEnabled(true);
    }


    @Override
    public void onDestroy() {
        ListAdapter adapter = getListAdapter();
        // changeCursor(null) closes the adapter's current cursor; adapters that are not a support
        // CursorAdapter are left untouched.
        if( adapter != null && adapter instanceof android.support.v4.widget.CursorAdapter ) {
            ((android.support.v4.widget.CursorAdapter )adapter).changeCursor( null );
        }
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {

    }

    @Override
    public boolean onPageBackPressed() {
        if ( getChildFragmentManager().getBackStackEntryCount() == 0 ) {
            // Returning false with an empty child back stack lets the caller handle the back press
            // itself.
            return false;
        } else {
            getChildFragmentManager().popBackStack();
            return true;
        }
    }




    public void runIfAttached( Runnable r ) {
        FragmentActivity activity = getActivity();
        // When there is no activity or it is finishing, the Runnable is dropped without running.
        if ( activity != null && !activity.isFinishing() ) {
            activity.runOnUiThread( r );
        }
    }


}
