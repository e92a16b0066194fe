package com.mivolia.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.mivolia.ActivityRecording;
import com.mivolia.R;
import com.mivolia.core.AlarmSettings;
import com.mivolia.core.CalendarUtils;
import com.mivolia.core.Constants;
import com.mivolia.core.IntPairMap;
import com.mivolia.core.UserSettings;
import com.mivolia.detect.DetectionResult;
import com.mivolia.detect.EventRecord;
import com.mivolia.detect.EventsDetect;
import com.mivolia.detect.ParsedEvent;
import com.mivolia.detect.SleepEvent;
import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.factors.FactorNames;
import com.mivolia.providers.recordings.GrindingFilesAuthority;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.providers.recordings.RecordingsFactorsAuthority;
import com.mivolia.providers.recordings.RecordingsRemediesContract;
import com.mivolia.providers.recordings.SnoringFilesContract;
import com.mivolia.providers.remedies.RemediesContract;
import com.mivolia.wav.PcmFormat;
import com.mivolia.wav.WavFileWriter;
import com.mivolia.wav.WavRecorder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

/*
 * Background service that records audio in chunks, watches the
 * accelerometer, detects snoring and grinding events in the recorded
 * chunks, stores them locally and optionally uploads them.
 */

public class RecorderService extends ThreadPoolService implements
        SensorEventListener {

    /**
     * Prefix for every action and extra key below, so each key is the fully qualified class name
     * plus a suffix, for example ACTION_RECORD ends in ".RECORD", which keeps these keys apart
     * from other components' extras.
     */
    private static final String CLASS_NAME = RecorderService.class.getName();

    public static final String ACTION_RECORD = CLASS_NAME + ".RECORD"; // starts a recording
    public static final String EXTRA_MAX_DURATION = CLASS_NAME + ".MAX_DURATION"; // maximum recording duration
    public static final String EXTRA_REC_ID = CLASS_NAME + ".REC_ID"; // Recording ID
    /**
     * The raw value stored here is not the threshold used by onSensorChanged; handleIntent maps 0
     * to Integer.MAX_VALUE and any other value v to 800 - v.
     */
    public static final String EXTRA_SPEED_THRESHOLD = CLASS_NAME + ".SPEED_THRESHOLD"; // accelerometer speed threshold
    public static final String EXTRA_PREVIOUS_START_TIME = CLASS_NAME + ".PREVIOUS_START_TIME"; // time stamp of the start
    public static final String EXTRA_ONLY_WIFI = CLASS_NAME + ".ONLY_WIFI"; // upload only over wifi
    /**
     * Values read by the rest of the service: 0 runs grinding detection only, 1 snoring only, 2
     * both; handleIntent falls back to 2 when the extra is missing.
     */
    public static final String EXTRA_APPMODE = CLASS_NAME + ".APPMODE"; // recording mode
    public static final String EXTRA_SHAREBRUX = CLASS_NAME + ".SHAREBRUX"; // share with the developers
    /**
     * A long array; updateMovementArray reads index 0 as the alarm time in epoch milliseconds (-1
     * turns the smart alarm off) and index 1 as the length of the window before it in
     * milliseconds.
     */
    public static final String EXTRA_SMART_ALARM_SETTINGS = CLASS_NAME + ".SMART_ALARM_SETTINGS"; // smart alarm time of alarm + interval
    public static final String EXTRA_SHAREDENT = CLASS_NAME + ".SHAREDENT"; // share with dentist
    public static final String EXTRA_DENTCODE = CLASS_NAME + ".DENTCODE"; // dentist name and code
    /**
     * An int array where startRecording takes index 0 as grinding sensitivity and index 1 as
     * movement sensitivity, so it needs at least two entries.
     */
    public static final String EXTRA_SENSITIVITIES = CLASS_NAME + ".SENSITIVITIES"; // value for grinding and movement sensitivity
    /**
     * Carries a serializable AlarmSettings object, read back with getSerializableExtra and used by
     * triggerAlarm and the snoring amplitude check.
     */
    public static final String EXTRA_SNORINGBIOFEEDBACK = CLASS_NAME + ".SNORINGBIOFEEDBACK"; // value of biofeedback alarm
    public static final String EXTRA_UNIQUEID = CLASS_NAME + ".UNIQUEID"; // value for unique id
    /**
     * An int array; the first three entries are written to the vibration log, index 6 holds an
     * amplitude percentage, index 7 set to 1 makes biofeedback wait for rising movement, and index
     * 8 picks snoring (1), grinding (0) or both (2).
     */
    public static final String EXTRA_NOT_SETTINGS = CLASS_NAME + ".NOT_SETTINGS"; // vibration settings
    public static final String EXTRA_FACTORS_IDS = CLASS_NAME + ".FACTORS_IDS"; // factors ids for recording
    public static final String EXTRA_REMEDIES_IDS = CLASS_NAME + ".REMEDIES_IDS"; // remedies ids for recording
    /**
     * Sent by startRecording right after the recording thread starts, so the caller learns the
     * start request was accepted.
     */
    public static final String EXTRA_PENDING_INTENT = CLASS_NAME + ".PENDING_INTENT"; // pending intent sent once recording starts
    public static final String EXTRA_PREFERREDSTORAGE = CLASS_NAME + ".PREFERREDSTORAGE"; // preferred storage
    public static final String ACTION_STOP_RECORDING = CLASS_NAME + ".STOP_RECORDING"; // stops the recording

    /**
     * Listeners registered through the binder; every broadcast below brackets its loop with
     * beginBroadcast and finishBroadcast, as RemoteCallbackList requires, and dead remote
     * listeners are dropped by the list itself.
     */
    private final RemoteCallbackList<RecorderServiceEventListener> callbacks
            = new RemoteCallbackList<RecorderServiceEventListener>();

    /**
     * Passed to CPOExecutor with the factor and remedy batch inserts of createRecordingEntry.
     */
    private final int executorId = Constants.nextId(); // Executor ID

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Status codes used in this class: 0 idle, 1 then 2 when recording begins, 3 when a stop is
     * requested during 2, 4 on an error, 5 after a normal finish; setStatus broadcasts each
     * change.
     */
    private int status = 0; // stopped at the beginning
    /**
     * Set by the first non-null intent; startRecording refuses to run until it is true, and a null
     * intent after a restart reports it back.
     */
    private boolean started = false;

    /**
     * Non-null from startRecording until the thread's run method returns, which the anonymous
     * subclass in startRecording guarantees through its finally block; a second session cannot
     * start while it is set.
     */
    RecordingThread recordingThread;
    /**
     * Created anew for each session in startRecording, and recordSegment queues chunks into it
     * only while it is non-null.
     */
    private GrindManager grindManager;

    private AmazonS3 s3Client;
    private TransferUtility transferUtility;
    private IntPairMap deviceSettings;
    private EventsDetect eventsDetect;

    /**
     * Time of the last accelerometer sample that was evaluated; onSensorChanged compares readings
     * at least 100 ms apart.
     */
    private long lastSensorTime;
    private float lastX;
    private float lastY;
    private float lastZ;

    /**
     * Number of saved grinding groups for the recording, refreshed from the provider in
     * saveGrindingEvent; divided by elapsed hours it gives the grinding score.
     */
    private long grindingTotalSamples = 0;
    /**
     * Written to the provider's sleep_score column only when it is non-zero.
     */
    private int sleepScore = 0;
    /**
     * Milliseconds since the session's start time, recomputed for each chunk and at the end; it is
     * negative in the constructor when the start lies in the future.
     */
    private long elapsedTime = 0;
    /**
     * When true it forces sharing with the dentist regardless of the shareDent flag passed to
     * startRecording.
     */
    private boolean dentistShareEnabled = false;
    /**
     * When true, canUpload accepts only a connected Wi-Fi network; when false a connected mobile
     * network also qualifies.
     */
    private boolean onlyWifi = true;
    /**
     * 0 makes the directory helpers prefer the second external files directory when it exists.
     */
    private int preferredStorage = 0;


    private boolean sharingWithDentist;
    private boolean sharingWithDevelopers;
    /**
     * Name and code default to these strings and are used in every S3 key unless startRecording
     * parses a dentist code of the form name_code.
     */
    private String dentistName = "Default";
    private String dentistCode = "code";
    private int[] vibrationSettings;
    /**
     * Smart alarm times from EXTRA_SMART_ALARM_SETTINGS; index 0 is the alarm time and index 1 the
     * early window length.
     */
    private long[] alarmTimes;
    /**
     * Defaults are replaced in startRecording from the sensitivities array; GrindThread reads both
     * when it is constructed.
     */
    private int movementSensitivity = 5;
    private int grindingSensitivity = 4;
    private int recordMode;
    private String userCode;
    /**
     * Volatile because the worker thread reads it: once the recording thread has written the final
     * session scores, late snoring or grinding saves rewrite those score files themselves.
     */
    private volatile boolean sessionFinished = false;
    private String recordingDate;
    private String recordingTime;
    /**
     * Per-minute movement counts as entries "minuteKey, NN;" with a two-digit count; null until
     * the first entry, restored from the provider when an existing recording is resumed.
     */
    private String movementArray = null;
    String movementFilePath;
    String movementArrayPath;
    String vibrationLogPath;
    String crashLogPath = null;
    /**
     * Grinding groups per hour, recomputed for every chunk in updateRecordingDuration and reused
     * by saveGrindingEvent when the session has already finished.
     */
    private long grindingScore = -1;
    String appVersion;
    /**
     * Once true, updateMovementArray no longer starts the smart alarm, so the alarm rings at most
     * once while it stays set.
     */
    private boolean alarmTriggered = false;
    /**
     * Running total of movement events, rebuilt from the stored movement array when a recording is
     * resumed and increased by the worker thread per chunk.
     */
    private int movementCount = 0;
    private AlarmSettings alarmSettings;
    /**
     * Score csv files created in the constructor with a score of 0 and overwritten by
     * writeSessionScore.
     */
    private File grindingCsvFile;
    private File snoringCsvFile;
    /**
     * Folder names relative to the external files directory; the RecordingThread constructor sets
     * them, and the directory helpers read them on every call, so they must be set first.
     */
    public static String grindingFolder = "";
    public static String snoringFolder = "";
    public static String sessionFolder = "";
    private static int maxSensitivity = 8;
    /**
     * Static and written through this. in startRecording, so the value is shared by every
     * instance; onSensorChanged compares movement speed against it.
     */
    private static int speedThreshold = 100;
    /**
     * Recomputed by isMovementRising after each movement update; biofeedback checks it when
     * vibrationSettings[7] is 1.
     */
    private boolean hasPendingAlarm = false;
    private String statusText = "";
    private boolean movementRising = false;

    /**
     * Plain explicit intent for this service, used by stopRecordingService.
     */
    public static Intent createServiceIntent(Context context) {
        return new Intent(context, RecorderService.class);
    }

    /**
     * True only when both arguments are non-null and the component equals this service's component
     * for the given context.
     */
    public static boolean isRecorderComponent(Context context, ComponentName serviceName) {
        if (serviceName == null || context == null) return false;
        return (serviceName != null
                && serviceName.compareTo(new ComponentName(context, RecorderService.class)) == 0);
    }

    /**
     * Packs the arguments into extras that handleIntent reads back; the optional arrays and the
     * pending intent are added only when present, so handleIntent receives null for them.
     * Recording starts only when recordingDuration is above zero, and sensitivities needs at least
     * two entries.
     */
    public static Intent createStartIntent(
            Context context, long recordingDuration, long recId, long previousStart,
            int appMode, int speedThreshold, boolean shareBrux, boolean shareDent, boolean onlyWifi,
            String dentistCode, long[] factorsIds, long[] remediesIds,
            String userCode, int[] vibrationSettings,
            AlarmSettings alarmSettings, PendingIntent pendingIntent,
            int preferredStorage, int sensitivities[], long[] alarmSettingsTime) {


        // The action decides which branch handleIntent takes; ACTION_RECORD with a positive
        // duration starts a session.
        Intent i = new Intent(ACTION_RECORD, null, context, RecorderService.class);

        i.putExtra(EXTRA_MAX_DURATION, recordingDuration);
        i.putExtra(EXTRA_NOT_SETTINGS, vibrationSettings); //in array
        i.putExtra(EXTRA_SPEED_THRESHOLD, speedThreshold);
        i.putExtra(EXTRA_REC_ID, recId);
        i.putExtra(EXTRA_PREVIOUS_START_TIME, previousStart);
        i.putExtra(EXTRA_APPMODE, appMode);
        i.putExtra(EXTRA_SHAREBRUX, shareBrux);
        i.putExtra(EXTRA_SHAREDENT, shareDent);
        i.putExtra(EXTRA_ONLY_WIFI, onlyWifi);
        i.putExtra(EXTRA_SMART_ALARM_SETTINGS, alarmSettingsTime);
        i.putExtra(EXTRA_DENTCODE, dentistCode);
        i.putExtra(EXTRA_SENSITIVITIES, sensitivities);
        i.putExtra(EXTRA_UNIQUEID, userCode);
        i.putExtra(EXTRA_PREFERREDSTORAGE, preferredStorage);
        i.putExtra(EXTRA_SNORINGBIOFEEDBACK, alarmSettings);

        // Empty or null id arrays are left out, so createRecordingEntry sees null and skips the
        // matching batch insert.
        if (factorsIds != null && factorsIds.length > 0) i.putExtra(EXTRA_FACTORS_IDS, factorsIds);
        if (remediesIds != null && remediesIds.length > 0) i.putExtra(EXTRA_REMEDIES_IDS, remediesIds);
        if (pendingIntent != null) i.putExtra(EXTRA_PENDING_INTENT, pendingIntent);

        return i;
    }

    /**
     * Sends the stop action first so the running thread is interrupted through handleIntent, then
     * stops the service, whose onDestroy calls stopRecording again.
     */
    public static void requestStop(Context context) {
        context.startService(
                new Intent(ACTION_STOP_RECORDING, null, context, RecorderService.class)
        );
        stopRecordingService(context);
    }

    /**
     * Stopping the service triggers onDestroy, which interrupts any running session and removes
     * the foreground notification.
     */
    public static void stopRecordingService(Context context) {
        context.stopService(createServiceIntent(context));
    }

    /**
     * Checks if there is enough space on the file
     *
     * @param file
     * @return
     */
    private static boolean hasEnoughSpace(File file) {
        // A file that does not exist yet, such as the one returned by createAudioFile, is not
        // isFile, so the free space of its parent directory is checked instead.
        if (file.isFile()) {
            return hasEnoughSpace(file.getAbsolutePath());
        } else {
            return hasEnoughSpace(file.getParent());
        }
    }

    /**
     * Returns true only when the available bytes strictly exceed 157286400 (150 × 1024 × 1024);
     * any exception, for example for a missing path, yields false, which callers treat as a full
     * disk and turn into status 4.
     */
    @TargetApi(18)
    // Minimum space needed on the partition where the file will be stored is 150 MB
    private static boolean hasEnoughSpace(String path) {
        try {
            final StatFs statFs = new StatFs(path);
            // The cast applies to the first factor, so the product is computed in long; the long
            // getters below exist only from API 18.
            if (Build.VERSION.SDK_INT < 18) {
                return (long) statFs.getAvailableBlocks() * statFs.getBlockSize() > 157286400L;
            } else {
                return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() > 157286400L;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Legacy start entry point; it routes to the same handleIntent as onStartCommand.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleIntent(intent);
    }

    /**
     * Opens the file in append mode on every call and closes it again; IO errors are printed and
     * otherwise ignored, so logging never stops a session.
     */
    public void appendText(String text, File logFile) {
        try {

            FileWriter writeToLog = new FileWriter(logFile, true);
            writeToLog.write(text);
            writeToLog.flush();
            writeToLog.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is prefixed with the current time in "MMM dd,yyyy HH:mm:ss - " form using the
     * default locale and ends with a newline.
     */
    public void appendTimestampedLog(String text, File logFile) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            String logString = sdf.format(date) + " - " + text + "\n";
            FileWriter writeToLog = new FileWriter(logFile, true);
            writeToLog.write(logString);
            writeToLog.flush();
            writeToLog.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed and deliver a null
     * intent, which handleIntent treats as a status query.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        return START_STICKY;
    }

    /**
     * Every client gets the same stub, which exposes listener registration, the status code and
     * the current recording id.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Interrupts any running session before the service goes away; the recording thread itself
     * finishes its end-of-session work after the loop breaks.
     */
    @Override
    public void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    /**
     * Dispatches on the intent action; a null intent changes nothing and reports whether a session
     * thread exists or a start was seen, while any other intent marks the service as started
     * first.
     */
    private boolean handleIntent(Intent i) {
        // Handle intents if intent exists
        if (i == null) // if there is no intent
        { // if there is a previous record or started
            return recordingThread != null || started;
        }

        started = true;
        // Different starts depending on the action
        if (ACTION_RECORD.equals(i.getAction())) // if action is recording
        {
            try {

                // A missing duration reads as 0, which makes startsRecording false, so a record
                // intent without a duration only sets started.
                long recordingDuration = i.getLongExtra(EXTRA_MAX_DURATION, 0);
                long recId = i.getLongExtra(EXTRA_REC_ID, -1);
                long previousStart = i.getLongExtra(EXTRA_PREVIOUS_START_TIME, 0);
                int[] vibrationSettings = i.getIntArrayExtra(EXTRA_NOT_SETTINGS);
                boolean startsRecording = recordingDuration > 0;
                // The default mode 2 runs both snoring and grinding detection.
                int appMode = i.getIntExtra(EXTRA_APPMODE, 2);
                int speedThreshold = i.getIntExtra(EXTRA_SPEED_THRESHOLD, 100);
                // A value of 0 disables movement skipping, because no computed speed can exceed
                // Integer.MAX_VALUE; otherwise larger settings give lower thresholds, for example
                // 300 becomes 500 and the default 100 becomes 700.
                if (speedThreshold == 0) {
                    speedThreshold = Integer.MAX_VALUE;
                } else {
                    speedThreshold = 800 - speedThreshold;
                }

                boolean shareBrux = i.getBooleanExtra(EXTRA_SHAREBRUX, false);
                boolean shareDent = i.getBooleanExtra(EXTRA_SHAREDENT, false);
                long[] alarmSettingsTime = i.getLongArrayExtra(EXTRA_SMART_ALARM_SETTINGS);
                boolean onlyWifi = i.getBooleanExtra(EXTRA_ONLY_WIFI, true);
                String dentistAndCode = i.getStringExtra(EXTRA_DENTCODE);
                int[] sensitivities = i.getIntArrayExtra(EXTRA_SENSITIVITIES);
                // The alarm settings travel under the biofeedback key, matching createStartIntent.
                AlarmSettings alarmS = (AlarmSettings) i.getSerializableExtra(EXTRA_SNORINGBIOFEEDBACK);
                String userCode = i.getStringExtra(EXTRA_UNIQUEID);
                int preferredStorage = i.getIntExtra(EXTRA_PREFERREDSTORAGE, 0);


                /**
                 * Start recording
                 */
                if (startsRecording) {
                    // These optional extras are read only when a session is actually started.
                    long[] factorsIds = i.getLongArrayExtra(EXTRA_FACTORS_IDS);
                    long[] remediesIds = i.getLongArrayExtra(EXTRA_REMEDIES_IDS);
                    PendingIntent pendingIntent = i.getParcelableExtra(EXTRA_PENDING_INTENT);

                    startRecording(
                            recordingDuration, recId, previousStart,
                            appMode, speedThreshold, shareBrux,
                            shareDent, onlyWifi,
                            dentistAndCode, factorsIds, remediesIds,
                            alarmS, userCode, vibrationSettings,
                            pendingIntent, preferredStorage, sensitivities,
                            alarmSettingsTime
                    );
                }

            } catch (Exception ex) {
                // Any exception while reading extras or starting, such as a sensitivities array
                // shorter than two entries, is swallowed and the method reports whether a session
                // thread exists.
                return recordingThread != null || started;
            }
        } else if (ACTION_STOP_RECORDING.equals(i.getAction())) {
            // Stop requests are handled even if no session runs; stopRecording then returns at
            // once.
            stopRecording();
        }
        return true;
    }


    /**
     * Order matters here: the RecordingThread constructor sets the session folders and the crash,
     * vibration and movement log paths, so GrindManager, the crash log entry and the upload code
     * must all come after it.
     */
    private void startRecording(
            long recordingDuration, long recId, long previousStart,
            int appMode, int speedThreshold, boolean shareBrux,
            boolean shareDent, boolean onlyWifi,
            String dentistCode, long[] factorsIds, long[] remediesIds,
            AlarmSettings alarmS, String userCode,
            int[] vibrationSettings, PendingIntent pendingIntent,
            int preferredStorage, int[] sensitivities, long[] alarmSettingsTime) {

        // Nothing starts before a start intent was handled or while a previous session thread is
        // still alive.
        if (!started || recordingThread != null) return;
        // a recording is already starting, running or interrupted
        switch (status) {
            // Statuses 1 to 3 mean a session is starting, recording or stopping, so a second start
            // is ignored.
            case 1:
            case 2:
            case 3:
                return;
        }

        this.userCode = userCode;
        this.alarmTimes = alarmSettingsTime;
        this.onlyWifi = onlyWifi;
        this.alarmSettings = alarmS;
        this.preferredStorage = preferredStorage;
        // Index 1 is movement sensitivity and index 0 grinding sensitivity; a shorter array throws
        // here, before any thread exists, and handleIntent swallows the exception.
        this.movementSensitivity = sensitivities[1];
        this.grindingSensitivity = sensitivities[0];

        // Paired with scheduleIdleStop at the end of RecordingThread.run, around the lifetime of
        // one session.
        cancelIdleStop();

        deviceSettings = new IntPairMap(getApplicationContext());

        //initialises the RecordingThread
        recordingThread = new RecordingThread(recordingDuration, recId,
                previousStart, factorsIds, remediesIds) {
            @Override
            public void run() {
                try {
                    super.run();
                } finally {
                    // Runs even if run throws, so the guard in startRecording and the binder's
                    // getRecordingId see the session as gone once the thread ends.
                    RecorderService.this.recordingThread = null;
                }
            }
        };
        // Assigns the static threshold that onSensorChanged compares each speed against.
        this.speedThreshold = speedThreshold;
        this.vibrationSettings = vibrationSettings;

        // Both log paths come from getRecordingsDir, which now points into the folder of the
        // session the constructor just set up.
        grindManager = new GrindManager(
                recordingThread.getGrindLogPath(), recordingThread.getSnoreLogPath());
        eventsDetect = new EventsDetect();
        
        Log.d("tag", "onCreate() Restoring previous stateGrind");
        // Cleared before the thread starts, so the new worker does not rewrite session scores
        // until this session ends.
        sessionFinished = false;
        // The thread prepares the microphone and then sleeps until the start time, so this call
        // returns immediately.
        recordingThread.start();

        // A cancelled pending intent is ignored; the session keeps running either way.
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // nothing to do
            }
        }

        // Accelerometer readings arrive through onSensorChanged at the normal delay and set
        // movementDetected, which makes recordSegment skip the current chunk.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        sharingWithDevelopers = shareBrux;
        // dentistShareEnabled overrides the per-start flag when it is true.
        sharingWithDentist = dentistShareEnabled ? dentistShareEnabled : shareDent;

        this.recordMode = appMode;

        // The code is expected as "name_code"; for example "a_b" sets name "a" and code "b", and
        // any string without an underscore keeps the defaults.
        if (sharingWithDentist && dentistCode != null) {
            String[] codes = dentistCode.split("_");
            if (codes.length >= 2) {
                this.dentistName = codes[0];
                this.dentistCode = codes[1];
            }
        }

        // crashLogPath was set by the RecordingThread constructor, so this file lies in the
        // session's recordings directory.
        File crashLog = new File(this.crashLogPath);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        appendTimestampedLog("Recorded started. " + "Time: " + sdf.format(date) + "\n", crashLog);

        // S3 setup happens only when sharing is on and a network is usable at this moment;
        // otherwise transferUtility stays null and every later uploadFile call returns without
        // uploading.
        if (sharingWithDevelopers || sharingWithDentist) {
            if (canUpload()) {
                //get app version for information to amazon for device, each install will correspond to a new folder

                try {
                    // appVersion becomes part of every S3 key built in uploadFile.
                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                //amazon client

                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        getApplicationContext(),
                        "IDENTITY_POOL_ID",
                        com.amazonaws.regions.Regions.EU_WEST_1
                );
                // The credentials come from the Cognito identity pool, while the client region is
                // set separately to the bucket's region on the next line.
                s3Client = new AmazonS3Client(credentialsProvider);
                //upload to the region of the bucket
                s3Client.setRegion(com.amazonaws.regions.Region.getRegion(Regions.US_WEST_2));
                Context context = getApplicationContext();
                transferUtility = new TransferUtility(s3Client,
                        context);

                try {
                    // A small text file with platform, app version, device model, language,
                    // country and sharing choices is written into the recordings directory.
                    File file = new File(getRecordingsDir(), "device-info.txt");

                    FileWriter writer = new FileWriter(file);
                    writer.append("Android version: " + Build.VERSION.RELEASE + "\n");
                    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    writer.append("Version of the app: " + appVersion + '\n');
                    writer.append("Device code: " + android.os.Build.MODEL + "\n");
                    writer.append("Language: " + Locale.getDefault().getDisplayLanguage() + "\n");
                    writer.append("Country: " + Locale.getDefault().getDisplayCountry() + "\n");
                    writer.append("Sharing with dentist: " + sharingWithDentist + "\n");
                    writer.append("Sharing with Examplecorp: " + sharingWithDevelopers);

                    writer.close();
                    // deleteAfterUpload is true here, so the device info file is deleted once its
                    // transfer completes.
                    uploadFile(file, "snoring-samples/" + dentistName + "/" + this.dentistCode + "_", false, true);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }


                // Logs the first three vibration settings; the array must have at least three
                // entries.
                if (this.vibrationSettings != null) {
                    appendText(String.format("Vibration patterns:\n %d \n %d \n %d\n", this.vibrationSettings[0], this.vibrationSettings[1], this.vibrationSettings[2]), new File(vibrationLogPath));
                }

                // The crash log path points at the session's crashlog.txt, and it is uploaded only
                // when sharing with developers.
                File grindLogFile = new File(crashLogPath);
                if (sharingWithDevelopers && canUpload()) {
                    uploadFile(grindLogFile, "snoring-samples/" + dentistName + "/" + this.dentistCode + "_", false, false);
                }

            }
        }

    }

    /**
     * Stops recording and removes the foreground notification
     */
    private void stopRecording() {
        // With no session thread there is nothing to stop, and the notification is left as it is.
        if (recordingThread == null) return;
        // Only an active recording (status 2) moves to 3; a thread still waiting for its start
        // time is interrupted without a status change.
        if (status == 2)
            setStatus(3);
        // The RecordingThread override sets stopRequested and sessionFinished before the real
        // interrupt, so a sleeping thread wakes and sees the stop.
        if (recordingThread != null) recordingThread.interrupt();

        removeForegroundNotification();
    }

    /**
     * Repeated values are not broadcast, so listeners see each transition once; run relies on this
     * when it sets 4 then 0 or 1 then 2.
     */
    protected void setStatus(int s) {
        if (this.status == s) return;
        status = s;
        broadcastStatus(null);
    }

    /**
     * With a consumer, only that listener is told, which registerListener uses to send the current
     * status; with null, every registered listener is told.
     */
    private void broadcastStatus(RecorderServiceEventListener consumer) {
        final int s = status;
        if (consumer != null) {
            try {
                consumer.onStatusChanged(s);
            } catch (RemoteException e) {
                //
            }
        } else {
            int N = callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    callbacks.getBroadcastItem(i).onStatusChanged(s);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Called once per new provider row from createRecordingEntry, with a null consumer so all
     * listeners get the new id.
     */
    private void broadcastRecordingCreated(long recordingId, RecorderServiceEventListener consumer) {
        if (consumer != null) {
            try {
                consumer.onRecordingCreated(recordingId);
            } catch (RemoteException e) {
                //
            }
        } else {
            int N = callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    callbacks.getBroadcastItem(i).onRecordingCreated(recordingId);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Sends the session duration, snoring percentage, grinding groups per hour and the raw
     * grinding group count to one listener or to all.
     */
    private void broadcastRecordingFinished(long duration, long snoringScore, long grindingScore, long grindingTotalSamples, RecorderServiceEventListener consumer) {
        if (consumer != null) {
            try {
                consumer.onRecordingFinished(duration, snoringScore, grindingScore, grindingTotalSamples);
            } catch (RemoteException e) {
                //
            }
        } else {
            int N = callbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    callbacks.getBroadcastItem(i).onRecordingFinished(duration, snoringScore, grindingScore, grindingTotalSamples);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * Always goes to every listener; the event string starts with "1<" for snoring and "0<" for
     * grinding, followed by a time value.
     */
    private void broadcastBiofeedback(boolean vibrate, String event) {
        int N = callbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                callbacks.getBroadcastItem(i).onBiofeedback(vibrate, event);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        callbacks.finishBroadcast();
    }

    /**
     * Creates an interface binder to pass to client.
     */
    private final IRecorderService.RecorderServiceStub binder = new IRecorderService.RecorderServiceStub() {
        // A new listener gets the current status at once, so it does not wait for the next change.
        @Override
        public void registerListener(RecorderServiceEventListener listener) throws RemoteException {
            if (listener != null) {
                callbacks.register(listener);
                broadcastStatus(listener);
            }
        }

        // Null listeners are skipped by the check; the list itself handles removal of registered
        // ones.
        @Override
        public void unregisterListener(RecorderServiceEventListener listener) throws RemoteException {
            if (listener != null) {
                callbacks.unregister(listener);
            }
            callbacks.unregister(listener);
        }

        // Returns the status code without locking; it may change right after the call.
        @Override
        public int getState() throws RemoteException {
            return status;
        }

        // returns the id of the current recording, or -1
        @Override
        public long getRecordingId() throws RemoteException {
            // Reads the field once, because the finishing thread can set it to null between the
            // check and the call.
            RecordingThread r = recordingThread;
            if (r != null) {
                return r.getRecordingId();
            } else {
                return -1;
            }
        }
    };

    /**
     * Puts the service in the foreground with notification id 1, the same id that
     * removeForegroundNotification cancels; tapping it opens ActivityRecording.
     */
    private void showForegroundNotification() {

        Context context = getApplicationContext();
        String text = context.getString(
                R.string.recording
        );

        Intent activityIntent = new Intent(context, ActivityRecording.class);
        activityIntent.addFlags(
                 Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // Immutable pending intent for the recording screen, reused or updated under request code
        // 0.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(
                this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        // Channels exist only from Android O, so on older versions the builder gets an empty id.
        String channel = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createNotificationChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel);

        builder.setContentIntent(activityPendingIntent)
                .setSmallIcon(R.drawable.ic_stat_recording)
                .setLargeIcon(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.ic_launcher))
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(text);

        // Keeps the service in the foreground for the whole recording, since the notification
        // stays until stopRecording or the end of run removes it.
        startForeground(1, builder.build());
    }

    /**
     * Creates a silent, default-importance channel with private lock screen visibility; calling it
     * again each session with the same id is allowed by the notification manager.
     */
    private String createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = "RecordingS";
        // The user-visible name of the channel.
        CharSequence name = "Recording Service Silence";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel =
                new NotificationChannel(id, name, importance);

        // Configure the notification channel.
        channel.setLightColor(Color.BLUE);
        // A null sound keeps the recording notification from playing a tone when it is posted.
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(channel);

        return id;
    }

    /**
     * Cancels notification id 1 and leaves the foreground state; stopRecording and the end of run
     * can both call it.
     */
    private void removeForegroundNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
        stopForeground(true);
    }


    /**
     * getExternalFilesDirs lists the primary external directory first and secondary ones after it,
     * with null entries for unavailable storage.
     */
    private File getGrindingDir() {
        File[] root = ContextCompat.getExternalFilesDirs(this, grindingFolder);

        // With preferredStorage 0 and a usable second directory, the primary one is deleted, which
        // only succeeds when it is empty, and the second is used; otherwise the primary is used
        // when it is a directory.
        if (preferredStorage == 0 && root != null && root.length > 1 && root[1] != null && root[1].isDirectory()) {
            root[0].delete();
            return root[1];
        } else {
            if (root != null && root.length > 0 && root[0] != null && root[0].isDirectory()) {
                return root[0];
            }
        }
        // Falls back to an app-private internal directory when no external directory is usable.
        return this.getDir("Grinding_sounds", MODE_PRIVATE);
    }

    /**
     * Same selection as getGrindingDir, using the snoring subfolder of the session.
     */
    private File getSnoringDir() {
        File[] root = ContextCompat.getExternalFilesDirs(this, snoringFolder);

        if (preferredStorage == 0 && root != null && root.length > 1 && root[1] != null && root[1].isDirectory()) {
            root[0].delete();
            return root[1];
        } else {
            if (root != null && root.length > 0 && root[0] != null && root[0].isDirectory()) {
                return root[0];
            }
        }
        return this.getDir("Snoring_souds", MODE_PRIVATE);
    }

    /**
     * Same selection as getGrindingDir for the session folder itself; every log and csv path of
     * the session is built from its result.
     */
    private File getRecordingsDir() {
        File[] root = ContextCompat.getExternalFilesDirs(this, sessionFolder);

        if (preferredStorage == 0 && root != null && root.length > 1 && root[1] != null && root[1].isDirectory()) {
            root[0].delete();
            return root[1];
        } else {
            if (root != null && root.length > 0 && root[0] != null && root[0].isDirectory()) {
                return root[0];
            }
        }

        // The internal fallback is named from the session's date and time, so it depends on the
        // constructor having set them.
        return this.getDir(recordingDate + "T" + recordingTime, MODE_PRIVATE);
    }

    /**
     * Thread that records the audio in chunks and hands them to the GrindManager
     */
    class RecordingThread extends Thread {
        /**
         * Created in run; it is prepared, started, read chunk by chunk, stopped and released by
         * this thread only.
         */
        private WavRecorder audioRecorder;
        private final String logTag = RecordingThread.class.getName();
        String grindLogPath = null;
        String snoreLogPath = null;
        /**
         * -1 until createRecordingEntry inserts a row or a resumed recording id is given.
         */
        private long recordingId = -1; // Recording ID
        /**
         * Set from the MAX(session)+1 query or from the resumed id, and stored with each queued
         * chunk.
         */
        private int sessionNumber = -1;

        /**
         * Volatile because stopRecording runs on another thread; the overridden isInterrupted
         * returns this flag, so all loops here stop only through this class's interrupt.
         */
        private volatile boolean stopRequested = false;
        /**
         * Milliseconds subtracted from a chunk's start timestamp, reset to 0 after each use.
         */
        private int segmentOffset = 0;
        /**
         * Actual length in milliseconds of the last chunk, capped at the requested duration.
         */
        private long segmentDuration = 0;
        /**
         * Session length in milliseconds, measured from startTime rather than from when recording
         * really began.
         */
        private final long targetDuration; // maximum duration of the recording

        /**
         * Scheduled start in epoch milliseconds; run waits for it and elapsedTime is measured from
         * it.
         */
        private long startTime;
        private final long[] factorIds;
        private final long[] remedyIds;

        /**
         * @param duration
         * @param recId
         * @param startTime
         * @param factorIds
         * @param remedyIds
         */
        public RecordingThread(long duration, long recId, long startTime,
                               long[] factorIds, long[] remedyIds) {

            // A new session starts with no movement data; a resumed one reloads its movement
            // string from the provider row.
            if (recId == -1) {
                movementArray = null;
            } else {
                // The row is selected by its _id, so at most one row is read.
                Cursor cursor = getContentResolver().query(
                        RecordingsAuthority.authorityUri(
                                RecordingsAuthority.getRecordingsAuthority(RecorderService.this)),
                        null, "_id=" + recId, null, null);

                if (cursor.moveToFirst()) {
                    String timestamp = cursor.getString(cursor.getColumnIndex("_date_created"));
                    String arrayFromDb = cursor.getString(cursor.getColumnIndex("movement_array"));
                    movementCount = 0;
                    movementArray = arrayFromDb;
                    // Sums the stored counts, for example "k1, 03;k2, 12;" gives movementCount 15;
                    // entries without a comma are skipped.
                    String[] allMovementCounts = movementArray.split(";");
                    for (String movements : allMovementCounts
                    ) {
                        String[] minuteAndCount = movements.split(",");
                        if (minuteAndCount.length > 1) {
                            movementCount += Integer.parseInt(minuteAndCount[1].replace(" ", ""));
                        }
                        Log.d("crash", movementCount + "\n");
                    }
                }
                cursor.close();
            }

            // Runs on the caller's thread, so the following dates, folders and files exist before
            // run starts.
            this.targetDuration = duration;
            this.startTime = startTime;
            // Negative while the start time lies in the future; recordSegment recomputes it for
            // every chunk.
            elapsedTime = System.currentTimeMillis() - startTime;

            // Locale.UK fixes the date and time digits used in folder and file names.
            recordingDate = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(startTime);
            recordingTime = new SimpleDateFormat("HH-mm-ss", Locale.UK).format(startTime);

            recordingId = recId;
            // Folders are relative to the external files directory, for example
            // "Recordings/<date>T<time>" with Grinding_Sounds and Snoring_Sounds below it.
            sessionFolder = "Recordings/" + recordingDate + "T" + recordingTime;
            grindingFolder = sessionFolder + "/Grinding_Sounds";
            snoringFolder = sessionFolder + "/Snoring_Sounds";

            this.factorIds = factorIds;
            this.remedyIds = remedyIds;
            // The paths must be computed after the folder names above, because each getter calls
            // getRecordingsDir.
            grindLogPath = getGrindLogPath();
            snoreLogPath = getSnoreLogPath();
            crashLogPath = getCrashLogPath();
            movementFilePath = getMovementPath(true);
            movementArrayPath = getMovementPath(false);
            vibrationLogPath = getVibrationLogPath();
            // Both csv files are overwritten with a score of 0 now, and writeSessionScore replaces
            // them with real scores later.
            grindingCsvFile = new File(getGrindingDir(), "recording-info.csv");
            snoringCsvFile = new File(getSnoringDir(), "recording-info.csv");

            try {
                FileWriter writer = new FileWriter(grindingCsvFile);
                writer.write("Total Grinding Score\n0");
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                FileWriter writer = new FileWriter(snoringCsvFile);
                writer.write("Total Snoring Score\n0");
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        /**
         * Entry point for recording: waits for the start time, records chunks
         * until stopped, then stores the movement data and session scores
         */
        @Override
        public void run() {
            // Starts each session with an empty grinding log.
            File grindLogFile = new File(grindLogPath);
            grindLogFile.delete();
            // The microphone is prepared before waiting, so a failure is reported before the start
            // time.
            audioRecorder = new WavRecorder();
            audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            // If preparation fails, status becomes 4 and the thread ends; status is not reset to 0
            // on this path.
            try {
                audioRecorder.prepare();
            } catch (Throwable err) {
                setStatus(4);
                return;
            }

            // Sleeps until five seconds before the start, then polls once per second until the
            // clock passes it; for a start 60 s away that is a 55 s sleep and about six short
            // sleeps, so recording begins up to a second after startTime.
            long waitTime = startTime - System.currentTimeMillis() - 5 * 1000; //5s
            if (waitTime > 0) {

                try {
                    Thread.sleep(waitTime);
                    long ts;
                    do {
                        ts = System.currentTimeMillis();
                        Thread.sleep(1000);
                    } while (ts < startTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    this.stopRequested = true;
                }

            }

            // If stopped while waiting, no provider row is created and no status or notification
            // changes occur.
            if (!stopRequested) {
                // A resumed recording keeps its id, and its session number is taken from that id.
                if (recordingId != -1) { //if it is restoring recording then recId != -1
                    sessionNumber = (int) recordingId;
                } else {
                    // Without a provider row nothing can be stored, so the error state is
                    // broadcast and the status returns to idle.
                    if (!createRecordingEntry()) {
                        setStatus(4);
                        setStatus(0);
                        return;
                    }
                }

                // Both transitions are broadcast, so listeners see 1 and then 2 before the first
                // chunk.
                setStatus(1);
                setStatus(2);
                showForegroundNotification();
                // The loop below calls recordSegment until a stop is requested or the target
                // duration is reached.
                segmentOffset = 0;
                audioRecorder.start();

                while (!isInterrupted() && recordSegment()) ;

                // The recorder is stopped before elapsedTime is updated, so the final duration
                // covers only recorded time up to now.
                audioRecorder.stop();
                elapsedTime = System.currentTimeMillis() - startTime; //update elapsedTime
                audioRecorder.release();
                // Any pending alarm from AlarmService is cancelled once recording ends.
                AlarmService.cancelAlarm(getApplicationContext());

                // write the movement count of every minute of the session
                String toInsert = "";
                // The minute file is built only when at least one movement entry exists, that is,
                // when the string contains a semicolon.
                if (!(movementArray == null || movementArray.equals("") || !movementArray.contains(";"))) {
                    String[] allMovementCounts = movementArray.split(";");
                    ArrayList<Pair<String, Integer>> arrayList =
                            new ArrayList<>(allMovementCounts.length);
                    List<Integer> minuteCounts = new ArrayList<>();

                    for (int i = 0; i <= allMovementCounts.length - 1; i++) {

                        String[] minuteAndCount = allMovementCounts[i].split(",");
                        // Counts are stored with a leading space and two digits, so " 05" becomes
                        // 5.
                        int h = Integer.parseInt(minuteAndCount[1].replace(" ", ""));
                        arrayList.add(new Pair<String, Integer>(minuteAndCount[0], h));
                    }
                    // endMinute is one minute past the session end, so the loop below includes the
                    // last minute.
                    Calendar start = Calendar.getInstance();
                    start.setTimeInMillis((startTime + elapsedTime));
                    start.add(Calendar.MINUTE, 1);
                    // Keys use "yyyy-MM-ddTHH-mm", the same format GrindThread uses for minuteKey,
                    // so string equality matches minutes.
                    String endMinute = new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(new Date(start.getTimeInMillis())).replace(":", "T");
                    // The walk starts at the minute of the session start and moves one minute per
                    // step.
                    start.setTimeInMillis(startTime);
                    String currentMinute = new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(new Date(start.getTimeInMillis())).replace(":", "T");

                    String storedMinute = "";
                    int i = 0;
                    // Writes one line for every minute; stored entries match in order, and minutes
                    // with no entry get 0, for example stored 22:01 with 5 over a 22:00 to 22:03
                    // session yields 0, 5, 0, 0.
                    while (!currentMinute.equals(endMinute)) {

                        if (i < arrayList.size()) {
                            storedMinute = arrayList.get(i).first;
                        } else {
                            storedMinute = "";
                        }
                        // The index into the stored entries advances only on a match, so entries
                        // out of order or outside the session produce zeros from then on.
                        if (storedMinute.equals(currentMinute)) {

                            toInsert += (storedMinute + "," + arrayList.get(i).second + "\n");
                            minuteCounts.add(arrayList.get(i).second);
                            i++;

                        } else {
                            minuteCounts.add(0);
                            toInsert += (currentMinute + "," + 0 + "\n");
                        }

                        start.add(Calendar.MINUTE, 1);
                        currentMinute = new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(new Date(start.getTimeInMillis())).replace(":", "T");
                    }
                    //write to file
                    if (movementFilePath != null || !movementFilePath.equals("")) {

                        // The minute file is appended, and it is uploaded only for sessions over
                        // 30 minutes (1,800,000 ms), under a key without the session folder.
                        appendText(toInsert, new File(movementFilePath));
                        if (canUpload()) {
                            if (elapsedTime > 1800000) {
                                uploadFile(new File(movementFilePath), "grinding-samples/" + dentistName + "/" + dentistCode + "_", true, false);
                            }
                        }

                    }
                }
                // Stores the final duration and score, hides the notification and marks the
                // session finished, so the worker rewrites session scores for any events it saves
                // afterwards.
                updateRecordingDuration();
                removeForegroundNotification();
                sessionFinished = true;
                // Holds the recording's snoring_total_minutes column, which sums episode durations
                // in milliseconds.
                long topSnoringInMinutes = 0;
                try {

                    // Scores are computed only for sessions of at least 30 minutes;
                    // writeSessionScore then also requires strictly more than 30 minutes.
                    if (elapsedTime >= 1800000) {

                        // grinding or full mode
                        if (recordMode == 0 || recordMode == 2) {
                            // Grinding score is saved groups per hour, for example 12 groups over
                            // 8 hours gives 1.5, rounded to 2.
                            double totalSleepTime = elapsedTime / 3600000d;
                            double sScore = grindingTotalSamples / totalSleepTime;


                            long sScoreRounded = Math.round(sScore);
                            writeSessionScore(sScoreRounded, recordingId, elapsedTime, false);
                        }
                        // snoring or full mode
                        if (recordMode == 1 || recordMode == 2) {
                            // The snoring total is read back from the provider, where
                            // saveSnoringEvent accumulates it episode by episode.
                            Cursor cursor = getContentResolver().query(
                                    RecordingsAuthority.authorityUri(
                                            RecordingsAuthority.getRecordingsAuthority(RecorderService.this)),
                                    null, "_id=" + getRecordingId(), null, null);
                            if (cursor.moveToFirst()) {
                                topSnoringInMinutes = cursor.getLong(cursor.getColumnIndex("snoring_total_minutes"));
                            }
                            cursor.close();
                            // Snoring milliseconds over session milliseconds, as a percentage:
                            // 1,440,000 ms of snoring in 28,800,000 ms gives 5.
                            long percentageSleepTime = Math.round(topSnoringInMinutes / (double) elapsedTime * 100d);
                            writeSessionScore(percentageSleepTime, recordingId, elapsedTime, true);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The vibration log gets a trailing newline and is uploaded only when sharing is
                // on, a network is usable, vibration settings exist and the session ran over 30
                // minutes.
                if (vibrationLogPath != null || !vibrationLogPath.equals("")) {
                    if ((sharingWithDevelopers || sharingWithDentist) && canUpload()) {

                        appendText("\n", new File(vibrationLogPath));
                        if (vibrationSettings != null) {
                            if (elapsedTime > 1800000) {
                                uploadFile(new File(vibrationLogPath), "snoring-samples/" + dentistName + "/" + dentistCode + "_", false, false);
                            }
                        }
                    }
                }

                // Listeners get the same score formulas as the score files, but for any session
                // length.
                broadcastRecordingFinished(elapsedTime, Math.round((topSnoringInMinutes / (double) elapsedTime) * 100),
                        Math.round(grindingTotalSamples / (elapsedTime / 3600000d)),
                        grindingTotalSamples,
                        null);

                // The end of the session clears the recording id and the scheduled next recording
                // in user settings.
                recordingId = -1;
                UserSettings.getInstance(RecorderService.this).setNextScheduledRecording(0);
                // An error status of 4 is kept instead of 5, so listeners see either 5 then 0, or
                // 4 then 0.
                if (status != 4) {
                    setStatus(5);
                }
                setStatus(0);
                // Counterpart of cancelIdleStop in startRecording.
                scheduleIdleStop();
            }
        }

        /**
         * Sets both flags before the real interrupt, so a thread woken from sleep already sees the
         * stop and the worker already sees the session as finished.
         */
        @Override
        public void interrupt() {
            stopRequested = true;
            sessionFinished = true;
            super.interrupt();
        }

        /**
         * Reports the stop flag rather than the thread's interrupt status, which an
         * InterruptedException would clear.
         */
        @Override
        public boolean isInterrupted() {
            return stopRequested;
        }

        /**
         * Creates an entry for the recording in accordance with the
         * given settings.
         *
         * @return True - if the recording has been created.
         */

        private boolean createRecordingEntry() {
            // The next session number of the day is the MAX(session) of recordings created in the
            // 24 hours starting at midnight today, plus one. MAX returns a single row even when
            // no recordings match.
            long currentTime = CalendarUtils.getStartOfDayMillis();
            // Empty strings initialise the text columns that the worker fills in later.
            String emptyValue = "";
            // Queries the highest session number among recordings created in the 24 hours
            // (86,400,000 ms) starting at local midnight.
            Cursor cursor = getContentResolver().query(
                    RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(RecorderService.this)),
                    new String[]{String.format("MAX(%s)", "session")},
                    String.format("%s >= %s AND %s < %s",
                            "_date_created", ProviderUtils.sortKeyToString(currentTime, true),
                            "_date_created", ProviderUtils.sortKeyToString(currentTime + 86400000, true)),
                    null, null
            );

            // A failed query means no session number can be chosen, so no row is created.
            if (cursor == null) {
                return false;
            }

            try { // next session number of the day
                if (cursor.moveToFirst()) {
                    // For example a maximum of 2 gives session 3; the cursor is closed in finally
                    // on every path.
                    this.sessionNumber = cursor.getInt(0) + 1;
                } else {
                    return false;
                }
            } finally {
                cursor.close();
            }

            ContentValues contentValues = new ContentValues();
            contentValues.put("_date_created", ProviderUtils.sortKeyToString(startTime));
            // Stores the three folders and the movement array path so later readers find this
            // session's files.
            contentValues.put("root_folder", getRecordingsDir().getAbsolutePath());
            contentValues.put("grinding_folder", getGrindingDir().getAbsolutePath());
            contentValues.put("snoring_folder", getSnoringDir().getAbsolutePath());
            contentValues.put("movement_file_path", new File(movementArrayPath).getAbsolutePath());
            contentValues.put("movement_array", emptyValue);
            contentValues.put("times_vibration", emptyValue);

            // New recordings start unverified and not uploaded; writeSessionScore sets uploaded to
            // 1 when it uploads a score file.
            contentValues.put("grinding_verified", 0);
            contentValues.put("snoring_verified", 0);
            contentValues.put("uploaded", 0);
            contentValues.put("sensitivity", movementSensitivity);
            contentValues.put("grinding_sensitivity", grindingSensitivity);
            contentValues.put("session", sessionNumber);

            // The insert returns the new row's URI; null means the provider refused it and the
            // session ends with status 4.
            Uri newRecordingUri = RecorderService.this.getContentResolver().insert(
                    RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(RecorderService.this)),
                    contentValues);

            if (newRecordingUri == null) {
                appendTimestampedLog("failed to insert new recording, URI == null ", new File(crashLogPath));

                return false;
            }
            //parse Uri and get last path
            recordingId = Long.parseLong(newRecordingUri.getLastPathSegment());
            // The id is passed to listeners through onRecordingCreated.
            broadcastRecordingCreated(recordingId, null);

            ArrayList<ContentProviderOperation> operations;
            ContentProviderOperation operation;

            operations = new ArrayList<ContentProviderOperation>();
            // Factor ids of -1 and factors whose name lookup is empty are skipped; the batch runs
            // even if no operation remains.
            if (factorIds != null) {
                for (long factorId : factorIds) {
                    if (factorId != -1) {
                        String factorName = FactorNames.getName(
                                RecorderService.this, factorId);
                        if (!TextUtils.isEmpty(factorName)) {
                            ContentValues values = new ContentValues();
                            values.put("recording_id", recordingId);
                            values.put("factor", factorName);
                            values.put("factor_id", factorId);
                            operation = ContentProviderOperation.newInsert(
                                    RecordingsFactorsAuthority.authorityUri(
                                            RecordingsFactorsAuthority.
                                                    getRecordingsFactorsAuthority(RecorderService.this)))
                                    .withValues(values).build();
                            operations.add(operation);
                        }
                    }
                }
                //to perform batch operations to provider
                CPOExecutor.execute(RecorderService.this,
                        executorId, RecordingsFactorsAuthority.getRecordingsFactorsAuthority(RecorderService.this), operations);
            }

            // Remedies follow the same rules as factors, with their own batch on the remedies
            // authority.
            if (remedyIds != null) {
                operations = new ArrayList<ContentProviderOperation>();
                for (long remedyId : remedyIds) {
                    if (remedyId != -1) {
                        String remedyName = RemediesContract.getName(RecorderService.this, remedyId);

                        if (!TextUtils.isEmpty(remedyName)) {

                            ContentValues values = new ContentValues();
                            values.put("recording_id", recordingId);
                            values.put("remedy", remedyName);
                            values.put("remedy_id", remedyId);

                            operation = ContentProviderOperation.newInsert(
                                    RecordingsRemediesContract.authorityUri(
                                            RecordingsRemediesContract.getAuthority(RecorderService.this)))
                                    .withValues(values).build();
                            operations.add(operation);
                        }
                    }
                }


                CPOExecutor.execute(RecorderService.this,
                        executorId, RecordingsRemediesContract.getAuthority(RecorderService.this), operations);
            }
            return true;
        }

        /**
         * Records one chunk of at most 5 seconds and queues it for processing.
         * Returns false once the recording is over.
         */
        private boolean recordSegment() {
            // Returns false after a stop request, which ends the loop in run.
            if (isInterrupted()) return false;
            elapsedTime = System.currentTimeMillis() - startTime;

            // The chunk length is the smaller of 5000 ms and the time left, for example 2000 ms
            // when 7 h 59 min 58 s of an 8-hour target have passed.
            int duration = (int) Math.max(0, Math.min(5000L, targetDuration - elapsedTime));

            // Zero means the target duration is reached, so recording ends.
            if (duration == 0) return false;

            // The chunk's timestamp is taken before reading, minus any carried offset.
            long samplesReadTimeStamp = System.currentTimeMillis() - segmentOffset; //Time of chunk start
            segmentOffset = 0; // set 0 for next segment

            while (!isInterrupted() && !audioRecorder.readChunk()) ; //until the audio recorder finishes a chunk

            // The read loop before this line spins until the recorder reports a full chunk or a
            // stop is requested; the recorder's current samples and sample count are read after
            // this call.
            audioRecorder.swapBuffers();

            if (!isInterrupted()) {
                // The real read time, capped at the requested duration.
                segmentDuration = Math.min(duration, System.currentTimeMillis() - samplesReadTimeStamp);
                // Writes duration and scores to the provider after every chunk, so the stored
                // values trail the session by one chunk at most.
                updateRecordingDuration();
                Log.i("RecorderService.java", "add task to GrindMan");

                // chunks during which the phone moved are skipped
                if (!movementDetected && grindManager != null) {
                    // AudioChunk copies the samples, so the recorder can reuse its buffer while
                    // the worker processes the copy.
                    grindManager.enqueueTask(audioRecorder.getCurrentSamples(), audioRecorder.getCurrentSampleCount(),
                            samplesReadTimeStamp, startTime, recordingId, sessionNumber);
                }
            }

            // Cleared after every chunk, so only accelerometer readings from the next chunk decide
            // whether it is skipped.
            movementDetected = false;
            return true;
        }

        /**
         * All log and csv getters build on getRecordingsDir, so they depend on the session folder
         * and storage choice at call time.
         */
        public String getGrindLogPath() {
            return getRecordingsDir().getAbsolutePath() + "/grindlog.txt";
        }

        public String getSnoreLogPath() {
            return getRecordingsDir().getAbsolutePath() + "/snorelog.txt";
        }

        public String getCrashLogPath() {
            return getRecordingsDir().getAbsolutePath() + "/crashlog.txt";
        }

        /**
         * true gives "movement_<date>T<time>.csv", the minute file written at the end of run;
         * false gives the "movement_array" path stored in the provider row.
         */
        public String getMovementPath(boolean csv) {
            if (csv) {
                return getRecordingsDir().getAbsolutePath() + "/movement_" + recordingDate + "T" + recordingTime + ".csv";
            }
            return getRecordingsDir().getAbsolutePath() + "/movement_array" + recordingDate + "T" + recordingTime + ".csv";
        }

        public String getVibrationLogPath() {
            return getRecordingsDir().getAbsolutePath() + "/vibrationlog.txt";
        }

        /**
         * Updates properties of the recording in the provider
         */
        private void updateRecordingDuration() {
            // Updates the duration, the grinding score and placeholder columns of the current
            // recording row.
            ContentValues values = new ContentValues();
            values.put("duration", elapsedTime);
            // Integer division happens before widening, so 999 ms becomes 0 and yields a score of
            // 0 instead of dividing by zero hours.
            double elapsedSeconds = elapsedTime / 1000;
            // Hours as a fraction, for example 5,400,000 ms gives 1.5.
            double elapsedHours = elapsedTime / 3600000d;


            // Otherwise the score is groups per hour, for example 6 groups in 2 hours gives 3.
            if (elapsedSeconds <= 0) {
                grindingScore = 0;
            } else {

                grindingScore = Math.round(grindingTotalSamples / elapsedHours);
            }
            if (sleepScore != 0) {
                values.put("sleep_score", sleepScore);
            }

            // Columns of a disabled detector are set to -1 so readers can tell them from a real
            // zero.
            if (!(recordMode == 1 ||
                    recordMode == 2)) {
                values.put("snoring_total_minutes", -1);
            }

            // The grinding score is stored only when grinding detection is enabled.
            if (!(recordMode == 0 ||
                    recordMode == 2)) {
                values.put("grinding_total_samples", -1);
            } else {
                values.put("grinding_score", grindingScore);
            }

            // A bad argument to the provider update is logged to the crash log instead of ending
            // the recording.
            try {
                getContentResolver().update(
                        RecordingsAuthority.itemUri(
                                RecordingsAuthority.getRecordingsAuthority(
                                        RecorderService.this), recordingId),
                        values, null, null);
            } catch (IllegalArgumentException e) {
                appendTimestampedLog("Illegal argument exception " + recordingId + " " + e.toString(), new File(crashLogPath));
            }
        }

        public long getRecordingId() {
            return recordingId;
        }
    }

    /*
     * Queues recorded chunks and processes them on a worker thread
     */
    private class GrindManager {

        /**
         * Queue shared with the recording thread; the head is the chunk being processed and is
         * removed only after processing.
         */
        public volatile List<AudioChunk> tasks = Collections.synchronizedList(new ArrayList<AudioChunk>());
        /**
         * At most one worker runs; enqueueTask starts it, and it replaces or clears itself while
         * holding the tasks lock.
         */
        private GrindThread worker = null;

        private String grindLogPath = null;
        private String snoreLogPath = null;

        /**
         * Samples of every chunk since the last reset, snoring or not, which become the saved
         * episode audio.
         */
        private ArrayList<Short> snoringSamples = new ArrayList<>();
        /**
         * Tracks the strongest snoring event of the episode and its start and end offsets within
         * snoringSamples.
         */
        private ParsedEvent currentSegment = new ParsedEvent();
        /**
         * Timestamp of the first snoring chunk of the episode, used for the file name and the
         * provider date.
         */
        private long segmentStartTime;

        /**
         * Chunks since the last reset; each adds 110,250 samples of offset (22050 Hz × 5 s) to
         * event positions.
         */
        private int segmentCount = 0;
        /**
         * Snoring and other chunk counts of the current episode; the episode is dropped once other
         * chunks exceed maxSegmentCount.
         */
        private int snoringCount = 0;
        private int otherCount = 0;
        /**
         * An episode is saved once it has collected six chunks, about 30 seconds.
         */
        private int minSegmentCount = 3 * 2;
        /**
         * Label per chunk of the current episode, cleared on reset.
         */
        private ArrayList<String> labels = new ArrayList<>();

        /**
         * Samples of the chunks that contained grinding since the current group began.
         */
        private ArrayList<Short> grindingSamples = new ArrayList<>();
        /**
         * Strongest grinding event of the current group, with its offset in grindingSamples.
         */
        private EventRecord peakGrindEvent = new EventRecord();
        /**
         * Timestamp of the chunk holding the group's first event.
         */
        private long grindStartTime;
        /**
         * Number of grinding chunks in the current group; position offsets within grindingSamples
         * are derived from it.
         */
        private int groupChunkCount = 0;
        /**
         * Chunk length in seconds used in the offset formulas; it matches the 5000 ms cap in
         * recordSegment.
         */
        private int secondsInSegment = 5;
        private int underlyingEvents = 0;

        /**
         * Largest absolute sample seen at a grinding event's peak in the current group.
         */
        private long peakAmplitude = 0;
        private long lastDurationMillis = 0;

        /**
         * Events of the current grinding group, with positions measured from the start of
         * grindingSamples.
         */
        ArrayList<EventRecord> grindEvents = new ArrayList<>();

        public GrindManager(String grindLogPath, String snoreLogPath) {

            // Without a grind log path both paths stay null.
            if (grindLogPath == null) return;

            this.grindLogPath = new String(grindLogPath);
            this.snoreLogPath = new String(snoreLogPath);

        }

        // drops the chunk when more than one task is waiting or the oldest is over a minute old
        public void enqueueTask(short[] samples, int length, long samplesReadTimeStamp, long startTime, long recordingId, int sessionNumber) {
            // Locked on the list so adding a chunk and the worker's exit check cannot interleave.
            synchronized (tasks) {
                // Keeps at most two chunks, the one in process and one waiting; a new chunk is
                // also dropped when the head is over 60 s older, for example head at t and new
                // chunk at t+61 s.
                if (tasks.size() > 1 ||
                        (tasks.size() > 0) && (samplesReadTimeStamp - tasks.get(0).timestamp > 60000L)) {
                    Log.i("RecorderService.java", "Task dropped");
                    return;
                }
                tasks.add(new AudioChunk(samples, length, samplesReadTimeStamp, startTime, recordingId, sessionNumber));
                Log.i("RecorderService.java", "Task added");
                // A worker is started only when none exists; the running worker picks up added
                // chunks in its loop.
                if (worker == null) {
                    worker = new GrindThread();
                    worker.start();
                }
            }
        }

        /**
         * Reads the sensitivities when constructed, so each new worker uses the current values.
         */
        private class GrindThread extends Thread {
            private final String logTag = GrindThread.class.getName();
            private AudioChunk currentTask;
            /**
             * For example a movement sensitivity of 5 gives 1, so an episode ends after more than
             * one non-snoring chunk.
             */
            private int maxSegmentCount = 6 - movementSensitivity;
            /**
             * Minimum number of events a grinding group needs before it is saved.
             */
            private int eventThreshold = grindingSensitivity;
            /**
             * True until the current chunk's samples are appended to grindingSamples, so each
             * chunk is copied at most once per group.
             */
            boolean needsSampleCopy;


            public GrindThread() {
            }

            /**
             * One byte per sample in 0 to 100, scaled by the largest absolute value in the whole
             * array, for example a peak of 16000 makes a sample of -8000 read 50; an all-zero
             * array gives zeros.
             */
            private synchronized byte[] computeWaveform(short[] samples, int length) {
                final int windowLength = 1;
                final int windows = length / windowLength;
                int maxAbsoluteValue = 0;

                for (int i = 0; i <= samples.length - 1; i++) {

                    if (Math.abs(samples[i]) > maxAbsoluteValue)
                        maxAbsoluteValue = Math.abs(samples[i]);
                }
                byte[] waveForm = new byte[windows];
                int sampleIndex = 0;
                for (int i = 0; i < windows; i++) {
                    int windowMax = 0;
                    for (int j = 0; j < windowLength && sampleIndex < length; j++, sampleIndex++) {
                        int sampleValue = Math.abs(samples[sampleIndex]);
                        if (sampleValue > windowMax) {
                            windowMax = sampleValue;
                        }
                    }
                    if (maxAbsoluteValue <= 0) {
                        waveForm[i] = 0;
                    } else {
                        waveForm[i] = (byte) (windowMax * 100 / maxAbsoluteValue);
                    }
                }
                return waveForm;
            }

            /**
             * Rounds to the nearest millisecond at 22050 Hz, for example 22050 samples give 1000
             * ms and 110250 give 5000 ms.
             */
            private long samplesToMillis(int samples) {
                return (long) Math.floor(samples * 1000 / 22050.0 + 0.5);
            }

            /**
             * Runs event detection on the queued chunks until the queue is empty
             */
            @Override
            public void run() {

                Log.i("RecorderService.java", "GrindThread run()");

                // Processes chunks from the head until the queue is empty; a NullPointerException
                // anywhere drops the head and moves on.
                while (tasks.size() > 0) {
                    Log.i("RecorderService.java", "GrindThread process task");
                    currentTask = tasks.get(0);
                    try {
                        // Converts to floats in the range -1 to just below 1 for the detector.
                        float[] samples = currentTask.toFloatSamples();

                        // The detector gets the 22050 Hz sample rate, the snore log path and a
                        // hidden ".s" path under the recordings directory.
                        DetectionResult result = eventsDetect.detectEvents(samples, 22050, snoreLogPath, getRecordingsDir() + "/.s");


                        System.gc();

                        // One random id names this chunk's csv and, if saved, the snoring episode
                        // files.
                        String filename = generateRandomId();

                        // Silent or failed detection stores nothing for the chunk; it is still
                        // removed from the queue.
                        if (result == null || result.silent) {
                            Log.i("RecorderService.java", "prediction is silent or null");

                        } else {
                            if (result.events.size() == 0) {
                                Log.i("RecorderService.java", "no events in prediction");

                            } else {

                                // Movement events are counted per chunk and added into the minute
                                // of the chunk's timestamp.
                                if (result.events.size() > 0) {
                                    int movementEventsInSegment = 0;
                                    Log.d("RecorderService.java", "events detected");
                                    for (int i = 0; i < result.events.size(); i++) {

                                        Log.i("RecorderService.java", "save event #" + i);
                                        if (result.events.get(i).label.equals("MOVEMENT")) {
                                            movementEventsInSegment++;
                                        }
                                    }
                                    // Same key format as the stored movement entries, so equal
                                    // strings mean the same minute.
                                    String minuteKey = new SimpleDateFormat("yyyy-MM-dd:HH-mm").
                                            format(new Date(currentTask.timestamp)).replace(":", "T");

                                    movementCount += movementEventsInSegment;

                                    Pair<String, Integer> arrayElement = getLastMovementEntry();
                                    // If the last entry is this minute, its count is replaced by
                                    // the sum; otherwise a new entry is appended.
                                    if (arrayElement.first.equals(minuteKey)) {
                                        updateMovementArray(minuteKey, arrayElement.second + movementEventsInSegment, false);

                                    } else {
                                        updateMovementArray(minuteKey, movementEventsInSegment, true);
                                    }
                                }
                                Log.i("RecorderService.java", "save segment file");

                                // snoring or full mode
                                if (recordMode == 1 || recordMode == 2) {
                                    saveSnoringEvent(result, filename);
                                }
                                // grinding or full mode
                                if (recordMode == 0 || recordMode == 2) {
                                    updateGrindEvents(result);
                                }


                            }

                            File file = null;
                            try {

                                // An empty name puts the csv in the recordings directory under an
                                // "acme-recording" prefix.
                                file = writeChunkEventsCsv(result.events, "", filename);

                            } catch (IOException e) {
                                Log.i("RecorderService.java", "File not available");

                                appendTimestampedLog("File not available" + "\n", new File(crashLogPath));
                            }

                            // A written chunk csv is deleted right away; when writing fails the
                            // crash log gets hours and total minutes of elapsed time.
                            if (file != null) {
                                file.delete();


                                Log.i("RecorderService.java", "Wifi not connected or button not checked, upload cancelled");
                            } else {
                                Log.i("RecorderService.java", "Error in creating Grinding csv file");
                                long hours = elapsedTime / 3600000;
                                long minutes = elapsedTime / 60000;
                                appendTimestampedLog(hours + ":" + minutes + " - " + "Error in creating Grinding csv file" + "\n", new File(crashLogPath));
                            }
                        }

                        // Samples are released before the head is removed, which lets the array be
                        // collected.
                        currentTask.release();
                        tasks.remove(0);
                    } catch (NullPointerException e) {
                        tasks.remove(0);
                        continue;
                    }
                }
                System.gc();

                synchronized (tasks) {
                    // A chunk queued while this thread was leaving gets a fresh worker.
                    worker = tasks.size() > 0 ? new GrindThread() : null;
                    if (worker != null) worker.start();
                }
                Log.i("RecorderService.java", "exit GrindThread");
            }

            /**
             * Gets last movement entry.
             *
             * @return the last movement entry
             */
            public Pair<String, Integer> getLastMovementEntry() {
                if (movementArray != null) {
                    String[] arrayElements = movementArray.split(";");
                    if (arrayElements.length > 0) {
                        String lastEntry = arrayElements[arrayElements.length - 1];
                        String[] entry = lastEntry.split(",");
                        if (entry != null && entry.length > 1) {
                            String date = entry[0];
                            int movementCount = Integer.parseInt(entry[1].replace(" ", ""));
                            return new Pair<String, Integer>(date, movementCount);
                        } else {
                            return new Pair<String, Integer>("", 0);
                        }
                    } else {
                        return new Pair<String, Integer>("", 0);
                    }
                } else {
                    return new Pair<String, Integer>("", 0);
                }
            }

            /**
             * Updates movementArray key
             *
             * @param key The key in hour field
             * @param add true if it's to add
             */

            public void updateMovementArray(String key, int number, boolean add) {
                // Counts are capped at 99 and written with two digits, so each entry ends in
                // exactly three characters, "NN;".
                if (number > 99) {
                    number = 99;
                }
                // Appending creates the string on first use and adds ", 0N;" or ", NN;" after the
                // minute key.
                if (add) {
                    if (movementArray == null) {
                        if (number < 10) {
                            movementArray = key + ", 0" + number + ";";
                        } else {
                            movementArray = key + ", " + number + ";";
                        }
                    } else {
                        if (number < 10) {
                            movementArray += key + ", 0" + number + ";";
                        } else {
                            movementArray += key + ", " + number + ";";
                        }
                    }
                } else {
                    // Replacing cuts the last three characters and writes the new count, for
                    // example "k, 07;" plus 5 becomes "k, 12;"; a zero total leaves the entry as
                    // it is.
                    if (number != 0) {
                        if (number < 10) {
                            movementArray = movementArray.substring(0, movementArray.length() - 3) + "0" + number + ";";
                        } else {
                            movementArray = movementArray.substring(0, movementArray.length() - 3) + number + ";";
                        }
                    }
                }

                if(movementArray!=null) {
                    Log.d("MOVEMENT2",movementArray+",  "+movementCount);
                }
                //send to be converted to graph
                ArrayList<Double> graphValuesArray = buildMovementGraph(movementArray);
                // isMovementRising reads the last two values, so at least two minutes are needed.
                if (graphValuesArray.size() > 1) {
                    movementRising = isMovementRising(graphValuesArray);
                    //smart alarm activation
                    if (alarmTimes[0] != -1) {
                        // With an alarm set (alarmTimes[0] not -1), rising movement inside the
                        // window rings early; for an alarm time T with a window of 1,800,000 ms
                        // that is from 30 minutes before T.
                        if (!alarmTriggered && isAlarmWindowOpen() && movementRising) {
                            // A partial wake lock keeps the CPU awake only while the alarm is
                            // restarted.
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    "examplecorp:MyWakelockTag");
                            wakeLock.acquire();
                            AlarmService.cancelAlarm(getApplicationContext());
                            AlarmService.startAlarm(getApplicationContext());
                            alarmTriggered = true;
                            wakeLock.release();
                        } else if (!alarmTriggered && isAlarmTimeReached()) {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                    "examplecorp:MyWakelockTag");
                            wakeLock.acquire();
                            AlarmService.cancelAlarm(getApplicationContext());
                            AlarmService.startAlarm(getApplicationContext());
                            alarmTriggered = true;
                            wakeLock.release();
                        }
                    }

                }

                // The whole movement string is saved to the recording row of the chunk being
                // processed.
                ContentValues mArray = new ContentValues();
                mArray.put("movement_array", movementArray);
                try {
                    getContentResolver().update(
                            RecordingsAuthority.itemUri(
                                    RecordingsAuthority.getRecordingsAuthority(
                                            RecorderService.this), currentTask.recordingId),
                            mArray, null, null);

                } catch (android.database.SQLException e) {
                    appendTimestampedLog("SQL exception " + currentTask.recordingId + " " + e.toString(), new File(crashLogPath));

                }
            }

            /**
             * Collects chunks classified as snoring and saves them as an episode
             * once enough segments are gathered.
             *
             * @param result
             */
            private synchronized boolean saveSnoringEvent(DetectionResult result, String filename) {
                // Last stored label of the episode, read before this chunk's label is added.
                String label = "";
                if (labels != null && labels.size() > 0) {
                    label = labels.get(labels.size() - 1);
                }
                Log.i("RecorderService.java", "saveSnoringEventFile()");
                // Every chunk counts toward the episode length, snoring or not.
                segmentCount++;
                int assessmentSnoring = 0;
                if (result.hasSnoring()) {
                    ++snoringCount;
                    assessmentSnoring = 1;
                    // The first snoring chunk fixes the episode's start time and start offset.
                    if (snoringCount == 1) {
                        //start time of the snoring episode
                        segmentStartTime = currentTask.timestamp;
                        currentSegment.start = result.events.get(0).start;
                    }
                    int currentSnoringSegment = snoringCount;
                    // Keeps the snoring event with the largest difference value; its peak offset
                    // is shifted into the episode buffer, for example the third chunk with index
                    // 1000 gives 2 × 110250 + 1000 = 221500.
                    for (SleepEvent event : result.events) {

                        if (currentSegment.difference < event.difference && event.label.equals("SNORING")) {
                            currentSegment.difference = event.difference;
                            currentSegment.assessments = event.assessments;
                            currentSegment.magnitudeIndex = ((segmentCount - 1) * 22050 * secondsInSegment + event.magnitudeIndex);
                        }
                    }
                    labels.add("SNORING");
                } else {
                    // Non-snoring chunks still add their samples, so the saved audio has no gaps.
                    labels.add("OTHER");
                    otherCount++;
                }

                // Boxing every sample into a Short list costs memory in proportion to the episode
                // length.
                snoringSamples.addAll(Arrays.asList(
                        boxShorts(currentTask.samples)));

                // end of the episode so far
                currentSegment.end = ((segmentCount - 1) * 22050 * secondsInSegment + result.events.get(result.events.size() - 1).end);
                // The check below resets when other chunks exceed maxSegmentCount or the episode
                // has no snoring yet, so an episode only begins on a snoring chunk; otherwise it
                // saves after six chunks, for example S,O,S,S,S,S saves at the sixth chunk with
                // maxSegmentCount 1.
                boolean save = false;
                boolean reset = false;
                int totalLength = 0;
                //check whether to continue, to save or to start over
                if ((otherCount > maxSegmentCount || snoringCount == 0) == false) {
                    if (segmentCount >= minSegmentCount) {
                        save = true;
                        totalLength = snoringSamples.size();
                    }
                } else {
                    reset = true;
                }
                if (save == true) {
                    // Nothing to save; the episode state is kept.
                    if (totalLength <= 0) {
                        return false;
                    }

                    // Unboxes the whole episode into one array for the WAV writer and the
                    // waveform.
                    final short[] samplesAsShort = new short[(totalLength)];
                    for (int kk = 0; kk < totalLength; kk++) {

                        samplesAsShort[kk] = (short) snoringSamples.get(kk);
                    }

                    // Mean absolute sample over the whole episode, used for biofeedback, the alarm
                    // threshold and the csv.
                    double sum = 0;

                    for (int i = 0; i <= samplesAsShort.length - 1; i++) {
                        sum = sum + Math.abs(samplesAsShort[i]);
                    }

                    double averageAmplitude = Math.abs(sum / samplesAsShort.length);

                    // Mean absolute sample at the detector's peak indexes, taken from the current
                    // chunk only.
                    double amps = 0.0;
                    for (int i = 0; i <= result.events.size() - 1; i++) {
                        long index = result.events.get(i).magnitudeIndex;
                        amps = amps + Math.abs(currentTask.samples[(int) index]);
                    }

                    amps = Math.abs((amps / result.events.size()));

                    // The name uses the episode start time and the random id; null means a file
                    // with that name exists.
                    File file = createAudioFile(true, segmentStartTime, filename);

                    // No file or 150 MB or less free: the error status is set and the episode
                    // state is kept, so the next chunk tries again.
                    if (file == null || !hasEnoughSpace(file)) {
                        Log.w("RecorderService.java", "file null or no space");
                        setStatus(4);
                        return false;
                    }
                    String dateCreated = ProviderUtils.sortKeyToString(segmentStartTime);

                    //biofeedback
                    if (vibrationSettings != null) {

                        // Snoring biofeedback runs when index 8 is 1 or 2 and the episode's
                        // average amplitude reaches index 6 as a percentage of 50, for example 60
                        // gives 30.0.
                        if (vibrationSettings[8] == 2 || vibrationSettings[8] == 1) {
                            if (averageAmplitude >= (vibrationSettings[6] / 100d) * 50.0) {
                                // With index 7 set to 1, vibration also needs rising movement;
                                // each vibration is logged with its time and the movement flag.
                                if (vibrationSettings[7] == 1) {
                                    if (movementRising) {

                                        broadcastBiofeedback(true, "1<" + dateCreated);

                                        appendText("vibration at " + new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss")
                                                .format(new Date(System.currentTimeMillis())) + " " + movementRising + " \n", new File(vibrationLogPath));
                                    }
                                } else {
                                    broadcastBiofeedback(true, "1<" + dateCreated);

                                    appendText("vibration at " + new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss")
                                            .format(new Date(System.currentTimeMillis())) + " " + movementRising + " \n", new File(vibrationLogPath));
                                }


                            } else {
                                // Amplitude below the threshold sends no biofeedback.
                                Log.d("threshold", "vibration cancelled");
                            }
                        }
                    }


                    // The alarm threshold is a percentage of 50 as well, for example 40 gives
                    // 20.0.
                    if (alarmSettings != null) {
                        if (averageAmplitude >= alarmSettings.threshold / 100d * 50.0) {

                            triggerAlarm();
                        }
                    }


                    WavFileWriter wavFileWriter = null;
                    Log.i("RecorderService.java", "create wavFileWriter");
                    try {
                        // The WAV writer gets the 22050 Hz format; any failure in creating,
                        // writing or closing ends the save with false and leaves the episode state
                        // as it is.
                        wavFileWriter = new WavFileWriter(
                                PcmFormat.forSampleRate(22050),
                                file
                        );
                    } catch (IOException err) {
                        Log.w("RecorderService.java", "can't create WavFileWriter", err);
                        return false;

                    }


                    Log.i("RecorderService.java", "write to wavFileWriter");
                    try {
                        wavFileWriter.writeSamples(samplesAsShort);
                    } catch (IOException err) {
                        Log.w("RecorderService.java", "can't write to WavFileWriter", err);
                        try {
                            wavFileWriter.close();
                        } catch (IOException e) {
                        }
                        return false;
                    }
                    Log.i("RecorderService.java", "close wavFileWriter");
                    try {
                        wavFileWriter.close();
                    } catch (IOException err) {
                        Log.w("RecorderService.java", "can't close to WavFileWriter", err);
                        return false;
                    }

                    File snoring = null;
                    try {
                        // The episode csv holds the strongest event's offsets, its seconds and the
                        // rounded average amplitude.
                        snoring = writeSampleCsv(currentSegment, true, filename, averageAmplitude, segmentStartTime);

                    } catch (IOException e) {
                        Log.i("RecorderService.java", "File not available");
                    }
                    // Audio and csv are uploaded under the snoring prefix when sharing is on and a
                    // network is usable.
                    if ((sharingWithDentist && canUpload()) || sharingWithDevelopers && canUpload()) {

                        uploadFile(file, "snoring-samples/" + dentistName + "/" + dentistCode + "_", false, false);

                        uploadFile(snoring, "snoring-samples/" + dentistName + "/" + dentistCode + "_", false, false);
                    } else {
                        Log.i("RecorderService.java", "Wifi not connected or Dentist checkButton not checked, upload cancelled");
                    }

                    File waveformFile = null;
                    Log.i("RecorderService.java", "create waveformFile");

                    // A waveform file sits next to the audio; if an old one cannot be deleted, no
                    // waveform is written.
                    waveformFile = new File(file.getAbsolutePath() + ".waveform");
                    if (waveformFile.exists()) {

                        if (!waveformFile.delete()) {
                            waveformFile = null;
                        }
                    }

                    DataOutputStream dos = null;
                    if (waveformFile != null) {
                        try {
                            // The waveform bytes are stored gzip-compressed.
                            dos = new DataOutputStream(new BufferedOutputStream(
                                    new GZIPOutputStream(new FileOutputStream(waveformFile))));
                        } catch (Throwable t) {
                            Log.w("RecorderService.java", "can't create waveform file", t);
                        }
                    }


                    // One byte per episode sample, scaled to the episode's peak.
                    byte[] waveForm = computeWaveform(samplesAsShort, totalLength);

                    if (dos != null) {
                        Log.i("RecorderService.java", "write waveformFile");
                        try {
                            dos.write(waveForm, 0, waveForm.length);
                        } catch (IOException err) {
                            Log.w("RecorderService.java", "can't write waveform file", err);
                        }
                        Log.i("RecorderService.java", "flush waveformFile");
                        try {
                            dos.flush();
                        } catch (IOException err) {
                            Log.w("RecorderService.java", "can't flush waveform file", err);
                        }
                        Log.i("RecorderService.java", "close waveformFile");
                        try {
                            dos.close();
                        } catch (IOException err) {
                            Log.w("RecorderService.java", "can't close waveform file", err);
                        }
                    }

                    Log.i("RecorderService.java", "store in db");
                    ContentValues mNewRecording = new ContentValues();

                    mNewRecording.put("_date_created", dateCreated);

                    // Six full chunks are 661,500 samples, which gives 30,000 ms.
                    long episodeDuration = samplesToMillis(totalLength);
                    mNewRecording.put("duration", episodeDuration);
                    mNewRecording.put("average_amplitude",
                            averageAmplitude);
                    mNewRecording.put("number_events", snoringCount);
                    mNewRecording.put("assessment",
                            currentSegment.difference);
                    mNewRecording.put("file_path", file.getAbsolutePath());
                    mNewRecording.put("recording_id", currentTask.recordingId);
                    if (waveformFile != null && waveformFile.isFile()) {
                        mNewRecording.put("waveform_file_path", waveformFile.getAbsolutePath());
                    }
                    // Audio plus waveform size, added to the recording's memory_size below.
                    long totalSize = file.length() + (waveformFile != null ? waveformFile.length() : 0);
                    mNewRecording.put("memory_size", totalSize);

                    Log.i("RecorderService.java", "insert values in db");

                    // Reads the recording row to add this episode's size and duration to its
                    // totals.
                    Cursor c = getContentResolver().query(RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(RecorderService.this)),
                            null, "_id=" + currentTask.recordingId, null, null);

                    if (c.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        long totalRecordingsSize = c.getLong(c.getColumnIndex("memory_size"));
                        values.put("memory_size", totalRecordingsSize + totalSize);

                        long storedSnoringTotal = c.getLong(c.getColumnIndex("snoring_total_minutes"));
                        // episodeDuration is a duration in ms. The column therefore sums
                        // milliseconds, despite its name.
                        long currentSnoring = storedSnoringTotal + episodeDuration;
                        // After the session has ended the snoring percentage is recomputed,
                        // because this episode arrived after the final score was written.
                        values.put("snoring_total_minutes", currentSnoring);
                        getContentResolver().update(
                                RecordingsAuthority.itemUri(
                                        RecordingsAuthority.getRecordingsAuthority(
                                                RecorderService.this), currentTask.recordingId),
                                values, null, null);
                        try {
                            if (sessionFinished) {
                                writeSessionScore(Math.round((double) currentSnoring / elapsedTime * 100d), currentTask.recordingId, elapsedTime, true);
                            }


                        } catch (IOException e) {
                            e.printStackTrace();
                            String res = String.valueOf(e);

                            appendTimestampedLog("IOEXCEPTIO " + currentTask.recordingId + " " + res, new File(crashLogPath));

                        }
                    }

                    // If the file row cannot be inserted, the audio and waveform files are deleted
                    // and the episode state is kept.
                    if (getContentResolver().insert(SnoringFilesContract.authorityUri(SnoringFilesContract.getAuthority(RecorderService.this)), mNewRecording) == null) {

                        Log.w("RecorderService.java", "failed to insert new recording, URI == null");
                        appendTimestampedLog("failed to insert new recording, URI2 == null" + currentTask.recordingId + " ", new File(crashLogPath));

                        file.delete();
                        if (waveformFile != null) {
                            waveformFile.delete();
                        }
                        c.close();
                        return false;
                    }
                    c.close();

                    // A saved episode starts a new one.
                    reset = true;
                }

                // Clears counters, labels and samples so the next snoring chunk begins a fresh
                // episode.
                if (reset) {
                    snoringCount = 0;
                    otherCount = 0;
                    segmentCount = 0;

                    labels.clear();
                    snoringSamples.clear();

                    System.gc();
                }
                return true;
            }


            /**
             * Groups grinding events and saves a group once it is complete.
             *
             * @param result
             */
            private synchronized void updateGrindEvents(DetectionResult result) {
                // Reset for each chunk, so the first grinding event of this chunk copies its
                // samples.
                needsSampleCopy = true;
                // A chunk without grinding closes the group if it has at least eventThreshold
                // events; otherwise the group stays open, and this chunk adds no samples and does
                // not advance groupChunkCount.
                if (!result.hasGrinding()) {
                    if (grindEvents != null && grindEvents.size() >= eventThreshold) {
                        // Saves from two seconds (44100 samples) before the first peak to two
                        // seconds after the last, clamped to the collected samples; for peaks at
                        // 50000 and 150000 that is 5900 to 194100.
                        saveGrindingEvent(grindingSamples,
                                Math.max(grindEvents.get(0).magnitudeIndex - 44100L, 0L),
                                Math.min(grindEvents.get(grindEvents.size() - 1).magnitudeIndex + 44100L, grindingSamples.size()),
                                grindStartTime
                        );
                        grindEvents.clear();
                        grindingSamples.clear();
                        groupChunkCount = 0;
                        needsSampleCopy = true;
                    }
                } else {
                    // Counts this chunk into the group, which shifts its event offsets by 110,250
                    // samples per earlier chunk.
                    ++groupChunkCount;

                    // Events are handled in their natural order, so offset comparisons below see
                    // them in sequence.
                    Collections.sort(result.events);
                    for (int eventIndex = 0; eventIndex < result.events.size(); ++eventIndex) {
                        // A group spanning over 30 seconds (661500 samples) from first start to
                        // last end is saved when it has enough events, and a new group begins in
                        // this chunk.
                        if (grindEvents.size() > 0
                                && (grindEvents.get(0).start + 661500L) <
                                (grindEvents.get(grindEvents.size() - 1).end)
                                && grindEvents.size() >= eventThreshold) {
                            saveGrindingEvent(grindingSamples,
                                    Math.max(grindEvents.get(0).magnitudeIndex
                                            - 44100L, 0L),
                                    Math.min(grindEvents.get(
                                            grindEvents.size() - 1).magnitudeIndex
                                                    + 44100L
                                            , grindingSamples.size()), grindStartTime);

                            grindEvents.clear();
                            grindingSamples.clear();
                            groupChunkCount = 1;
                        }
                        SleepEvent event = result.events.get(eventIndex);
                        if (event.label.equals("GRINDING")) {
                            // Group offset of the peak, for example the third chunk with index
                            // 2000 gives 2 × 110250 + 2000 = 222500.
                            long grindEventStart = ((groupChunkCount - 1) * 22050 * secondsInSegment + event.magnitudeIndex);

                            long grindMaxEnd = grindEventStart + 44100L;

                            // A lone earlier event more than two seconds before this one is
                            // discarded, and the group restarts in this chunk.
                            if (grindEvents.size() == 1 && (grindEvents.get(0).magnitudeIndex
                                    + 44100L < grindEventStart)) {
                                grindEvents.clear();
                                grindingSamples.clear();
                                groupChunkCount = 1;
                                grindEventStart = event.magnitudeIndex;
                                needsSampleCopy = true;
                            }

                            // When this event's end would reach beyond six seconds (132300
                            // samples) past the group's start window, the group is saved if large
                            // enough and restarted here.
                            if (grindEvents.size() > 0
                                    && (grindMaxEnd > (Math.max(grindEvents.get(0).magnitudeIndex
                                    - 44100L, 0L) + 132300L))) {

                                if (grindEvents.size() >= eventThreshold) {
                                    saveGrindingEvent(
                                            grindingSamples,
                                            Math.max(grindEvents.get(0).magnitudeIndex - 44100L, 0L),
                                            Math.min(grindEvents.get(grindEvents.size() - 1).magnitudeIndex + 44100L, grindingSamples.size()),
                                            grindStartTime
                                    );
                                }
                                Log.d("grindEndTime", grindMaxEnd + "   " + Long.toString(grindEvents.get(0).start + 132300L));
                                grindEvents.clear();
                                grindEventStart = event.magnitudeIndex;
                                grindingSamples.clear();
                                groupChunkCount = 1;
                                needsSampleCopy = true;
                            }

                            // A gap of more than three seconds (66150 samples) after the last
                            // event closes the group; this branch saves it only with more than
                            // eventThreshold events.
                            if (grindEvents.size() > 0
                                    && (grindEventStart > (grindEvents.get(grindEvents.size() - 1).magnitudeIndex
                                    + 66150L))) {

                                if (grindEvents.size() > eventThreshold) {
                                    saveGrindingEvent(
                                            grindingSamples,
                                            Math.max(grindEvents.get(0).magnitudeIndex
                                                    - 44100L, 0L),
                                            Math.min(grindEvents.get(
                                                    grindEvents.size() - 1).magnitudeIndex
                                                            + 44100L
                                                    , grindingSamples.size()), grindStartTime

                                    );
                                }
                                grindEvents.clear();
                                grindEventStart = result.events.get(eventIndex).magnitudeIndex;
                                grindingSamples.clear();
                                groupChunkCount = 1;
                                needsSampleCopy = true;
                            }
                            // The chunk's samples join grindingSamples once, after any restart
                            // above, so offsets stay aligned with the buffer.
                            if (needsSampleCopy) {
                                short[] arr = Arrays.copyOfRange(currentTask.samples, 0, currentTask.samples.length);
                                grindingSamples.addAll(Arrays.asList(
                                        boxShorts(arr))
                                );
                                needsSampleCopy = false;
                            }

                            // Stores the event's peak, start and end as offsets into
                            // grindingSamples.
                            EventRecord sleepEvent = new EventRecord();
                            sleepEvent.magnitudeIndex = ((groupChunkCount - 1) * 22050 * secondsInSegment + event.magnitudeIndex);
                            sleepEvent.start = ((groupChunkCount - 1) * 22050 * secondsInSegment + event.start);
                            sleepEvent.end = ((groupChunkCount - 1) * 22050 * secondsInSegment + event.end);
                            grindEvents.add(sleepEvent);
                            // The first event of a group sets its timestamp and resets the peak
                            // amplitude.
                            if (grindEvents.size() == 1) {
                                grindStartTime = currentTask.timestamp;
                                peakAmplitude = 0;
                            }
                            Log.e(" NEW ", grindEvents.toString());

                            // The peak is measured in the current chunk, where the detector's
                            // index is valid.
                            if (Math.abs(currentTask.samples[event.magnitudeIndex.intValue()]) > peakAmplitude) {
                                peakAmplitude = Math.abs(currentTask.samples[event.magnitudeIndex.intValue()]);
                                peakGrindEvent.assessments = event.assessments;
                                peakGrindEvent.difference = event.difference;
                                peakGrindEvent.magnitudeIndex = sleepEvent.magnitudeIndex;
                            }
                        }
                    }
                }
            }


            /**
             * Saves a group of grinding events as an audio file with its csv and waveform.
             */
            private boolean saveGrindingEvent(ArrayList<Short> groupSamples, long grindStart, long grindEnd, long globalStart) {
                // groups shorter than 4 seconds are not saved
                if (groupSamples.size() == 0) return true;
                // Groups under 88200 samples, four seconds at 22050 Hz, are skipped and count as
                // handled.
                if (groupSamples.size() < 88200) return true;
                // The provider timestamp is the current chunk's time plus the peak offset in
                // milliseconds.
                long timeStamp = currentTask.timestamp + samplesToMillis(peakGrindEvent.magnitudeIndex.intValue());

                Log.e(" NEW RESULT ", String.format("saveGrindingEventFile() %d, %d", grindStart, grindEnd));

                // Copies the window between the given bounds out of the boxed buffer.
                int length = (int) grindEnd - (int) grindStart;
                if (length <= 0) return false;
                short[] samples = new short[length];
                for (int i = 0; i < length; i++) {
                    samples[i] = groupSamples.get((int) grindStart + i);
                }

                double sum = 0;

                for (int q = 0; q <= samples.length - 1; q++) {
                    sum = sum + Math.abs(samples[q]);
                }

                double averageAmplitude = Math.abs(sum / samples.length);

                // Only whole seconds of the offset are added, for example 33075 samples (1.5 s)
                // add 1000 ms.
                long start = globalStart + (long) ((double) (grindStart) / 22050) * 1000;

                if (vibrationSettings != null) {

                    // Grinding biofeedback runs when index 8 is 0 or 2, without an amplitude
                    // check; with index 7 set to 1 it also needs rising movement.
                    if (vibrationSettings[8] == 2 || vibrationSettings[8] == 0) {
                        if (vibrationSettings[7] == 1) {
                            if (movementRising) {
                                broadcastBiofeedback(true, "0<" + timeStamp);

                                appendText("vibration at " + new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss")
                                        .format(new Date(System.currentTimeMillis())) + " " + movementRising + " \n", new File(vibrationLogPath));
                            }
                        } else {
                            broadcastBiofeedback(true, "0<" + timeStamp);

                            appendText("vibration at " + new SimpleDateFormat("yyyy-MM-dd:HH-mm-ss")
                                    .format(new Date(System.currentTimeMillis())) + "\n", new File(vibrationLogPath));
                        }
                    }
                }
                Log.d("vibration grinding", "vib grinding");

                // Every saved grinding group triggers the alarm when alarm settings were given.
                if (alarmSettings != null) {
                    triggerAlarm();
                }
                // The saved window replaces the peak event's start and end for the csv.
                peakGrindEvent.start = grindStart;
                peakGrindEvent.end = grindEnd;
                peakGrindEvent.underlyingEvents = underlyingEvents;

                String filename = generateRandomId();
                // The audio file is named after the window start time and a fresh random id.
                File file = createAudioFile(false, start, filename);

                // As for snoring, no file or too little space sets status 4 and returns false; the
                // caller still clears the group.
                if (file == null || !hasEnoughSpace(file)) {
                    Log.w("RecorderService.java", "file null or no space");
                    setStatus(4);
                    return false;
                }

                WavFileWriter wavFileWriter = null;
                Log.i("RecorderService.java", "create wavFileWriter");
                try {
                    wavFileWriter = new WavFileWriter(
                            PcmFormat.forSampleRate(22050),
                            file
                    );
                } catch (IOException err) {
                    Log.w("RecorderService.java", "can't create WavFileWriter", err);
                    return false;

                }

                Log.i("RecorderService.java", "write to wavFileWriter");
                try {
                    wavFileWriter.writeSamples(samples);
                } catch (IOException err) {
                    Log.w("RecorderService.java", "can't write to WavFileWriter", err);
                    try {
                        wavFileWriter.close();
                    } catch (IOException e) {
                    }
                    return false;

                }
                Log.i("RecorderService.java", "close wavFileWriter");
                try {
                    wavFileWriter.close();
                } catch (IOException err) {
                    Log.w("RecorderService.java", "can't close to WavFileWriter", err);
                    return false;

                }

                //upload to amazon
                if ((sharingWithDentist && canUpload()) || sharingWithDevelopers && canUpload()) {

                    // Audio and csv go under the grinding prefix when sharing is on and a network
                    // is usable.
                    uploadFile(file, "grinding-samples/" + dentistName + "/" + dentistCode + "_", false, false);
                } else {
                    Log.i("RecorderService.java", "Wifi not connected or Dentist checkButton not checked, upload cancelled");
                }


                File grinding = null;
                try {
                    grinding = writeSampleCsv(peakGrindEvent, false, filename, averageAmplitude, start);

                    if ((sharingWithDentist && canUpload()) || sharingWithDevelopers && canUpload()) {

                        uploadFile(grinding, "grinding-samples/" + dentistName + "/" + dentistCode + "_", false, false);

                    } else {
                        Log.i("RecorderService.java", "Wifi not connected or button not checked, upload cancelled");
                    }

                } catch (IOException e) {
                    Log.i("RecorderService.java", "File not available");
                }

                File waveformFile = null;

                Log.i("RecorderService.java", "create waveformFile");

                waveformFile = new File(file.getAbsolutePath() + ".waveform");
                if (waveformFile.exists()) {

                    if (!waveformFile.delete()) {
                        waveformFile = null;
                    }
                }

                DataOutputStream dos = null;
                if (waveformFile != null) {
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(
                                new GZIPOutputStream(new FileOutputStream(waveformFile))));
                    } catch (Throwable t) {
                        Log.w("RecorderService.java", "can't create waveform file", t);
                    }
                }

                // One byte per sample of the saved window.
                byte[] waveForm = computeWaveform(samples, length);
                if (dos != null) {
                    Log.i("RecorderService.java", "write waveformFile");
                    try {
                        dos.write(waveForm, 0, waveForm.length);
                    } catch (IOException err) {
                        Log.w("RecorderService.java", "can't write waveform file", err);
                    }
                    Log.i("RecorderService.java", "flush waveformFile");
                    try {
                        dos.flush();
                    } catch (IOException err) {
                        Log.w("RecorderService.java", "can't flush waveform file", err);
                    }
                    Log.i("RecorderService.java", "close waveformFile");
                    try {
                        dos.close();
                    } catch (IOException err) {
                        Log.w("RecorderService.java", "can't close waveform file", err);
                    }
                }

                Log.i("RecorderService.java", "store in db");
                ContentValues mNewRecording = new ContentValues();
                // The stored date is the peak time computed above, not the file name time.
                mNewRecording.put("_date_created", ProviderUtils.sortKeyToString(timeStamp));
                mNewRecording.put("duration", samplesToMillis(length));
                mNewRecording.put("underlying_events", peakGrindEvent.underlyingEvents);
                mNewRecording.put("assessment", peakGrindEvent.difference);
                mNewRecording.put("file_path", file.getAbsolutePath());
                mNewRecording.put("recording_id", currentTask.recordingId);

                if (waveformFile != null && waveformFile.isFile()) {
                    mNewRecording.put("waveform_file_path", waveformFile.getAbsolutePath());
                }

                Log.i("RecorderService.java", "insert values in db");
                // c is queried by recording_id on the grinding files authority and only closed; c2
                // is the recording row.
                Cursor c = getContentResolver().query(GrindingFilesAuthority.authorityUri(GrindingFilesAuthority.getGrindingFilesAuthority(RecorderService.this)),
                        null, "recording_id=" + currentTask.recordingId, null, null);
                Cursor c2 = getContentResolver().query(RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(RecorderService.this)),
                        null, "_id=" + currentTask.recordingId, null, null);
                if (c2.moveToFirst()) {

                    ContentValues values = new ContentValues();
                    // c2 matches one _id, so its count adds 1 per saved group, for example a
                    // stored total of 7 becomes 8; grindingTotalSamples follows it.
                    long count = c2.getInt(c2.getColumnIndex("grinding_total_samples")) + c2.getCount();
                    grindingTotalSamples = count;
                    values.put("grinding_total_samples", count);
                    int totalRecordingsUpdated = getContentResolver().update(
                            RecordingsAuthority.itemUri(
                                    RecordingsAuthority.getRecordingsAuthority(
                                            RecorderService.this), currentTask.recordingId),
                            values, null, null);
                    // The number of updated rows is written to the crash log after each update.
                    appendTimestampedLog("failed to update new recording " + totalRecordingsUpdated, new File(crashLogPath));
                    try {
                        // After the session has ended the grinding score file is rewritten with
                        // the last computed score.
                        if (sessionFinished) {
                            writeSessionScore(grindingScore, currentTask.recordingId, elapsedTime, false);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // A failed insert deletes the audio and waveform files; both cursors are closed on
                // every path from here.
                if (getContentResolver().insert(GrindingFilesAuthority.authorityUri(GrindingFilesAuthority.getGrindingFilesAuthority(RecorderService.this)), mNewRecording) == null) {
                    Log.w("RecorderService.java", "failed to insert new recording, URI == null");
                    appendTimestampedLog("failed to insert new recording, URI == null" + currentTask.recordingId + " ", new File(crashLogPath));
                    file.delete();
                    if (waveformFile != null)
                        waveformFile.delete();

                    c2.close();
                    c.close();
                    return false;
                }

                c2.close();
                c.close();

                return true;
            }

            /**
             * True from alarmTimes[1] milliseconds before the alarm time onward.
             */
            private boolean isAlarmWindowOpen() {

                return (alarmTimes[0] - alarmTimes[1]) <= System.currentTimeMillis();
            }

            /**
             * True once the alarm time has passed.
             */
            private boolean isAlarmTimeReached() {
                return alarmTimes[0] <= System.currentTimeMillis();
            }

            /**
             * Smooths the per-minute movement counts with a Hann window and stores
             * the result as the movement graph of the recording.
             *
             * @param movementArray
             * @return the smoothed values
             */
            public ArrayList<Double> buildMovementGraph(String movementArray) {
                // Each entry's count is stripped of whitespace before parsing.
                String[] arrayElements = movementArray.split(";");
                List<Integer> minuteCounts = new ArrayList<>();
                for (String entry :
                        arrayElements) {
                    String[] e = entry.split(",");
                    e[1] = e[1].replaceAll("\\s", "");

                    if (e.length > 1) {
                        minuteCounts.add(Integer.parseInt(e[1]));
                    }

                }

                // Quantises counts by a step of mean plus 0.3 standard deviations, at least 1; for
                // counts 0, 4, 8 the mean is 4, the deviation about 3.27 and the step rounds to 5.
                double mean = 0;
                double step = 0;
                double sigma = 0;
                double normalizer = 0;
                double temp = 0;
                int length = minuteCounts.size();
                for (int i = 0; i < length; i++
                ) {
                    mean = mean + minuteCounts.get(i);
                }
                mean = mean / length;
                for (int i = 0; i < length; i++
                ) {
                    temp = minuteCounts.get(i) - mean;
                    normalizer = normalizer + (temp * temp);
                }
                sigma = Math.sqrt(normalizer / (length));
                step = mean + 0.3 * sigma;

                if (step < 1) {
                    step = 1;
                } else {
                    step = Math.round(step);
                }
                double[] window = new double[39];
                // Full convolution length, so every window position over the data is available.
                double[] convolved = new double[minuteCounts.size() + window.length - 1];
                for (int i = 0; i < window.length; i++) {
                    // Hann window of 39 points: 0 at both ends and 1 at the centre, index 19.
                    window[i] = 0.5 - 0.5 * Math.cos((2 * Math.PI * i) / (window.length - 1));
                }
                for (int i = 0; i < minuteCounts.size() + window.length - 1; i++) {
                    convolved[i] = 0;
                    for (int j = 0; j < minuteCounts.size(); j++) {
                        double data = 0;
                        // Each count becomes floor(count / step), capped at 3, so with step 5 the
                        // counts 0, 4, 8 become 0, 0, 1.
                        data = (j > minuteCounts.size() - 1) ? 0 :
                                Math.min((int) (minuteCounts.get(j) / step), 3);

                        int index = i - j;
                        double value = (index < 0 || index >= window.length) ? 0 : window[index];
                        convolved[i] = convolved[i] + (value * data);

                    }
                }
                // With 39 points the offset is 19, which takes the centred slice of the
                // convolution, one value per minute.
                int centreOffset = (window.length - 1) % 2 != 0 ? (window.length + 1) / 2 : (window.length - 1) / 2;
                String graphText = "" ;


                double arrayMax = 0;
                ArrayList<Double> graphValues = new ArrayList<Double>();

                for (int i = 0; i < minuteCounts.size(); i++) {

                    // For the 0, 0, 1 example this gives about 0.973, 0.993 and 1.0.
                    double smoothed = convolved[centreOffset + i];

                    if (smoothed > arrayMax){ arrayMax = smoothed;}
                    graphValues.add(smoothed);
                }

                // Stored as the maximum followed by the values, comma separated without spaces,
                // for example "1.0,0.97,0.99,1.0" in shortened form.
                graphText =  arrayMax +",";
                graphText +=  graphValues.toString();
                graphText = graphText.replace("[", "");
                graphText = graphText.replace("]", "");
                graphText = graphText.replaceAll("\\s","");

                ContentValues mArrayPlot = new ContentValues();
                mArrayPlot.put("movement_graph_array", graphText);

                //Update DB for movement Plot
                try {
                    // A provider SQL error leaves the stored graph unchanged; the values are
                    // returned anyway.
                    getContentResolver().update(
                            RecordingsAuthority.itemUri(
                                    RecordingsAuthority.getRecordingsAuthority(
                                            RecorderService.this), currentTask.recordingId),
                            mArrayPlot, null, null);
                } catch (android.database.SQLException e) {
                }
                return graphValues;

            }

            /**
             * True when the newest value is above the mean of all values and the value before it
             * is higher still, for example 1, 1, 3, 2 has mean 1.75, 2 is above it and 3 exceeds
             * 2.
             */
            public boolean isMovementRising(ArrayList<Double> graphData) {

                Double mean = 0d;
                for (Double m : graphData) {
                    mean = mean + m;
                }
                mean = mean / graphData.size();
                double one = graphData.get(graphData.size() - 1);
                double two = graphData.get(graphData.size() - 2);
                if (one > mean && two > one) {
                    return true;
                } else {
                    return false;
                }
            }

            /**
             * Boxes each sample so chunks can be appended to the ArrayList buffers.
             */
            private Short[] boxShorts(short[] array) {
                Short[] objectArray = new Short[array.length];
                for (int i = 0; i < array.length; i++) {
                    objectArray[i] = new Short(array[i]);
                }
                return objectArray;
            }

            /**
             * Returns a new audio file for the event, or null if it already exists
             */
            private File createAudioFile(boolean isSnoringEvent, long time, String filename) {
                // The audio goes to the session's snoring or grinding folder.
                File root;
                if (isSnoringEvent) {
                    root = getSnoringDir();
                } else {
                    root = getGrindingDir();
                }

                String recordingDateAudio = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(time);
                String recordingTimeAudio = new SimpleDateFormat("HH-mm-ss", Locale.UK).format(time);

                // Name is "<date>T<time>-<id>.m4a" with the time in UK locale; an existing name
                // returns null, which callers treat as a failure.
                String fileName = String.format(
                        "%sT%s-%s",
                        recordingDateAudio,
                        recordingTimeAudio,
                        filename
                );
                File file = new File(root, fileName + ".m4a");

                if (!file.exists()) {
                    return file;
                }
                return null;
            }


            /**
             * Eight characters from 36 symbols, upper-cased, about 2.8 × 10^12 possible ids; a
             * clash is caught by createAudioFile returning null.
             */
            private String generateRandomId() {
                final String ALLOWED_CHAR = "0123456789qwertyuiopasdfghjklzxcvbnm";
                Random random = new Random();
                int codeLength = 8;
                StringBuilder stringBuilder = new StringBuilder(codeLength);

                for (int i = 0; i < codeLength; i++) {
                    stringBuilder.append(ALLOWED_CHAR.charAt(random.nextInt(ALLOWED_CHAR.length())));
                }
                return stringBuilder.toString().toUpperCase();
            }


            /**
             * Writes all detected events of the chunk to a csv file
             *
             * @param events
             * @param name
             * @return the csv file
             * @throws IOException
             */
            private File writeChunkEventsCsv(
                    ArrayList events, String name, String filename) throws IOException {

                // An empty name keeps the csv in the recordings directory; any other name puts it
                // in the snoring folder.
                File root = getRecordingsDir();
                if (!name.equals("")) {
                    root = getSnoringDir();
                }

                // File name time comes from the chunk timestamp in the default locale.
                String recordingDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(currentTask.timestamp));
                String recordingTime = new SimpleDateFormat("HH-mm-ss").format(new Date(currentTask.timestamp));

                String fileName = "";
                if (name.equals("")) {
                    fileName = String.format(
                            "acme-recording-%sT%s-%s",
                            recordingDate,
                            recordingTime,
                            filename
                    );
                } else if (!name.equals("")) {
                    fileName = name + "-" + filename;
                }
                File file = new File(root, fileName + ".csv");

                // Appends, so an existing file gets the header again before the new rows.
                FileWriter filewriter = new FileWriter(file, true);

                filewriter.write("Magnitude Index, Start Index, End Index, Magnitude Time, Start Time, End Time, AssessmentOther, AssessmentGrinding, AssessmentSnoring, AssessmentMovement, Classification\n");

                for (int i = 0; i < events.size(); i++) {
                    // The events are expected to be ParsedEvent objects with at least four
                    // assessment values each.
                    ParsedEvent pEvent = (ParsedEvent) events.get(i);

                    // Sample indexes become seconds at 22050 Hz, for example 44100 becomes 2.0.
                    double em = pEvent.magnitudeIndex.longValue() / 22050.0;
                    double sm = pEvent.start.longValue() / 22050.0;
                    double ed = pEvent.end.longValue() / 22050.0;

                    // Labels map to class codes: OTHER 0, GRINDING 1, SNORING 2, MOVEMENT 3,
                    // anything else 0.
                    int sC = pEvent.label.equals("OTHER") ? 0 : pEvent.label.equals("GRINDING") ? 1 :
                            pEvent.label.equals("SNORING") ? 2 : pEvent.label.equals("MOVEMENT") ? 3 : 0;

                    filewriter.write(pEvent.magnitudeIndex + ", " + pEvent.start + ", " + pEvent.end + ", " + em + ", " + sm + ", " + ed
                            + ", " + pEvent.assessments.get(0) + ", " + pEvent.assessments.get(1) + ", " + pEvent.assessments.get(2) + ", " + pEvent.assessments.get(3) + ", "
                            + sC + "\n");

                }
                filewriter.close();
                return file;
            }

            /**
             * Writes one event row with its indexes, times in seconds, the first two assessments
             * and the amplitude, into the snoring or grinding folder under the same name as the
             * audio.
             */
            private File writeSampleCsv(
                    SleepEvent event, boolean isSnoringEvent, String filename, double amplitude, long timeStamp) throws IOException {

                File root;
                if (isSnoringEvent) {
                    root = getSnoringDir();
                } else {
                    root = getGrindingDir();
                }

                String recordingDate = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(timeStamp);
                String recordingTime = new SimpleDateFormat("HH-mm-ss", Locale.UK).format(timeStamp);

                String fileName = String.format(
                        "%sT%s-%s",
                        recordingDate,
                        recordingTime,
                        filename
                );
                File file = new File(root, fileName + ".csv");

                FileWriter writer = new FileWriter(file, true);
                writer.write("Magnitude Index, Start Index, End Index, Magnitude Time, Start Time, End Time, Assessment0, Assessment1, Average Amplitude\n");
                double st = event.start.longValue() / 22050.0;
                double mt = event.magnitudeIndex.longValue() / 22050.0;
                double et = event.end.longValue() / 22050.0;
                // Amplitude is rounded to four decimals, for example 123.456789 becomes 123.4568.
                double rounded = Math.round(amplitude * 10000d) / 10000d;


                writer.write(event.magnitudeIndex + ", " + event.start + ", " + event.end + ", " + mt + ", " + st + ", " + et + ", " + event.assessments.get(0) + ", " + event.assessments.get(1) + ", " + rounded + "\n");

                writer.close();
                return file;
            }

        }

    }

    /**
     * Overwrites the grinding or snoring score csv with a header, the score and the duration in
     * whole minutes, for example 28,800,000 ms gives 480.
     */
    private void writeSessionScore(
            long score,
            long recId,
            long duration,
            boolean snoring) throws IOException {

        // Only sessions strictly longer than 30 minutes get a score file.
        if (duration > 1800000) {
            if (!snoring) {
                FileWriter writer = new FileWriter(grindingCsvFile);
                writer.write("Total Grinding Score" + "\n" + score + "\n" + duration / 60000);
                writer.close();
                // When an upload is handed off, the recording row is marked uploaded at once,
                // before the transfer result is known.
                if ((sharingWithDentist && canUpload()) || sharingWithDevelopers && canUpload()) {
                    uploadFile(grindingCsvFile, "grinding-samples/" + dentistName + "/" + dentistCode + "_", false, false);
                    ContentValues values = new ContentValues();
                    values.put("uploaded", 1);
                    getContentResolver().
                            update(RecordingsAuthority.itemUri(
                                    RecordingsAuthority.getRecordingsAuthority(this), recId),
                                    values, null, null);
                }


            } else if (snoring) {
                FileWriter writer = new FileWriter(snoringCsvFile);
                writer.write("Total Snoring Score" + "\n" + score + "\n" + duration / 60000);
                writer.close();
                if ((sharingWithDentist && canUpload()) || sharingWithDevelopers && canUpload()) {
                    uploadFile(snoringCsvFile, "snoring-samples/" + dentistName + "/" + dentistCode + "_", false, false);
                    ContentValues values = new ContentValues();
                    values.put("uploaded", 1);
                    getContentResolver().
                            update(RecordingsAuthority.itemUri(
                                    RecordingsAuthority.getRecordingsAuthority(this), recId),
                                    values, null, null);
                }

            }
        }
    }

    /**
     * Uploads a file to S3 under the folder of the user
     *
     * @param fileToUpload
     * @param filePath
     */
    public void uploadFile(final File fileToUpload, String filePath, boolean s3TextArray, final boolean deleteAfterUpload) {
        // Returns without uploading when no usable network exists or S3 was not set up in
        // startRecording.
        if (!canUpload()) {
            return;
        }
        if (transferUtility == null) {
            return;
        }
        UserSettings us = UserSettings.getInstance(RecorderService.this);
        Log.d("code", userCode);
        // A missing ("-1") or wrong-length user code is replaced by a random id kept in user
        // settings and in the field, so later uploads of the session use the same id.
        if (userCode.equals("-1") || userCode.length() != 32) {
            // invalid code, use a random id instead
            us.setRandomId();
            userCode =us.getRandomId();
        }
        Log.d("code", userCode);
        String filePathToUse;
        // With s3TextArray set the key omits the session's date and time folder; otherwise files
        // are grouped by session.
        if (s3TextArray) {
            filePathToUse = "doisnoreorgrind/" + appVersion + "-android/" + filePath + "USER_" + userCode + "/";
        } else {
            filePathToUse = "doisnoreorgrind/" + appVersion + "-android/" + filePath + "USER_" + userCode + "/" + recordingDate + "T" + recordingTime + '/';
        }

        // The object key is the built prefix plus the file name.
        TransferObserver observer = transferUtility.upload("examplecorpproduction", filePathToUse + fileToUpload.getName(), fileToUpload);
        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.FAILED)
                    Log.i("RecorderService.java", "Amazon uploading failed");
                if (state == TransferState.PAUSED)
                    Log.i("RecorderService.java", "Amazon uploading paused");
                // The file is deleted only after a completed transfer and only when the caller
                // asked for it.
                if (state == TransferState.COMPLETED && deleteAfterUpload) {
                    fileToUpload.delete();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.i("RecorderService.java", "Amazon uploading error");
            }
        });
    }

    /**
     * Shared between the sensor callbacks and the recording thread: set on fast movement, cleared
     * by recordSegment after each chunk.
     */
    public boolean movementDetected = false;

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Once movement is flagged, further readings are ignored until the flag is cleared.
        if (!movementDetected) {

            Sensor mySensor = sensorEvent.sensor;

            if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                long curTime = System.currentTimeMillis();

                // Readings closer than 100 ms to the last evaluated one are skipped; the first
                // reading has a huge gap and gives a speed near 0.
                if ((curTime - lastSensorTime) > 100) {
                    long diffTime = (curTime - lastSensorTime);
                    lastSensorTime = curTime;

                    float x = sensorEvent.values[0];
                    float y = sensorEvent.values[1];
                    float z = sensorEvent.values[2];

                    // Change of the summed axes per millisecond scaled by 10000, for example a
                    // change of 0.5 over 200 ms gives 25, far below the default threshold of 700.
                    float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;

                    if (speed > speedThreshold) {
                        movementDetected = true;
                    }

                    // Stored only for evaluated readings, so the next comparison spans at least
                    // 100 ms.
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                }
            }
        }
    }


    /**
     * Accuracy changes do not affect movement detection.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * A connected Wi-Fi network is enough; mobile data counts only when onlyWifi is false.
     */
    public boolean canUpload() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean hasWifi = false;
        if (mWifi != null) hasWifi = mWifi.isConnected();
        boolean canConnect = hasWifi;
        if (!hasWifi && mMobile != null && !onlyWifi) {
            canConnect = mMobile.isConnected();
        }
        return canConnect;
    }


    /**
     * Requires alarmSettings to be non-null; callers check it before calling.
     */
    public void triggerAlarm() {
        if (alarmSettings.vibrationEnabled) {
            Log.i("RecorderService.java", "activate vibration");
            // A pattern of 2 × count entries, all equal to the duration; the vibrator waits,
            // vibrates and pauses alternately, so count 3 and 500 ms give three 500 ms buzzes,
            // with no repeat.
            long pattern[] = new long[alarmSettings.vibrationCount * 2];
            Arrays.fill(pattern, alarmSettings.vibrationDuration);
            Vibrator vibrator = (Vibrator) getApplicationContext().
                    getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, -1);
        }

        if (alarmSettings.soundEnabled) {
            Log.i("RecorderService.java", "activate sound");
            try {
                // An empty ringtone URI falls back to the default notification sound; any playback
                // error is printed and ignored.
                Uri notification = TextUtils.isEmpty(alarmSettings.ringtoneUri) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        : Uri.parse(alarmSettings.ringtoneUri);


                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Immutable snapshot of one recorded chunk plus the session context needed to store its
     * results.
     */
    private class AudioChunk {

        public short[] samples = null;
        public int sampleCount;
        public long timestamp;
        public long startTime;
        public long recordingId;
        public int sessionNumber;

        /**
         * Copies exactly sampleCount samples, so the recorder's buffer can be reused while the
         * chunk waits in the queue.
         */
        public AudioChunk(short[] src, int sampleCount, long time, long startTime, long recId, int sessionNumber) {
            this.sampleCount = sampleCount;
            samples = new short[sampleCount];
            System.arraycopy(src, 0, samples, 0, sampleCount);
            this.timestamp = time;
            this.startTime = startTime;
            this.recordingId = recId;
            this.sessionNumber = sessionNumber;
        }

        /**
         * Divides by 32768, so -32768 maps to -1.0 and 32767 to just under 1.0.
         */
        public synchronized float[] toFloatSamples() {
            float[] floats = new float[sampleCount];

            for (int i = 0; i < sampleCount; i++) {
                floats[i] = (float) (samples[i] / 32768d);
            }
            return floats;
        }

        /**
         * Drops the sample array after processing; later access to samples would be null.
         */
        public void release() {
            samples = null;
            System.gc();
        }

    }

}
