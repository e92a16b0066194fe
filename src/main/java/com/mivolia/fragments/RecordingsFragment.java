/*
 * Lists recordings from the recordings provider, optionally only favorites, and lets the user open
 * a recording's details or switch into a delete mode. The adapter's mode (VIEWING or DELETING) and
 * whether the list is empty decide which menu items onCreateOptionsMenu shows, and the menu is
 * invalidated after every mode or cursor change to keep them in step. The loader is restarted when
 * the favorites filter is toggled. The fragment also binds to the recorder service: after
 * connecting it registers a listener, and on each status change it reads the current recording id
 * and hands it to the adapter as the selected id. onDestroy releases the cursor, the listener and
 * the binding.
 */
package com.mivolia.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.mivolia.DoISnoreOrGrind;
import com.mivolia.MainActivity;
import com.mivolia.R;
import com.mivolia.adapters.RecordingsAdapter;
import com.mivolia.core.Constants;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.services.RecorderService;
import com.mivolia.services.IRecorderService;
import com.mivolia.services.RecorderServiceEventListener;

public class RecordingsFragment extends BackStackListFragment implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String tag = "com.mivolia.fragments.m";
    private final int loaderId = Constants.nextId();
    private final int secondaryId = Constants.nextId();
    private final int requestCode = 0;
    private RecordingsAdapter adapter;

    /**
     * -1 means no current recording id is known: no service is bound, or reading the id failed.
     */
    private long currentRecordingId = -1;
    private IRecorderService recorderService;
    /**
     * Picks the loader's selection in onCreateLoader and the favorites item title ("Show all" when
     * true, "Show favs" when false).
     */
    private boolean favoritesOnly = false;

    public static RecordingsFragment newInstance() {
        Bundle arguments = new Bundle();

        RecordingsFragment fragment = new RecordingsFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tracker is fetched from the application before super.onCreate, and one screen-view
        // hit is sent per fragment creation.
        tracker = ((DoISnoreOrGrind) getActivity().getApplication()).getTracker();
        tracker.setScreenName("HistoryViewController");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.text_no_recordings));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A click opens the details fragment with add (not replace) over main_container on the
        // back stack, so this list stays underneath. This fragment's menu is turned off while the
        // details fragment is on top. The details fragment gets this fragment as target with
        // request code 0, the code onActivityResult checks before turning the menu back on.
        RecordingsAdapter.RecordingActionListener actionListener = new RecordingsAdapter.RecordingActionListener() {
            public void onItemClicked(long id) {
                getActivity().setTitle(getString(R.string.recordings));
                setHasOptionsMenu(false);
                Fragment detailsFragment = RecordingDetailsFragment.newInstance(id);
                detailsFragment.setTargetFragment(RecordingsFragment.this, 0);

                getActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null)
                        .setCustomAnimations(R.anim.fragment_animation_from_right, R.anim.fragment_animation_from_right,
                                R.anim.fragment_animation_to_right, R.anim.fragment_animation_to_right)
                        .add(R.id.main_container, detailsFragment, "fragment_on_top").commit();
            }

            // A long press only invalidates the menu, so onCreateOptionsMenu reads the adapter's
            // current mode again.
            public void onItemLongPressed(long id) {
                getActivity().supportInvalidateOptionsMenu();

            }
        };

        adapter = new RecordingsAdapter(getActivity(), actionListener);
        setListAdapter(adapter);

        getLoaderManager().initLoader(loaderId, null, this);

        // Binding only starts the connection. recorderService is set later in onServiceConnected,
        // so code using it checks for null.
        getActivity().bindService(RecorderService.createServiceIntent(getActivity()),
                this, Context.BIND_AUTO_CREATE);
        adapter.setMode(RecordingsAdapter.ViewMode.VIEWING);
    }

    /**
     * With a non-empty list, action_menu is shown in both modes. In DELETING it gets a bin icon
     * and delete title and the select-all and back items appear. In VIEWING its icon is cleared
     * and the favorites item appears. onOptionsItemSelected uses that icon to tell whether a
     * delete is armed. With no adapter or an empty list, select-all, back and action_menu are
     * hidden and only the favorites title is updated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_recordings, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.findItem(R.id.action_menu);
        MenuItem back = menu.findItem(R.id.action_back_menu);
        MenuItem selectall = menu.findItem(R.id.action_selectall_menu);
        MenuItem favorites = menu.findItem(R.id.action_menu_favs);
        if (adapter != null && adapter.isEmpty() == false) {
            item.setVisible(true);
            switch (adapter.getMode()) {
                case DELETING:

                    selectall.setVisible(true);
                    back.setVisible(true);
                    favorites.setVisible(false);

                    item.setTitle(R.string.delete);
                    item.setIcon(R.drawable.ic_big_bin_unchecked);

                    getActivity().setTitle("");
                    break;
                case VIEWING:

                    selectall.setVisible(false);
                    back.setVisible(false);
                    favorites.setVisible(true);
                    item.setVisible(true);
                    item.setIcon(null);
                    if (favoritesOnly) {
                        favorites.setTitle("Show all");
                    } else {
                        favorites.setTitle("Show favs");
                    }

                    getActivity().setTitle("");
                    break;
            }
        } else {

            selectall.setVisible(false);
            back.setVisible(false);
            item.setVisible(false);
            if (favoritesOnly) {
                favorites.setTitle("Show all");
            } else {
                favorites.setTitle("Show favs");
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Back first leaves DELETING and consumes the press. Otherwise, if this fragment is visible to
     * the user, the menu is turned back on and the host, cast to MainActivity, shows the record
     * tab. When it is not visible, false lets the caller handle Back.
     */
    @Override
    public boolean onPageBackPressed() {
        if (adapter == null) return false;
        switch (adapter.getMode()) {
            case DELETING:
                adapter.setMode(RecordingsAdapter.ViewMode.VIEWING);
                getActivity().supportInvalidateOptionsMenu();
                return true;
        }

        if (getUserVisibleHint()) {
            setHasOptionsMenu(true);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showRecordTab();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_selectall_menu:
                // The icon and title follow the toggle's result: true shows the clear-all state,
                // false the select-all state.
                boolean toggled = adapter.toggleSelectAll();
                if (toggled) {
                    item.setIcon(R.drawable.ic_check_box);
                    item.setTitle(R.string.text_clear_all);
                } else {
                    item.setIcon(R.drawable.ic_check_box_outline_blank);
                    item.setTitle(R.string.text_select_all);
                }
                return true;
            case R.id.action_menu_favs:
                // Flipping the filter and restarting the loader makes onCreateLoader build a query
                // with the new selection. The case breaks to super instead of returning true.
                favoritesOnly = !favoritesOnly;
                if (favoritesOnly) {
                    item.setTitle("Show all");
                } else {
                    item.setTitle("Show favs");
                }
                getLoaderManager().restartLoader(loaderId, null, this);
                break;
            case R.id.action_back_menu:

                adapter.setMode(RecordingsAdapter.ViewMode.VIEWING);
                getActivity().supportInvalidateOptionsMenu();
                break;
            // Example: in VIEWING, the first tap switches to DELETING and invalidates the menu,
            // which gives this item the bin icon. The second tap then finds DELETING with an icon
            // and deletes the selected recordings. If the icon is not there yet, DELETING is set
            // again and the menu rebuilt.
            case R.id.action_menu:

                if (adapter != null) {
                    switch (adapter.getMode()) {
                        case DELETING:

                            if (item.getIcon() != null) {
                                adapter.deleteSelected();
                            } else {

                                adapter.setMode(RecordingsAdapter.ViewMode.DELETING);
                                getActivity().supportInvalidateOptionsMenu();
                            }
                            break;
                        case VIEWING:
                            adapter.setMode(RecordingsAdapter.ViewMode.DELETING);
                            getActivity().supportInvalidateOptionsMenu();
                            break;
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
    }

    @Override
    public void onDestroy() {

        // Drops the adapter's cursor before the service teardown below.
        if (adapter != null) adapter.changeCursor(null);
        // Unregistering happens only after a connection was made; the binding made in
        // onActivityCreated is always undone. The listener is removed before unbindService while
        // the binder is still held.
        if (recorderService != null) {
            try {
                recorderService.unregisterListener(serviceCallback);
            } catch (RemoteException ex) {
                Log.e(tag, ex.getMessage(), ex);
            }
        }
        getActivity().unbindService(this);

        super.onDestroy();
    }

    /**
     * With favoritesOnly, the query on the recordings authority URI is limited to rows where
     * favorite = 1. Without it, all rows and columns are loaded. Any id other than loaderId gets
     * null in both cases.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (favoritesOnly) {
            if (id == loaderId) {
                StringBuilder selection = new StringBuilder();
                selection.append("favorite = 1");
                return new CursorLoader(getActivity(),
                        RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(getActivity())),
                        null, selection.toString(), null, null);
            }
        } else {
            if (id == loaderId) {
                return new CursorLoader(getActivity(),
                        RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(getActivity())),
                        null, null, null, null);
            }
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        setRecordingsCursor(loader, data);

    }

    /**
     * After a new cursor, the menu is invalidated because onCreateOptionsMenu depends on whether
     * the adapter is empty.
     */
    public void setRecordingsCursor(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId) {
            adapter.changeCursor(data);
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == loaderId) {
            adapter.changeCursor(null);
        }
    }

    /**
     * Only the recorder component is accepted. If registering the listener throws, the error is
     * logged but recorderService stays set, so onDestroy still tries to unregister.
     */
    public void onServiceConnected(ComponentName cn, IBinder binder) {
        if (RecorderService.isRecorderComponent(getActivity(), cn)) {
            recorderService = IRecorderService.RecorderServiceStub.asInterface(binder);
            try {
                recorderService.registerListener(serviceCallback);

            } catch (RemoteException ex) {
                Log.e(tag, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Clearing the reference makes onStatusChanged report -1 and makes onDestroy skip
     * unregistering.
     */
    public void onServiceDisconnected(ComponentName cn) {
        if (RecorderService.isRecorderComponent(getActivity(), cn)) {
            recorderService = null;
        }
    }

    /**
     * Of these callbacks, only onStatusChanged does any work. It is the path by which the
     * service's current recording reaches the adapter.
     */
    private final RecorderServiceEventListener serviceCallback = new RecorderServiceEventListener.RecorderEventListenerStub() {

        public void onRecordingFinished(long duration, long snoringScore, long grindingScore, long grindingTotalSamples) throws RemoteException {
        }


        public void onBiofeedback(boolean vibrate, String event) throws RemoteException {
        }


        // The status value is not used. The recording id is read from the service on every change,
        // with -1 when there is no service or the call fails.
        public void onStatusChanged(int status) {
            if (recorderService != null) {
                try {
                    currentRecordingId = recorderService.getRecordingId();
                } catch (RemoteException ex) {
                    currentRecordingId = -1;
                    Log.e(tag, ex.getMessage(), ex);
                }
            } else {
                currentRecordingId = -1;
            }

            // The id is copied into a final local because the Runnable runs later through
            // runIfAttached, by which time currentRecordingId may have changed again.
            final long id = currentRecordingId;
            runIfAttached(new Runnable() {

                public void run() {
                    if (adapter != null) adapter.setSelectedId(id);
                }
            });
        }

        public void onRecordingCreated(long recordingId) throws RemoteException {

        }
    };

    /**
     * Only request code 0, the one given to the details fragment, turns the menu back on, and only
     * when this fragment is visible to the user.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (getUserVisibleHint()) {
                setHasOptionsMenu(true);
            }
        }
    }
/**
 * Static, so it is shared by every instance of this class and replaced on each onCreate.
 */
private static com.google.android.gms.analytics.Tracker tracker;
}
