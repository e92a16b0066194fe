/*
 * Runs the full-screen sleep-recording screen. It binds to the recorder service and starts it,
 * either directly or after a daytime confirmation, then mirrors the service's status callbacks in
 * the UI and finishes with a result that carries the recording id. Numeric statuses arrive through
 * serviceCallback and drive the red dot, the status text, the elapsed timer and finishing, while
 * refreshUi and the countdown task show the scheduled start stored in user settings. A sliding
 * switch stops or cancels the recording, and asks for confirmation when an active recording is
 * younger than 30 minutes. Shared fields such as recordingId, startTime and the onCreate wake lock
 * tie these paths together, and each step is appended to crashlog.txt in the recording folder.
 */
package com.mivolia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.core.AlarmSettings;
import com.mivolia.core.AppSettings;
import com.mivolia.core.CalendarUtils;
import com.mivolia.core.Constants;
import com.mivolia.core.DeviceManager;
import com.mivolia.core.StateListener;
import com.mivolia.core.TimeFormatter;
import com.mivolia.core.ToastUtil;
import com.mivolia.core.UserSettings;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.services.AlarmService;
import com.mivolia.services.CPOExecutor;
import com.mivolia.services.RecorderService;
import com.mivolia.services.IRecorderService;
import com.mivolia.services.RecorderServiceEventListener;
import com.mivolia.timing.RepeatingTask;
import com.mivolia.widgets.SlidingSwitch;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServiceConnection so it can bind the recorder service itself, and
 * GoogleApiClient.ConnectionCallbacks for the optional Google Fit client built in onCreate.
 */
public class ActivityRecording extends Activity implements ServiceConnection, GoogleApiClient.ConnectionCallbacks {


    /**
     * The extra keys are taken from the service, so the factor and remedy arrays read from the
     * launch intent can be forwarded unchanged into the service start intent.
     */
    public static final String extraFactorIds = RecorderService.EXTRA_FACTORS_IDS;
    public static final String extraRemedyIds = RecorderService.EXTRA_REMEDIES_IDS;
    private static final String TAG = ActivityRecording.class.getName();
    /**
     * Marker data for launcher intents: a content URI whose authority is this class's full name.
     * isRecordingIntent compares intent data against it. Intents built with forLauncher false,
     * including the PendingIntent made in onCreate, carry no data and so never match.
     */
    public static final Uri contentUri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(TAG)
            .build();
    /**
     * Updates the hints when the power source is connected or disconnected.
     */
    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than ACTION_POWER_CONNECTED counts as disconnected. The receiver is
            // registered in onCreate and unregistered in onDestroy.
            boolean isConnected = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
            updateConnectionHints(isConnected);
        }
    };
    private final String sessionName = "Sleeping";
    /**
     * Partial wake lock acquired in onCreate without a timeout. startRecording adds a 5000 ms
     * timed hold on the same lock, and startRecorderService releases it once after starting the
     * service.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Wall-clock origin that ElapsedTimerTask subtracts from the current time. It is set each time
     * status 2 arrives.
     */
    long elapsedBase = 0;
    private IRecorderService recorderService;
    private ConstraintLayout mainLayout, loadingLayout;
    private UserSettings recordingPrefs;
    private AppSettings settings;
    private Intent launchIntent;
    private Intent serviceIntent;
    private TextView alarmTimeText, connectingHint, doNotLeaveHint, statusText, timeText;
    private SlidingSwitch slidingSwitch;
    private ImageView redDot;
    private StartCountdownTask countdownTimer;
    private ElapsedTimerTask elapsedTimer;
    /**
     * -1 means no recording row is known yet. The value comes from the "recordingID" extra in
     * onCreate or is adopted in onRecordingCreated. Several branches test for -1 to tell a new
     * recording from a resumed one.
     */
    private long recordingId = -1L;
    /**
     * Stays -1 until onRecordingFinished stores the real length. Status 0 only reports an error
     * while it is still negative, and submitFitSession uses it as the session length.
     */
    private long durationMillis = -1L;
    private final SlidingSwitch.OnSlideListener sliderListener =
            new SlidingSwitch.OnSlideListener() {
                @Override
                public void onSlide() {
                    boolean shouldConfirm = false;

                    // Recorder states 1, 2 and 3 count as active and trigger the checks below.
                    // With no bound service, or after a RemoteException, shouldConfirm stays false
                    // and the slide is treated as a cancel.
                    int state = 0;
                    if (recorderService != null) {
                        try {
                            state = recorderService.getState();
                            switch (state) {
                                case 1: // fall-through
                                case 2: // fall-through
                                case 3:
                                    shouldConfirm = true;
                                    break;
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }

                    // Stops at once when the service is not active, or when more than 1,800,000 ms
                    // (30 minutes) have passed since startTime. Example: startTime 40 minutes ago
                    // with state 2 takes this branch, while startTime 10 minutes ago with state 2
                    // goes to the dialog. During the start delay startTime lies in the future, so
                    // the difference is negative and also counts as short.
                    if (System.currentTimeMillis() - startTime > 30 * 60 * 1000 || !shouldConfirm) {
                        AppEventsLogger logger = AppEventsLogger.newLogger(getApplication());
                        if (shouldConfirm) {
                            // Branch
                            io.branch.referral.Branch.getInstance(getApplicationContext()).userCompletedAction(Constants.eventManuallyFinishedRecording);
                            //Facebook
                            logger.logEvent(Constants.eventManuallyFinishedRecording);
                        }
                        // Log lines bracket the stop request, so crashlog.txt shows whether
                        // requestStop returned.
                        writeLog("stopping", new File(getLogFile()));
                        RecorderService.requestStop(ActivityRecording.this);
                        writeLog("Called to stoprecording", new File(getLogFile()));
                        // Writing 0 clears the stored schedule, so refreshUi shows no countdown or
                        // status afterwards.
                        recordingPrefs.setNextScheduledRecording(0L);
                        AlarmService.stopAlarm(ActivityRecording.this);
                        AlarmService.cancelAlarm(ActivityRecording.this);
                        // An active recording stopped here does not finish the screen at this
                        // point. The screen stays until the service reports status 5, which
                        // returns RESULT_OK. Only the inactive case logs a cancellation, removes
                        // the marker and closes right away, with no result set.
                        if (!shouldConfirm) {
                            // Branch
                            io.branch.referral.Branch.getInstance(getApplicationContext()).userCompletedAction(Constants.eventCancelledRecording);
                            //Facebook
                            logger.logEvent(Constants.eventCancelledRecording);
                            deleteMarker();
                            finish();
                        }
                    } else {
                        //The recording is shorter than 30 minutes while the recorder is active:
                        //show advice
                        if (shouldConfirm) {
                            writeLog("recording short", new File(getLogFile()));
                            // The dialog cannot be cancelled, so the user must choose between
                            // stop-and-delete and cancel. Cancel resets the switch so that it can
                            // be slid again.
                            new AlertDialog.Builder(ActivityRecording.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setTitle(getString(R.string.text_recording_too_short_title))
                                    .setMessage(getString(R.string.text_recording_too_short_advice))
                                    // The dialog is automatically dismissed when a dialog button is clicked.
                                    .setPositiveButton(android.R.string.yes,
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Continue with delete operation
                                                    if (recorderService != null) {
                                                        try {
                                                            switch (recorderService.getState()) {
                                                                default:
                                                                    break;
                                                            }
                                                        } catch (RemoteException e) {
                                                            Log.e(TAG, e.getMessage(), e);
                                                        }
                                                    }
                                                    // Runs the same stop sequence as the long-recording
                                                    // path: a stop request, a cleared schedule, and the
                                                    // alarm stopped and cancelled, before the row is
                                                    // deleted.
                                                    RecorderService.requestStop(ActivityRecording
                                                            .this);
                                                    recordingPrefs.setNextScheduledRecording(0L);
                                                    AlarmService.stopAlarm(ActivityRecording
                                                            .this);
                                                    AlarmService.cancelAlarm(ActivityRecording
                                                            .this);
                                                    writeLog("delete"+recordingId, new File(getLogFile()));
                                                    //delete the incomplete recording
                                                    ContentProviderOperation delete =
                                                            ContentProviderOperation.newDelete
                                                                             (RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority
                                                                             (ActivityRecording
                                                                            .this), recordingId))
                                                            .build();
                                                    // Deletes the recording row for recordingId through
                                                    // the recordings provider. requestCode identifies
                                                    // this batch to CPOExecutor.
                                                    CPOExecutor.execute(ActivityRecording.this, requestCode,
                                                            RecordingsAuthority
                                                                            .getRecordingsAuthority
                                                                            (ActivityRecording
                                                                            .this),
                                                            delete);
                                                    writeLog(Long.toString(recordingId), new File
                                                            (getLogFile()));
                                                    // launchIntent is reused as the result intent with
                                                    // the id added. RESULT_FIRST_USER is also the result
                                                    // when the daytime dialog is declined, while a
                                                    // completed recording returns RESULT_OK through
                                                    // finishWithResult.
                                                    Intent result = launchIntent;
                                                    result.putExtra("id", recordingId);
                                                    setResult(RESULT_FIRST_USER, result);
                                                    writeLog("result.first.user", new File
                                                            (getLogFile()));
                                                    deleteMarker();
                                                    finish();
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int
                                                        which) {
                                                    // Puts the switch back into its start position.
                                                    // Without this the slider would stay at its end
                                                    // after the dialog closes.
                                                    slidingSwitch.reset();
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setCancelable(false)
                                    .setIcon(R.drawable.ic_action_alert)
                                    .show();
                        }
                    }
                }
            };
    // For crash-detection
    private boolean serviceDisconnected = false;
    /**
     * Created on the UI thread and shared by both repeating tasks, so their run methods touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Per-instance id from Constants.nextId that tags the delete batch passed to CPOExecutor.
     */
    private final int requestCode = Constants.nextId();
    /**
     * Start of the recording window in ms: the "startTime" extra, or now plus the configured start
     * delay. It names the recording folder, is sent to the service, and is the start of the Google
     * Fit session.
     */
    long startTime;
    private GoogleApiClient fitClient = null;
    /**
     * Stays -1 unless startRecorderService scheduled an alarm. It is sent to the service together
     * with the smart window length.
     */
    private long alarmTime = -1L;
    /**
     * Counts start calls for a new recording, so the service is started only on the first one.
     */
    private int startAttempts = 0;
    /**
     * Built in onCreate, handed to the service inside the start intent, and cancelled in
     * onDestroy.
     */
    private PendingIntent pendingIntent;
    private final RecorderServiceEventListener serviceCallback = new RecorderServiceEventListener.RecorderEventListenerStub() {


            @Override
            public void onStatusChanged(final int status) throws RemoteException {
                // Every branch touches views, so each status is handled on the UI thread.
                runOnUiThread(new Runnable() {
                    @SuppressLint("InflateParams")
                    @Override
                    public void run() {
                        switch (status) {
                            // Status 5 shows the loading layout, and 1000 ms later
                            // finishWithResult returns RESULT_OK with the id. The Handler is
                            // created inside run, so it belongs to the UI thread.
                            case 5:
                                showLoading(true);
                                new Handler().postDelayed(this::finishWithResult, 1000);
                                break;
                            // Status 4 hides the dot, shows a generic error toast and closes the
                            // screen without setting a result.
                            case 4:
                                redDot.setVisibility(View.INVISIBLE);
                                ToastUtil.showLong(ActivityRecording.this,
                                        R.string.msg_unknown_error_try_again);
                                finish();
                                break;
                            case 2:
                                // Status 2 is ignored after a service disconnect. The elapsed
                                // timer is created only once, and later status-2 callbacks restart
                                // the same instance.
                                if (!serviceDisconnected) {
                                    redDot.setVisibility(View.VISIBLE);
                                    statusText.setText(R.string.recording);
                                    if (elapsedTimer == null) {
                                        elapsedTimer = new ElapsedTimerTask(handler);
                                    }
                                    
                                    // While the scheduled start is still in the future, the clock
                                    // counts from now. Otherwise it counts from the "startTime"
                                    // extra, falling back to now, so a relaunched screen continues
                                    // the original count. Example: an extra two hours in the past
                                    // shows about 02:00:00 at once.
                                    if (startTime > System.currentTimeMillis()) {
                                        elapsedBase = System.currentTimeMillis();
                                    } else {
                                        elapsedBase = launchIntent.getLongExtra("startTime", System
                                                .currentTimeMillis());
                                    }

                                    elapsedTimer.start();
                                }
                                break;

                            case 3:
                                redDot.setVisibility(View.INVISIBLE);
                                statusText.setText(R.string.stopping);
                                break;
                            case 0:
                                // The condition is evaluated left to right. For a launcher intent,
                                // isRecordingIntent is true, so shouldCheckDaytime is skipped and
                                // the screen shows an error and closes. Otherwise checkDaytime
                                // runs, which starts the service or shows the daytime dialog; both
                                // paths return true, so no error appears. Once durationMillis is
                                // set, status 0 does nothing.
                                if (!isFinishing() && durationMillis < 0 && (isRecordingIntent(getIntent())
                                        || !shouldCheckDaytime())) {
                                    ToastUtil.showLong(ActivityRecording.this, R.string
                                            .msg_unknown_error_try_again);
                                    finish();
                                }
                                break;
                            case 1:
                                // Status 1 only updates the text, and only before any disconnect.
                                // The countdown task also writes this text view until the service
                                // reports state 2.
                                if (!serviceDisconnected) {
                                    statusText.setText(R.string.recording_will_start);
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Reuses launchIntent as the result and adds the final recording id. The
                    // caller receives RESULT_OK only through this path.
                    private void finishWithResult() {
                        writeLog("AR-Set Result-ID "+recordingId, new File(getLogFile()));
                        // It went just fine.
                        Intent result = launchIntent;
                        result.putExtra("id", recordingId);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }

            @Override
            public void onRecordingCreated(final long recordingId) throws RemoteException {

                // Keeps an id passed in through the "recordingID" extra. Only a new recording
                // adopts the id supplied by the service.
                if (ActivityRecording.this.recordingId == -1) {
                    ActivityRecording.this.recordingId = recordingId;
                }

                // The JSON event and the Bundle carry the same id for the two analytics libraries.
                // A JSONException is swallowed, leaving the event without that key.
                JSONObject recordingEvent = new JSONObject();
                try {
                    recordingEvent.put(Constants.keyAlreadyRecorded, ActivityRecording.this
                            .recordingId);
                } catch (JSONException e) {

                }
                // Branch
                io.branch.referral.Branch.getInstance(getApplicationContext()).userCompletedAction(Constants.eventStartedRecording,
                        recordingEvent);
                //Facebook
                Bundle parametersfb = new Bundle();
                parametersfb.putLong(Constants.keyAlreadyRecorded, ActivityRecording.this
                        .recordingId);
                AppEventsLogger.newLogger(getApplicationContext()).logEvent(Constants
                        .eventStartedRecording, ActivityRecording.this.recordingId, parametersfb);
            }

            @Override
            public void onRecordingFinished(final long duration, final long snoringScore, final long
                    grindingPercentage, final long numberGrindingEpochs) throws RemoteException {
                // The duration is stored first because status 0 checks it and submitFitSession
                // uses it for the session end.
                ActivityRecording.this.durationMillis = duration;
                ContentValues details = new ContentValues();
                // DeviceManager is obtained with empty state callbacks. Its vibration counts and
                // vibration log are copied into the recording row.
                DeviceManager deviceManager = DeviceManager.getInstance(getApplicationContext(),
                        new StateListener() {
                            @Override
                            public void onStateConnecting() {
                            }

                            @Override
                            public void onStateDisconnected() {
                            }

                            @Override
                            public void onStateConnected() {
                            }
                        });
                details.put("duration", durationMillis);
                details.put("number_vibrations_received", deviceManager
                        .getRemainingVibrations());
                details.put("number_vibrations_sent", deviceManager
                        .getVibrationCount());
                details.put("times_vibration", deviceManager.getVibrationLog());
                Log.d("vibrations", deviceManager.getVibrationLog());

                // Updates the row at the item URI for recordingId with the duration and the
                // vibration fields built above.
                ActivityRecording.this.getContentResolver().update(RecordingsAuthority.itemUri(RecordingsAuthority
                        .getRecordingsAuthority(ActivityRecording.this),
                        ActivityRecording.this.recordingId), details, null, null);

                // Resets the wearable's vibrator only while it is still connected.
                if (deviceManager.isConnected()) {
                    deviceManager.resetVibrator();
                }
                // The upload needs a client, which exists only if sharing was on in onCreate. The
                // client must also be connected, and the setting must still be on.
                if (fitClient != null && fitClient.isConnected() && settings.isShareWithGoogleFit()) {
                    // GoogleFit
                    submitFitSession();
                }
                // Converts ms to hours. Example: 27,000,000 ms divided by 3,600,000 gives 7.5,
                // shown as "7.5". String.format uses the default locale, so the decimal separator
                // may be a comma. The three scores become plain decimal strings.
                double recordingDuration = (double) ActivityRecording.this.durationMillis / DateUtils.HOUR_IN_MILLIS;
                String durationText = String.format("%.1f", recordingDuration);
                String snoringScoreText = String.format("%d", snoringScore);
                String grindingPercentageText = String.format("%d", grindingPercentage);
                String numberGrindingEpochsText = String.format("%d", numberGrindingEpochs);
                JSONObject recordingEvent = new JSONObject();
                try {
                    recordingEvent.put(Constants.keyAlreadyRecorded, Long.toString
                            (ActivityRecording.this
                            .recordingId));
                    recordingEvent.put(Constants.keyDuration, durationText);
                    recordingEvent.put(Constants.keySnoringScore, snoringScoreText);
                    recordingEvent.put(Constants.keyGrindingScore, grindingPercentageText);
                    recordingEvent.put(Constants.keyGrindingSamples, numberGrindingEpochsText);
                } catch (JSONException e) {
                }
                // Branch
                io.branch.referral.Branch.getInstance(getApplicationContext()).userCompletedAction(Constants.eventFinishedRecording, recordingEvent);
                //Facebook
                Bundle parametersfb = new Bundle();
                // Here recordingId is the field, because this callback has no parameter of that
                // name.
                parametersfb.putString(Constants.keyAlreadyRecorded, Long.toString(recordingId));
                parametersfb.putString(Constants.keyDuration, durationText);
                parametersfb.putString(Constants.keySnoringScore, snoringScoreText);
                parametersfb.putString(Constants.keyGrindingScore, grindingPercentageText);
                parametersfb.putString(Constants.keyGrindingSamples, numberGrindingEpochsText);
                // The duration in hours is logged as the event's value, alongside the same string
                // parameters as the JSON event.
                AppEventsLogger.newLogger(getApplicationContext()).logEvent(Constants
                        .eventFinishedRecording, recordingDuration, parametersfb);
            }

            @Override
            public void onBiofeedback(boolean isBruxism, String alarmType) {
                Log.d("Vibration", "vibrations" + alarmType);
                DeviceManager deviceManager = DeviceManager.getInstance
                        (getApplicationContext());
                // Does nothing without a connected wearable. A bruxism event sends a vibration
                // tagged with alarmType; any other event stops vibrating.
                if (deviceManager.isConnected()) {
                    if (isBruxism) {
                        deviceManager.sendVibration(false, false, true, alarmType);
                    } else {
                        deviceManager.stopVibrating();
                    }
                }
            }
        };


    /**
     * @param sleepFactors  IDs passed on as {@link #extraFactorIds}
     * @param sleepRemedies IDs passed on as {@link #extraRemedyIds}
     */
    @SuppressLint("InlinedApi")
    public static Intent createIntent(Context context, boolean forLauncher, long[] sleepFactors,
                                      long[] sleepRemedies) {
        // Builds the intent that opens this screen. Callers pick the launcher form or the plain
        // form.
        Intent result = new Intent(context, ActivityRecording.class);
        // The launcher form carries contentUri and clears the existing task, so this screen
        // becomes the only activity in it.
        if (forLauncher) {
            result.setData(contentUri);
            result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // Null or empty arrays are left out, so getLongArrayExtra returns null for them later.
        if (sleepFactors != null && sleepFactors.length > 0) {
            result.putExtra(extraFactorIds, sleepFactors);
        }
        if (sleepRemedies != null && sleepRemedies.length > 0) {
            result.putExtra(extraRemedyIds, sleepRemedies);
        }
        return result;
    }

    /**
     * @return True when the intent was launched for the designated "record"-action
     */
    private static boolean isRecordingIntent(Intent intent) {
        // Only intents built with forLauncher true carry contentUri as data.
        return contentUri.equals(intent.getData());
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters. The wake lock, settings and startTime come first, because writeLog
        // and the PendingIntent depend on them. Binding and the receivers come last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        // Held with no timeout. checkDaytime releases it before showing its dialog, else onDestroy.
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "disog:wakeLock");
            wakeLock.acquire();
        }
        settings = AppSettings.getInstance(this);
        recordingPrefs = UserSettings.getInstance(this);
        launchIntent = getIntent();
        // Without the extra, startTime is now plus the start delay, which matches the schedule
        // that startRecorderService stores.
        startTime = launchIntent.getLongExtra("startTime", System.currentTimeMillis() +
                settings.getRecordingStartAfter());
        // A value other than -1 marks a resumed recording. That skips the vibration pulse, the
        // asset copy, the start counter and the daytime dialog.
        recordingId = launchIntent.getLongExtra("recordingID", -1);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
        String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));
        writeLog("Before pending intent. Time: " + currentDateandTime + "\n", new File
                (getLogFile()));


        // Reopens this screen with the same factor and remedy extras but without launcher data.
        // FLAG_CANCEL_CURRENT replaces any earlier one. It must exist before createServiceIntent,
        // which puts it into the service intent.
        pendingIntent = PendingIntent.getActivity(this, 0, createIntent(this, false, getIntent()
        .getLongArrayExtra(extraFactorIds),getIntent()
        .getLongArrayExtra(extraRemedyIds)).addFlags
                (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent
                .FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        alarmTimeText =  findViewById(R.id.text_alarm_time);
        connectingHint =  findViewById(R.id.text_hint_connecting_power_source);
        doNotLeaveHint =  findViewById(R.id.text_hint_do_not_leave_screen);
        statusText =  findViewById(R.id.text_recording_status);
        timeText =  findViewById(R.id.text_time);
        redDot =  findViewById(R.id.image_red_dot);
        slidingSwitch =  findViewById(R.id.sliding_switch);
        mainLayout = findViewById(R.id.mainView);
        loadingLayout = findViewById(R.id.finishing_loading_layout);

        // Slides are handled by sliderListener, which stops, cancels or confirms depending on the
        // service state.
        slidingSwitch.setEventListener(sliderListener);

        // Runs before binding, so recorderService is still null and a past schedule shows the
        // "will start" text.
        refreshUi();

        SimpleDateFormat beforeBindSdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
        String beforeBindTime = beforeBindSdf.format(new Date(System.currentTimeMillis()));
        writeLog("Before bind. Time: " + beforeBindTime + "\n", new File(getLogFile()));
        // Binding is asynchronous. recorderService stays null until onServiceConnected registers
        // serviceCallback. BIND_AUTO_CREATE creates the service, but recording is only started
        // through startService.
        bindService(RecorderService.createServiceIntent(this), this, Context.BIND_AUTO_CREATE);
        SimpleDateFormat afterBindSdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
        String afterBindTime = afterBindSdf.format(new Date(System.currentTimeMillis()));
        writeLog("After bind. Time: " + afterBindTime + "\n", new File(getLogFile()));

        // A null receiver returns the current sticky battery broadcast without registering
        // anything. Charging or full counts as connected, and a failure only logs and leaves the
        // layout's hints unchanged.
        Intent batteryStatus = registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        try {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            updateConnectionHints(status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
        } catch (Exception e) {
            Log.e(TAG, "Cant get batterystatus: " + e.getMessage(), e);
        }

        // Listen for power connection changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Keeps the hints current after the initial battery check.
        registerReceiver(powerReceiver, filter);
        if (settings.isShareWithGoogleFit()) {
            // Built only when sharing with Google Fit is enabled. It requests session write access
            // and reports connection to onConnected.
            fitClient = new GoogleApiClient.Builder(this).addApi(Fitness.SESSIONS_API)
                    .addScope(new Scope("https://www.googleapis" +
                            ".com/auth/fitness.activity.write")).addConnectionCallbacks(this)
                    .build();
            fitClient.connect();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only refreshes the UI. getIntent keeps returning the intent from onCreate because
        // setIntent is not called, so the extras and isRecordingIntent still reflect the first
        // launch.
        refreshUi();
    }





    @Override
    protected void onDestroy() {
        // Unregisters unconditionally, matching the unconditional registration in onCreate.
        unregisterReceiver(powerReceiver);
        // Listener removal and unbinding happen only while a service is bound. After a disconnect,
        // recorderService stays null until the rebind connects again.
        if (recorderService != null) {
            try {
                recorderService.unregisterListener(serviceCallback);
            } catch (RemoteException e) {
            }
            unbindService(this);
        }
        if (countdownTimer != null) {
            // Cancels both repeating tasks, so no further ticks touch the views of a destroyed
            // screen.
            countdownTimer.cancel();
        }
        if (elapsedTimer != null) {
            elapsedTimer.cancel();
        }
        // Cancelling stops the service from reopening this screen through it after destruction.
        pendingIntent.cancel();
        // The lock from onCreate is still held unless checkDaytime released it.
        if (wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Ignores connections to any component other than the recorder.
        if (RecorderService.isRecorderComponent(this, name)) {
            recorderService = IRecorderService.RecorderServiceStub.asInterface(service);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
            String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));
            writeLog("service connected. Time: " + currentDateandTime + "\n", new File(getLogFile()
            ));
            try {
                // Status callbacks start flowing only after this registration. A RemoteException
                // here is swallowed, leaving the screen without updates.
                recorderService.registerListener(serviceCallback);
            } catch (RemoteException e) {
            }
        }
    }

    /**
     * Runs when the recorder process dies while bound. A second 300000 ms (5 minute) timed wake
     * lock is held while the service is rebound and restarted with the stored start intent,
     * so the same recordingId and startTime are reused. unbindService may throw
     * IllegalArgumentException if the binding is already gone. startService may throw
     * IllegalStateException where background starts are refused; either way the restart attempt is
     * dropped.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (RecorderService.isRecorderComponent(this, name)) {
            recorderService = null;
            // The flag is never cleared, so from now on refreshUi and statuses 1 and 2 stop
            // updating the UI.
            serviceDisconnected = true;
            Log.d("debug","Disconnected");
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock restartLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "disog:wakeLock");
            restartLock.acquire(300000);

            try {
                unbindService(this);
            } catch (IllegalArgumentException e) {
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
            String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));
            writeLog("Recorded crashed. Time: " + currentDateandTime + "\n", new File
                    (getLogFile()));
            bindService(RecorderService.createServiceIntent(this), this, Context.BIND_AUTO_CREATE);
            // Restart the crashed recorder
            try {
                // Reuses the intent built by startRecorderService, so the same recordingId,
                // startTime and alarm reach the restarted service. A new one is built from current
                // fields if none exists.
                if(serviceIntent!=null) {
                    startService(serviceIntent);
                } else {
                    serviceIntent = createServiceIntent();
                    startService(serviceIntent);
                }
            } catch (IllegalStateException e) {
            }
            // Released right after the restart calls. The 300000 ms timeout only limits the hold
            // if these calls never return.
            restartLock.release();
        }
    }

    private String getRecordingDir() {
        // The folder name comes from startTime, which is fixed after onCreate, so the log and
        // marker of one screen land in the same folder.
        String recordingDate = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(startTime);
        String recordingTime = new SimpleDateFormat("HH-mm-ss", Locale.UK).format(startTime);

        File[] storage = ContextCompat.getExternalFilesDirs(this, "Recordings" +
                "/" + recordingDate + "T" + recordingTime);
        // Prefers the second external files directory, then the first, then an app-private
        // internal directory. getExternalFilesDirs returns null entries for unavailable volumes,
        // hence the null and directory checks.
        if (storage != null && storage.length > 1 && storage[1] != null && storage[1]
                .isDirectory()) {
            // External storage is available (not perfect check, but...)
            return storage[1].getAbsolutePath();
        } else if (storage != null && storage.length > 0 && storage[0] != null && storage[0]
                .isDirectory()) {
            return storage[0].getAbsolutePath();
        } else {
            // Fall back to internal storage
            return getDir(recordingDate + "T" + recordingTime, MODE_PRIVATE).getAbsolutePath();
        }
    }

    private String getLogFile() {
        // Recomputed on every call, so each log write resolves the storage choice again.
        return getRecordingDir() + "/crashlog.txt";
    }

    /**
     * Appends one line prefixed with the current time, opening and closing the file on each call.
     * IOExceptions are printed and otherwise ignored, so logging never stops the recording flow.
     */
    public void writeLog(String data, File file) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
            String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));
            data = currentDateandTime + " - " + data + "\n";
            FileWriter fileWriter = new FileWriter(file, true);
            fileWriter.write(data);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void refreshUi() {
        // Skipped after a service disconnect, so the UI keeps its last state while the recorder
        // restarts.
        if (!serviceDisconnected) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            // A value of 0 means nothing is scheduled. The slider's stop paths write 0, and
            // startRecorderService writes now plus the delay.
            long scheduledTime = recordingPrefs.getNextScheduledRecording();
            if (scheduledTime == 0) {
                statusText.setText(null);
            } else if (scheduledTime <= System.currentTimeMillis()) {
                try {
                    // For a past schedule, "recording" appears only when the service reports state
                    // 2. A missing service counts as not yet recording.
                    if (recorderService == null || recorderService.getState() != 2) {
                        statusText.setText(R.string.recording_will_start);
                    } else {
                        statusText.setText(R.string.recording);

                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // For a future schedule, the task is given the new target if it exists, otherwise
                // created on the shared handler, and then started.
                if (countdownTimer != null) {
                    countdownTimer.setTargetTime(scheduledTime);
                } else {
                    countdownTimer = new StartCountdownTask(handler, scheduledTime);
                }
                countdownTimer.start();
            }
            if (recordingPrefs.isAlarmEnabled()) {
                // The alarm time is the start of today plus the alarm offset, and the window
                // starts one smart window earlier. Example: 07:00 with a 30-minute window shows
                // "06:30 - 07:00", while a window of 0 gives equal texts and shows only "07:00".
                CharSequence alarmAt = TimeFormatter.formatTime(CalendarUtils
                        .getStartOfDayMillis() + recordingPrefs.getAlarmStartTimeInDay());
                CharSequence windowStartAt = TimeFormatter.formatTime(CalendarUtils
                        .getStartOfDayMillis() + recordingPrefs.getAlarmStartTimeInDay() -
                        recordingPrefs.getAlarmSmartWindow());
                if (!alarmAt.equals(windowStartAt)) {
                    alarmTimeText.setText(windowStartAt + " - " + alarmAt);
                } else {
                    alarmTimeText.setText(alarmAt);
                }
                alarmTimeText.setVisibility(View.VISIBLE);
            } else {
                alarmTimeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    private boolean shouldCheckDaytime() {
        // Starts the recording or asks first; only status 0 calls it, and only for non-launcher
        // intents.
        return checkDaytime();
    }

    public boolean checkDaytime() {
        writeLog("check daytime. Time: " + new SimpleDateFormat("MMM dd,yyyy HH:mm:ss").format(new
                Date(System.currentTimeMillis())) + "\n", new File(getLogFile()));
        boolean isDaytime = false;
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Daytime covers hours 10 through 18, that is, 10:00 to 18:59 local time. Example: 09:30
        // has hour 9 and counts as night.
        if (hour > 9 && hour < 19) {
            isDaytime = true;
        }
        // Only a new recording during daytime needs confirmation. A resumed recording, or any
        // start at night, goes straight to startRecording.
        if (isDaytime && recordingId == -1) {
            // Open confirm-dialog and do care later.
            wakeLock.release();
            new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle(getString(R.string.text_advice_day_time_title))
                    .setMessage(getString(R.string.text_advice_day_hours_popup))
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming starts the recording with the same flow as a
                                    // night-time start.
                                    startRecording();
                                }
                            })
                    // Decline, return without recording anything
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining returns RESULT_FIRST_USER with the unchanged
                                    // launch intent and no id.
                                    Intent result = launchIntent;
                                    setResult(RESULT_FIRST_USER, result);
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_action_alert)
                    .show();
            // Returns true whether or not the user later confirms, so status 0 shows no error
            // while the dialog is open.
            return true;
        } else {
            return startRecording();
        }
    }

    public boolean startRecording() {
        // A timed 5000 ms hold on the same lock covers the service start. startRecorderService
        // releases it at the end.
        wakeLock.acquire(5000);
        return startRecorderService();
    }

    private boolean startRecorderService() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
        String currentDateandTime = sdf.format(new Date(System.currentTimeMillis()));
        writeLog("Startaux. Time: " + currentDateandTime + "\n", new File(getLogFile()));
        // DeviceManager is obtained with empty state callbacks, only to use the wearable below.
        DeviceManager deviceManager = DeviceManager.getInstance(getApplicationContext(), new
                StateListener() {
            @Override
            public void onStateConnecting() {
            }

            @Override
            public void onStateDisconnected() {
            }

            @Override
            public void onStateConnected() {
            }
        });
        // For a new recording only: the wearable gets a start vibration, and the asset is copied
        // into the marker file.
        if (recordingId == -1) {
            deviceManager.sendVibration(true, false, false, "");
            copyModelFromAssets();
        }

        // Each call for a new recording increments the user's recording number, but only the first
        // attempt continues to start the service. Later calls return true at once. A resumed
        // recording skips this and starts on every call.
        if (recordingId == -1) {
            recordingPrefs.incrementRecordingNumber();
            startAttempts++;
            if (startAttempts > 1) { // only start the service once
                return true;
            }
        }
        alarmTime = -1;
        if (recordingPrefs.isAlarmEnabled()) {
            Calendar alarmStart = CalendarUtils.getStartOfDay();
            // Adds the alarm offset within the day to today's midnight. The int cast holds for any
            // offset up to 86,400,000 ms.
            alarmStart.add(Calendar.MILLISECOND, (int) recordingPrefs.getAlarmStartTimeInDay());
            // An alarm time already past moves to the next day. Example: an offset of 07:00 at
            // 23:00 gives 07:00 tomorrow and a toast of about 8 hours; Math.max keeps the shown
            // duration from being negative.
            if (alarmStart.getTimeInMillis() < System.currentTimeMillis()) {
                alarmStart.add(Calendar.DAY_OF_YEAR, 1);
            }
            alarmTime = alarmStart.getTimeInMillis();
            AlarmService.scheduleAlarm(this, alarmTime);
            ToastUtil.showLong(this, getString(R.string.ptext_alarm_is_set_for_x,
                    TimeFormatter
                            .formatDuration(this,
                                    Math.max(0, alarmStart.getTimeInMillis() - System
                                            .currentTimeMillis()), false)));
        }
        // Built after alarmTime is set, so the scheduled alarm reaches the service. The intent is
        // kept for restarts after a disconnect.
        serviceIntent = createServiceIntent();
        long startDelay = settings.getRecordingStartAfter();

        long scheduledStart = System.currentTimeMillis() + startDelay;
        // The stored schedule drives the countdown that refreshUi starts right after the service
        // start.
        recordingPrefs.setNextScheduledRecording(scheduledStart);
        SimpleDateFormat serviceStartSdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
        String serviceStartTime = serviceStartSdf.format(new Date(System.currentTimeMillis()));
        writeLog("StartService. Time: " + serviceStartTime + "\n", new File(getLogFile()));
        startService(serviceIntent);
        refreshUi();
        // Drops the timed hold taken in startRecording.
        wakeLock.release();
        return true;
    }

    public Intent createServiceIntent() {
        // The wearable settings are always read, because AlarmSettings uses their element at index
        // 6. The whole array goes to the service only when the wearable is connected; otherwise
        // null is passed.
        int[] wearableSettings = settings.getWearableVibrationSettings();
        int[] vibrationSettings = DeviceManager.getInstance(getApplicationContext()).isConnected
                () ? wearableSettings : null;
         // Also assigns the field serviceIntent. The final array holds alarmTime, which is -1
         // without an alarm, followed by the smart window length.
         serviceIntent = RecorderService.createStartIntent(this, settings
                 .getMaxRecordingDuration(), recordingId, startTime, settings.getAppMode(),
                 settings.getSpeedSensorSensitivity(), settings.isShareWithSleepAi(), settings
                 .isShareWithDentist(),settings.isUploadsWithWifi(),settings.getDentistCode(),
                 getIntent().getLongArrayExtra(
                 extraFactorIds), getIntent().getLongArrayExtra(extraRemedyIds),recordingPrefs
                .getRandomId(),vibrationSettings,
                 new AlarmSettings(settings.isVibrationEnabled(), settings
                 .isNotificationSoundEnabled(),settings.getVibrationCountPhone(),
                 settings.getVibrationLengthPhone(),recordingPrefs
                .getNotificationRingtone(), settings.isThresholdBiofeedbackEnabled(),
                 wearableSettings[6]),pendingIntent,settings.getPreferredStorage(),
                 settings.getSensitivities(),new long[]{alarmTime,
                 recordingPrefs.getAlarmSmartWindow()});
        return serviceIntent;
    }

    /**
     * @param power Is the power-source currently connected?
     */
    private void updateConnectionHints(boolean power) {
        // Exactly one of the two hints is visible at any time.
        if (power) {
            connectingHint.setVisibility(View.GONE);
            doNotLeaveHint.setVisibility(View.VISIBLE);
        } else {
            connectingHint.setVisibility(View.VISIBLE);
            doNotLeaveHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // Every finish call, including those from dialogs and status callbacks, removes the marker
        // file first.
        deleteMarker();
        super.finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts the countdown only when the recorder is not in state 1, 2 or 3. The elapsed
        // timer resumes whenever it exists. A RemoteException leaves recorderActive false.
        boolean recorderActive = false;
        try {
            if (recorderService != null) {
                switch (recorderService.getState()) {
                    case 1: // fall-through
                    case 2: // fall-through
                    case 3:
                        recorderActive = true;
                        break;
                    default:
                        break;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (countdownTimer != null && !recorderActive) {
            countdownTimer.start();
        }

        if (elapsedTimer != null) {
            elapsedTimer.start();
        }
    }

    public void submitFitSession() {

        // The session spans startTime to startTime plus durationMillis. Example: a 7.5-hour
        // recording gives a 27,000,000 ms session. The identifier appends the current time to the
        // app name, so each upload gets a distinct identifier.
        Session session = new Session.Builder()
                .setName(sessionName)
                .setDescription("User is sleeping")
                .setIdentifier(getString(R.string.app_name) + " " + System.currentTimeMillis())
                .setActivity("sleep")
                .setStartTime(startTime,
                        TimeUnit.MILLISECONDS)
                .setEndTime
                        (startTime + durationMillis, TimeUnit.MILLISECONDS)
                .build();

        SessionInsertRequest request =
                new SessionInsertRequest.Builder()
                        .setSession(session)
                        .build();
        Log.i("Google Fit", "Inserting the session in the History API");
        // await blocks the calling thread for up to 10000 ms. The outcome is only logged and
        // nothing is retried.
        Status insertStatus =
                Fitness.SessionsApi.insertSession(fitClient, request)
                        .await(10000, TimeUnit.MILLISECONDS);
        if (!insertStatus.isSuccess()) {
            Log.i("Google Fit", "There was a problem inserting the session: " +
                    insertStatus.getStatusMessage());

        } else {
            Log.i("Google Fit", "Session insert was successful!");
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Only logs. Uploads check isConnected themselves rather than waiting for this callback.
        Log.i("GoogleFit", "Connection to service was successful!");
    }



    public void showLoading(boolean loading){
        // Shows exactly one of the two layouts. Only status 5 calls this, just before
        // finishWithResult closes the screen.
        if(loading){
            loadingLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        }else{
            loadingLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while this screen is shown
    }


    public void deleteMarker(){
        // Called from finish and from the slide paths. A missing file is simply skipped.
        File file = new File(getRecordingDir(), ".s");
        if(file.exists()) file.delete();
    }

    public void copyModelFromAssets() {
        // Copies the whole asset into the hidden ".s" file in the recording folder, but only when
        // the file is absent. Any exception is logged and the recording continues. Only new
        // recordings call this, and finish deletes the file again.
        File file = new File(getRecordingDir(), ".s");
        if(!file.exists()) {
            try {
                InputStream is = getAssets().open("CNN2_4outputs_JAN2017.pb");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                Log.i("app", Integer.toString(size));
                FileOutputStream fos = new FileOutputStream(file, true);
                fos.write(buffer);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Log.i("app", "exception");
            }
        }
    }

    /**
     * Updates the countdown.
     * Please note: All actions are delivered on the UI-Thread.
     */
    private class StartCountdownTask extends RepeatingTask {

        /**
         * Scheduled start in ms, compared with the current time on each tick.
         */
        private long targetTime;

        public StartCountdownTask(Handler handler, long targetTime) {
            super(handler);
            this.targetTime = targetTime;
        }

        @Override
        public void run() {
            // Removes any queued copy of itself first, so a start and a rescheduled tick cannot
            // both stay pending on the handler.
            getHandler().removeCallbacks(this);

            if (!isCancelled() && !isFinishing()) {
                // Clamped at 0, so a target that has already passed shows zero time left.
                long countdown = Math.max(0, targetTime - System.currentTimeMillis());
                if (countdown >= 0) {
                    try {
                        // Stops writing the countdown once the service reports state 2, leaving
                        // the "recording" text from the status callback in place.
                        if (recorderService == null || recorderService.getState() != 2) {
                            String text;
                            // Between 1 minute and 1 hour the text uses whole minutes rounded up;
                            // otherwise it uses an elapsed-time clock. Example: 125,000 ms gives
                            // ceil(2.08) = 3 minutes, while 30,000 ms gives "00:30".
                            if (countdown <= DateUtils.HOUR_IN_MILLIS && countdown > DateUtils.MINUTE_IN_MILLIS) {
                                // Short countdown
                                int minutes = (int) Math.ceil(countdown / (60.0f * 1000));
                                text = getResources().getQuantityString(R.plurals
                                        .ptext_recording_starts_in_x_minutes,
                                        minutes, minutes);
                            } else {
                                // Other countdowns
                                text = getString(R.string.ptext_recording_starts_in_x, DateUtils
                                        .formatElapsedTime(countdown / 1000));
                            }
                            statusText.setText(text);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Stops rescheduling at zero, so the last text stays until a status callback
                // replaces it.
                if (countdown > 0) {
                    startDelayed();
                }
            }
        }

        /**
         * Replaces the target time. refreshUi then calls start so that the new target is shown.
         */
        public void setTargetTime(long timestamp) {
            if (targetTime != timestamp) {
                targetTime = timestamp;
            }
        }
    }



    /**
     * Updates the elapsed time.
     * Please note: All actions are delivered on the UI-Thread.
     */
    private class ElapsedTimerTask extends RepeatingTask {
        public ElapsedTimerTask(Handler handler) {
            super(handler);
        }

        @Override
        public void run() {
            // Clears any pending copy of itself before deciding whether to run again.
            getHandler().removeCallbacks(this);

            if (!isCancelled() && !isFinishing()) {
                long millis = System.currentTimeMillis() - elapsedBase;
                // Formats the elapsed time as hours, then the minute and second remainders.
                // Example: 3,725,000 ms gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5
                // seconds, shown as "01:02:05".
                timeText.setText(String.format("%02d:%02d:%02d",
                     TimeUnit.MILLISECONDS.toHours(millis),
                        TimeUnit.MILLISECONDS.toMinutes(millis) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                        TimeUnit.MILLISECONDS.toSeconds(millis) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes
                                        (millis))));
                // Reschedules unconditionally while the screen is open, so the clock stops only
                // through cancel or finishing.
                startDelayed();
            }
        }



    }
}
