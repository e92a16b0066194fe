/*
 * Drives the recording screen, where the user picks tonight's factors and remedies, toggles the
 * smart alarm, opens the snoring test, shop and wearable pages, and starts or stops a recording
 * through a bound recorder service. Picker results arrive in onActivityResult as id arrays, which
 * are stored in factorIds or remedyIds and used to restart a loader. onCreateLoader turns those
 * ids into an "_id IN (...)" query, and onCursorLoaded passes the cursor to showFactors or
 * showRemedies, which render the names. Those methods then start a background task that drops
 * entries on the other list that a newly added name opposes, such as the factor behind a "stop"
 * remedy, and reloads that list when its ids change. onAttach, onCreateView and onActivityCreated
 * must run in that order, because later steps use the context, views and preferences set by
 * earlier ones, and the service callbacks update the start button's label.
 */
package com.mivolia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mivolia.ActivityConnectWearable;
import com.mivolia.ActivityInstructions;
import com.mivolia.ActivityRecording;
import com.mivolia.DoISnoreOrGrind;
import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.mivolia.core.ArrayUtils;
import com.mivolia.core.CalendarUtils;
import com.mivolia.core.Constants;
import com.mivolia.core.DeviceManager;
import com.mivolia.core.RateAppHelper;
import com.mivolia.core.StateListener;
import com.mivolia.core.TimeFormatter;
import com.mivolia.core.ToastUtil;
import com.mivolia.core.UserSettings;
import com.mivolia.providers.factors.FactorNames;
import com.mivolia.providers.remedies.RemediesContract;
import com.mivolia.services.AlarmService;
import com.mivolia.services.RecorderService;
import com.mivolia.services.IRecorderService;
import com.mivolia.services.RecorderServiceEventListener;
import com.mivolia.widgets.ContextAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own ServiceConnection for the recorder binding, its own loader callbacks for the
 * factor and remedy cursors, and the StateListener whose callbacks set the wearable status text.
 */
public class RecordFragment extends BaseFragment  implements 	ServiceConnection,  LoaderManager.LoaderCallbacks, StateListener {


    /**
     * Filled in onActivityCreated: index 0 is the grinding label, 1 the snoring label and 2 the
     * combined label.
     */
    String[] typeLabels = new String[3];
    private static final String TAG = "com.mivolia.fragments.k";
    /**
     * Maps each "stop" remedy's string resource id to the string resource id of the factor it
     * opposes. It holds resource ids rather than text, so the two name-map builders below need a
     * Context to resolve them.
     */
    private static final SparseIntArray remedyStopToFactor = new SparseIntArray();
    /**
     * Ids of the selected factors. Null means nothing is selected, and entries of -1 are skipped
     * by every query builder. The array is handed to ActivityRecording when a recording starts and
     * then set to null.
     */
    private long[] factorIds;
    /**
     * Ids of the selected remedies, with the same rules as factorIds: null means none, -1 entries
     * are skipped, and the field is cleared once it has been passed to a new recording.
     */
    private long[] remedyIds;
    /**
     * Each instance draws its own loader ids from Constants.nextId. The loader callbacks compare
     * against these two fields to tell the factor cursor from the remedy cursor.
     */
    private final int factorsLoaderId = Constants.nextId();
    private final int remediesLoaderId = Constants.nextId();
    /**
     * Holds only the names that were new on the previous showFactors call, not the full list. The
     * next call removes these from its own list so that only freshly appearing names reach the
     * conflict task.
     */
    private List<String> previousFactors;
    private List<String> previousRemedies;
    /**
     * Cursor currently rendered by showFactors. It is closed when a newer cursor or null replaces
     * it.
     */
    private Cursor factorsCursor;
    private Cursor remediesCursor;
    /**
     * Stays null until onServiceConnected and again after onServiceDisconnected. While it is null,
     * tapping the start button does nothing once the permission and schedule checks pass.
     */
    private IRecorderService recorder;
    /**
     * Stays -1 until the service reports onRecordingCreated. It is the fallback id when the
     * recording screen returns no "id" extra.
     */
    private long recordingId = -1;
    /**
     * Wall-clock time at which the service reported the new recording. Case 20 of onActivityResult
     * subtracts it to measure how long the recording lasted.
     */
    private long recordStartTime;
    /**
     * Set only when a new factor selection comes back from the picker. The next showFactors sends
     * one analytics event and then clears the flag, so later reloads do not send that event again.
     */
    private boolean factorsChanged = false;
    private boolean remediesChanged =false;
    /**
     * Stored in onAttach and used everywhere else in this class, including the background tasks
     * and the service binding.
     */
    private Context context;
    private UserSettings alarmPrefs;
    private TextView alarmTimeText;
    private TextView startButton;
    private TextView remediesCommandText;
    private TextView factorsCommandText;
    private TextView factorsText;
    private TextView remediesText;
    private TextView wearableStatusText;
    private TextView snoringTestResultText;
    private CompoundButton alarmSwitch;
    /**
     * getSnoringTestResult returns -1 when no test has been taken, which the click handler checks.
     * Values above 0 index snoringTestTitles.
     */
    private AppSettings snoringTestPrefs;
    /**
     * Eight titles filled in onViewCreated and indexed directly by the snoring test result, so
     * valid results run from 0 to 7.
     */
    String[] snoringTestTitles;
    /**
     * Static, so every instance shares the tracker that the most recent onCreate assigned.
     * trackEvent needs onCreate to have run first.
     */
    private static com.google.android.gms.analytics.Tracker tracker;

    /**
     * The callbacks are declared with raw types, so the loaded data is cast to Cursor here and
     * forwarded to onCursorLoaded, which dispatches on the loader id.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        onCursorLoaded(loader, (Cursor) data);
    }



    /**
     * Creates the fragment with an empty argument bundle. All of its state comes from preferences,
     * the service and picker results, not from arguments.
     */
    public static RecordFragment newInstance() {

        Bundle args = new Bundle();


        RecordFragment fragment = new RecordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns off this page's options menu each time it becomes the visible page in its container.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            setHasOptionsMenu(false);
        }

    }


    static {
        // Four pairs: each "stop" remedy for alcohol, caffeine, drugs and smoking maps to the
        // matching factor.
        remedyStopToFactor.put(R.string.db_text_remedy_stop_alcohol, R.string.db_text_factor_alcohol);
        remedyStopToFactor.put(R.string.db_text_remedy_stop_caffeine, R.string.db_text_factor_caffeine);
        remedyStopToFactor.put(R.string.db_text_remedy_stop_drugs, R.string.db_text_factor_drugs);
        remedyStopToFactor.put(R.string.db_text_remedy_stop_smoking, R.string.db_text_factor_smoking);
    }

    /**
     * Resolves each pair to localized text, keyed by remedy name. For example, the text of
     * db_text_remedy_stop_alcohol maps to the text of db_text_factor_alcohol. FactorChangeTask
     * looks up newly added remedy names in this map.
     */
    public static Map<String, String> remedyToFactorNames(Context context)
    {
        Map<String, String>names = new HashMap<String, String>();
        for (int i = 0; i < remedyStopToFactor.size(); i++) {


            int id = remedyStopToFactor.keyAt(i);

            // A name only matches later if it equals this resolved string exactly.
            names.put(context.getString(id), context.getString(remedyStopToFactor.get(id)));
        }

        return names;
    }


    /**
     * The inverse map, keyed by factor name with the opposing remedy as the value.
     * RemedyChangeTask looks up newly added factor names in it.
     */
    public static Map<String, String> factorToRemedyNames(Context context)
    {
        Map<String,String>names  =new HashMap<String, String>();
        for (int i = 0; i < remedyStopToFactor.size(); i++) {


            int id = remedyStopToFactor.keyAt(i);

            names.put(context.getString(remedyStopToFactor.get(id)), context.getString(id));
        }

        return names;
    }

    /**
     * Request codes: 1 for the factor picker, 2 for the remedy picker, 4 for alarm setup, 5 for
     * the snoring test or shop, and 20 for the recording screen. Each is set as the target request
     * code or passed to startActivityForResult elsewhere in this class.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode != Activity.RESULT_OK) break;
                // Raises the flag before the reload, so the showFactors call triggered by this
                // selection sends its analytics event.
                factorsChanged = true;
                // The picker's chosen ids replace the whole selection. Restarting the loader
                // reruns onCreateLoader with these ids. The isAdded check keeps getLoaderManager
                // from being called on a detached fragment.
                factorIds = data.getLongArrayExtra(DbViewerFragment.selectedIdsKey);
                if (isAdded()) getLoaderManager().restartLoader(factorsLoaderId, null, this);
                break;
            case 2:
                if (resultCode != Activity.RESULT_OK) break;

                // Same flow as case 1, for the remedy list.
                remediesChanged = true;
                remedyIds = data.getLongArrayExtra(DbViewerFragment.selectedIdsKey);
                if (isAdded()) getLoaderManager().restartLoader(remediesLoaderId, null, this);
                break;
            // Alarm setup may have changed the stored alarm time, window or switch, so the view is
            // redrawn whatever the result code is.
            case 4:
                refreshUi();
                break;

            case 5: {
                // A result of 0 or -1 is not tracked. Any result from 1 to 7 is logged with its
                // title, for example result 3 is logged with snoringTestTitles[3].
                int type = snoringTestPrefs.getSnoringTestResult();
                if (type>0){
                    trackEvent("Record", "Snoring Test_Type<<" + snoringTestTitles[type] + ">>", "Button Press");
                }
                refreshUi();
                break;
            }

            // Result from ActivityRecording, which is started with request code 20 from the start
            // button.
            case 20:

                if (resultCode == Activity.RESULT_OK) {
                    Log.i("here", "here");
                    long recordingId = this.recordingId;
                    // Prefers the id that the recording screen returns. Without data it falls back
                    // to the id that onRecordingCreated reported.
                    if (data != null) recordingId = data.getLongExtra("id", -1);

                    // Open details view if recording is long enough (more than 30 minutes)
                    long recordLength = System.currentTimeMillis() - recordStartTime;
                    // The threshold is 30 × 60 × 1000 = 1,800,000 ms. A recording that began 45
                    // minutes ago gives 2,700,000 ms and opens the details view, while one that
                    // began 20 minutes ago gives 1,200,000 ms and stays on this screen.
                    if (recordingId != -1 && resultCode != 1 && recordLength > 30 *  60 *  1000)
                    {

                        Fragment f = RecordingDetailsFragment.newInstance(recordingId);
                        // Uses request code 20 again, so a result from the details fragment also
                        // comes back through this same case.
                        f.setTargetFragment(this,20);
                        // Adds the details fragment over main_container and pushes the transaction
                        // onto the back stack, so pressing back removes it and shows this screen
                        // again.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .addToBackStack(null)
                                .setCustomAnimations(

                                        R.anim.fragment_animation_from_right, R.anim.fragment_animation_from_right,

                                        R.anim.fragment_animation_to_right, R.anim.fragment_animation_to_right)
                                .add(R.id.main_container, f, "fragment_on_top")

                                .commit();
                    }
                }
                break;

        }
    }
    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the whole lifecycle. onAttach runs before onCreateView and onActivityCreated,
        // both of which use this field.
        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Assumes the application object is a DoISnoreOrGrind, which provides the analytics
        // tracker.
        tracker = ((DoISnoreOrGrind) getActivity().getApplication()).getTracker();
        tracker.setScreenName("RecordViewController");
        // Sends one screen-view hit each time a new instance is created.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Listener that is registered with the recorder in onServiceConnected and unregistered in
     * onDestroy. It keeps the start button's label in step with the service's state.
     */
    private final RecorderServiceEventListener recorderCallback = new RecorderServiceEventListener.RecorderEventListenerStub() {
        @Override
        public void onStatusChanged(final int status) {
            // Routes the view work through runIfAttached, so button and refresh updates go through
            // that helper rather than touching views directly from the service callback.
            runIfAttached(new Runnable() {
                @Override
                public void run()
                {

                    // Statuses 1, 2 and 3 show "stop". Statuses 0, 4 and 5 show "start", and
                    // status 4 also shows an error toast.
                    switch (status)
                    {
                        case 0:
                            startButton.setText(R.string.start);

                            // Status 0 also redraws the alarm and test rows, because the schedule
                            // may have changed.
                            refreshUi();

                            break;
                        case 1:
                            startButton.setText(R.string.stop);

                            break;
                        case 2:
                            startButton.setText(R.string.stop);

                            break;
                        case 3:
                            startButton.setText(R.string.stop);

                            break;
                        case 4:
                            startButton.setText(R.string.start);

                            ToastUtil.showLong(context, R.string.msg_unknown_error_try_again);
                            break;
                        case 5:
                            startButton.setText(R.string.start);

                             break;

                    }
                }
            });
        }

        @Override
        public void onRecordingCreated(long newRecordingId)
                throws RemoteException {
            // These two fields are written directly, without runIfAttached. Case 20 of
            // onActivityResult reads them later to find the recording and measure its length.
            recordingId = newRecordingId;
            recordStartTime = System.currentTimeMillis();
        }

        @Override
        public void onRecordingFinished(long duration, long snoringScore, long grindingScore, long grindingTotalSamples)
                throws RemoteException {
            runIfAttached(new Runnable() {
                @Override
                public void run()
                {
                    // Redraws after a finished recording. The scores passed in are not used here.
                    refreshUi();
                }
            });
        }

        @Override
        public void onBiofeedback(boolean vibrate, String event)
                throws RemoteException {


        }
    };

    /**
     * Opens the system's app-details page for this package, where the user can grant the
     * permissions the dialogs below ask for. Nothing happens if the fragment was never attached.
     */
    public void openAppSettings() {
        if (context == null) return;
        Intent i = new Intent();
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The data URI has the form "package:" followed by the app's package name, which selects
        // this app's page.
        i.setData(Uri.parse("package:" + context.getPackageName()));
        // Starts the settings page as a new task that is not kept in history or recents, so
        // leaving it brings the user back to this app.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(i);
    }

    /**
     * Takes label before action, while the builder sets category, action, then label. For example,
     * trackEvent("Record", "Factors", "Button Press") sends action "Button Press" with label
     * "Factors".
     */
    public void trackEvent(String category, String label, String action) {
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * One listener shared by all the tappable views wired up in onViewCreated, dispatching on the
     * view id. Ids it does not handle return without doing anything.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {

            switch (view.getId())
            {
                case R.id.image_info:
                    trackEvent("Record", "Info tutorial", "Button Press");
                    ActivityInstructions.start(context, true);
                    break;

                case R.id.view_group_window:
                {

                    // Alarm setup uses request code 4, so returning from it triggers refreshUi
                    // through onActivityResult.
                    Fragment f = AlarmSetupFragment.newInstance();
                    f.setTargetFragment(RecordFragment.this, 4);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .setCustomAnimations(

                                    R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,

                                    R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom)
                            .add(R.id.main_container, f, "fragment_on_top")

                            .commit();
                    break;
                }
                case R.id.switch_alarm: {
                    // Sets the switch from the inverse of the stored preference rather than
                    // trusting the state the switch toggled itself to. The new state is then
                    // saved, so the stored value and the widget match.
                    alarmSwitch.setChecked(!alarmPrefs.isAlarmEnabled());
                    if (alarmSwitch.isChecked())
                        trackEvent("Record", "Smart Alarm On", "Button Press");
                    alarmPrefs.setAlarmEnabled(alarmSwitch.isChecked());
                    refreshUi();

                    break;
                }

                case R.id.view_group_factors:
                {
                    trackEvent("Record", "Factors", "Button Press");
                    // Opens the picker on the factors provider with the current factorIds
                    // preselected. The picker returns its selection through request code 1.
                    final DbViewerFragment.ArgumentsBuilder argumentsBuilder = new DbViewerFragment.ArgumentsBuilder(
                            FactorNames.authorityUri(FactorNames.getAuthority(context)),
                            FactorNames.authorityUri(FactorNames.getAuthority(context))
                    )
                            .withColumnTitle("factor")
                            .withAddButtonTitle(getString(R.string.text_add_factor))
                            .withSelectedIds(factorIds)
                            .withEmptyText(getString(R.string.text_no_factors))
                            .withRemedyOrFactor(2)
                            .withSubtitle(getString(R.string.hint_set_factors));



                    // DbViewerFragment.newInstance takes the context and the built arguments. The
                    // shared transaction setup below slides it in from the bottom.
                    final Fragment dbViewerFragment = DbViewerFragment.newInstance(context, argumentsBuilder.build());
                    dbViewerFragment.setTargetFragment(RecordFragment.this, 1);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(

                                    R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,

                                    R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom)
                            .addToBackStack(null)
                            .add(R.id.main_container, dbViewerFragment, "fragment_on_top")

                            .commit();

                    break;
                }

                case R.id.view_group_shop:
                    trackEvent("Record", "Sleep Shop", "Button Press");
                    // Passing -1 opens the shop without a snoring test result, unlike the
                    // snoring-test branch, which passes the stored result.
                    FragmentShop shopFragment = FragmentShop.newInstance(-1);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(

                                    R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,

                                    R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom)
                            .addToBackStack(null)
                            .add(R.id.main_container, shopFragment, "fragment_on_top")
                    .commit();




                    break;

                case R.id.view_group_snoring_test:
                    trackEvent("Record", "Snoring Test", "Button Press");

                    Fragment f;
                    // Without a stored result (-1), the test is opened. Otherwise the shop is
                    // opened for that result. Both paths use request code 5, so the test row is
                    // redrawn when the user comes back.
                    if (snoringTestPrefs.getSnoringTestResult()==-1) {
                        f = FragmentSnoringTest.newInstance();
                        f.setTargetFragment(RecordFragment.this, 5);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(

                                        R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,

                                        R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom)
                                .addToBackStack(null)
                                .add(R.id.main_container, f, "fragment_on_top")

                                .commit();
                    }
                    else{
                        f = FragmentShop.newInstance(snoringTestPrefs.getSnoringTestResult());
                        f.setTargetFragment(RecordFragment.this, 5);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(

                                        R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,

                                        R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom)
                                .addToBackStack(null)
                                .add(R.id.main_container, f, "fragment_on_top")

                                .commit();

                    }


                    break;
                case R.id.view_group_remedies:
                {
                    trackEvent("Record", "Remedies", "Button Press");
                    // The same picker as for factors, but on the remedies provider with remedyIds
                    // preselected. It returns through request code 2.
                    final DbViewerFragment.ArgumentsBuilder argumentsBuilder = new DbViewerFragment.ArgumentsBuilder(
                            RemediesContract.authorityUri(RemediesContract.getAuthority(context)),
                            RemediesContract.authorityUri(RemediesContract.getAuthority(context))
                    )
                            .withColumnTitle("remedy")
                            .withAddButtonTitle(getString(R.string.text_add_remedy))
                            .withSelectedIds(remedyIds)
                            .withRemedyOrFactor(1)
                            .withEmptyText(getString(R.string.text_no_remedies))
                            .withSubtitle(getString(R.string.hint_set_remedies));



                    final Fragment dbViewerFragment = DbViewerFragment.newInstance(context, argumentsBuilder.build());
                    dbViewerFragment.setTargetFragment(RecordFragment.this, 2);
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations
                                    (

                                            R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,

                                            R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom)
                            .addToBackStack(null)
                            .add(R.id.main_container, dbViewerFragment, "fragment_on_top")

                            .commit();


                    break;
                }

                case R.id.view_group_connect_to_antisnorebuddy:
                {
                    trackEvent("Record", "Anti Snore Wearables", "Button Press");


                    // Fine location must be granted before the wearable connection screen opens.
                    // Without it, a dialog offers to open the app's settings page.
                    if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)

                                .setTitle(getString(R.string.grant_permissions_title))
                                .setMessage(getString(R.string.grant_permissions_bluetooth_exp))
                                .setPositiveButton(R.string.text_go_to_settings, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Sends the user to this app's details page, where the
                                        // location permission can be granted.
                                        openAppSettings();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                                .setCancelable(false)
                                .setIcon(R.drawable.ic_action_alert)
                                .show();

                    }else {
                        // The permission is held, so the connection screen is started straight
                        // away.
                        ActivityConnectWearable.start(context);
                    }

                    break;


                }

                case R.id.image_info_wearable:

                    trackEvent("Record", "Anti Snore Variables Online Manual", "Button Press");
                    AlertDialog manualDialog;
                    // The dialog is built and shown in one chain, so the returned dialog is
                    // already showing when its views are styled below.
                    manualDialog =new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)

                            .setTitle(getString(R.string.text_anti_snore_manual))
                            .setMessage(getString(R.string.text_anti_snore_info_menu))
                            .setCancelable(true)

                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .show();
                    // The message view can only be found after show(), because the dialog builds
                    // its views when it is shown.
                    TextView messageView = manualDialog.findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setTextSize(15);
                    // Looks up the platform's "alertTitle" view id by name. That view may not
                    // exist in a given dialog theme, so the title styling is null-checked.
                    int titleId = getContext().getResources().getIdentifier("alertTitle", "id", "android");
                    TextView title = manualDialog.findViewById(titleId);

                    if (title != null) {
                        title.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                        title.setTextSize(18);
                        title.setTextColor(Color.BLACK);
                    }


                    break;
                // Handles both start and stop, depending on the recorder's state, after the
                // permission and scheduled-recording checks.
                case R.id.button_start:
                {
                    trackEvent("Record", "Start Recording", "Button Press");
                    // Recording needs the audio permission and both external storage permissions.
                    // If any of them is missing, a dialog is shown and nothing starts.
                    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {

                        new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)

                                .setTitle(getString(R.string.grant_permissions_title))
                                .setMessage(getString(R.string.grant_permissions_exp))
                                .setPositiveButton(R.string.text_go_to_settings, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        openAppSettings();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                                .setCancelable(false)
                                .setIcon(R.drawable.ic_action_alert)
                                .show();
                        return;
                    }


                    // A scheduled time later than now means a recording is pending. In that case
                    // the tap cancels the schedule by storing 0, and refreshUi then shows "start"
                    // because the stored value is no longer above 0.
                    final long nextRecordingTime = alarmPrefs.getNextScheduledRecording();

                    if (nextRecordingTime > System.currentTimeMillis())
                    {
                        alarmPrefs.setNextScheduledRecording(0);
                        refreshUi();
                        break;
                    }

                    try
                    {
                        // The service state is read over the binder, which can throw
                        // RemoteException. A null recorder means the binding has not completed, so
                        // the tap does nothing.
                        if (recorder != null) {
                            switch (recorder.getState())
                            {
                                case 0 :{
                                    // The intent is built before the selection arrays are cleared,
                                    // so the recording receives tonight's factors and remedies and
                                    // the next night starts with no selection.
                                    final Intent intent = ActivityRecording.createIntent(context, false, factorIds, remedyIds);
                                    factorIds = null;
                                    remedyIds = null;
                                    startActivityForResult(intent, 20);
                                }
                                break;

                                // States 1 and 2 count as recording. Stopping asks the service to
                                // stop and also stops and cancels any alarm.
                                case 1:
                                case 2:
                                    RecorderService.requestStop(context);
                                    AlarmService.stopAlarm(context);
                                    AlarmService.cancelAlarm(context);
                                    break;

                            }
                        }
                    }
                    catch (RemoteException e)
                    {
                        // A failed binder call is only logged, and the button keeps its current
                        // label.
                        Log.e(TAG, e.getMessage(), e);
                    }


                    break;
                }

                default: {
                    return;
                }
            }

        }

    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Every tappable row shares clickListener. The views were inflated in onCreateView, which
        // runs before this method.
        view.findViewById(R.id.image_info).setOnClickListener(clickListener);
        view.findViewById(R.id.view_group_window).setOnClickListener(clickListener);
        view.findViewById(R.id.view_group_factors).setOnClickListener(clickListener);
        view.findViewById(R.id.view_group_connect_to_antisnorebuddy).setOnClickListener(clickListener);
        view.findViewById(R.id.image_info_wearable).setOnClickListener(clickListener);
        view.findViewById(R.id.view_group_remedies).setOnClickListener(clickListener);
        view.findViewById(R.id.view_group_snoring_test).setOnClickListener(clickListener);
        view.findViewById(R.id.view_group_shop).setOnClickListener(clickListener);
        view.findViewById(R.id.switch_alarm).setOnClickListener(clickListener);

        // startButton was looked up in onCreateView.
        startButton.setOnClickListener(clickListener);

        // The array is indexed by the stored snoring test result, so it needs one entry for each
        // possible result from 0 to 7.
        snoringTestTitles = new String[8];
        snoringTestTitles[0]=getString(R.string.result_test_snore_title_0);
        snoringTestTitles[1]=getString(R.string.result_test_snore_title_1);
        snoringTestTitles[2]=getString(R.string.result_test_snore_title_2);
        snoringTestTitles[3]=getString(R.string.result_test_snore_title_3);
        snoringTestTitles[4]=getString(R.string.result_test_snore_title_4);
        snoringTestTitles[5]=getString(R.string.result_test_snore_title_5);
        snoringTestTitles[6]=getString(R.string.result_test_snore_title_6);
        snoringTestTitles[7]=getString(R.string.result_test_snore_title_7);
        // Passes this fragment to DeviceManager. The StateListener methods at the end of the class
        // are what set the wearable status text.
        DeviceManager.getInstance(getContext(),this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container, as the fragment API requires, and stores
        // the views that later methods update.
        View view = inflater.inflate(R.layout.fragment_record, container, false);

        // Set up user controls.
        this.startButton = view.findViewById(R.id.button_start);

        this.alarmTimeText = view.findViewById(R.id.text_alarm_time);
        this.factorsCommandText = view.findViewById(R.id.text_command_factors);
        this.factorsText = view.findViewById(R.id.text_factors);
        this.remediesCommandText = view.findViewById(R.id.text_command_remedies);
        this.remediesText = view.findViewById(R.id.text_remedies);
        this.wearableStatusText = view.findViewById(R.id.text_wearable_status);
        this.snoringTestResultText = view.findViewById(R.id.text_snoring_test_result);
        // Read here as well as in onActivityCreated, so the snoring test preferences are ready as
        // soon as the views exist.
        snoringTestPrefs = AppSettings.getInstance(context);

        this.alarmSwitch = view.findViewById(R.id.switch_alarm);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The preferences are set up before refreshUi can run. refreshUi returns early while
        // alarmPrefs is still null.
        alarmPrefs = UserSettings.getInstance(context);
        snoringTestPrefs = AppSettings.getInstance(context);
        typeLabels[0]=getResources().getString(R.string.grinding);
        typeLabels[1]=getResources().getString(R.string.snoring);
        typeLabels[2]=getResources().getString(R.string.snoring_and_grinding);
        alarmPrefs = UserSettings.getInstance(context);

        // A stored usage value of 4 triggers the rating prompt. "Remind me later" sets the value
        // back to 2, while the other two buttons leave it at 4.
        if (alarmPrefs.getUseOfApp()==4){
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Sends the user to this app's store page.
                            RateAppHelper.openStorePage(context);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No action
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            // Lowering the value to 2 stops the prompt from showing on the next
                            // onActivityCreated, as long as nothing else has set the value back to
                            // 4.
                            alarmPrefs.setUseOfApp(2);
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            // Not cancelable, so the prompt can only be closed with one of its three buttons.
            builder.setCancelable(false);

            builder.setMessage(context.getString(R.string.text_rate_pop_up))
                    .setPositiveButton(R.string.text_rate_dig, dialogClickListener)
                    .setNegativeButton(R.string.text_no_thanks, dialogClickListener)
                    .setNeutralButton(R.string.text_remind_me_later, dialogClickListener)
                    .show();

        }
        // The start button stays disabled until onServiceConnected enables it. onDestroy unbinds
        // whether or not a connection set recorder.
        context.bindService(RecorderService.createServiceIntent(context), this, Context.BIND_AUTO_CREATE);




    }

    /**
     * Releases the cursors, the service listener and the binding in that order, before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        // Passing null closes any held cursor and resets the two rows to their prompt texts.
        showFactors(null);
        showRemedies(null);
        if (recorder != null)
        {
            try {
                // A failure here is ignored, because the binding is dropped next anyway.
                recorder.unregisterListener(recorderCallback);
            }
            catch (RemoteException e) {
            }
        }
        context.unbindService(this);

        super.onDestroy();
    }


    /**
     * Builds a CursorLoader over the factors or remedies provider, limited to the ids currently
     * selected. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        final StringBuilder selection = new StringBuilder();
        if (id == factorsLoaderId)
        {
            final String[] projection = {
                    "_id",
                    "factor",
            };

            // For factorIds {3, -1, 7}, the selection becomes "_id IN (3,7)". A null, empty or all
            // -1 array gives "_id IN ()".
            selection.append("_id").append(" IN (");
            if (factorIds != null && factorIds.length > 0) {
                for (int i = 0; i < factorIds.length; ++i)
                {
                    if (factorIds[i] == -1L) continue;
                    // A comma goes in only when the last character is not "(", so a skipped first
                    // -1 never leaves a leading comma.
                    if (selection.charAt(selection.length() - 1) != '(') selection.append(",");
                    selection.append(Long.toString(factorIds[i]));
                }
            }
            selection.append(")");

            // No selection arguments and no sort order are passed, so rows come back in the
            // provider's default order.
            loader = new CursorLoader(context, FactorNames.authorityUri(FactorNames.getAuthority(context)), projection, selection.toString(), null, null);
        }
        else if (id == remediesLoaderId)
        {
            final String[] projection = {
                    "_id",
                    "remedy",
            };

            // Builds the remedy selection the same way as the factor selection above.
            selection.append("_id").append(" IN (");
            if (remedyIds != null && remedyIds.length > 0) {
                for (int i = 0; i < remedyIds.length; ++i)
                {
                    if (remedyIds[i] == -1L) continue;
                    if (selection.charAt(selection.length() - 1) != '(') selection.append(",");
                    selection.append(Long.toString(remedyIds[i]));
                }
            }
            selection.append(")");

            loader = new CursorLoader(context, RemediesContract.authorityUri(RemediesContract.getAuthority(context)), projection, selection.toString(), null, null);
        }

        return loader;
    }

    /**
     * Hands the cursor to the matching show method, which takes ownership of it and closes the
     * cursor it held before.
     */
    public void onCursorLoaded (Loader<Cursor> loader, Cursor cursor)
    {
        if (loader.getId() == factorsLoaderId)
        {
            showFactors(cursor);

        }
        else if (loader.getId() == remediesLoaderId)
        {
            showRemedies(cursor);

        }
    }


    /**
     * On reset, each list drops and closes its cursor and goes back to the prompt texts.
     */
    @Override
    public void onLoaderReset (Loader loader)
    {
        if (loader.getId() == factorsLoaderId)
        {
            showFactors(null);
        }
        else if (loader.getId()  == remediesLoaderId)
        {
            showRemedies(null);
        }
    }


    /**
     * Checks the component first, so that only the recorder service's binder is wrapped with the
     * recorder interface.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (RecorderService.isRecorderComponent(context, name)) {
            this.recorder = IRecorderService.RecorderServiceStub.asInterface(service);
            try {
                // Registers recorderCallback so status and recording events reach this screen.
                this.recorder.registerListener(recorderCallback);

            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Enables the start button even if registering the listener failed, because the
            // recorder reference is already set.
            startButton.setEnabled(true);
        }

    }

    /**
     * Clears the recorder only for the recorder's component, but resets the button label for any
     * disconnect.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (RecorderService.isRecorderComponent(context, name)) {
            this.recorder = null;
        }
        startButton.setText(R.string.start);

    }

    /**
     * Redraws the start label, the alarm row and the snoring test row from the stored preferences.
     */
    private void refreshUi()
    {
        // Returns early while alarmPrefs is null, which holds until onActivityCreated runs, so
        // early service callbacks are safe to call this.
        if (this.alarmPrefs == null) return;
        // A stored value of 0 or below means no recording is scheduled, so the button offers
        // "start".
        if (this.alarmPrefs.getNextScheduledRecording() <= 0) startButton.setText(R.string.start);


        if (this.alarmPrefs.isAlarmEnabled())
        {

            alarmSwitch.setChecked(this.alarmPrefs.isAlarmEnabled());

            // The alarm time is stored as milliseconds into the day and added to today's midnight.
            // For example, 7:00 is 25,200,000 ms.
            CharSequence alarmEnd =  TimeFormatter.formatTime(CalendarUtils.getStartOfDayMillis() +  this.alarmPrefs.getAlarmStartTimeInDay());
            // The window start is the alarm time minus the smart window. A 30-minute window of
            // 1,800,000 ms before a 7:00 alarm gives 6:30, and the row reads "6:30 - 7:00".
            CharSequence alarmStart =  TimeFormatter.formatTime(CalendarUtils.getStartOfDayMillis() +  this.alarmPrefs.getAlarmStartTimeInDay() - this.alarmPrefs.getAlarmSmartWindow());
            // If both times format to the same text, for example when the window is 0, only the
            // single time is shown.
            if (!alarmEnd.equals(alarmStart))alarmTimeText.setText(alarmStart+" - "+alarmEnd);
            else alarmTimeText.setText(alarmEnd);
            alarmTimeText.setVisibility(View.VISIBLE);
        } else {
            alarmTimeText.setText(context.getString(R.string.text_no_alarm));
            alarmSwitch.setChecked(this.alarmPrefs.isAlarmEnabled());
        }


        int snoringTestResult = snoringTestPrefs.getSnoringTestResult();
        // A result of 0 or -1 leaves the row's current text unchanged.
        if (snoringTestResult>0){
            snoringTestResultText.setText(snoringTestTitles[snoringTestResult]);
        }


    }

    /**
     * Renders the selected factors from the cursor, then starts RemedyChangeTask with only the
     * names that are new since the last call.
     */
    private void showFactors(Cursor cursor)
    {
        // Closes the previous cursor before replacing it. When the same cursor is passed again, it
        // is closed here before being read.
        if (factorsCursor != null) factorsCursor.close();
        factorsCursor = cursor;
        List<String> currentDBNames = new ArrayList<String>();
        // Null, closed or empty cursors show the prompt texts and produce an empty list of new
        // names.
        if(factorsCursor == null || factorsCursor.isClosed() || !factorsCursor.moveToFirst())
        {
            factorsCommandText.setText(R.string.text_add_factors);
            factorsText.setText(R.string.text_select_factors_tonight);

        } else {

            factorsCommandText.setText(R.string.factors);
            final StringBuilder factorsStringBuilder = new StringBuilder();
            final String[] predefinedFactors = this.getResources().getStringArray(R.array.predefined_factors);
            do
            {
                // The provider _id is 1-based. For example, _id 2 reads predefined_factors[1],
                // while an _id past the end of the array falls back to the stored "factor" column.
                int preDefinedPosition = Integer.parseInt(
                        factorsCursor.getString(factorsCursor.getColumnIndex("_id"))
                )
                        - 1;
                // Predefined factors show their localized name
                String factor = preDefinedPosition < predefinedFactors.length?
                        predefinedFactors[preDefinedPosition]
                        : factorsCursor.getString(factorsCursor.getColumnIndex("factor"));
                //compute differences from previous factors.
                currentDBNames.add(factor);
                // Joins the names with ", ", for example "Alcohol, Coffee".
                if (factorsStringBuilder.length() > 0)
                {
                    factorsStringBuilder.append(", ");
                }

                factorsStringBuilder.append(factor);

            }
            while(factorsCursor.moveToNext());
            this.factorsText.setText(factorsStringBuilder);

            if (factorsChanged) {
                // Spaces are removed first and commas then become dashes, so "Alcohol, Coffee" is
                // sent as "FactorsAlcohol-Coffee".
                trackEvent("Record", "Factors" + factorsStringBuilder.toString().replaceAll(" ", "").replaceAll(",", "-"), "Button Press");
                factorsChanged = false;
            }



        }

        // Removes the names that were new last time, so that a repeated reload does not pass the
        // same names to the conflict task again.
        if (this.previousFactors != null) {
            for (String previousFactor:previousFactors)
                if (currentDBNames.contains(previousFactor)) {
                    currentDBNames.remove(previousFactor);
                }
        }
        // The reduced list is stored, and RemedyChangeTask receives it along with the current
        // remedyIds.
        previousFactors = currentDBNames;
        (new RemedyChangeTask(context, currentDBNames, remedyIds)).execute(new Void[0]);

    }

    /**
     * Mirror of showFactors for remedies. Its new names go to FactorChangeTask, which can drop the
     * factors they oppose.
     */
    private void showRemedies(Cursor cursor)
    {
        // Closes the previous remedies cursor before the new one takes its place.
        if (remediesCursor != null) remediesCursor.close();
        remediesCursor = cursor;
        List<String> currentDBNames = new ArrayList<String>();
        // Null, closed or empty cursors show the remedy prompts and produce no new names.
        if (remediesCursor == null || remediesCursor.isClosed() || !remediesCursor.moveToFirst() )
        {
            remediesCommandText.setText(R.string.text_add_remedies);
            remediesText.setText(R.string.text_select_remedies_tonight);

        }else
        {

            remediesCommandText.setText(R.string.remedies);
            final StringBuilder remediesStringBuilder = new StringBuilder();
            final String[] predefinedRemedies = this.getResources().getStringArray(R.array.predefined_remedies);
            do
            {
                // Uses the same 1-based _id rule as factors, so ids within the predefined_remedies
                // array use the localized names.
                int preDefinedPosition = Integer.parseInt(
                        remediesCursor.getString(remediesCursor.getColumnIndex("_id"))
                )
                        - 1;
                // Predefined remedies show their localized name
                String remedy = preDefinedPosition < predefinedRemedies.length?
                        predefinedRemedies[preDefinedPosition]
                        : remediesCursor.getString(remediesCursor.getColumnIndex("remedy"));
                //compute differences from previous remedies.
                currentDBNames.add(remedy);
                if(remediesStringBuilder.length() > 0) remediesStringBuilder.append(", ");
                remediesStringBuilder.append(remedy);

            }
            while(remediesCursor.moveToNext());
            this.remediesText.setText(remediesStringBuilder);

            if ( remediesChanged) {
                // Sends the joined names as a label, for example
                // "RemediesStopSmoking-NasalStrips", and only once per picker selection.
                trackEvent("Record", "Remedies" + remediesStringBuilder.toString().replaceAll(" ", "").replaceAll(",", "-"), "Button Press");
                remediesChanged = false;
            }

        }

        // Keeps only the remedy names that were not already new on the previous call.
        if (this.previousRemedies != null) {
            for (String previousRemedy:previousRemedies) {
                if (currentDBNames.contains(previousRemedy))
                    currentDBNames.remove(previousRemedy);
            }

        }
        // Starts the task with the current factorIds, which it filters against these new remedy
        // names.
        previousRemedies = currentDBNames;
        (new FactorChangeTask(context, currentDBNames, factorIds)).execute(new Void[0]);


    }


    /**
     * Nothing is shown while the wearable is still connecting.
     */
    @Override
    public void onStateConnecting() {

    }
    @Override
    public void onStateConnected() {
        // The isAdded check is needed because getResources throws when the fragment is not
        // attached, and wearable callbacks can arrive at any time.
        if  (isAdded()) {
            String statusText = getResources().getString(R.string.text_connected);
            wearableStatusText.setText(statusText);
        }


    }

    @Override
    public void onStateDisconnected() {
        // Also checks isAdded before reading resources, for the same reason as onStateConnected.
        if (isAdded()) {
            String statusText = getResources().getString(R.string.text_not_connected);
            wearableStatusText.setText(statusText);
        }

    }





    // Removes factors that conflict with the selected remedies
    private class FactorChangeTask extends ContextAsyncTask
    {

        /**
         * Remedy names that were newly added on the last showRemedies call.
         */
        private final List<String> selectedNames;
        /**
         * Starts as the fragment's factorIds at the time the task was created and is replaced by
         * the filtered ids in the background.
         */
        private long[] factorIds;

        /**
         * Receives the names and ids from showRemedies. The flag passed to ContextAsyncTask is not
         * interpreted here.
         */
        public FactorChangeTask(Context context, List<String> names, long[] ids)
        {
            super(context, true);
            selectedNames = names;

            this.factorIds = ids;
        }

        /**
         * Runs computeChangedFactors off the main thread and returns whether the factor selection
         * changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // runs asynchronously
            return computeChangedFactors((Void[]) params);
        }

        protected Boolean computeChangedFactors(final Void... values )
        {
            // The query must run before this.factorIds is overwritten below, because
            // queryFactorIds reads the original ids.
            final Map<String, Long> existing = queryFactorIds();
            // Names must equal these resolved strings exactly for a remedy to remove its factor.
            final Map<String, String> remedyToFactorNames = remedyToFactorNames(getContext());
            //Compute difference in names;
            for (final String name : selectedNames)
            {
                //if task cancelled or fragment gone
                if (isCancelled() || isStateLost()) return false;

                // Names with no opposing factor, such as remedies that are not "stop" remedies,
                // are skipped.
                if (!remedyToFactorNames.containsKey(name)) continue;
                final String factorName = remedyToFactorNames.get(name);


                // For example, a new "stop smoking" remedy removes the selected "smoking" factor
                // from the map. The other selected factors stay.
                if (existing.containsKey(factorName))
                {
                    existing.remove(factorName);
                }
            }

            // The ids that remain after removal become the new selection, in the cursor's order.
            final Long[] leftOverFactorIds = existing.values().toArray(new Long[existing.size()]);
            this.factorIds = new long[leftOverFactorIds.length];
            // Long[] can't be cast to long[]
            for (int i = 0; i < leftOverFactorIds.length; ++i)
            {
                this.factorIds[i] = leftOverFactorIds[i];
            }

            //Check equality;
            long[] sortedResult = ArrayUtils.copyLongArray(this.factorIds);
            // Both arrays are sorted before comparing so that order does not count. copyLongArray
            // may return null, which is why each sort is guarded.
            if (sortedResult != null) Arrays.sort(sortedResult);
            long[] sortedCurrent = ArrayUtils.copyLongArray(RecordFragment.this.factorIds);
            if (sortedCurrent != null) Arrays.sort(sortedCurrent);

            // Returns true only if the filtered ids differ from the fragment's current factorIds.
            // Two nulls or equal sorted arrays count as unchanged.
            return !Arrays.equals(sortedResult,sortedCurrent);


        }

        @Override
        protected void onPostExecute(Object result) {
            onChangesComputed((Boolean) result);
        }

        /**
         * Applies the result on the main thread, and only if the task is still valid and the
         * fragment is still attached and not being removed.
         */
        protected void onChangesComputed (final Boolean result)
        {
            super.onPostExecute(result);
            if (result == null || !result || isCancelled() || !isAdded() || isRemoving() || isDetached() || isStateLost()) {
                return;
            }


            // Writes the filtered ids back and reloads. The reload runs showFactors again, which
            // starts a new RemedyChangeTask.
            RecordFragment.this.factorIds = factorIds;
            getLoaderManager().restartLoader(factorsLoaderId, null, RecordFragment.this);
        }
        /**
         * Returns factor name mapped to id for the task's ids. Because it is keyed by name, two
         * rows with the same name keep only the later id.
         */
        protected Map<String, Long> queryFactorIds()
        {
            final String[] projection = {
                    "_id",
                    "factor",
            };

            final StringBuilder selection = new StringBuilder(32);
            // Builds the same "_id IN (...)" selection as onCreateLoader, skipping -1 entries.
            selection.append("_id").append(" IN (");
            if (factorIds != null && factorIds.length > 0) {
                for (int i = 0; i < factorIds.length; ++i)
                {
                    if (factorIds[i] == -1L) continue;
                    if (selection.charAt(selection.length() - 1) != '(') selection.append(",");
                    selection.append(Long.toString(factorIds[i]));
                }
            }
            selection.append(")");

            Cursor c = null;
            // Insertion order follows the cursor, so the leftover ids keep the provider's row
            // order.
            final Map<String, Long> existingFactorsMap = new LinkedHashMap<>();

            try
            {
                // Queries synchronously on the background thread through the task's context.
                c = getContext().getContentResolver().query(FactorNames.authorityUri(FactorNames.getAuthority(getContext())), projection, selection.toString(), null, null);
                if (c != null && c.moveToFirst())
                {
                    do
                    {
                        final long factorId = c.getLong(c.getColumnIndex("_id"));
                        existingFactorsMap.put(c.getString(c.getColumnIndex("factor")), factorId);
                    }
                    while (c.moveToNext());
                }
            }
            finally
            {
                // The cursor is closed in finally, so it is released even when reading a column
                // throws.
                if (c != null) c.close();
            }

            return existingFactorsMap;
        }



    }


    // Removes remedies that conflict with the selected factors
    private class RemedyChangeTask extends ContextAsyncTask
    {

        /**
         * Starts as the fragment's remedyIds when the task is created and is replaced by the
         * filtered ids in the background.
         */
        private long[] remedyIds;
        /**
         * Factor names that were newly added on the last showFactors call.
         */
        private final List<String> selectedNames;

        /**
         * Receives the names and ids from showFactors.
         */
        public RemedyChangeTask(Context context, List<String> names, long[] ids)
        {
            super(context, true);
            selectedNames = names;

            this.remedyIds = ids;
        }

        /**
         * Runs computeChangedRemedies off the main thread and returns whether the remedy selection
         * changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // runs asynchronously
            return computeChangedRemedies((Void[]) params);
        }

        protected Boolean computeChangedRemedies(final Void... values)
        {
            // Queries before this.remedyIds is replaced, because queryRemedyIds builds its
            // selection from it.
            final Map<String, Long> existing = queryRemedyIds();
            // Maps each factor name to its opposing "stop" remedy. For example, a new "alcohol"
            // factor maps to the "stop alcohol" remedy.
            final Map<String, String> factorToRemedyNames = factorToRemedyNames(getContext());
            //Compute difference in names;
            for (final String name : selectedNames)
            {
                // if cancelled task or activity or gone
                if (isCancelled() || isStateLost()) return false;

                // Factors with no matching "stop" remedy leave the remedy selection unchanged.
                if (!factorToRemedyNames.containsKey(name)) continue;
                final String remedyName = factorToRemedyNames.get(name);


                // A selected remedy that the new factor opposes is removed, so its id is not kept.
                if (existing.containsKey(remedyName))
                {
                    existing.remove(remedyName);
                }
            }

            // The ids that remain after removal become the candidate remedy selection.
            final Long[] leftOverRemedyIds = existing.values().toArray(new Long[existing.size()]);
            this.remedyIds = new long[leftOverRemedyIds.length];
            // Long[] can't be cast to long[]
            for (int i = 0; i < leftOverRemedyIds.length; ++i)
            {
                this.remedyIds[i] = leftOverRemedyIds[i];
            }

            //Check equality;
            long[] sortedResult = ArrayUtils.copyLongArray(this.remedyIds);
            // Sorts both sides so that the comparison ignores order. A null copy is left unsorted
            // and compared as null.
            if (sortedResult != null) Arrays.sort(sortedResult);
            long[] sortedCurrent = ArrayUtils.copyLongArray(RecordFragment.this.remedyIds);
            if (sortedCurrent != null) Arrays.sort(sortedCurrent);

            // Returns true only when the filtered set differs from the fragment's remedyIds at
            // this moment.
            return !Arrays.equals(sortedResult,sortedCurrent);

        }
        @Override

        protected void onPostExecute(Object result) {
            onChangesComputed((Boolean) result);
        }

        /**
         * Applies the result only if it is true and the fragment is still attached, not being
         * removed and has not lost its state.
         */
        protected void onChangesComputed (final Boolean result)
        {
            super.onPostExecute(result);
            if (result == null || !result || isCancelled() || !isAdded() || isRemoving() || isDetached() || isStateLost()) {
                return;
            }




            // Stores the filtered ids and reloads the remedies. That reload runs showRemedies,
            // which starts a FactorChangeTask in turn.
            RecordFragment.this.remedyIds = remedyIds;
            getLoaderManager().restartLoader(remediesLoaderId, null, RecordFragment.this);
        }
        /**
         * Returns remedy name mapped to id for the task's remedy ids. Duplicate names keep the
         * last id read.
         */
        protected Map<String, Long> queryRemedyIds()
        {
            final String[] projection = {
                    "_id",
                    "remedy",
            };

            final StringBuilder selection = new StringBuilder(32);
            // Uses the same selection format as onCreateLoader. An empty or all -1 array gives
            // "_id IN ()".
            selection.append("_id").append(" IN (");
            if (remedyIds != null && remedyIds.length > 0) {
                for (int i = 0; i < remedyIds.length; ++i)
                {
                    if (remedyIds[i] == -1L) continue;
                    if (selection.charAt(selection.length() - 1) != '(') selection.append(",");
                    selection.append(Long.toString(remedyIds[i]));
                }
            }
            selection.append(")");

            Cursor c = null;
            final Map<String, Long> existingRemediesMap = new LinkedHashMap<>();

            try
            {
                // Reads the remedies provider synchronously, on the background thread.
                c = getContext().getContentResolver().query(RemediesContract.authorityUri(RemediesContract.getAuthority(getContext())), projection, selection.toString(), null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        final long remedyId = c.getLong(c.getColumnIndex("_id"));
                        existingRemediesMap.put(c.getString(c.getColumnIndex("remedy")), remedyId);
                    }
                    while (c.moveToNext());
                }
            }
            finally
            {
                // Closes the cursor in finally, whether or not the read succeeded.
                if (c != null) c.close();
            }

            return existingRemediesMap;
        }



    }





}
