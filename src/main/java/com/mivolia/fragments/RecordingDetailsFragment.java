/*
 * Shows one stored sleep recording with its snoring and grinding samples and lets the user play,
 * browse, verify, tag, share and delete them. Five cursor loaders, all keyed by the recording id
 * in the fragment arguments, fill the record, the factor and remedy links and the two sample
 * lists. Once the record and both sample lists have arrived, updateRecordingUi groups the samples
 * into time slots keyed yyyyMMddHHmm and hands the bars to the graph. Tapping a bar selects that
 * slot's first listed sample, which plays through a MediaPlayer while a polling handler moves the
 * wave view's progress and background tasks draw waveform bitmaps into LRU caches. The shared
 * fields currentSampleType (0 grinding, 1 snoring, -1 none) and currentSampleIndex decide which
 * list every play, navigation, favourite and delete action works on.
 */
package com.mivolia.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;
import android.support.v4.util.Pair;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.R;
import com.mivolia.core.BitmapUtils;
import com.mivolia.core.Constants;
import com.mivolia.core.DimensionUtil;
import com.mivolia.core.IntPairMap;
import com.mivolia.core.TimeFormatter;
import com.mivolia.core.ToastUtil;
import com.mivolia.providers.factors.FactorNames;
import com.mivolia.providers.recordings.GrindingFilesAuthority;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.providers.recordings.RecordingsFactorsAuthority;
import com.mivolia.providers.recordings.RecordingsRemediesContract;
import com.mivolia.providers.recordings.SnoringFilesContract;
import com.mivolia.providers.remedies.RemediesContract;
import com.mivolia.providers.verifications.VerificationSamplesAuthority;
import com.mivolia.providers.verifications.VerificationsAuthority;
import com.mivolia.services.CPOExecutor;
import com.mivolia.services.RecorderService;
import com.mivolia.services.IRecorderService;
import com.mivolia.services.RecorderServiceEventListener;
import com.mivolia.sleep.IndexedRecording;
import com.mivolia.sleep.RecordingBase;
import com.mivolia.sleep.ScoredRecording;
import com.mivolia.sleep.SleepSegment;
import com.mivolia.sleep.SleepSessionRecord;
import com.mivolia.sleep.SleepSummary;
import com.mivolia.widgets.AudioWaveView;
import com.mivolia.widgets.ContextAsyncTask;
import com.mivolia.widgets.GraphViewSingleNight;
import com.mivolia.widgets.LockableScrollView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Acts as its own ServiceConnection for the recorder service and as the callback for raw-typed
 * loaders, so onLoadFinished and onLoaderReset receive plain Loader objects and cast the data to
 * Cursor themselves.
 */
public class RecordingDetailsFragment extends BaseFragment implements ServiceConnection, LoaderManager.LoaderCallbacks {
    /**
     * This string is also the prefix of RECORDING_ID_KEY, so changing it changes the argument key
     * that newInstance writes and onCreateLoader reads.
     */
    private static final String LOG_TAG = "com.mivolia.fragments.l";

    /**
     * newInstance writes this argument and showAdjacentRecording overwrites it. onCreateLoader
     * reads it back every time a loader is created, so the argument rather than the field decides
     * which recording is loaded.
     */
    public static final String RECORDING_ID_KEY = LOG_TAG + ".RECORDING_ID";
    /**
     * Locale.UK fixes 24-hour output with Latin digits. The pattern gives the seconds-precise
     * times used for tap events, sample times and verification segments.
     */
    public static final DateFormat SECONDS_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.UK);
    /**
     * Used only for the start and end clock times of the whole recording.
     */
    public static final DateFormat MINUTES_FORMAT = new SimpleDateFormat("HH:mm", Locale.UK);

    /**
     * Graph data for the snoring bars, keyed by slot key. Each value pairs the average peak
     * amplitude of the slot's loudest samples with whether any sample in the slot matched a
     * snoring tap event.
     */
    private LongSparseArray<Pair<Double, Boolean>> snoringBars;
    /**
     * Graph data for the grinding bars, keyed by slot key. Each value pairs the number of grinding
     * samples counted in the slot with the tapped flag of the slot's latest counted sample.
     */
    private LongSparseArray<Pair<Integer, Boolean>> grindingBars;
    /**
     * buildSnoringBars sets this to NaN each time it runs, and buildGrindingBars compares snoring
     * amplitudes against it when deciding whether a grinding sample overlaps loud snoring.
     */
    private double amplitudeThreshold;
    /**
     * Twice the mean of the per-slot averages that buildSnoringBars computes. It is passed to the
     * graph together with the snoring bars.
     */
    private double snoringAmplitudeLevel;
    /**
     * Null until the recording loader first delivers. loadRecording keeps the previous value when
     * it is given a null or closed cursor, so the record survives a loader reset.
     */
    private SleepSessionRecord recording;
    /**
     * Sample list in ascending _date_created order. The indexes stored in snoringSlots,
     * snoringIndices and currentSampleIndex are positions in this list.
     */
    private List<RecordingBase> snoringSamples;
    /**
     * Grinding counterpart of snoringSamples, in the same creation-time order. grindingSlots,
     * grindingIndices and currentSampleIndex refer to positions in it.
     */
    private List<RecordingBase> grindingSamples;
    /**
     * Rendered waveforms keyed by sample row id. Both caches count bitmap bytes against the budget
     * set in onCreateView.
     */
    private BitmapLruCache snoringWaveCache;
    private BitmapLruCache grindingWaveCache;
    private MediaPlayer mediaPlayer;
    /**
     * Position inside snoringIndices, not a sample index. nextSampleIndex and previousSampleIndex
     * move it, and the entry it points at becomes currentSampleIndex.
     */
    private int snoringIndex;
    private int grindingIndex;
    private int vibrationCount;
    private View factorsGroup;
    private View remediesGroup;
    private View vibrationsGroup;
    private View deleteGroup;
    private View previousRecordingButton;
    private View nextRecordingButton;
    private View verifySamplesLayout;
    private View numberSamplesLayout;
    private LockableScrollView scrollView;
    private ProgressBar loadingProgress;
    private GraphViewSingleNight graph;
    private ConstraintLayout layoutRecordedSoundBar;
    private TextView tapFirstText;
    private AudioWaveView waveView;
    private ImageView playButton;
    private ImageView nextSampleButton;
    private ImageView previousSampleButton;
    private ImageView moreButton;
    private ImageView favouriteButton;
    private EditText awakeThreshold;
    private TextView movementText;
    private RadioGroup radioGroupGrindingSnoring;
    private IRecorderService recorderService;
    /**
     * Slot key to the list of grinding sample indexes counted in that slot. Every counted sample
     * of a slot is listed, in time order.
     */
    private LongSparseArray<List> grindingSlots;
    /**
     * Slot key to at most three snoring sample indexes per slot, namely the loudest ones, sorted
     * ascending. Samples left out here cannot be reached by the next and previous buttons.
     */
    private LongSparseArray<List> snoringSlots;
    /**
     * Replaced with a new, empty map on every buildSnoringBars call and looked up per slot by
     * buildGrindingBars.
     */
    private LongSparseArray<SparseArray<Double>> snoringAmplitudes;
    private TextView durationText;
    private TextView timeText;
    private TextView dateText;
    private TextView sampleTimeText;
    private TextView sampleNameText;
    private TextView sampleDurationText;
    private TextView factorsText;
    private TextView remediesText;
    private TextView factorsHeader;
    private TextView remediesHeader;
    private TextView vibrationsText;
    private TextView snoringSensitivityText;
    private TextView grindingSensitivityText;
    private TextView classificationText;
    private TextView scoreHeader;
    private TextView scoreText;
    private TextView numberSamplesText;
    private TextView verifiedSamplesText;
    private TextView verifiedScoreText;
    private TextView verifiedScoreHeader;
    /**
     * Slot key of the bar that follows the current sample. updateGraphSelection highlights it in
     * the set that matches currentSampleType.
     */
    public long selectedSlotKey;
    /**
     * Set by updateNavigationArrows. The previous and next buttons do nothing while the matching
     * flag is true.
     */
    private boolean atFirstSample;
    private boolean atLastSample;
    /**
     * These cursors stay open after loading because updateFactorsText, updateRemediesText and
     * onActivityResult read them again. loadFactors and loadRemedies close the old cursor when a
     * new one arrives.
     */
    private Cursor factorsCursor;
    private Cursor remediesCursor;
    /**
     * Link ids as last loaded or as last chosen in the picker. The picker's preselection and the
     * insert or delete comparison in onActivityResult both use them, and null means no links.
     */
    private List<Long> factorIds;
    private List<Long> remedyIds;
    /**
     * Each id comes from Constants.nextId at construction, so the five loaders of this instance
     * get distinct ids and onLoaderDataLoaded can tell them apart.
     */
    private final int recordingLoaderId = Constants.nextId();
    private final int factorsLoaderId = Constants.nextId();
    private final int remediesLoaderId = Constants.nextId();
    private final int grindingLoaderId = Constants.nextId();
    private final int snoringLoaderId = Constants.nextId();
    private boolean reloadPending = false;
    /**
     * Mark whether the shown recording has the lowest or highest _id. checkFirstLastRecording only
     * ever sets them to true; findAdjacentRecording sets both after each move.
     */
    private boolean atOldestRecording = false;
    private boolean atNewestRecording = false;
    private String pendingText = "";
    /**
     * Three states: -1 not loaded or reset, 0 the loader delivered no rows, 1 at least one sample.
     * The empty-recording text appears only when both are 0.
     */
    private int hasGrindingSamples = -1;
    private int hasSnoringSamples = -1;
    /**
     * Running waveform tasks keyed by sample id. A task adds itself in its constructor and removes
     * itself when it completes, is cancelled or ends early, so updateCurrentSampleUi can reattach
     * a view to a task that is already running.
     */
    private final LongSparseArray<WaveformLoadTask> waveTasks = new LongSparseArray<>();
    /**
     * Polls playback progress: play attaches it and releasePlayer detaches it.
     */
    private final PlaybackProgressHandler playbackHandler = new PlaybackProgressHandler();
    /**
     * One token shared by every CPOExecutor call this fragment makes.
     */
    private final int operationToken = Constants.nextId();
    /**
     * Row id of the sample loaded into mediaPlayer, or -1 when none. The play button compares it
     * with the current sample's id to choose between pause/resume and starting a new sample.
     */
    private long playingSampleId = -1L;
    /**
     * Copied from the arguments in onCreateLoader and showAdjacentRecording. Queries, inserts and
     * deletes for verifications, factors and remedies use this field.
     */
    private long recordingId = -1L;
    /**
     * 0 selects grindingSamples, 1 selects snoringSamples and -1 means no bar has been tapped yet.
     * getCurrentSample and getCurrentSamples return null for -1.
     */
    private int currentSampleType = -1;
    /**
     * 1 for snoring and 0 for grinding. It is used directly as the snoring_or_grinding value in
     * verification queries and picks the files table in readVerifiedFiles.
     */
    private int verificationType = 1;
    /**
     * Position of the current sample in the list chosen by currentSampleType. It starts at -1,
     * which selectSampleBySlot uses to show the sound bar the first time.
     */
    private int currentSampleIndex = -1;
    /**
     * Bar width in minutes and the last bar's slot key per set, stored by the set*Interval methods
     * so findSlotKey can map a sample time back to its bar. The defaults are one minute and key 0
     * until updateRecordingUi runs.
     */
    private long grindingSampleInterval = 1L;
    private long grindingLastSlot = 0L;
    private long snoringSampleInterval = 1L;
    private long snoringLastSlot = 0L;
    /**
     * Slot key most recently selected, either from a graph tap or from sample navigation.
     */
    public long lastSelectedSlot = -1L;
    /**
     * Lowest sample row id per type, found lazily the first time it is needed. Generated names are
     * "Sample N" with N equal to the row id minus this value.
     */
    public long firstGrindingId = -1L;
    public long firstSnoringId = -1L;
    /**
     * The slot lists flattened in ascending slot-key order. Sample navigation walks these lists,
     * so its order is slot order and then the order inside each slot.
     */
    public ArrayList<Integer> snoringIndices = new ArrayList<>();
    public ArrayList<Integer> grindingIndices = new ArrayList<>();
    /**
     * Parsed from the recording's vibration times on every updateRecordingUi call. Each pair holds
     * a type (1 snoring, 0 grinding, 2 untyped) and the event time in milliseconds as a string;
     * the string is compared exactly with sample creation times to flag tapped bars.
     */
    List<Pair<Integer, String>> tapEvents = new ArrayList<>();
    /**
     * Set for three seconds after each verify click so that repeated taps open only one
     * verification screen.
     */
    private boolean clickLocked = false;
    /**
     * Counts deliveries of the recording, grinding and snoring loaders. The UI is built once it
     * reaches 3; the recording-change buttons reset it to 0 before restarting all loaders.
     */
    private int loadedCount = 0;
    int[] intBuffer = new int[16];

    /**
     * Moves to the neighbouring recording by id. The query runs in a background task, and only
     * when a neighbour is found are the arguments, the field and all five loaders switched to it.
     */
    private final RecordingNavigator navigator = new NoOpRecordingNavigator() {
        @Override
        public void goToPrevious() {
            loadAdjacentRecording(false);
        }

        @Override
        public void goToNext() {
            loadAdjacentRecording(true);
        }

        // Takes the direction as a parameter so that both navigation methods can share this task.
        private void loadAdjacentRecording(final boolean forward) {
            new ContextAsyncTask(RecordingDetailsFragment.this.getActivity(), true) {
                @Override
                protected Object doInBackground(Object[] params) {
                    // The task is declared with raw types, so the params array is cast back to the
                    // Void array the helper expects.
                    return findAdjacentRecording((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    showAdjacentRecording((Long) result);
                }

                // Returns the nearest recording id in the chosen direction, or null when there is
                // none. As side effects it sets atNewestRecording and atOldestRecording.
                protected Long findAdjacentRecording(Void... params) {
                    final long currentId = RecordingDetailsFragment.this.getArguments().getLong(RECORDING_ID_KEY);
                    final String[] projection = {"_id"};
                    final String selection;
                    final String sortOrder;
                    if (forward) {
                        // For current id 7 going forward, "_id > 7" sorted ascending puts 8 first.
                        // Going back, "_id < 7" sorted descending puts 6 first, so the first row
                        // is always the nearest neighbour.
                        selection = "_id > " + currentId;
                        sortOrder = "_id";
                    } else {
                        selection = "_id < " + currentId;
                        sortOrder = "_id DESC";
                    }
                    final Cursor cursor = RecordingDetailsFragment.this.getActivity().getContentResolver().query(
                            RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(RecordingDetailsFragment.this.getActivity())),
                            projection, selection, null, sortOrder);
                    // A null cursor gives a null result, and showAdjacentRecording then changes
                    // nothing.
                    if (cursor == null) {
                        return null;
                    }
                    try {
                        // No row means the recording is already at that end, and the null result
                        // leaves the current one on screen.
                        if (!cursor.moveToFirst()) {
                            return null;
                        }
                        // A single remaining recording in this direction is the last one
                        if (cursor.getCount() == 1) {
                            // Only the end reached in this direction is marked; the opposite flag
                            // is cleared, since a move away from an end leaves that end behind.
                            atNewestRecording = forward;
                            atOldestRecording = !forward;
                        } else {
                            atNewestRecording = false;
                            atOldestRecording = false;
                        }
                        // Column 0 is _id, the only column in the projection.
                        return cursor.getLong(0);
                    } finally {
                        cursor.close();
                    }
                }

                // Runs on the UI thread with the id found, or null. Null or -1 leaves the current
                // recording on screen.
                protected void showAdjacentRecording(Long adjacentId) {
                    super.onPostExecute(adjacentId);
                    if (adjacentId != null && adjacentId.longValue() != -1L) {
                        // The argument is written first because onCreateLoader reads the id from
                        // the arguments, not from the field.
                        RecordingDetailsFragment.this.getArguments().putLong(RECORDING_ID_KEY, adjacentId);
                        recordingId = adjacentId;
                        // The sound bar is hidden and the tap hint shown again, since no sample of
                        // the new recording is selected yet.
                        layoutRecordedSoundBar.setVisibility(View.GONE);
                        tapFirstText.setVisibility(View.VISIBLE);
                        // Drops any queued progress update so it cannot move the wave view after
                        // the switch.
                        playbackHandler.removeMessages(0);
                        // All five loaders restart, so the record, links and both sample lists
                        // reload for the new id. The click handlers have already reset
                        // loadedCount, so the UI is rebuilt only after the record and both sample
                        // lists arrive again.
                        final int[] loaderIds = {recordingLoaderId, factorsLoaderId, remediesLoaderId, grindingLoaderId, snoringLoaderId};
                        for (int loaderId : loaderIds) {
                            RecordingDetailsFragment.this.getLoaderManager().restartLoader(loaderId, null, RecordingDetailsFragment.this);
                        }
                    }
                }
            }.execute(new Void[0]);
        }
    };

    /**
     * Id of the recording the recorder service reports, refreshed on each status change; -1 when
     * the service is gone or the call fails.
     */
    private long currentRecordingId = -1L;

    /**
     * Registered with the service in onServiceConnected and removed in onDestroy. Only status
     * changes are handled.
     */
    private final RecorderServiceEventListener serviceCallback = new RecorderServiceEventListener.RecorderEventListenerStub() {
        @Override
        public void onStatusChanged(final int status) {
            // Keeps the id of the recording in progress, or -1 when it cannot be read.
            if (recorderService != null) {
                try {
                    // A remote call that can throw RemoteException. On failure the id falls back
                    // to -1 and the error is logged.
                    currentRecordingId = recorderService.getRecordingId();
                } catch (RemoteException e) {
                    currentRecordingId = -1L;
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            } else {
                currentRecordingId = -1L;
            }
        }

        // These events are received but not used by this screen, so the bodies are empty.
        @Override
        public void onRecordingCreated(final long recordingId) throws RemoteException {
        }

        @Override
        public void onRecordingFinished(final long duration, final long snoringScore,
                final long grindingScore, final long grindingTotalSamples) throws RemoteException {
        }

        @Override
        public void onBiofeedback(final boolean vibrate, final String event) throws RemoteException {
        }
    };

    /**
     * Loaders here are raw-typed, so the data arrives as Object and is cast to Cursor for the
     * handler.
     */
    @Override
    public void onLoadFinished(final Loader loader, final Object newData) {
        onLoaderDataLoaded(loader, (Cursor) newData);
    }

    /**
     * Only the recording id is passed, through the arguments, so the framework can recreate the
     * fragment with the same recording.
     */
    public static RecordingDetailsFragment newInstance(long recordingKey) {
        final Bundle extras = new Bundle();
        extras.putLong(RECORDING_ID_KEY, recordingKey);
        final RecordingDetailsFragment f = new RecordingDetailsFragment();
        f.setArguments(extras);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        final View v = inflater.inflate(R.layout.fragment_recording_details, container, false);
        // Options menu turned off, and the host is asked to rebuild its menu so items from an
        // earlier fragment disappear.
        setHasOptionsMenu(false);
        getActivity().supportInvalidateOptionsMenu();

        // Each waveform cache may use up to a quarter of the memory class
        final int availableMem = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()
                * 1024 * 1024;
        // The size is in bytes. A memory class of 128 gives 134,217,728 / 4 = 33,554,432 bytes per
        // cache, so the two caches together may reach half the memory class.
        final int cacheSize = availableMem / 4;

        snoringWaveCache = new BitmapLruCache(cacheSize);
        grindingWaveCache = new BitmapLruCache(cacheSize);

        // Each view is looked up once and kept in a field. The casts only work if these layout ids
        // refer to views of the declared types.
        graph = (GraphViewSingleNight) v.findViewById(R.id.graph_single_night);
        layoutRecordedSoundBar = (ConstraintLayout) v.findViewById(R.id.recorded_sound_bar);
        vibrationsText = (TextView) v.findViewById(R.id.text_vibrations_received);
        sampleTimeText = (TextView) v.findViewById(R.id.text_time_soundbar);
        sampleNameText = (TextView) v.findViewById(R.id.text_name_soundbar);
        sampleDurationText = (TextView) v.findViewById(R.id.text_duration_soundbar);
        timeText = (TextView) v.findViewById(R.id.text_time_recording);
        dateText = (TextView) v.findViewById(R.id.text_date_recordings);
        numberSamplesText = (TextView) v.findViewById(R.id.text_number_samples);
        verifiedSamplesText = (TextView) v.findViewById(R.id.text_verified_samples);
        verifiedScoreText = (TextView) v.findViewById(R.id.text_verified_score);
        verifiedScoreHeader = (TextView) v.findViewById(R.id.text_verified_score_header);
        durationText = (TextView) v.findViewById(R.id.text_duration_recording);
        favouriteButton = (ImageView) v.findViewById(R.id.image_favourite_command_soundbar);
        tapFirstText = (TextView) v.findViewById(R.id.tap_first_text);
        waveView = (AudioWaveView) v.findViewById(R.id.audio_wave_recorded1);
        nextSampleButton = (ImageView) v.findViewById(R.id.go_next_sound_soundbar);
        previousSampleButton = (ImageView) v.findViewById(R.id.go_previous_sound_soundbar);
        playButton = (ImageView) v.findViewById(R.id.image_left_command_soundbar);
        moreButton = (ImageView) v.findViewById(R.id.image_right_command_soundbar);
        nextRecordingButton = (ImageView) v.findViewById(R.id.image_right_recordings);
        previousRecordingButton = (ImageView) v.findViewById(R.id.image_left_recordings);
        verifySamplesLayout = v.findViewById(R.id.layout_verify_samples);
        numberSamplesLayout = v.findViewById(R.id.layout_number_samples);
        scrollView = (LockableScrollView) v.findViewById(R.id.main_view_details);
        loadingProgress = (ProgressBar) v.findViewById(R.id.loading_recording_details);
        vibrationsGroup = v.findViewById(R.id.view_group_vibrations_received);
        vibrationsText = (TextView) v.findViewById(R.id.text_vibrations_received);
        snoringSensitivityText = (TextView) v.findViewById(R.id.text_sensitivity_snoring);
        grindingSensitivityText = (TextView) v.findViewById(R.id.text_sensitivity_grinding);
        classificationText = (TextView) v.findViewById(R.id.text_classification);
        scoreText = (TextView) v.findViewById(R.id.text_score);
        scoreHeader = (TextView) v.findViewById(R.id.text_score_header);
        deleteGroup = v.findViewById(R.id.view_group_delete_recording);
        factorsGroup = v.findViewById(R.id.view_group_factors);
        remediesGroup = v.findViewById(R.id.view_group_remedies);
        factorsHeader = (TextView) v.findViewById(R.id.text_factors_header);
        remediesHeader = (TextView) v.findViewById(R.id.text_remedies_header);
        factorsText = (TextView) v.findViewById(R.id.text_factors);
        remediesText = (TextView) v.findViewById(R.id.text_remedies);

        awakeThreshold = (EditText) v.findViewById(R.id.awakeThreshold);
        movementText = (TextView) v.findViewById(R.id.av_movement_text);

        // Switching between the grinding and snoring buttons reloads the score, classification and
        // sample counts for that type through switchVerificationType.
        radioGroupGrindingSnoring = (RadioGroup) v.findViewById(R.id.buttons_group_grinding_snoring);
        radioGroupGrindingSnoring.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_button_grinding) {
                    switchVerificationType(false);
                } else if (checkedId == R.id.radio_button_snoring) {
                    switchVerificationType(true);
                }
            }
        });

        // Only afterTextChanged acts. Every edit of the threshold field rebuilds the whole
        // recording UI.
        awakeThreshold.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // No-op
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // No-op
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // A full rebuild on each keystroke. It also shows the loading spinner and may read
                // the movement file again.
                updateRecordingUi();
            }
        });

        return v;
    }

    /**
     * Whenever the fragment becomes visible to the user, the options menu is turned off again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setHasOptionsMenu(false);
        }
    }

    /**
     * Only a fragment that is visible to the user turns its options menu off again on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!getUserVisibleHint()) {
            return;
        }
        setHasOptionsMenu(false);
    }

    /**
     * Wires every click and graph listener. It depends on the view fields that onCreateView has
     * already filled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Toggles play and pause for the sample that is already loaded, or releases the old player
        // and starts the current sample. selectSampleBySlot and the navigation methods also call
        // this handler through performClick.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no bar tapped yet the list is null, so the click does nothing.
                final List<RecordingBase> samples = getCurrentSamples();
                if (samples != null && samples.size() > 0) {
                    final int sampleSize = samples.size();
                    // Clamps an index left past the end after a deletion. With four samples left
                    // and index 4, playback moves to index 3.
                    if (currentSampleIndex >= sampleSize) {
                        currentSampleIndex = sampleSize - 1;
                    }
                    final RecordingBase sample = samples.get(currentSampleIndex);
                    final long sampleId = sample.getId();
                    // True when a different sample is current than the one in the player, which
                    // means a fresh start rather than a toggle.
                    final boolean playSample = playingSampleId != sampleId;
                    if (!playSample) {
                        // Just toggle between play/pause
                        if (mediaPlayer != null) {
                            try {
                                // Pauses or resumes the existing player and swaps the icon to
                                // match.
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                    playButton.setImageResource(R.drawable.ic_small_color_action_play_blue);
                                } else {
                                    mediaPlayer.start();
                                    playButton.setImageResource(R.drawable.ic_small_color_action_pause_blue);
                                }
                                // Reattaches the progress poller, which resets its smoothing and
                                // schedules an immediate update.
                                playbackHandler.attach(mediaPlayer, waveView);
                            } catch (Throwable e) {
                                // MediaPlayer throws IllegalStateException when called in an
                                // invalid state; any failure here only shows a toast.
                                ToastUtil.showShort(getActivity(), R.string.msg_unknown_error_try_again);
                            }
                        }
                    } else {
                        // Release existing player instance if any
                        releasePlayer();
                        // Start playback of new sample
                        final String file = sample.getFilePath();
                        // startPlayback returns false for an empty path or when the data source
                        // cannot be set or prepared. In that case the play icon stays and a toast
                        // says the file was deleted.
                        if (startPlayback(file)) {
                            // The id is set only on success, so the next click on the same sample
                            // toggles play and pause instead of reloading it.
                            playingSampleId = sample.getId();
                            playbackHandler.attach(mediaPlayer, waveView);
                            playButton.setImageResource(R.drawable.ic_small_color_action_pause_blue);
                        } else {
                            ToastUtil.showShort(getActivity(), R.string.text_file_deleted);
                            playButton.setImageResource(R.drawable.ic_small_color_action_play_blue);
                        }
                    }
                    // Update title of sound bar
                    updateCurrentSampleUi();
                }
            }
        });
        // The method references delegate each remaining click to a private handler in this class.
        moreButton.setOnClickListener(this::onMoreClicked);
        favouriteButton.setOnClickListener(this::onFavouriteClicked);
        previousSampleButton.setOnClickListener(this::onPreviousSampleClicked);
        nextSampleButton.setOnClickListener(this::onNextSampleClicked);
        nextRecordingButton.setOnClickListener(this::onNextRecordingClicked);
        previousRecordingButton.setOnClickListener(this::onPreviousRecordingClicked);
        verifySamplesLayout.setOnClickListener(this::onVerifyClicked);
        remediesGroup.setOnClickListener(this::onRemediesClicked);
        // Opens the factor picker with the current links preselected. The picker is the target of
        // request code 1, whose result case 1 of onActivityResult turns into inserts and deletes.
        factorsGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Stays null when no factor is linked, so the picker opens with nothing
                // preselected.
                long[] selectedFactors = null;
                if (factorIds != null) {
                    selectedFactors = new long[factorIds.size()];
                    for (int i = 0; i < factorIds.size(); i++) {
                        selectedFactors[i] = factorIds.get(i);
                    }
                }
                // withRemedyOrFactor passes 2 for factors, while the remedy picker passes 1.
                final Bundle args = new DbViewerFragment.ArgumentsBuilder(FactorNames.authorityUri(FactorNames.getAuthority(getActivity())), FactorNames.authorityUri(FactorNames.getAuthority(getActivity())))
                        .withColumnTitle("factor").withRemedyOrFactor(2)
                        .withAddButtonTitle(getString(R.string.text_add_factor))
                        .withSelectedIds(selectedFactors).withEmptyText(getString(R.string.text_no_factors))
                        .withSubtitle(getString(R.string.hint_set_factors))
                        .build();
                final Fragment f = DbViewerFragment.newInstance(getActivity(), args);
                // Request code 1 routes the result to the factor branch of onActivityResult.
                f.setTargetFragment(RecordingDetailsFragment.this, 1);
                // The picker is added on top with a back-stack entry, so this fragment keeps its
                // views and state underneath.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                        R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,
                        R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom).addToBackStack(null).add(R.id.main_container, f, "fragment_on_top").commit();
            }
        });
        // Lists every vibration event with its time and, for types 1 and 0, a snoring or grinding
        // label.
        vibrationsGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no events the click does nothing.
                if (tapEvents.size() >= 1) {
                    String tapList = "";
                    int type;
                    Long tapTime;
                    for (int i = 0; i < tapEvents.size(); i++) {
                        // Each stored time is epoch milliseconds and is formatted as HH:mm:ss.
                        tapTime = Long.parseLong(tapEvents.get(i).second);
                        type = tapEvents.get(i).first;
                        // Type 1 is labelled snoring and type 0 grinding. Other types, including 2
                        // for entries stored without a type, show only the time.
                        if (type == 1) {
                            tapList = tapList + SECONDS_FORMAT.format(new Date(tapTime)) + " - " +
                                    getResources().getString(R.string.snoring) + "\n";
                        } else if (type == 0) {
                            tapList = tapList + SECONDS_FORMAT.format(new Date(tapTime)) + " - " +
                                    getResources().getString(R.string.grinding) + "\n";
                        } else {
                            tapList = tapList + SECONDS_FORMAT.format(new Date(tapTime)) + "\n";
                        }
                    }
                    // The dialog cannot be cancelled, so only the OK button dismisses it.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.text_your_wearable_vibrated))
                            .setMessage(tapList)
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setCancelable(false).show();
                }
            }
        });
        deleteGroup.setOnClickListener(this::onDeleteClicked);

        // Graph taps report the slot key and which bar set was tapped.
        graph.setTapChangedListener(new GraphViewSingleNight.TapChangedListener() {
            @Override
            public void onSelectionChanged(long slotKey, boolean snoring) {
                // The graph reports which bar set was tapped, and currentSampleType follows it;
                // -1, meaning nothing selected yet, becomes 0 or 1 here. This must happen before
                // selectSampleBySlot, which looks the slot up in the matching slot map.
                if (currentSampleType == 1 || currentSampleType == -1) {
                    if (!snoring) {
                        currentSampleType = 0;
                    }
                }
                if (currentSampleType == 0 || currentSampleType == -1) {
                    if (snoring) {
                        currentSampleType = 1;
                    }
                }
                // The old player is released before the new slot is selected, so the play click
                // that follows always starts the newly selected sample.
                stopPlayback();
                selectSampleBySlot(slotKey);
                // Swaps the hint text for the sound bar that shows the selected sample.
                tapFirstText.setVisibility(View.GONE);
                layoutRecordedSoundBar.setVisibility(View.VISIBLE);
                // The pause icon is shown in advance because selectSampleBySlot ends by clicking
                // play.
                playButton.setImageResource(R.drawable.ic_small_color_action_pause_blue);
            }
        });

        // While the graph is scrolled horizontally the outer scroll view is locked, so the two
        // gestures do not compete.
        graph.setOnScrollingListener(new GraphViewSingleNight.OnScrollingListener() {
            @Override
            public void onScrollStart() {
                scrollView.setScrollingEnabled(false);
            }

            @Override
            public void onScrollEnd() {
                scrollView.setScrollingEnabled(true);
            }
        });
    }

    /**
     * Offers delete and share for the current sample. The sample id is captured when the menu
     * opens, so the delete dialog acts on that sample even if the selection changes meanwhile.
     */
    private void onMoreClicked(View view) {
        final List<RecordingBase> samples = getCurrentSamples();
        if (samples != null && samples.size() > 0) {
            final int sampleSize = samples.size();
            // Same clamp as in the play handler, which keeps the index inside a list that shrank
            // after a deletion.
            if (currentSampleIndex >= sampleSize) {
                currentSampleIndex = sampleSize - 1;
            }
            final RecordingBase sample = samples.get(currentSampleIndex);
            final long sampleId = sample.getId();
            // Anchored to the more button so the menu opens next to it.
            final PopupMenu popup = new PopupMenu(getContext(), moreButton);
            try {
                popup.inflate(R.menu.popup_recording_files_adapter_recorded_sounds);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        final int id = item.getItemId();
                        // Delete goes through the confirmation dialog; share sends the current
                        // sample's audio file.
                        if (id == R.id.action_delete_recorded) {
                            // Delete the current file
                            confirmDeleteSample(sampleId);
                            return true;
                        } else if (id == R.id.action_share_recorded) {
                            shareCurrentSample();
                            return true;
                        }
                        return false;
                    }
                });
                popup.show();
            } catch (NoSuchMethodError e) {
                // If showing the popup throws NoSuchMethodError, the menu is skipped: the icon
                // switches to a bin and the delete confirmation opens directly.
                moreButton.setImageResource(R.drawable.ic_small_bin_checked);
                confirmDeleteSample(sampleId);
            }
        }
    }

    /**
     * Toggles the favourite flag of the current sample, both in memory and in its files table. A
     * sample must be selected, because the current sample is used without a null check.
     */
    private void onFavouriteClicked(View view) {
        RecordingBase sample = getCurrentSample();
        ContentValues values = new ContentValues();
        // 1 becomes 0 and any other value becomes 1.
        final int state = (sample.getFavorite() == 1) ? 0 : 1;
        values.put("favorite", state);
        // The in-memory sample is updated at once, so the icon and later reads are right before
        // any reload.
        sample.setFavorite(state);
        // Type 1 writes to the snoring files table; every other type writes to the grinding files
        // table. The update runs through CPOExecutor.
        if (currentSampleType == 1) {
            final ContentProviderOperation op = ContentProviderOperation.newUpdate(
                    SnoringFilesContract.itemUri(
                            SnoringFilesContract.getAuthority(getContext()), sample.getId()))
                    .withValues(values).build();
            CPOExecutor.execute(getContext(), operationToken, SnoringFilesContract.getAuthority(getContext()), op);
        } else {
            final ContentProviderOperation op = ContentProviderOperation.newUpdate(
                    GrindingFilesAuthority.itemUri(
                            GrindingFilesAuthority.getGrindingFilesAuthority(getContext()), sample.getId()))
                    .withValues(values).build();
            CPOExecutor.execute(getContext(), operationToken, GrindingFilesAuthority.getGrindingFilesAuthority(getContext()), op);
        }
        // The icon is read back from the sample just updated, so it always matches the stored
        // flag.
        favouriteButton.setImageResource(
                sample.getFavorite() == 1
                        ? R.drawable.ic_small_color_action_star_blue_selected
                        : R.drawable.ic_small_color_action_star_blue);
        // The same object is written back at its index. The list already held it, so this only
        // reaffirms the entry.
        getCurrentSamples().set(currentSampleIndex, sample);
    }

    /**
     * Moves within the current type's navigable samples; a press at the first sample is ignored.
     */
    private void onPreviousSampleClicked(View view) {
        if (!atFirstSample) {
            previousSample(false);
        }
    }

    private void onNextSampleClicked(View view) {
        if (!atLastSample) {
            nextSample(false);
        }
    }

    /**
     * Resets loadedCount so the next UI build waits for the record and both sample lists of the
     * new recording. Playback stops and both graph selections clear before the navigator starts
     * the lookup.
     */
    private void onNextRecordingClicked(View view) {
        loadedCount = 0;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // true addresses the snoring bar set and false the grinding set, as updateGraphSelection
        // shows. -1 clears the selection.
        graph.setSelectedKey(-1L, true);
        graph.setSelectedKey(-1L, false);
        navigator.goToNext();
    }

    private void onPreviousRecordingClicked(View view) {
        loadedCount = 0;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        graph.setSelectedKey(-1L, true);
        graph.setSelectedKey(-1L, false);
        navigator.goToPrevious();
    }

    /**
     * Opens the verification screen for the current verification type. A finished last
     * verification gets a new one appended; an unfinished one with progress prompts continue or
     * start new; anything else opens as it is.
     */
    private void onVerifyClicked(final View view) {
        if (!clickLocked) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            // getVerifications never returns an empty list. With no stored rows it returns a
            // single unsaved summary built from all samples.
            final List<SleepSummary> summaries = getVerifications();
            // Rows are read in ascending _id order, so the last summary is the newest
            // verification.
            final SleepSummary lastSummary = summaries.get(summaries.size() - 1);
            if (lastSummary.isComplete()) {
                // Verification complete: start a new one on top of the previous ones
                SleepSummary newSummary;

                // The new summary has id -1, is not yet stored and lists every sample of the
                // chosen type as an unverified segment.
                if (verificationType == 1) {
                    newSummary = new SleepSummary(-1, recordingId, -1,
                            0L, buildVerificationFiles(snoringSamples),
                            0,
                            false, 0);
                } else if (verificationType == 0) {
                    newSummary = new SleepSummary(-1, recordingId, -1,
                            0L, buildVerificationFiles(grindingSamples),
                            0,
                            false, 0);
                } else {
                    newSummary = null;
                }

                // Appended after the finished ones, so the verification screen receives the
                // history followed by the new round.
                summaries.add(newSummary);

                // Reads the duration and scores from recording, so it relies on the record being
                // loaded.
                final Fragment f = FragmentVerification.newInstance(summaries, recording.getDuration(), recording.getSnoringScore(), recording.getGrindingScore(), verificationType);
                // Request code 0 makes onActivityResult restart the snoring and recording loaders
                // and refresh the verified score.
                f.setTargetFragment(RecordingDetailsFragment.this, 0);
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                        R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,
                        R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom).addToBackStack(null).add(R.id.main_container, f, "fragment_verification").commit();
            } else {
                // Verification incomplete: Ask if verification should be continued
                if (lastSummary.getNumberOfFilesVerified() != 0 && lastSummary.getSegments() != null) {
                    // Progress text, for example 3 verified files out of 10 segments gives "3/10".
                    final String score = String.valueOf(lastSummary.getNumberOfFilesVerified()) + "/" + (lastSummary.getSegments() != null ? lastSummary.getSegments().size() : 0);
                    // The positive button (continue) matches no case and opens the screen with the
                    // list unchanged. The negative button first replaces the unfinished
                    // verification.
                    final DialogInterface.OnClickListener listener = (dialog, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Discard the unfinished verification and start a new one
                                SleepSummary newSummary;

                                // The unfinished summary is removed from the list and its stored
                                // verification row is deleted, followed by each of its
                                // verification sample rows by segment id.
                                summaries.remove(lastSummary);

                                final ContentProviderOperation op = ContentProviderOperation.newDelete(
                                        VerificationsAuthority.itemUri(VerificationsAuthority.getVerificationsAuthority(getContext()), lastSummary.getSessionId()))
                                        .build();
                                CPOExecutor.execute(getContext(), operationToken, VerificationsAuthority.getVerificationsAuthority(getContext()), op);

                                if (lastSummary.getSegments() != null) {
                                    for (SleepSegment segment : lastSummary.getSegments()) {
                                        final ContentProviderOperation segmentOp = ContentProviderOperation.newDelete(
                                                VerificationSamplesAuthority.itemUri(VerificationSamplesAuthority.getVerificationSamplesAuthority(getContext()), segment.getId()))
                                                .build();
                                        CPOExecutor.execute(getContext(), operationToken, VerificationSamplesAuthority.getVerificationSamplesAuthority(getContext()), segmentOp);
                                    }
                                }

                                if (verificationType == 1) {
                                    newSummary = new SleepSummary(-1, recordingId, -1,
                                            0L, buildVerificationFiles(snoringSamples),
                                            0,
                                            false, 0);
                                } else if (verificationType == 0) {
                                    newSummary = new SleepSummary(-1, recordingId, -1,
                                            buildVerificationFiles(grindingSamples),
                                            0,
                                            false, 0);
                                } else {
                                    newSummary = null;
                                }

                                summaries.add(newSummary);
                                break;
                            }
                            default:
                                break;
                        }
                        // Both buttons end here, so the screen opens with either the kept or the
                        // replaced last summary.
                        final Fragment f = FragmentVerification.newInstance(summaries, recording.getDuration(), recording.getSnoringScore(), recording.getGrindingScore(), verificationType);
                        f.setTargetFragment(RecordingDetailsFragment.this, 0);
                        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                                R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,
                                R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom).addToBackStack(null).add(R.id.main_container, f, "fragment_verification").commit();
                    };
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                    // The prompt cannot be cancelled, so the user must choose continue or start
                    // new.
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.ptext_verification_continue_verification, score))
                            .setPositiveButton(R.string.text_verification_continue, listener)
                            .setNegativeButton(R.string.text_verification_start_new, listener).show();
                } else {
                    final Fragment f = FragmentVerification.newInstance(summaries, recording.getDuration(), recording.getSnoringScore(), recording.getGrindingScore(), verificationType);
                    f.setTargetFragment(RecordingDetailsFragment.this, 0);
                    getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                            R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,
                            R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom).addToBackStack(null).add(R.id.main_container, f, "fragment_verification").commit();
                }
            }
            // Ignore further clicks for a short while
            clickLocked = true;
            // The Handler is created on the UI thread, so the lock is released on that thread
            // three seconds later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickLocked = false;
                }
            }, 3000L);
        }
    }

    /**
     * Same flow as the factor picker, with the remedy tables, withRemedyOrFactor(1) and request
     * code 2.
     */
    private void onRemediesClicked(final View v) {
        long[] selectedRemedies = null;
        if (remedyIds != null) {
            selectedRemedies = new long[remedyIds.size()];
            for (int i = 0; i < remedyIds.size(); i++) {
                selectedRemedies[i] = remedyIds.get(i);
            }
        }
        final Bundle args = new DbViewerFragment.ArgumentsBuilder(RemediesContract.authorityUri(RemediesContract.getAuthority(getActivity())), RemediesContract.authorityUri(RemediesContract.getAuthority(getActivity())))
                .withColumnTitle("remedy").withAddButtonTitle(getString(R.string.text_add_remedy))
                .withSelectedIds(selectedRemedies).withRemedyOrFactor(1)
                .withEmptyText(getString(R.string.text_no_remedies))
                .withSubtitle(getString(R.string.hint_set_remedies)).build();
        final Fragment f = DbViewerFragment.newInstance(getActivity(), args);
        // Request code 2 routes the picker result to the remedy branch of onActivityResult.
        f.setTargetFragment(RecordingDetailsFragment.this, 2);
        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom,
                R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom).addToBackStack(null).add(R.id.main_container, f, "fragment_on_top").commit();
    }

    private void onDeleteClicked(final View v) {
        showDeleteRecordingDialog();
    }

    /**
     * Binds to the recorder service and starts the loaders once the activity exists, because both
     * need the activity as context.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hardware volume keys control the music stream, which is the stream the sample player
        // uses.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected then registers
        // serviceCallback, and onDestroy unbinds only when the connection was made.
        getActivity().bindService(RecorderService.createServiceIntent(getActivity()), this, Context.BIND_AUTO_CREATE);
        final int[] loaderIds = {recordingLoaderId, factorsLoaderId, remediesLoaderId, grindingLoaderId, snoringLoaderId};
        for (int loaderId : loaderIds) {
            // Checked inside the loop, so each loader is initialised only while the manager
            // reports no running loaders.
            if (!getLoaderManager().hasRunningLoaders()) {
                getLoaderManager().initLoader(loaderId, null, this);
            }
        }
    }

    /**
     * Returns the sample at currentSampleIndex in the list for the current type, or null when no
     * type is chosen. The index must be within that list.
     */
    public RecordingBase getCurrentSample() {
        if (currentSampleType == 0) {
            return grindingSamples.get(currentSampleIndex);
        } else if (currentSampleType == 1) {
            return snoringSamples.get(currentSampleIndex);
        }
        return null;
    }

    /**
     * Raw List so callers can remove or set entries by index; null when no type is chosen.
     */
    public List getCurrentSamples() {
        if (currentSampleType == 0) {
            return grindingSamples;
        } else if (currentSampleType == 1) {
            return snoringSamples;
        }
        return null;
    }

    /**
     * Returns the host activity, so code here that uses getContext gets null once the fragment is
     * detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * Releases the player, so coming back does not resume playback and the next play click starts
     * the sample from the beginning.
     */
    @Override
    public void onPause() {
        // Stop any current audio playback
        stopPlayback();
        super.onPause();
    }

    /**
     * Clears loaded state, releases the player, cancels waveform work, unregisters from the
     * service and then notifies a target fragment.
     */
    @Override
    public void onDestroy() {
        // With null, loadFactors and loadRemedies close their cursors and clear the ids, while
        // loadRecording and the two sample loaders keep their current values.
        loadRecording(null);
        loadFactors(null);
        loadRemedies(null);
        loadSnoringSamples(null);
        loadGrindingSamples(null);

        // Stop and release any MediaPlayer
        stopPlayback();

        // Cancel any pending waveform rendering
        cancelWaveTasks();

        // Unbind from service
        if (recorderService != null) {
            try {
                // The listener is removed before unbinding, while the binder can still be used.
                recorderService.unregisterListener(serviceCallback);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            // Unbinds only when the service was connected, since recorderService is set only in
            // onServiceConnected.
            getActivity().unbindService(this);
        }

        // A target fragment, if one was set, gets request code 0 with RESULT_CANCELED and no data.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(0, Activity.RESULT_CANCELED, null);
        }

        super.onDestroy();
    }

    /**
     * Re-reads the recording id from the arguments on every call, so restarted loaders follow the
     * recording set by the navigator.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The field is updated here as well, so queries made elsewhere use the same id as the
        // loaders.
        recordingId = getArguments().getLong(RECORDING_ID_KEY);
        if (id == recordingLoaderId) {
            // Runs a synchronous query for all recording ids on the calling thread and can only
            // set the oldest and newest flags to true.
            checkFirstLastRecording(recordingId);
            // A null projection loads every column, which SleepSessionRecord.fromCursor reads.
            return new CursorLoader(getActivity(), RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority(getActivity()), recordingId),
                    null, null, null, null);
        } else if (id == factorsLoaderId) {
            return new CursorLoader(getActivity(), RecordingsFactorsAuthority.authorityUri(
                    RecordingsFactorsAuthority.getRecordingsFactorsAuthority(getActivity())),
                    null, "recording_id=" + recordingId, null, null);
        } else if (id == remediesLoaderId) {
            return new CursorLoader(getActivity(), RecordingsRemediesContract.authorityUri(RecordingsRemediesContract.getAuthority(getActivity())),
                    null, "recording_id=" + recordingId, null, null);
        } else if (id == grindingLoaderId) {
            // Ascending creation time makes list order chronological. The slot walks in
            // buildSnoringBars and buildGrindingBars only move forward, so they need this order.
            final String selectionCrit = "recording_id=" + recordingId;
            return new CursorLoader(getActivity(), GrindingFilesAuthority.authorityUri(
                    GrindingFilesAuthority.getGrindingFilesAuthority(getActivity())),
                    null,
                    selectionCrit,
                    null,
                    "_date_created ASC");
        } else if (id == snoringLoaderId) {
            final String selectionCrit = "recording_id=" + recordingId;
            return new CursorLoader(getActivity(), SnoringFilesContract.authorityUri(
                    SnoringFilesContract.getAuthority(getActivity())),
                    null,
                    selectionCrit,
                    null,
                    "_date_created ASC");
        } else {
            // An unknown id gets no loader.
            return null;
        }
    }

    /**
     * Stores the data for the loader that delivered and rebuilds only the part of the UI that
     * depends on it.
     */
    public void onLoaderDataLoaded(final Loader<Cursor> loader, final Cursor cursor) {
        // The recording, grinding and snoring loaders must all have delivered before the UI is built
        if (loader.getId() == recordingLoaderId) {
            // The recording branch checks for at least 3 and the sample branches for exactly 3.
            // After the first build, a reload of the record alone, which brings the count to 4 or
            // more, still rebuilds the UI, while later sample reloads do not.
            loadRecording(cursor);
            loadedCount++;
            if (loadedCount >= 3) {
                updateRecordingUi();
            }
        } else if (loader.getId() == factorsLoaderId) {
            // Factor and remedy texts refresh at once and do not count towards loadedCount.
            loadFactors(cursor);
            updateFactorsText();
        } else if (loader.getId() == remediesLoaderId) {
            loadRemedies(cursor);
            updateRemediesText();
        } else if (loader.getId() == grindingLoaderId) {
            loadGrindingSamples(cursor);
            // Records whether this delivery contained any grinding samples, for the
            // empty-recording text.
            if (grindingSamples != null && grindingSamples.size() != 0) {
                hasGrindingSamples = 1;
            } else {
                hasGrindingSamples = 0;
            }
            loadedCount++;
            if (loadedCount == 3) {
                updateRecordingUi();
            }
        } else if (loader.getId() == snoringLoaderId) {
            loadSnoringSamples(cursor);
            if (snoringSamples != null && snoringSamples.size() != 0) {
                hasSnoringSamples = 1;
            } else {
                hasSnoringSamples = 0;
            }
            loadedCount++;
            if (loadedCount == 3) {
                updateRecordingUi();
            }
        }
    }

    /**
     * Releases data for the reset loader. Both sample flags return to unknown whatever loader was
     * reset.
     */
    @Override
    public void onLoaderReset(final Loader loader) {
        // The reset makes the empty-recording text unavailable until both sample loaders deliver
        // again.
        hasSnoringSamples = -1;
        hasGrindingSamples = -1;
        if (loader.getId() == recordingLoaderId) {
            loadRecording(null);
        } else if (loader.getId() == factorsLoaderId) {
            loadFactors(null);
        } else if (loader.getId() == remediesLoaderId) {
            loadRemedies(null);
        } else if (loader.getId() == grindingLoaderId) {
            loadGrindingSamples(null);
        } else if (loader.getId() == snoringLoaderId) {
            loadSnoringSamples(null);
        }
    }

    /**
     * Keeps the binder only when it belongs to the recorder component, then registers the status
     * listener.
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        if (RecorderService.isRecorderComponent(getActivity(), name)) {
            recorderService = IRecorderService.RecorderServiceStub.asInterface(service);
            try {
                recorderService.registerListener(serviceCallback);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Dropping the reference also stops onDestroy from unbinding a service that is no longer
     * connected.
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
        if (RecorderService.isRecorderComponent(getActivity(), name)) {
            recorderService = null;
        }
    }

    /**
     * Rebuilds everything that depends on the record and both sample lists: the recording arrows,
     * hint text, tap events, movement graph, both bar sets, sensitivities, times and the score
     * section of the selected type.
     */
    public void updateRecordingUi() {
        // Show progress indicator
        setLoadingVisible(true);

        // Both flags are true when there is only one recording, so both arrows are hidden.
        if (atNewestRecording && atOldestRecording) {
            nextRecordingButton.setVisibility(View.INVISIBLE);
            previousRecordingButton.setVisibility(View.INVISIBLE);
        } else if (atOldestRecording) {
            previousRecordingButton.setVisibility(View.INVISIBLE);
            nextRecordingButton.setVisibility(View.VISIBLE);
        } else if (atNewestRecording) {
            previousRecordingButton.setVisibility(View.VISIBLE);
            nextRecordingButton.setVisibility(View.INVISIBLE);
        } else {
            previousRecordingButton.setVisibility(View.VISIBLE);
            nextRecordingButton.setVisibility(View.VISIBLE);
        }
        // The empty message needs both sample flags at 0; while either is still -1 the tap hint is
        // shown.
        if (hasGrindingSamples == 0 && hasSnoringSamples == 0) {
            tapFirstText.setText(getString(R.string.text_recording_empty));
            tapFirstText.setGravity(Gravity.CENTER);
        } else {
            tapFirstText.setText(getString(R.string.text_tap_a_bar));
        }
        if (recording == null) {
            // Nothing loaded
            setLoadingVisible(false);
            return;
        }
        // Set recording's info
        if (recording != null) {
            final long start = recording.getDateCreated();
            final long duration = recording.getDuration();
            final String path = recording.getMovementFilePath();
            final String movementArray = recording.getMovementArray();
            final String movementGraphArray = recording.getMovementGraphArray();
            final int sensitivity = recording.getSensitivity();
            final int grindingSensitivity = recording.getGrindingSensitivity();
            // The value is read and discarded; the displayed count comes from the sent-vibrations
            // field.
            recording.getNumberVibrationsReceived();
            vibrationCount = recording.getNumberVibrationsSent();

            // Entries are separated by commas; for example "1<5000,0<9000,12000" yields a snoring
            // event, a grinding event and an untyped one.
            List<String> tapsList = Arrays.asList(recording.getTimesVibration().split(","));
            // Rebuilt from scratch on each call. Empty entries, as from a trailing comma, are
            // skipped.
            tapEvents = new ArrayList<Pair<Integer, String>>();
            if (tapsList != null && tapsList.size() != 0) {
                for (String tap : tapsList) {
                    if (!tap.equals("")) {
                        // Entries are "type<time" or a bare time
                        if (tap.contains("<")) {
                            // The part before "<" must be an integer type, otherwise parseInt
                            // throws.
                            Pair<Integer, String> pair = new Pair<Integer, String>(Integer.parseInt(tap.split("<")[0]), tap.split("<")[1]);
                            tapEvents.add(pair);
                        } else {
                            // Entries without "<" get type 2, which the vibrations dialog shows
                            // without a label.
                            Pair<Integer, String> pair = new Pair<Integer, String>(2, tap);
                            tapEvents.add(pair);
                        }
                    }
                }
            }

            // Sorted by numeric time, so the dialog lists events in order.
            Collections.sort(tapEvents, (left, right) -> compareTapTimes(left, right));

            // Minutes per snoring bar with integer division. An 8-hour recording (28,800,000 ms)
            // with 97 bars gives 28,800,000 / 96 = 300,000 ms, which is 5 minutes; recordings
            // shorter than the bar count give 0, raised to 1.
            long durationMins = duration / (graph.getMaxSamples(true) - 1) / 60000L;
            if (durationMins == 0) durationMins = 1;
            graph.setInterval(durationMins, true);
            // Movement data comes from the stored graph string unless it is "-1". Otherwise it
            // comes from the movement file, which is exported first when it does not exist and the
            // recording is longer than one minute.
            if (!movementGraphArray.equals("-1")) {
                graph.setMovementArrayFromDB(movementGraphArray);
            } else if (path != null && !path.equals("")) {
                // Files are only read for recordings longer than 60,000 ms; shorter ones get no
                // movement data here.
                if (new File(path).exists() && recording.getDuration() > 60000L) {
                    ArrayList<Double> movementValues = readMovementFile(new File(path));
                    graph.setMovementArrayFromFile(movementValues);
                } else if (recording.getDuration() > 60000L) {
                    // Movement statistics were not exported yet, export them now
                    exportMovementStatistics(movementArray, path);
                    // Reads back the file that the export just appended to.
                    ArrayList<Double> movementValues = readMovementFile(new File(path));
                    graph.setMovementArrayFromFile(movementValues);
                }
            }

            // Slot keys have the form yyyyMMddHHmm (month zero-based)
            Calendar endTime = Calendar.getInstance();
            // The last bar starts (bar count - 1) bar widths after the start. With a 22:00 start,
            // 5-minute bars and 97 bars that is 480 minutes later, at 06:00.
            endTime.setTimeInMillis(start);
            endTime.add(Calendar.MINUTE, (int) durationMins * (graph.getMaxSamples(true) - 1));
            // Each field stays below the next multiplier (minute < 100, hour at most 2,300 <
            // 10,000, day at most 310,000 < 1,000,000, month at most 11,000,000 < 100,000,000), so
            // comparing keys as numbers orders the slots by time.
            long lastSampleStart = endTime.get(Calendar.YEAR) * 100000000L
                    + endTime.get(Calendar.MONTH) * 1000000L
                    + endTime.get(Calendar.DAY_OF_MONTH) * 10000L
                    + endTime.get(Calendar.HOUR_OF_DAY) * 100L
                    + endTime.get(Calendar.MINUTE);
            // Stored for findSlotKey, which must walk the same slots the snoring bars use.
            setSnoringInterval(durationMins, lastSampleStart, start);
            // Must run before buildGrindingBars, which reads snoringAmplitudes and
            // amplitudeThreshold as this call leaves them.
            snoringBars = buildSnoringBars(snoringSamples, durationMins, lastSampleStart, start);

            // Recomputed because the grinding bar set may have a different maximum bar count.
            durationMins = duration / (graph.getMaxSamples(false) - 1) / 60000L;
            if (durationMins == 0) durationMins = 1;
            // Integer arithmetic then a cast: for 490 minutes and 97 bars the width is 5, the
            // leftover 490 - 96 × 5 = 10 minutes, giving 10 / 5 = 2. Values below 1 are raised to
            // 1.
            double remainder = (double) ((duration / 60000L - (graph.getMaxSamples(false) - 1) * durationMins) / durationMins);
            if (remainder < 1) remainder = 1;
            double snoringScore = recording.getSnoringScore();

            endTime.setTimeInMillis(start);
            endTime.add(Calendar.MINUTE, (int) durationMins * (graph.getMaxSamples(false) - 1));
            lastSampleStart = endTime.get(Calendar.YEAR) * 100000000L
                    + endTime.get(Calendar.MONTH) * 1000000L
                    + endTime.get(Calendar.DAY_OF_MONTH) * 10000L
                    + endTime.get(Calendar.HOUR_OF_DAY) * 100L
                    + endTime.get(Calendar.MINUTE);
            setGrindingInterval(durationMins, lastSampleStart, start);
            // The leftover ratio is passed as the scale that divides the count of the last
            // grinding bar.
            grindingBars = buildGrindingBars(grindingSamples, durationMins, start, lastSampleStart, remainder);
            final int grindingScore = recording.getGrindingScore();
            final double storedGrindingSamples = recording.getGrindingTotalSamples();
            double grindingTotalSamples;
            // A stored total of 0 or less with a non-negative score falls back to the score; a
            // score of 3 with a total of 0 gives 3.
            if (grindingScore >= 0 && storedGrindingSamples <= 0.0) {
                grindingTotalSamples = grindingScore;
            } else {
                grindingTotalSamples = storedGrindingSamples;
            }
            // Show snoring details
            graph.setSnoreData(snoringBars, snoringScore, (int) Math.round(recording.getSnoringTotalMinutes() / 60000.0), snoringAmplitudeLevel);
            // Show grinding details
            graph.setInterval(durationMins, false);
            // The grinding width was set just before so the graph lays these bars out on their own
            // interval.
            graph.setEventData(grindingBars, grindingTotalSamples);
            // Keeps the highlight only in the bar set of the current sample type and clears it in
            // the other set.
            if (currentSampleType == 0) {
                graph.setSelectedKey(-1L, true);
            } else if (currentSampleType == 1) {
                graph.setSelectedKey(-1L, false);
            }
            // The time axis spans exactly from the start to start plus duration.
            graph.setTimeRange(start, start + duration);
            try {
                // Snoring codes 3, 4 and 5 map to high, medium and low; any other code shows high.
                // A stored 4 therefore reads medium.
                String sensitivityString = getContext().getString(R.string.high);
                switch (sensitivity) {
                    case 3:
                        sensitivityString = getContext().getString(R.string.high);
                        break;
                    case 4:
                        sensitivityString = getContext().getString(R.string.medium);
                        break;
                    case 5:
                        sensitivityString = getContext().getString(R.string.low);
                        break;
                    default:
                        break;
                }
                // Grinding uses codes 2, 3 and 4 for high, medium and low, with high for any other
                // code.
                String grindingSensitivityString = getContext().getString(R.string.high);
                switch (grindingSensitivity) {
                    case 2:
                        grindingSensitivityString = getContext().getString(R.string.high);
                        break;
                    case 3:
                        grindingSensitivityString = getContext().getString(R.string.medium);
                        break;
                    case 4:
                        grindingSensitivityString = getContext().getString(R.string.low);
                        break;
                    default:
                        break;
                }
                snoringSensitivityText.setText(sensitivityString);
                grindingSensitivityText.setText(grindingSensitivityString);
            } catch (IllegalStateException e) {
                // Fragment is no longer attached
            }
        }
        // The spinner is hidden before the text fields are filled and again at the end.
        setLoadingVisible(false);
        // Format date and time of the recording
        timeText.setText(MINUTES_FORMAT.format(new Date(recording.getDateCreated())) + " - " + MINUTES_FORMAT.format(new Date(recording.getDateCreated() + recording.getDuration())));
        // Hours and leftover minutes; 27,000,000 ms is 7 h 30 min and shows "07:30".
        durationText.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toHours(recording.getDuration()),
                TimeUnit.MILLISECONDS.toMinutes(recording.getDuration()) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(recording.getDuration()))));
        // The date line uses TimeFormatter, while the two clock times use MINUTES_FORMAT.
        dateText.setText(TimeFormatter.formatDate(recording.getDateCreated()));
        vibrationsText.setText(Integer.toString(vibrationCount));

        // Set snoring and grinding score
        final int checkedId = radioGroupGrindingSnoring.getCheckedRadioButtonId();
        // Re-applies the checked type so the score and classification reflect the reloaded data.
        // With no button checked neither branch runs.
        if (checkedId == R.id.radio_button_grinding) {
            switchVerificationType(false);
        } else if (checkedId == R.id.radio_button_snoring) {
            switchVerificationType(true);
        }

        setLoadingVisible(false);
    }

    /**
     * Orders tap events by their time string parsed as a long; a non-numeric time throws
     * NumberFormatException.
     */
    private static int compareTapTimes(Pair<Integer, String> left, Pair<Integer, String> right) {
        if (Long.parseLong(left.second) < Long.parseLong(right.second)) {
            return -1;
        } else if (Long.parseLong(left.second) == Long.parseLong(right.second)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Switches the score section and the graph highlight between snoring and grinding and hides
     * the sound bar until the next tap.
     */
    public void switchVerificationType(boolean snoring) {
        verificationType = snoring ? 1 : 0;

        // Playback stops, but the player instance and playingSampleId stay as they are.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // Both selections are cleared, so no bar stays highlighted across the switch.
        graph.setSelectedKey(-1L, true);
        graph.setSelectedKey(-1L, false);
        layoutRecordedSoundBar.setVisibility(View.GONE);
        tapFirstText.setVisibility(View.VISIBLE);
        classificationText.setVisibility(View.VISIBLE);

        if (snoring) {
            // The verify and count rows appear only when this type has samples.
            if (snoringSamples != null && snoringSamples.size() > 0) {
                verifySamplesLayout.setVisibility(View.VISIBLE);
                numberSamplesText.setVisibility(View.VISIBLE);
                verifiedSamplesText.setVisibility(View.VISIBLE);
                numberSamplesText.setText(getResources().getQuantityString(R.plurals.ptext_samples, snoringSamples.size(), snoringSamples.size()));
                // The verified count comes from the newest snoring verification row; 0 when none
                // exists.
                verifiedSamplesText.setText(countVerifiedFiles(1) + "/" + snoringSamples.size() + " " + getString(R.string.text_verified));
            } else {
                verifySamplesLayout.setVisibility(View.GONE);
                numberSamplesText.setVisibility(View.GONE);
                verifiedSamplesText.setVisibility(View.GONE);
            }
            // Kept visible for snoring even without samples, unlike the grinding branch.
            numberSamplesLayout.setVisibility(View.VISIBLE);

            // Set sound bars background for snoring
            graph.setSelectedSet(true);

            String scoreString = "";

            // Thresholds: 0 non, under 5 very light, under 10 light, under 20 medium, under 101
            // heavy. A score of 12 gives a medium snorer; 101 or more matches no branch and shows
            // an empty string.
            if (recording.getSnoringScore() == 0) {
                scoreString = getResources().getString(R.string.non) + " " + getResources().getString(R.string.snorer);
                classificationText.setTextColor(getResources().getColor(R.color.non));
            } else if (recording.getSnoringScore() < 5) {
                scoreString = getResources().getString(R.string.very_light) + " " + getResources().getString(R.string.snorer);
                classificationText.setTextColor(getResources().getColor(R.color.non));
            } else if (recording.getSnoringScore() < 10) {
                scoreString = getResources().getString(R.string.light) + " " + getResources().getString(R.string.snorer);
                classificationText.setTextColor(getResources().getColor(R.color.light));
            } else if (recording.getSnoringScore() < 20) {
                scoreString = getResources().getString(R.string.medium) + " " + getResources().getString(R.string.snorer);
                classificationText.setTextColor(getResources().getColor(R.color.medium));
            } else if (recording.getSnoringScore() < 101) {
                scoreString = getResources().getString(R.string.heavy) + " " + getResources().getString(R.string.snorer);
                classificationText.setTextColor(getResources().getColor(R.color.heavy));
            }

            classificationText.setText(scoreString);
            // The snoring score is shown rounded with a percent sign; the grinding score has none.
            scoreText.setText(String.format("%d%%", Math.round(recording.getSnoringScore())));
            scoreHeader.setText(getString(R.string.text_snoring_score_with_points));
            verifiedScoreHeader.setText(getString(R.string.text_snoring_score_with_points));

            // Average of all completed snoring verifications, or -1 when there are none, which
            // hides the verified score.
            int verifiedScore = getSnoringScore();
            if (verifiedScore != -1) {
                verifiedScoreHeader.setVisibility(View.VISIBLE);
                verifiedScoreText.setVisibility(View.VISIBLE);
                verifiedScoreText.setText(String.valueOf(verifiedScore) + "%");
            } else {
                verifiedScoreHeader.setVisibility(View.GONE);
                verifiedScoreText.setVisibility(View.GONE);
            }
        } else if (!snoring) {
            // With no grinding samples the verify and count layouts are both hidden.
            if (grindingSamples != null && grindingSamples.size() > 0) {
                verifySamplesLayout.setVisibility(View.VISIBLE);
                numberSamplesLayout.setVisibility(View.VISIBLE);
                numberSamplesText.setVisibility(View.VISIBLE);
                verifiedSamplesText.setVisibility(View.VISIBLE);
                numberSamplesText.setText(getResources().getQuantityString(R.plurals.ptext_samples, grindingSamples.size(), grindingSamples.size()));
                verifiedSamplesText.setText(countVerifiedFiles(0) + "/" + grindingSamples.size() + " " + getString(R.string.text_verified));
            } else {
                verifySamplesLayout.setVisibility(View.GONE);
                numberSamplesLayout.setVisibility(View.GONE);
            }

            // Set sound bars background for grinding
            graph.setSelectedSet(false);

            // The grinding score is shown as a plain rounded number.
            scoreText.setText(String.format("%d", Math.round(recording.getGrindingScore())));

            scoreHeader.setText(getString(R.string.text_grinding_score_with_points));
            verifiedScoreHeader.setText(getString(R.string.text_grinding_score_with_points));

            // Average of completed grinding verifications; -1 hides the row.
            int verifiedScore = getGrindingScore();
            if (verifiedScore != -1) {
                verifiedScoreHeader.setVisibility(View.VISIBLE);
                verifiedScoreText.setVisibility(View.VISIBLE);
                verifiedScoreText.setText(String.valueOf(verifiedScore));
            } else {
                verifiedScoreHeader.setVisibility(View.GONE);
                verifiedScoreText.setVisibility(View.GONE);
            }

            // Set grinding classification
            if (recording.getGrindingScore() == -1) {
                // -1 hides the classification. 0 is non, 1 light, 2 and 3 medium, 4 and up heavy,
                // so a score of 3 reads medium grinder; other negative values leave the previous
                // text.
                classificationText.setVisibility(View.GONE);
            } else if (recording.getGrindingScore() == 0) {
                classificationText.setTextColor(getResources().getColor(R.color.non));
                classificationText.setText(getResources().getString(R.string.non) + " " + getResources().getString(R.string.grinder));
            } else if (recording.getGrindingScore() < 2) {
                classificationText.setTextColor(getResources().getColor(R.color.light));
                classificationText.setText(getResources().getString(R.string.light) + " " + getResources().getString(R.string.grinder));
            } else if (recording.getGrindingScore() < 4) {
                classificationText.setTextColor(getResources().getColor(R.color.medium));
                classificationText.setText(getResources().getString(R.string.medium) + " " + getResources().getString(R.string.grinder));
            } else if (recording.getGrindingScore() >= 4) {
                classificationText.setTextColor(getResources().getColor(R.color.heavy));
                classificationText.setText(getResources().getString(R.string.heavy) + " " + getResources().getString(R.string.grinder));
            }
        }
    }

    /**
     * Reads one number per line. Since exportMovementStatistics writes its area percentage and
     * peak lines before the per-minute values, those two numbers also lead the returned list.
     */
    public ArrayList<Double> readMovementFile(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            final ArrayList<Double> values = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; ) {
                // Whitespace is removed and a decimal comma becomes a point, so " 1,5" parses as
                // 1.5.
                if (line.contains(" "))
                    line = line.replaceAll("\\s", "");
                if (line.contains(","))
                    line = line.replaceAll(",", ".");
                try {
                    // Lines that still fail to parse are skipped rather than ending the read.
                    values.add(Double.parseDouble(line));
                } catch (NumberFormatException e) {
                    // Skip lines that are not numbers
                }
            }
            return values;
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException yields null, which goes to the graph unchanged.
            return null;
        }
    }

    /**
     * Steps back one navigable sample, maps its time to a slot key, then clicks play so the new
     * sample starts, and refreshes the graph highlight and arrows.
     */
    public void previousSample(boolean keepCurrent) {
        // The index can never fall below the first navigable sample, because previousSampleIndex
        // stops at position 0.
        currentSampleIndex = previousSampleIndex();
        if (currentSampleIndex < 0) {
            currentSampleIndex = 0;
        }
        final List samples = getCurrentSamples();
        long sampleTime = -1L;
        if (samples != null) {
            // Clamps to the list bounds in case the list changed after a deletion.
            if (currentSampleIndex >= samples.size()) {
                currentSampleIndex = samples.size() - 1;
            }
            if (currentSampleIndex < 0) {
                currentSampleIndex = 0;
            }
            sampleTime = getCurrentSample().getDateCreated();
        }
        // Detach then pause so the old progress stops before the play click loads the new sample.
        playbackHandler.detach();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        waveView.setProgress(0.0F);
        // Bars are keyed by slot, so the sample's creation time (getDateCreated) is mapped back to its
        // slot key for highlighting.
        selectedSlotKey = findSlotKey(sampleTime);
        // Keeps lastSelectedSlot in step with the slot the current sample falls into.
        if (selectedSlotKey != lastSelectedSlot) {
            lastSelectedSlot = selectedSlotKey;
        }
        // The play handler runs synchronously. Because the new sample's id differs from
        // playingSampleId, it releases the old player and starts the new sample.
        playButton.performClick();
        updateGraphSelection();
        updateNavigationArrows();
    }

    /**
     * Advances one navigable sample and plays it. With keepCurrent true the position is kept and
     * play is not clicked, so only the highlight and arrows are refreshed.
     */
    public void nextSample(boolean keepCurrent) {
        // Returns a sample index, not a position in the navigable list.
        currentSampleIndex = nextSampleIndex(keepCurrent);
        final List samples = getCurrentSamples();
        boolean startPlaying = true;
        // An index past the end is clamped to the last sample and playback is not started.
        if (samples != null && currentSampleIndex >= samples.size()) {
            currentSampleIndex = samples.size() - 1;
            startPlaying = false;
        }
        playbackHandler.detach();
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        waveView.setProgress(0.0F);
        // With an empty list, -1 goes to findSlotKey, which returns the last slot.
        selectedSlotKey = findSlotKey(samples != null && samples.size() > 0 ? getCurrentSample().getDateCreated() : -1L);
        if (selectedSlotKey != lastSelectedSlot) {
            lastSelectedSlot = selectedSlotKey;
        }
        // Play is clicked only when the index really moved forward and keepCurrent is false.
        if (startPlaying && !keepCurrent) {
            playButton.performClick();
        }
        updateGraphSelection();
        updateNavigationArrows();
    }

    /**
     * Moves the position in the current type's navigable list forward by one, unless it is at the
     * end or keepCurrent is set, and returns the sample index stored there. The list must not be
     * empty.
     */
    public int nextSampleIndex(boolean keepCurrent) {
        if (currentSampleType == 0) {
            // For grindingIndices [0, 1, 3] at position 1, the position becomes 2 and sample index
            // 3 is returned.
            if (grindingIndex < grindingIndices.size() - 1 && !keepCurrent) {
                grindingIndex++;
            }
            // Clamping covers a position left at -1 by a deletion, or one past a list that shrank.
            if (grindingIndex >= grindingIndices.size()) {
                grindingIndex = grindingIndices.size() - 1;
            }
            if (grindingIndex < 0) {
                grindingIndex = 0;
            }
            return grindingIndices.get(grindingIndex);
        }
        if (currentSampleType == 1) {
            if (snoringIndex < snoringIndices.size() - 1 && !keepCurrent) {
                snoringIndex++;
            }
            if (snoringIndex >= snoringIndices.size()) {
                snoringIndex = snoringIndices.size() - 1;
            }
            if (snoringIndex < 0) {
                snoringIndex = 0;
            }
            return snoringIndices.get(snoringIndex);
        }
        // With no type chosen, index 0 is returned.
        return 0;
    }

    /**
     * Moves the position back by one unless it is already 0 and returns the sample index stored
     * there. The position must lie within the list.
     */
    public int previousSampleIndex() {
        if (currentSampleType == 0) {
            if (grindingIndex > 0) {
                grindingIndex = grindingIndex - 1;
            }
            // No upper clamp here; the position must still fit the list.
            return grindingIndices.get(grindingIndex);
        }
        if (currentSampleType == 1) {
            if (snoringIndex > 0) {
                snoringIndex = snoringIndex - 1;
            }
            return snoringIndices.get(snoringIndex);
        }
        return 0;
    }

    /**
     * Shows the current sample in the sound bar: waveform, seek-on-tap, name, time, duration, play
     * state and favourite star. A missing name is generated and written back to its files table.
     */
    public void updateCurrentSampleUi() {
        final RecordingBase currentSample = getCurrentSample();
        if (currentSample == null) {
            return;
        }
        final long sampleId = currentSample.getId();
        final long sampleTime = currentSample.getDateCreated();
        final long duration = currentSample.getTotalDuration();
        int state = currentSample.getFavorite();
        final String wavePath = currentSample.getWaveformFilePath();
        String title;
        // Only snoring rows carry a stored name. Grinding titles start as null and are always
        // generated below.
        if (currentSampleType == 1) {
            title = currentSample.getSampleName();
        } else {
            title = null;
        }

        // The cache is chosen by type and looked up by row id.
        Bitmap wave;
        if (currentSampleType == 1) {
            wave = snoringWaveCache.get(sampleId);
        } else if (currentSampleType == 0) {
            wave = grindingWaveCache.get(sampleId);
        } else {
            wave = null;
        }
        if (wave != null) {
            // Use already rendered waveform
            waveView.setBitmapWaveform(wave);
        } else if (!TextUtils.isEmpty(wavePath)) {
            // Attach to a running rendering task or start a new one
            WaveformLoadTask task = waveTasks.get(sampleId);
            // Reattaching makes the running task deliver its bitmap to this view, since it draws
            // only into the view whose tag it holds.
            if (task != null) {
                task.attachView(waveView);
            } else {
                // The constructor registers the task in waveTasks before it starts.
                new WaveformLoadTask(sampleId, waveView).execute(wavePath);
            }
        }

        // The listener is replaced on each call, so taps always seek the player that is current.
        waveView.setTapChangedListener(new AudioWaveView.OnTapChangedListener() {
            @Override
            public void onTap(float percentage) {
                if (mediaPlayer != null) {
                    // The percentage is truncated, so a tap at 37.8% of a 12,000 ms sample seeks
                    // to 37 × 12,000 / 100 = 4,440 ms.
                    int percentageAsInt = (int) percentage;
                    mediaPlayer.seekTo(percentageAsInt * mediaPlayer.getDuration() / 100);
                    // An immediate progress update; it is ignored when the poller has been
                    // detached.
                    playbackHandler.sendEmptyMessage(0);
                    updateCurrentSampleUi();
                }
            }
        });

        // The bar is shown as selected only while the current sample is the one loaded in the
        // player.
        layoutRecordedSoundBar.setSelected(playingSampleId == sampleId);
        if (currentSampleType == 1 && title == null) {
            // The lowest snoring row id is found once and kept for naming.
            if (firstSnoringId == -1) {
                if (snoringSamples != null && snoringSamples.size() > 0) {
                    firstSnoringId = snoringSamples.get(0).getId();
                    for (RecordingBase r : snoringSamples) {
                        if (r.getId() < firstSnoringId) firstSnoringId = r.getId();
                    }
                }
            }
            // Store a generated sample name
            long sampleNumber = sampleId - firstSnoringId;
            // With row ids from 40 and a current id of 43, the title becomes "Sample 3".
            title = getString(R.string.text_sample) + " " + sampleNumber;

            final ContentValues values = new ContentValues();
            values.put("sample_name", title);
            // Written synchronously on the calling thread. The in-memory sample keeps a null name,
            // so the name is generated and written again until the list is reloaded.
            getContext().getContentResolver().update(SnoringFilesContract.itemUri(SnoringFilesContract.getAuthority(getContext()), sampleId), values, null, null);
        } else if (currentSampleType == 0 && title == null) {
            if (firstGrindingId == -1) {
                if (grindingSamples != null && grindingSamples.size() > 0) {
                    firstGrindingId = grindingSamples.get(0).getId();
                    for (RecordingBase r : grindingSamples) {
                        if (r.getId() < firstGrindingId) firstGrindingId = r.getId();
                    }
                }
            }
            // Grinding names follow the same scheme from the lowest grinding row id and are
            // written on every call, since the title always starts as null.
            long sampleNumber = sampleId - firstGrindingId;
            title = getString(R.string.text_sample) + " " + sampleNumber;

            final ContentValues values = new ContentValues();
            values.put("sample_name", title);
            getContext().getContentResolver().update(GrindingFilesAuthority.itemUri(GrindingFilesAuthority.getGrindingFilesAuthority(getContext()), sampleId), values, null, null);
        }
        sampleNameText.setText(title);
        sampleTimeText.setText(SECONDS_FORMAT.format(new Date(sampleTime)));

        // Milliseconds become whole seconds, so 75,000 ms shows "01:15".
        sampleDurationText.setText(DateUtils.formatElapsedTime(duration / 1000L));
        // Progress is live only when this sample is the one loaded in an existing player.
        final boolean showPause = (playingSampleId == sampleId && mediaPlayer != null);
        if (showPause) {
            try {
                mediaPlayer.isPlaying();
            } catch (Throwable t) {
                // Ignore
            }
        }
        // Attaching restarts polling from the player's position; otherwise the progress is reset
        // to the start.
        if (showPause) {
            playbackHandler.attach(mediaPlayer, waveView);
        } else {
            waveView.setProgress(0.0F);
        }
        favouriteButton.setImageResource(state == 1 ? R.drawable.ic_small_color_action_star_blue_selected
                : R.drawable.ic_small_color_action_star_blue);
    }

    /**
     * Joins the names of all linked factors with ", ". The group is shown and its header set only
     * when there is at least one row.
     */
    private void updateFactorsText() {
        if (factorsCursor != null && !factorsCursor.isClosed() && factorsCursor.moveToFirst()) {
            final StringBuilder nameList = new StringBuilder();
            do {
                if (nameList.length() > 0) {
                    nameList.append(", ");
                }
                // Get predefined factor or custom name
                String[] factors = getContext().getResources().getStringArray(R.array.predefined_factors);
                // A factor id that is 0 or less would index before the start of the predefined
                // array.
                long factorId = factorsCursor.getLong(factorsCursor.getColumnIndex("factor_id"));
                // Ids up to the array length are 1-based indexes into predefined_factors. With 10
                // entries, id 3 shows the entry at index 2, and ids from 11 up show the stored
                // factor name.
                if (factorId <= factors.length) {
                    nameList.append(factors[(int) factorId - 1]);
                } else {
                    nameList.append(factorsCursor.getString(factorsCursor.getColumnIndex("factor")));
                }
            } while (factorsCursor.moveToNext());
            // Without rows, only the text is cleared and the group's visibility is left as it was.
            factorsText.setText(nameList);
            factorsGroup.setVisibility(View.VISIBLE);
            factorsHeader.setText(R.string.factors);
            return;
        }
        factorsText.setText(null);
    }

    /**
     * Same scheme as factors: ids up to the array length select predefined remedies by 1-based
     * index, and higher ids show the stored remedy name.
     */
    private void updateRemediesText() {
        if (remediesCursor != null && !remediesCursor.isClosed() && remediesCursor.moveToFirst()) {
            final StringBuilder nameList = new StringBuilder();
            do {
                if (nameList.length() > 0) {
                    nameList.append(", ");
                }
                // Get predefined remedy or custom name
                String[] remedies = getContext().getResources().getStringArray(R.array.predefined_remedies);
                // remedy_id decides between the predefined list and the stored name.
                long remedyId = remediesCursor.getLong(remediesCursor.getColumnIndex("remedy_id"));
                if (remedyId <= remedies.length) {
                    nameList.append(remedies[(int) remedyId - 1]);
                } else {
                    nameList.append(remediesCursor.getString(remediesCursor.getColumnIndex("remedy")));
                }
            } while (remediesCursor.moveToNext());
            remediesText.setText(nameList);
            remediesGroup.setVisibility(View.VISIBLE);
            remediesHeader.setText(R.string.remedies);
            return;
        }
        remediesText.setText(null);
    }

    /**
     * A null or closed cursor leaves the previous record in place.
     */
    private void loadRecording(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            recording = SleepSessionRecord.fromCursor(cursor);
        }
    }

    /**
     * Takes over the cursor for later reads and closes the one it replaces.
     */
    private void loadFactors(final Cursor cursor) {
        if (factorsCursor != null) {
            // The old cursor is closed before the reference is replaced.
            factorsCursor.close();
        }
        factorsCursor = cursor;
        // Ids are collected in cursor order; an empty cursor sets them to null.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            factorIds = new ArrayList<>(cursor.getCount());
            do {
                long factorId = cursor.getLong(cursor.getColumnIndex("factor_id"));
                factorIds.add(factorId);
            } while (cursor.moveToNext());
        } else {
            factorIds = null;
        }
    }

    /**
     * Builds the snoring list and closes the cursor afterwards. A null or closed cursor changes
     * nothing; an empty one sets the list to null.
     */
    private void loadSnoringSamples(final Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            if (cursor != null && cursor.moveToFirst()) {
                snoringSamples = new ArrayList<>(cursor.getCount());
                do {
                    final ScoredRecording item = new ScoredRecording();
                    // Every sampleId, cache key and item URI in this class is the row _id, read
                    // back through getId().
                    item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    // The creation time is stored as text and parsed; a non-numeric value throws
                    // NumberFormatException.
                    item.setDateCreated(Long.parseLong(cursor.getString(cursor.getColumnIndex("_date_created"))));
                    item.setRecordingId(cursor.getLong(cursor.getColumnIndex("recording_id")));
                    item.setTotalDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                    item.setAssessment(cursor.getDouble(cursor.getColumnIndex("assessment")));
                    item.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                    item.setWaveformFilePath(cursor.getString(cursor.getColumnIndex("waveform_file_path")));
                    item.setSampleName(cursor.getString(cursor.getColumnIndex("sample_name")));
                    item.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    item.setMemorySize(cursor.getInt(cursor.getColumnIndex("memory_size")));
                    // The average amplitude becomes the sample's score in buildSnoringBars, and
                    // the event count feeds the event limit there.
                    item.setAverageAmplitude(cursor.getDouble(cursor.getColumnIndex("average_amplitude")));
                    item.setNumberOfEvents(cursor.getInt(cursor.getColumnIndex("number_events")));
                    snoringSamples.add(item);
                } while (cursor.moveToNext());
            } else {
                snoringSamples = null;
            }
            if (cursor != null) {
                // The cursor is closed here, so the list is the only copy of this data.
                cursor.close();
            }
        }
    }

    private void loadGrindingSamples(final Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            if (cursor != null && cursor.moveToFirst()) {
                grindingSamples = new ArrayList<>(cursor.getCount());
                do {
                    final IndexedRecording item = new IndexedRecording();
                    // Grinding rows are read as snoring rows are. The differences are that
                    // underlying_events is read and sample_name is not.
                    // updateCurrentSampleUi never takes a grinding title from the row, so grinding
                    // titles are always generated there.
                    item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    item.setDateCreated(Long.parseLong(cursor.getString(cursor.getColumnIndex("_date_created"))));
                    item.setRecordingId(cursor.getLong(cursor.getColumnIndex("recording_id")));
                    item.setTotalDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                    item.setAssessment(cursor.getDouble(cursor.getColumnIndex("assessment")));
                    item.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                    item.setWaveformFilePath(cursor.getString(cursor.getColumnIndex("waveform_file_path")));
                    item.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                    item.setMemorySize(cursor.getInt(cursor.getColumnIndex("memory_size")));
                    // Only grinding rows provide underlying_events.
                    item.setUnderlyingEvents(cursor.getInt(cursor.getColumnIndex("underlying_events")));
                    grindingSamples.add(item);
                } while (cursor.moveToNext());
            } else {
                grindingSamples = null;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same ownership rule as loadFactors: the cursor is kept for later reads and the one it
     * replaces is closed.
     */
    private void loadRemedies(final Cursor cursor) {
        if (remediesCursor != null) {
            remediesCursor.close();
        }
        remediesCursor = cursor;
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            remedyIds = new ArrayList<>(cursor.getCount());
            do {
                long remedyId = cursor.getLong(cursor.getColumnIndex("remedy_id"));
                remedyIds.add(remedyId);
            } while (cursor.moveToNext());
        } else {
            remedyIds = null;
        }
    }

    /**
     * Places each snoring sample in a bar slot of intervalMinutes minutes from start, then sets
     * each bar to the average of its up to three loudest samples. Also fills snoringSlots,
     * snoringIndices and snoringAmplitudeLevel, and returns null with no samples.
     */
    private LongSparseArray<Pair<Double, Boolean>> buildSnoringBars(List<RecordingBase> samples,
            long intervalMinutes, long lastSlotKey, long start) {
        // A fresh, empty map for every build.
        snoringAmplitudes = new LongSparseArray<>();
        final FragmentActivity activity = getActivity();
        // Only its maxKey and get are used, as a cap on the event value.
        final IntPairMap eventLimits = new IntPairMap(activity);
        final LongSparseArray slotAmplitudes = new LongSparseArray<>();
        LongSparseArray bars;
        // Null or empty input returns null bars and leaves snoringSlots and the indexes as they
        // were.
        if (samples != null && samples.size() != 0) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            final LongSparseArray slots = new LongSparseArray<>();
            snoringSlots = new LongSparseArray<>();
            // The walk starts with the slot [start, start + interval). slotStart and slotEnd are
            // keys of the same form as the sample keys.
            long slotStart = calendar.get(Calendar.YEAR) * 100000000L + calendar.get(Calendar.MONTH) * 1000000L
                    + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                    + calendar.get(Calendar.MINUTE);
            final int interval = (int) intervalMinutes;
            // From here the calendar holds slotEnd's time, so each further step adds one interval
            // to reach the next end.
            calendar.add(Calendar.MINUTE, interval);
            long slotEnd = calendar.get(Calendar.YEAR) * 100000000L + calendar.get(Calendar.MONTH) * 1000000L
                    + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                    + calendar.get(Calendar.MINUTE);
            bars = new LongSparseArray<>();
            int sampleIndex = 0;
            // The cast needs every entry to be a ScoredRecording, which loadSnoringSamples
            // creates.
            for (RecordingBase sample : samples) {
                final ScoredRecording scored = (ScoredRecording) sample;
                final long sampleTime = scored.getDateCreated();
                final long sampleDuration = scored.getTotalDuration();
                final Calendar sampleCalendar = Calendar.getInstance();
                sampleCalendar.setTimeInMillis(sampleTime);
                long sampleKey = sampleCalendar.get(Calendar.YEAR) * 100000000L + sampleCalendar.get(Calendar.MONTH) * 1000000L
                        + sampleCalendar.get(Calendar.DAY_OF_MONTH) * 10000L + sampleCalendar.get(Calendar.HOUR_OF_DAY) * 100L
                        + sampleCalendar.get(Calendar.MINUTE);
                // Was the wearable triggered for this snoring sample?
                boolean tapped = false;
                if (tapEvents != null) {
                    for (Pair<Integer, String> tap : tapEvents) {
                        // A tap counts only when its type is 1 and its time string equals the
                        // sample's creation time exactly.
                        if (tap.first.intValue() == 1 && tap.second.equals(Long.toString(sampleTime))) {
                            tapped = true;
                            break;
                        }
                    }
                }
                // The same average amplitude serves as both value and peak of the sample.
                final double score = scored.getAverageAmplitude();
                int events = scored.getNumberOfEvents();
                // Three or more events become (duration + 3000 ms) / 1000 / events; 12,000 ms with
                // 5 events gives 15 / 5 = 3.
                if (events >= 3) {
                    events = (int) ((sampleDuration + 3000L) / 1000L / events);
                }
                // Capped at the largest key of eventLimits.
                if (events >= eventLimits.maxKey) {
                    events = eventLimits.maxKey;
                }
                // Advance to the slot that contains the sample
                boolean found = false;
                // The slot position persists across samples and only moves forward, so a sample
                // earlier than the current slot is placed only when the walk reaches the last
                // slot.
                while (!found) {
                    // A sample falls into [slotStart, slotEnd). Once the walk reaches the last
                    // bar, every remaining sample lands there. With 5-minute slots from 22:00, a
                    // sample at 22:13 is placed in the slot starting 22:10.
                    if (sampleKey >= slotStart && sampleKey < slotEnd || slotStart == lastSlotKey) {
                        sampleKey = slotStart;
                        found = true;
                        continue;
                    }
                    // Advances one interval: the old end becomes the new start.
                    calendar.add(Calendar.MINUTE, interval);
                    final long nextSlot = calendar.get(Calendar.YEAR) * 100000000L + calendar.get(Calendar.MONTH) * 1000000L
                            + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                            + calendar.get(Calendar.MINUTE);
                    slotStart = slotEnd;
                    slotEnd = nextSlot;
                }
                final Object eventWeight = eventLimits.get(events);
                if (eventWeight != null) {
                    ((Integer) eventWeight).intValue();
                }
                // Per slot, a map from sample index to (amplitude, peak) plus the slot's tapped
                // flag.
                final Pair slotEntry = (Pair) slots.get(slotStart);
                SparseArray sampleAmplitudes;
                if (slotEntry != null) {
                    sampleAmplitudes = (SparseArray) slotEntry.first;
                } else {
                    sampleAmplitudes = null;
                }
                // Parallel map of the same entries, kept per slot for the averaging pass.
                SparseArray amplitudes = (SparseArray) slotAmplitudes.get(slotStart);
                if (sampleAmplitudes == null) {
                    sampleAmplitudes = new SparseArray<>();
                    amplitudes = new SparseArray<>();
                }
                // Keys are positions in the samples list, and the chosen ones go into
                // snoringSlots.
                sampleAmplitudes.put(sampleIndex, new Pair<>(score, score));
                amplitudes.put(sampleIndex, new Pair<>(score, score));
                boolean slotTapped;
                if (slotEntry != null) {
                    slotTapped = (Boolean) slotEntry.second;
                } else {
                    slotTapped = false;
                }
                // A slot counts as tapped if any of its samples was tapped.
                if (!slotTapped) {
                    slotTapped = tapped;
                }
                slots.put(slotStart, new Pair(sampleAmplitudes, slotTapped));
                slotAmplitudes.put(slotStart, amplitudes);
                sampleIndex++;
            }
            // Each bar is the average of the (up to) three loudest samples of its slot
            double amplitudeSum = 0.0;
            // Slots are visited in ascending key order, which is time order.
            for (int slot = 0; slot <= slots.size() - 1; slot++) {
                final SparseArray sampleAmplitudes = (SparseArray) ((Pair) slots.valueAt(slot)).first;
                final List topSamples = new ArrayList<>();
                // Slots with fewer than three samples average all of them.
                final int count = sampleAmplitudes.size() < 3 ? sampleAmplitudes.size() : 3;
                double peakSum = 0.0;
                double amplitudeTotal = 0.0;
                // Each round takes the largest remaining peak and removes it. Peaks 0.2, 0.9, 0.5
                // and 0.7 give 0.9, 0.7 and 0.5, an average of 0.7.
                for (int n = 0; n < count; n++) {
                    int best = -1;
                    double bestPeak = 0.0;
                    double bestAmplitude = 0.0;
                    for (int k = 0; k <= sampleAmplitudes.size() - 1; k++) {
                        final double peak = (Double) ((Pair) sampleAmplitudes.valueAt(k)).second;
                        // Only peaks above 0 can be chosen. A round that finds none adds 0 to the
                        // sum and removes nothing.
                        if (peak > bestPeak) {
                            best = sampleAmplitudes.keyAt(k);
                            bestAmplitude = (Double) ((Pair) sampleAmplitudes.valueAt(k)).first;
                            bestPeak = peak;
                        }
                    }
                    peakSum += bestPeak;
                    amplitudeTotal += bestAmplitude;
                    if (best != -1) {
                        sampleAmplitudes.remove(best);
                        topSamples.add(best);
                    }
                }
                // Never 0, since a slot exists only once a sample was placed in it.
                final double divisor = count;
                amplitudeSum += amplitudeTotal / divisor;
                // Sorting puts the chosen samples back in time order for navigation within the
                // slot.
                Collections.sort(topSamples);
                final long slotKey = slots.keyAt(slot);
                // The bar height is the average of the chosen peaks.
                final Double average = peakSum / divisor;
                final Object slotTapped = ((Pair) slots.valueAt(slot)).second;
                bars.put(slotKey, new Pair(average, slotTapped));
                snoringSlots.put(slots.keyAt(slot), topSamples);
            }
            // Also flattens the slot lists into snoringIndices in key order.
            setSnoringSlots(snoringSlots);
            amplitudeThreshold = Double.NaN;
            // Twice the mean of the per-slot averages; averages of 0.4 and 0.6 give 0.5 × 2 = 1.0.
            snoringAmplitudeLevel = amplitudeSum / slots.size() * 2.0;
        } else {
            bars = null;
        }
        return bars;
    }

    /**
     * Counts grinding samples per slot on the same kind of forward slot walk. Samples that lie
     * within a loud snoring sample's window are skipped, and the last bar's count is divided by
     * the scale.
     */
    private LongSparseArray<Pair<Integer, Boolean>> buildGrindingBars(List<RecordingBase> samples,
            long intervalMinutes, long start, long lastSlotKey, double scale) {
        LongSparseArray<List> slotSamples;
        LongSparseArray bars;
        // With no samples, the bars and grindingSlots become null and grindingIndices is cleared.
        if (samples != null && samples.size() != 0) {
            bars = new LongSparseArray<>();
            slotSamples = new LongSparseArray<>();
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            long slotStart = calendar.get(Calendar.YEAR) * 100000000L + calendar.get(Calendar.MONTH) * 1000000L
                    + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                    + calendar.get(Calendar.MINUTE);
            final int interval = (int) intervalMinutes;
            calendar.add(Calendar.MINUTE, interval);
            long slotEnd = calendar.get(Calendar.YEAR) * 100000000L + calendar.get(Calendar.MONTH) * 1000000L
                    + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                    + calendar.get(Calendar.MINUTE);
            int sampleIndex = 0;
            // Sample order must be chronological, since the slot position only moves forward.
            for (RecordingBase sample : samples) {
                final long sampleTime = sample.getDateCreated();
                final Calendar sampleCalendar = Calendar.getInstance();
                sampleCalendar.setTimeInMillis(sampleTime);
                final long sampleKey = sampleCalendar.get(Calendar.YEAR) * 100000000L + sampleCalendar.get(Calendar.MONTH) * 1000000L
                        + sampleCalendar.get(Calendar.DAY_OF_MONTH) * 10000L + sampleCalendar.get(Calendar.HOUR_OF_DAY) * 100L
                        + sampleCalendar.get(Calendar.MINUTE);
                // The end is used only in the overlap test against snoring samples.
                final long sampleEnd = sample.getTotalDuration() + sampleTime;
                boolean found = false;
                while (!found) {
                    // Same slot rule as the snoring walk: [slotStart, slotEnd), or the last bar
                    // once the walk reaches it.
                    if (sampleKey >= slotStart && sampleKey < slotEnd || slotStart == lastSlotKey) {
                        // The default pair makes an empty slot start at a count of 0.
                        final int count = (Integer) ((Pair) bars.get(slotStart, new Pair(0, false))).first;
                        final LongSparseArray<SparseArray<Double>> amplitudes = snoringAmplitudes;
                        SparseArray amplitudeArray;
                        // Snoring amplitudes are looked up for the same slot key, so both bar sets
                        // must use matching slot keys.
                        if (amplitudes != null) {
                            amplitudeArray = amplitudes.get(slotStart);
                        } else {
                            amplitudeArray = null;
                        }
                        // Skip grinding samples that overlap a loud snoring sample
                        boolean isGrinding;
                        if (amplitudeArray != null && snoringSamples != null) {
                            isGrinding = true;
                            for (int n = 0; n < amplitudeArray.size(); n++) {
                                // The keys are snoring sample indexes and are looked up in
                                // snoringSamples.
                                final ScoredRecording snoring = (ScoredRecording) snoringSamples.get(amplitudeArray.keyAt(n));
                                final long snoringStart = snoring.getDateCreated();
                                final long snoringEnd = snoringStart + snoring.getTotalDuration();
                                // The grinding sample must start no earlier than 6 s before the
                                // snoring sample and end no later than 6 s after it. Snoring at
                                // 10,000–20,000 ms covers grinding at 5,000–24,000 ms, since 5,000
                                // ≥ 4,000 and 24,000 ≤ 26,000.
                                if (sampleTime >= snoringStart - 6000L && sampleEnd <= snoringEnd + 6000L
                                        && (Double) amplitudeArray.valueAt(n) >= amplitudeThreshold) {
                                    isGrinding = false;
                                }
                            }
                        } else {
                            isGrinding = true;
                        }
                        if (isGrinding) {
                            boolean tapped = false;
                            // Grinding taps have type 0 and must match the creation time exactly.
                            if (tapEvents != null) {
                                for (Pair<Integer, String> tap : tapEvents) {
                                    if (tap.first.intValue() == 0 && tap.second.equals(Long.toString(sampleTime))) {
                                        tapped = true;
                                        break;
                                    }
                                }
                            }
                            List indices = slotSamples.get(slotStart);
                            // Each counted sample rewrites the bar, so the tapped flag comes from
                            // the latest counted sample of the slot.
                            bars.put(slotStart, new Pair(count + 1, tapped));
                            if (indices == null) {
                                indices = new ArrayList<>();
                            }
                            // Every counted sample is listed, in time order. Skipped samples are
                            // absent and cannot be reached by navigation.
                            indices.add(sampleIndex);
                            slotSamples.put(slotStart, indices);
                        }
                        found = true;
                        continue;
                    }
                    // Advances one interval, as in the snoring walk.
                    calendar.add(Calendar.MINUTE, interval);
                    final long nextSlot = calendar.get(Calendar.YEAR) * 100000000L + calendar.get(Calendar.MONTH) * 1000000L
                            + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                            + calendar.get(Calendar.MINUTE);
                    slotStart = slotEnd;
                    slotEnd = nextSlot;
                }
                sampleIndex++;
            }
            // The last slot may be shorter than the others, scale its count
            final int lastCount = (Integer) ((Pair) bars.get(lastSlotKey, new Pair(0, false))).first;
            // Read with a default so a last slot without samples gives 0 and false.
            final boolean lastTapped = (Boolean) ((Pair) bars.get(lastSlotKey, new Pair(0, false))).second;
            // A count of 5 divided by a scale of 2 gives 2. The result is at least 1.
            int scaledCount = (int) (lastCount / scale);
            if (scaledCount < 1) {
                scaledCount = 1;
            }
            // The last bar is rewritten only when it actually has samples.
            if (lastCount > 0) {
                bars.put(lastSlotKey, new Pair(scaledCount, lastTapped));
            }
        } else {
            slotSamples = null;
            bars = null;
        }
        // Runs in both branches, so an empty sample list also empties grindingIndices.
        setGrindingSlots(slotSamples);
        return bars;
    }

    public long getRecordingId() {
        return recordingId;
    }

    /**
     * start is accepted but not stored; only the bar width and the last slot key are kept.
     */
    public void setGrindingInterval(long interval, long lastSlot, long start) {
        grindingSampleInterval = interval;
        grindingLastSlot = lastSlot;
    }

    /**
     * Flattens the slot lists in ascending key order; {2200: [0, 1], 2210: [3]} gives [0, 1, 3].
     */
    public void setGrindingSlots(LongSparseArray<List> slots) {
        grindingSlots = slots;
        grindingIndices.clear();
        if (slots != null) {
            // LongSparseArray keeps keys sorted, so index order here is time order.
            for (int index = 0; index <= slots.size() - 1; index++) {
                List keyIndices = slots.valueAt(index);
                grindingIndices.addAll(keyIndices);
            }
        }
    }

    /**
     * Same flattening for snoring, whose lists hold at most the three loudest samples of each
     * slot.
     */
    public void setSnoringSlots(LongSparseArray<List> slots) {
        snoringSlots = slots;
        snoringIndices.clear();
        if (slots != null) {
            for (int index = 0; index <= slots.size() - 1; index++) {
                List keyIndices = slots.valueAt(index);
                snoringIndices.addAll(keyIndices);
            }
        }
    }

    /**
     * Stored for findSlotKey; start is not kept.
     */
    public void setSnoringInterval(long interval, long lastSlot, long start) {
        snoringSampleInterval = interval;
        snoringLastSlot = lastSlot;
    }

    /**
     * Marks whether the given id is the lowest or highest recording id. Both flags can only be set
     * to true here.
     */
    public void checkFirstLastRecording(long recordingId) {
        final String[] firstLastProjection = {"_id"};
        // Runs synchronously on the calling thread, which for onCreateLoader is the UI thread.
        Cursor firstLastCursor = getActivity().getContentResolver().query(
                RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(getActivity())),
                firstLastProjection, null, null, "_id ASC");
        // The first row in ascending order is the lowest id and the last row the highest.
        if (firstLastCursor.moveToFirst()) {
            if (firstLastCursor.getLong(0) == recordingId) {
                atOldestRecording = true;
            }
            firstLastCursor.moveToLast();
            if (firstLastCursor.getLong(0) == recordingId) {
                atNewestRecording = true;
            }
        }
        firstLastCursor.close();
    }

    /**
     * Greys out the previous or next arrow and sets the guard flags when the current sample is the
     * first or last navigable one. Any type other than 0 uses the snoring list.
     */
    public void updateNavigationArrows() {
        ArrayList<Integer> indices;
        if (currentSampleType == 0) {
            indices = grindingIndices;
        } else {
            indices = snoringIndices;
        }
        // Needs a non-empty navigable list whenever the sample list is non-empty, since the first
        // and last entries are read.
        if (getCurrentSamples() != null && getCurrentSamples().size() != 0) {
            if (currentSampleIndex == indices.get(0).intValue()) {
                previousSampleButton.setImageResource(R.drawable.ic_action_backward_inactive);
                atFirstSample = true;
            } else {
                previousSampleButton.setImageResource(R.drawable.ic_action_backward_active);
                atFirstSample = false;
            }

            // Comparing with the last navigable index also makes playback completion stop at the
            // end.
            if (currentSampleIndex == indices.get(indices.size() - 1).intValue()) {
                nextSampleButton.setImageResource(R.drawable.ic_action_forward_inactive);
                atLastSample = true;
            } else {
                nextSampleButton.setImageResource(R.drawable.ic_action_forward_active);
                atLastSample = false;
            }
        }
    }

    /**
     * Creates a fresh player for the file and prepares it synchronously. It returns true once
     * prepare succeeds; nothing in this method calls start, the prepared listener does.
     */
    private boolean startPlayback(final String path) {
        // An empty or null path fails at once without touching the player.
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Any previous player is released first, which also resets playingSampleId to -1.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        // The music stream, which the volume keys control while this activity is in front.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                releasePlayer();
                // Returning true marks the error as handled, so the completion listener is not
                // called.
                return true;
            }
        });
        // Start failures are ignored here; the play handler has already switched the icon to
        // pause.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Start playback once prepared
                try {
                    mp.start();
                } catch (Throwable e) {
                    // Ignore
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stop after the last sample, otherwise continue with the next one
                int sampleIndex = currentSampleIndex;
                // The last navigable index of the current type, or 0 when there is none. With
                // snoringIndices [0, 3, 5] and current index 5, playback stops.
                int lastIndex = currentSampleType == 1 && snoringIndices.size() > 0 ? snoringIndices.get(snoringIndices.size() - 1) : 0;
                lastIndex = currentSampleType == 0 && grindingIndices.size() > 0 ? grindingIndices.get(grindingIndices.size() - 1) : lastIndex;
                // At the end the player stops, the id is cleared and the icon returns to play.
                if (sampleIndex == lastIndex) {
                    mediaPlayer.stop();
                    playingSampleId = -1L;
                    waveView.setProgress(0.0F);
                    playbackHandler.detach();
                    playButton.setImageResource(R.drawable.ic_small_color_action_play_blue);
                } else {
                    // The progress is filled, then a click on next, guarded by atLastSample,
                    // starts the following sample.
                    waveView.setProgress(100.0F);
                    mediaPlayer.stop();
                    nextSampleButton.performClick();
                }
            }
        });
        try {
            // Local file path; prepare blocks the calling thread until the file is ready.
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            return true;
        } catch (Throwable e) {
            // Can't start playback
            releasePlayer();
            return false;
        }
    }

    /**
     * Afterwards mediaPlayer is null and playingSampleId is -1. Failures from stop and release are
     * swallowed, since stop throws for a player in an error or idle state.
     */
    private void releasePlayer() {
        playbackHandler.detach();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Throwable e) {
                // Ignore
            }
            try {
                mediaPlayer.release();
            } catch (Throwable e) {
                // Ignore
            }
            mediaPlayer = null;
        }
        playingSampleId = -1L;
    }

    /**
     * The public entry point for releasing the player, used by onPause, onDestroy and graph taps.
     */
    public void stopPlayback() {
        releasePlayer();
    }

    /**
     * Cancels every running waveform task and empties both caches.
     */
    private void cancelWaveTasks() {
        // Iterated under a lock on the map, the same object the tasks add themselves to and remove
        // themselves from.
        synchronized (waveTasks) {
            for (int i = 0; i < waveTasks.size(); i++) {
                // cancel(false) does not interrupt; the tasks check isCancelled while reading and
                // drawing and drop their result.
                waveTasks.valueAt(i).cancel(false);
            }
        }
        // Evicting drops every cached bitmap, so any later view of a sample decodes its waveform
        // again.
        snoringWaveCache.evictAll();
        grindingWaveCache.evictAll();
    }

    /**
     * slotKey is a bar key from the graph, not a timestamp, and the slot's first (lowest) sample
     * index becomes current. A key with no slot entry leaves the selection as it was but still
     * triggers the play click below.
     */
    public void selectSampleBySlot(long slotKey) {
        // Released first so the play click at the end starts the new sample from the beginning.
        releasePlayer();
        lastSelectedSlot = slotKey;
        // On the very first selection the sound bar replaces the hint.
        if (currentSampleIndex == -1) {
            if (layoutRecordedSoundBar != null && tapFirstText != null) {
                layoutRecordedSoundBar.setVisibility(View.VISIBLE);
                tapFirstText.setVisibility(View.GONE);
            }
        }
        // The slot map of the current type must already be built.
        if (currentSampleType == 0) {
            List slotList = grindingSlots.get(slotKey);
            if (slotList != null) {
                // The lowest row id is found here too, so names match those made elsewhere.
                if (firstGrindingId == -1) {
                    if (grindingSamples != null && grindingSamples.size() > 0) {
                        firstGrindingId = grindingSamples.get(0).getId();
                        for (RecordingBase r : grindingSamples) {
                            if (r.getId() < firstGrindingId) firstGrindingId = r.getId();
                        }
                    }
                }
                // The first listed index of the slot; for snoring that is the earliest of the
                // slot's loudest samples.
                currentSampleIndex = (Integer) slotList.get(0);
                // Keeps the navigation position in step, so next and previous continue from this
                // sample.
                grindingIndex = grindingIndices.indexOf(currentSampleIndex);
                updateCurrentSampleUi();
            }
        } else if (currentSampleType == 1) {
            List slotList = snoringSlots.get(slotKey);
            if (slotList != null) {
                if (firstSnoringId == -1) {
                    if (snoringSamples != null && snoringSamples.size() > 0) {
                        firstSnoringId = snoringSamples.get(0).getId();
                        for (RecordingBase r : snoringSamples) {
                            if (r.getId() < firstSnoringId) firstSnoringId = r.getId();
                        }
                    }
                }
                currentSampleIndex = (Integer) slotList.get(0);
                snoringIndex = snoringIndices.indexOf(currentSampleIndex);
                updateCurrentSampleUi();
            }
        }
        // Play runs even when the slot had no entry, acting on whatever sample is current.
        playButton.performClick();
        // Arrows are updated after the play click so they reflect the final index.
        updateNavigationArrows();
    }

    /**
     * Asks whether to delete only the sample's files or its files and row. Cancel matches no case
     * and does nothing.
     */
    public void confirmDeleteSample(final long sampleId) {
        // sampleId is fixed when the dialog is built, while the sample type is read when a button
        // is pressed.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The negative button keeps the row; the positive button also deletes it and
                // adjusts the recording totals.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Delete the sample's files only
                        if (currentSampleType == 0) {
                            // Looks the sample up by row id in the grinding files table.
                            final StringBuilder withClause = new StringBuilder();
                            // Every non-empty value of these columns is passed to File.delete.
                            final String[] projection = {"_id", "file_path", "waveform_file_path"};
                            withClause.append("_id").append("=").append(sampleId);
                            final Cursor grindingFilesCursor = getContext().getContentResolver().query(
                                    GrindingFilesAuthority.authorityUri(GrindingFilesAuthority.getGrindingFilesAuthority(getContext())),
                                    projection, withClause.toString(), null, null);
                            if (grindingFilesCursor != null) {
                                if (grindingFilesCursor.moveToFirst()) {
                                    // The loop deletes the audio file and the waveform file of the
                                    // sample.
                                    for (String column : projection) {
                                        final String path = grindingFilesCursor.getString(grindingFilesCursor.getColumnIndex(column));
                                        if (!TextUtils.isEmpty(path)) {
                                            new File(path).delete();
                                        }
                                    }
                                }
                                grindingFilesCursor.close();
                                // The cached grinding waveform is dropped only when the query
                                // returned a cursor.
                                grindingWaveCache.remove(sampleId);
                            }
                        } else if (currentSampleType == 1) {
                            final StringBuilder withClause = new StringBuilder();
                            final String[] projection = {"_id", "file_path", "waveform_file_path"};
                            withClause.append("_id").append("=").append(sampleId);
                            final Cursor snoringFilesCursor = getContext().getContentResolver().query(SnoringFilesContract.authorityUri(SnoringFilesContract.getAuthority(getContext())),
                                    projection, withClause.toString(), null, null);
                            if (snoringFilesCursor != null) {
                                if (snoringFilesCursor.moveToFirst()) {
                                    for (String column : projection) {
                                        final String path = snoringFilesCursor.getString(snoringFilesCursor.getColumnIndex(column));
                                        if (!TextUtils.isEmpty(path)) {
                                            new File(path).delete();
                                        }
                                    }
                                }
                                snoringFilesCursor.close();
                            }
                            // Remove any cached waveform
                            snoringWaveCache.remove(sampleId);
                        }
                        // Stop any playback; the next play click loads the sample anew
                        if (mediaPlayer != null) {
                            // Stopping without releasing, together with clearing the id, makes the
                            // next play click start the sample again through startPlayback.
                            mediaPlayer.stop();
                            playingSampleId = -1L;
                        }
                        // Ends progress polling for the stopped player.
                        if (playbackHandler != null) {
                            playbackHandler.detach();
                        }
                        // Update list and focused sample
                        updateRecordingUi();
                        updateCurrentSampleUi();
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Delete both file and DB entry
                        if (currentSampleType == 1) {
                            // The duration in milliseconds to subtract from the recording's
                            // snoring total.
                            final long recordingLength = getCurrentSample().getTotalDuration();

                            // The toast is shown before the files and row are removed.
                            Toast.makeText(getContext(), getContext().getString(R.string.text_deleted), Toast.LENGTH_SHORT).show();

                            // snoring_total_minutes holds milliseconds, as updateRecordingUi
                            // divides it by 60,000. A total of 1,800,000 minus a 12,000 ms sample
                            // leaves 1,788,000.
                            final String[] recordingProjection = {
                                    "_id",
                                    "snoring_total_minutes",
                                    "grinding_total_samples"
                            };
                            final StringBuilder withClause = new StringBuilder();
                            withClause.append("_id").append("=").append(getRecordingId());
                            final Cursor recordingsCursor = getContext().getContentResolver().query(
                                    RecordingsAuthority.authorityUri(
                                            RecordingsAuthority.getRecordingsAuthority(getContext())),
                                    recordingProjection, withClause.toString(),
                                    null,
                                    null);
                            long snoringMinutes;
                            try {
                                // Reads the row without a check, so the recording row must exist.
                                recordingsCursor.moveToFirst();
                                recordingsCursor.getLong(recordingsCursor.getColumnIndex("_id"));
                                snoringMinutes = recordingsCursor.getLong(recordingsCursor.getColumnIndex("snoring_total_minutes")) - recordingLength;
                                recordingsCursor.getLong(recordingsCursor.getColumnIndex("grinding_total_samples"));
                            } finally {
                                if (recordingsCursor != null) recordingsCursor.close();
                            }

                            final ContentValues values = new ContentValues();
                            values.put("snoring_total_minutes", snoringMinutes);
                            getContext().getContentResolver().update(RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority(getContext()), getRecordingId()),
                                    values,
                                    null, null);

                            // Resets the navigation position, so the next step forward starts at
                            // position 0.
                            snoringIndex = -1;
                            layoutRecordedSoundBar.setVisibility(View.GONE);
                            tapFirstText.setVisibility(View.VISIBLE);
                            // Drops queued progress messages; the sound bar has already been
                            // hidden.
                            playbackHandler.removeMessages(0);

                            // Sample files are deleted before the row, while the paths can still
                            // be read.
                            final StringBuilder filesClause = new StringBuilder();
                            final String[] filesProjection = {"_id", "file_path", "waveform_file_path"};
                            filesClause.append("_id").append("=").append(sampleId);
                            final Cursor snoringFilesCursor = getContext().getContentResolver().query(SnoringFilesContract.authorityUri(SnoringFilesContract.getAuthority(getContext())),
                                    filesProjection, filesClause.toString(), null, null);
                            if (snoringFilesCursor != null) {
                                if (snoringFilesCursor.moveToFirst()) {
                                    for (String column : filesProjection) {
                                        final String path = snoringFilesCursor.getString(snoringFilesCursor.getColumnIndex(column));
                                        if (!TextUtils.isEmpty(path)) {
                                            new File(path).delete();
                                        }
                                    }
                                }
                                snoringFilesCursor.close();
                            }

                            // Delete DB entry
                            final ContentProviderOperation op = ContentProviderOperation.newDelete(
                                    SnoringFilesContract.itemUri(
                                            SnoringFilesContract.getAuthority(getContext()), sampleId))
                                    .build();
                            // The row is deleted through CPOExecutor, while the in-memory list
                            // loses the sample right after.
                            CPOExecutor.execute(getContext(), operationToken, SnoringFilesContract.getAuthority(getContext()), op);

                            // Remove current sample from list
                            getCurrentSamples().remove(currentSampleIndex);
                        } else if (currentSampleType == 0) {
                            // Same flow for grinding, except the recording's sample count drops by
                            // one instead of a duration.
                            Toast.makeText(getContext(), getContext().getString(R.string.text_deleted), Toast.LENGTH_SHORT).show();

                            final String[] recordingProjection = {
                                    "_id",
                                    "grinding_total_samples"
                            };
                            final StringBuilder withClause = new StringBuilder();
                            withClause.append("_id").append("=").append(getRecordingId());
                            final Cursor recordingsCursor = getContext().getContentResolver().query(
                                    RecordingsAuthority.authorityUri(
                                            RecordingsAuthority.getRecordingsAuthority(getContext())),
                                    recordingProjection, withClause.toString(),
                                    null,
                                    null);
                            long totalGrindingSamples;
                            try {
                                recordingsCursor.moveToFirst();
                                recordingsCursor.getLong(recordingsCursor.getColumnIndex("_id"));
                                // The row must exist for this read to succeed.
                                totalGrindingSamples = recordingsCursor.getLong(recordingsCursor.getColumnIndex("grinding_total_samples"));
                            } finally {
                                if (recordingsCursor != null) recordingsCursor.close();
                            }
                            // A total of 14 becomes 13.
                            totalGrindingSamples--;

                            final ContentValues values = new ContentValues();
                            // Only the decremented count is written back to the recording row.
                            values.put("grinding_total_samples", totalGrindingSamples);
                            getContext().getContentResolver().update(RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority(getContext()), getRecordingId()),
                                    values,
                                    null, null);

                            // As for snoring, navigation restarts from position 0.
                            grindingIndex = -1;
                            layoutRecordedSoundBar.setVisibility(View.GONE);
                            tapFirstText.setVisibility(View.VISIBLE);
                            playbackHandler.removeMessages(0);

                            final StringBuilder filesClause = new StringBuilder();
                            final String[] filesProjection = {"_id", "file_path", "waveform_file_path"};
                            filesClause.append("_id").append("=").append(sampleId);
                            final Cursor grindingFilesCursor = getContext().getContentResolver().query(
                                    GrindingFilesAuthority.authorityUri(GrindingFilesAuthority.getGrindingFilesAuthority(getContext())),
                                    filesProjection, filesClause.toString(), null, null);
                            if (grindingFilesCursor != null) {
                                if (grindingFilesCursor.moveToFirst()) {
                                    for (String column : filesProjection) {
                                        final String path = grindingFilesCursor.getString(grindingFilesCursor.getColumnIndex(column));
                                        if (!TextUtils.isEmpty(path)) {
                                            new File(path).delete();
                                        }
                                    }
                                }
                                grindingFilesCursor.close();
                            }

                            // Delete DB entry
                            final ContentProviderOperation op = ContentProviderOperation.newDelete(
                                    GrindingFilesAuthority.itemUri(
                                            GrindingFilesAuthority.getGrindingFilesAuthority(getContext()), sampleId))
                                    .build();
                            // The grinding row is deleted asynchronously; the list entry is
                            // removed next.
                            CPOExecutor.execute(getContext(), operationToken, GrindingFilesAuthority.getGrindingFilesAuthority(getContext()), op);

                            // Remove current sample from list
                            getCurrentSamples().remove(currentSampleIndex);
                        }
                        // Update list, focused sample and sample count
                        getLoaderManager().restartLoader(recordingLoaderId, null, RecordingDetailsFragment.this);
                        // The recording loader was restarted just above. Because loadedCount is
                        // already at least 3, its delivery rebuilds the bars and counts. After the
                        // last sample of the list is removed no sample is left at the index.
                        if (currentSampleIndex < getCurrentSamples().size())
                            updateCurrentSampleUi();
                        // Leaves the listener after the positive branch; the neutral button
                        // matches no case.
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // The dialog cannot be cancelled, so the user must pick both, files only or cancel.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        // Positive maps to deleting both, negative to files only and neutral to cancel.
        builder.setMessage(getContext().getString(R.string.text_deleting_sound_file_pop_up))
                .setPositiveButton(R.string.text_both, listener)
                .setNegativeButton(R.string.text_only_files, listener)
                .setNeutralButton(R.string.cancel, listener).show();
    }

    /**
     * Shares the current sample's audio file through a content URI, so the receiving app does not
     * need the raw path.
     */
    public void shareCurrentSample() {
        final RecordingBase currentSample = getCurrentSample();
        if (currentSample != null) {
            final String filePath = currentSample.getFilePath();
            // getUriForFile throws IllegalArgumentException when the path lies outside the roots
            // configured for that provider authority.
            final Uri contentUri = FileProvider.getUriForFile(
                    getActivity(), getString(R.string.file_provider_authority), new File(filePath));
            final Intent share = new Intent(Intent.ACTION_SEND);
            // The MIME type is fixed as audio/wav for every sample.
            share.setType("audio/wav");
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            // The chooser always lets the user pick the target app.
            final Intent chooser = Intent.createChooser(share, getContext().getString(R.string.text_share_to));
            getContext().startActivity(chooser);
        }
    }

    /**
     * Maps a time to the key of the bar containing it, walking the bars of the current type from
     * the recording start. A time before the start, such as -1, walks on to the last bar and
     * returns it.
     */
    public long findSlotKey(long time) {
        final Calendar calendar = Calendar.getInstance();
        // Uses recording, so the record must be loaded.
        calendar.setTimeInMillis(recording.getDateCreated());
        long slotStart = calendar.get(Calendar.YEAR) * 100000000L + calendar.get(Calendar.MONTH) * 1000000L
                + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                + calendar.get(Calendar.MINUTE);
        final Calendar sampleCalendar = Calendar.getInstance();
        sampleCalendar.setTimeInMillis(time);
        // Type 1 uses the snoring bar width and last key; every other type uses the grinding ones.
        final int interval = (int) (currentSampleType == 1 ? snoringSampleInterval : grindingSampleInterval);
        final long lastSlot = currentSampleType == 1 ? snoringLastSlot : grindingLastSlot;
        final long sampleKey = sampleCalendar.get(Calendar.YEAR) * 100000000L + sampleCalendar.get(Calendar.MONTH) * 1000000L
                + sampleCalendar.get(Calendar.DAY_OF_MONTH) * 10000L + sampleCalendar.get(Calendar.HOUR_OF_DAY) * 100L
                + sampleCalendar.get(Calendar.MINUTE);
        // The calendar now holds the first bar's end, and each step adds one bar width.
        calendar.add(Calendar.MINUTE, interval);
        long slotEnd = calendar.get(Calendar.YEAR) * 100000000L + calendar.get(Calendar.MONTH) * 1000000L
                + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                + calendar.get(Calendar.MINUTE);
        // With a 22:00 start and 5-minute bars, a time of 22:13 skips 2200 and 2205 and returns
        // 2210.
        while (sampleKey < slotStart || sampleKey >= slotEnd) {
            // The walk stops at the last bar, so times after it belong to the last bar too.
            if (slotStart == lastSlot) {
                return slotStart;
            }
            calendar.add(Calendar.MINUTE, interval);
            final long nextSlot = calendar.get(Calendar.YEAR) * 100000000L + calendar.get(Calendar.MONTH) * 1000000L
                    + calendar.get(Calendar.DAY_OF_MONTH) * 10000L + calendar.get(Calendar.HOUR_OF_DAY) * 100L
                    + calendar.get(Calendar.MINUTE);
            slotStart = slotEnd;
            slotEnd = nextSlot;
        }
        return slotStart;
    }

    /**
     * Highlights selectedSlotKey in the bar set of the current type and clears the other set; any
     * type other than 0 counts as snoring.
     */
    public void updateGraphSelection() {
        if (currentSampleType == 0) {
            graph.setSelectedKey(selectedSlotKey, false);
            graph.setSelectedKey(-1L, true);
        } else {
            graph.setSelectedKey(selectedSlotKey, true);
            graph.setSelectedKey(-1L, false);
        }
    }

    /**
     * Handles results from the verification screen (0), the factor picker (1) and the remedy
     * picker (2).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Collects all link inserts and deletes so they go to CPOExecutor in one call.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The counter is declared once and used by whichever branch runs.
        int i = 0;
        // The request codes match those set with setTargetFragment where each screen is opened.
        switch (requestCode) {
            case 0: {
                // Returned from verification
                getLoaderManager().restartLoader(snoringLoaderId, null, this);
                // loadedCount is already at 3 or more, so this reload rebuilds the UI and the
                // verified counts.
                getLoaderManager().restartLoader(recordingLoaderId, null, this);
                // Shown at once. With no completed verification the score is -1, and that is what
                // appears.
                verifiedScoreHeader.setVisibility(View.VISIBLE);
                verifiedScoreText.setVisibility(View.VISIBLE);
                // Grinding shows a plain number; snoring adds a percent sign.
                if (verificationType == 0) {
                    verifiedScoreText.setText(String.valueOf(getGrindingScore()));
                    break;
                }
                if (verificationType == 1) {
                    verifiedScoreText.setText(String.valueOf(getSnoringScore()) + "%");
                }
                break;
            }
            // Any result other than RESULT_OK leaves the links unchanged.
            case 1: {
                // Returned from factor selection
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // The picker returns every selected factor id under
                // DbViewerFragment.selectedIdsKey.
                final long[] selectedIds = intent.getLongArrayExtra(DbViewerFragment.selectedIdsKey);
                // Old ids {1, 4} and new ids {4, 7} give an insert for 7 and a delete for the row
                // of 1.
                final List<Long> newIds = new ArrayList<>();
                for (; i < selectedIds.length; i++) {
                    newIds.add(selectedIds[i]);
                }
                new ContentValues();
                if (selectedIds != null) {
                    // An insert is made only for new ids that are not -1, not already linked and
                    // have a name.
                    for (Long id : newIds) {
                        final long longValue = id;
                        // -1 is skipped and never becomes a link.
                        if (longValue == -1L) {
                            continue;
                        }
                        // Ids already linked need no new row.
                        if (factorIds != null && factorIds.contains(longValue)) {
                            continue;
                        }
                        // Ids with no name are skipped, so every stored link carries a factor
                        // name.
                        final String name = FactorNames.getName(getContext(), longValue);
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        // Each insert stores the recording, the factor name and its id.
                        final ContentValues values = new ContentValues();
                        values.put("recording_id", recordingId);
                        values.put("factor", name);
                        values.put("factor_id", longValue);
                        operations.add(ContentProviderOperation.newInsert(RecordingsFactorsAuthority.authorityUri(RecordingsFactorsAuthority.getRecordingsFactorsAuthority(getContext())))
                                .withValues(values).build());
                    }
                }
                // Previously linked ids missing from the new selection.
                final List removedIds = new ArrayList<>();
                if (factorIds != null && factorIds.size() != 0) {
                    for (Long id : factorIds) {
                        final long longValue = id;
                        if (!newIds.contains(longValue)) {
                            removedIds.add(longValue);
                        }
                    }
                }
                // The cursor is rewound before each row is compared against the removed ids.
                factorsCursor.moveToFirst();
                if (removedIds.size() > 0) {
                    do {
                        final long rowId = factorsCursor.getLong(factorsCursor.getColumnIndex("_id"));
                        // Delete operations address the link row by its own _id.
                        if (removedIds.contains(factorsCursor.getLong(factorsCursor.getColumnIndex("factor_id")))) {
                            operations.add(ContentProviderOperation.newDelete(RecordingsFactorsAuthority.itemUri(RecordingsFactorsAuthority.getRecordingsFactorsAuthority(getContext()),
                                    rowId)).build());
                        }
                    } while (factorsCursor.moveToNext());
                }
                // Nothing is sent when no link changed.
                if (operations.size() > 0) {
                    CPOExecutor.execute(getContext(), operationToken, RecordingsFactorsAuthority.getRecordingsFactorsAuthority(getContext()), operations);
                }
                if (factorIds != null && factorIds.size() != 0) {
                    factorIds.clear();
                }
                // Replaced at once, so a second pick before the reload compares against this
                // selection.
                factorIds = newIds;
                // The reload refreshes the cursor and the factor text.
                getLoaderManager().restartLoader(factorsLoaderId, null, this);
                break;
            }
            // Same steps as factors, using the remedy tables and names.
            case 2: {
                // Returned from remedy selection
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // The remedy picker returns its ids under the same key.
                final long[] selectedIds = intent.getLongArrayExtra(DbViewerFragment.selectedIdsKey);
                final List<Long> newIds = new ArrayList<>();
                for (; i < selectedIds.length; i++) {
                    newIds.add(selectedIds[i]);
                }
                new ContentValues();
                if (selectedIds != null) {
                    for (Long id : newIds) {
                        final long longValue = id;
                        if (longValue == -1L) {
                            continue;
                        }
                        if (remedyIds != null && remedyIds.contains(longValue)) {
                            continue;
                        }
                        // Unnamed remedy ids are skipped like unnamed factors.
                        final String name = RemediesContract.getName(getContext(), longValue);
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        final ContentValues values = new ContentValues();
                        values.put("recording_id", recordingId);
                        values.put("remedy", name);
                        values.put("remedy_id", longValue);
                        operations.add(ContentProviderOperation.newInsert(RecordingsRemediesContract.authorityUri(RecordingsRemediesContract.getAuthority(getContext())))
                                .withValues(values).build());
                    }
                }
                // Previously linked remedies missing from the new selection.
                final List removedIds = new ArrayList<>();
                if (remedyIds != null && remedyIds.size() != 0) {
                    for (Long id : remedyIds) {
                        final long longValue = id;
                        if (!newIds.contains(longValue)) {
                            removedIds.add(longValue);
                        }
                    }
                }
                // The cursor is rewound only when something has to be removed.
                if (removedIds.size() > 0) {
                    remediesCursor.moveToFirst();
                    do {
                        final long rowId = remediesCursor.getLong(remediesCursor.getColumnIndex("_id"));
                        if (removedIds.contains(remediesCursor.getLong(remediesCursor.getColumnIndex("remedy_id")))) {
                            operations.add(ContentProviderOperation.newDelete(RecordingsRemediesContract.itemUri(RecordingsRemediesContract.getAuthority(getContext()),
                                    rowId)).build());
                        }
                    } while (remediesCursor.moveToNext());
                }
                if (operations.size() > 0) {
                    // All remedy changes go in one batch.
                    CPOExecutor.execute(getContext(), operationToken, RecordingsRemediesContract.getAuthority(getContext()), operations);
                }
                if (remedyIds != null && remedyIds.size() != 0) {
                    remedyIds.clear();
                }
                // Replaced before the reload so later comparisons use it.
                remedyIds = newIds;
                getLoaderManager().restartLoader(remediesLoaderId, null, this);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Asks whether to delete only the recording's folder or also its row; cancel matches no case
     * and does nothing.
     */
    public void showDeleteRecordingDialog() {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Files only keeps the screen open; both also leaves this screen.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Delete files only
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on AsyncTask's shared executor, off the UI thread.
                                final StringBuilder withClause = new StringBuilder();
                                final String[] projection = {"root_folder"};
                                withClause.append("_id").append("=").append(getRecordingId());
                                final Cursor recordingCursor = getActivity().getContentResolver().query(RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(getActivity())),
                                        projection, withClause.toString(), null, null);
                                if (recordingCursor != null) {
                                    if (recordingCursor.moveToFirst()) {
                                        for (String column : projection) {
                                            final String path = recordingCursor.getString(recordingCursor.getColumnIndex(column));
                                            if (!TextUtils.isEmpty(path)) {
                                                // The whole root folder of the recording is deleted,
                                                // including any subfolders.
                                                deleteRecursively(new File(path));
                                            }
                                        }
                                    }
                                    recordingCursor.close();
                                }
                            }
                        });
                        // The toast appears at once, before the background deletion finishes.
                        Toast.makeText(getActivity(), getActivity().getString(R.string.text_deleted), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Delete both files and DB entry
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The row is addressed by the id current when the task runs.
                                final ContentProviderOperation op = ContentProviderOperation.newDelete(
                                        RecordingsAuthority.itemUri(
                                                RecordingsAuthority.getRecordingsAuthority(getActivity()), recordingId))
                                        .build();
                                // Submitted from the background runnable through CPOExecutor.
                                CPOExecutor.execute(getActivity(), operationToken, RecordingsAuthority.getRecordingsAuthority(getActivity()), op);
                            }
                        });
                        // This toast also appears before the delete has run.
                        Toast.makeText(getActivity(), getActivity().getString(R.string.text_deleted), Toast.LENGTH_SHORT).show();
                        // Backs out of this screen, since the recording is being deleted.
                        getActivity().onBackPressed();
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        // The framework dialog with the light device theme; the sample dialogs use the support
        // builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        // The plural message is requested for a quantity of one.
        builder.setMessage(getActivity().getResources().getQuantityString(R.plurals.
                ptext_deleting_recording_pop_up, 1, 1))
                .setPositiveButton(R.string.text_both, listener)
                .setNegativeButton(R.string.text_only_files, listener)
                .setNeutralButton(R.string.cancel, listener).show();
    }

    /**
     * Deletes children before the directory, since File.delete removes a directory only when it is
     * empty.
     */
    void deleteRecursively(File fileOrDirectory) {
        // Every entry of a directory is deleted before the directory itself.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        // Failures are ignored; delete simply returns false.
        fileOrDirectory.delete();
    }

    /**
     * Swaps the spinner and the scroll view, so the details stay hidden while the spinner shows.
     */
    public void setLoadingVisible(boolean visible) {
        if (visible) {
            loadingProgress.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
        } else {
            loadingProgress.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns number_of_files_verified from the newest verification (highest _id) of the given
     * type, or 0 when none exists. Modes other than 0 and 1 look at all verifications of the
     * recording.
     */
    public int countVerifiedFiles(int mode) {
        final String recordingCrit = "recording_id = " + recordingId;
        // Mode 1 selects snoring and mode 0 grinding, the same values as verificationType.
        final String selectionCrit = mode == 1 ? recordingCrit + " AND snoring_or_grinding = 1"
                : mode == 0 ? recordingCrit + " AND snoring_or_grinding = 0"
                : recordingCrit;
        // A synchronous query on the calling thread.
        Cursor verificationsCursor = getActivity().getContentResolver().query(
                VerificationsAuthority.authorityUri(VerificationsAuthority.getVerificationsAuthority(getActivity())),
                null,
                selectionCrit,
                null,
                "_id DESC");
        // Only the first row, the newest one, is read.
        if (verificationsCursor != null && verificationsCursor.moveToFirst()) {
            final int numberOfFilesVerified = verificationsCursor.getInt(verificationsCursor.getColumnIndex("number_of_files_verified"));
            verificationsCursor.close();
            return numberOfFilesVerified;
        }
        if (verificationsCursor != null && !verificationsCursor.isClosed()) {
            verificationsCursor.close();
        }
        // 0 both when there is no row and when the query returns null.
        return 0;
    }

    /**
     * Integer average of snoring_score over all completed snoring verifications; -1 when there are
     * none.
     */
    public int getSnoringScore() {
        // Only completed rows count, so an unfinished round does not change the score.
        final String selectionCrit = "recording_id = " + recordingId + " AND completed = 1 AND snoring_or_grinding = 1";
        Cursor verificationsCursor = getActivity().getContentResolver().query(
                VerificationsAuthority.authorityUri(VerificationsAuthority.getVerificationsAuthority(getActivity())),
                null,
                selectionCrit,
                null,
                "_id DESC");
        // Scores of 70 and 85 give 155 / 2 = 77, with the remainder dropped.
        if (verificationsCursor != null && verificationsCursor.moveToFirst()) {
            int sumOfScores = 0;
            do {
                sumOfScores += verificationsCursor.getInt(verificationsCursor.getColumnIndex("snoring_score"));
            } while (verificationsCursor.moveToNext());
            verificationsCursor.close();
            return sumOfScores / verificationsCursor.getCount();
        }
        if (verificationsCursor != null && !verificationsCursor.isClosed()) {
            verificationsCursor.close();
        }
        // -1 tells the callers to hide or show "-1" for the verified score.
        return -1;
    }

    /**
     * Same averaging for grinding_score over completed grinding verifications.
     */
    public int getGrindingScore() {
        int sumOfScores = 0;
        final String selectionCrit = "recording_id = " + recordingId + " AND completed = 1 AND snoring_or_grinding = 0";
        Cursor verificationsCursor = getActivity().getContentResolver().query(
                VerificationsAuthority.authorityUri(VerificationsAuthority.getVerificationsAuthority(getActivity())),
                null,
                selectionCrit,
                null,
                "_id DESC");
        if (verificationsCursor != null && verificationsCursor.moveToFirst()) {
            do {
                sumOfScores += verificationsCursor.getInt(verificationsCursor.getColumnIndex("grinding_score"));
            } while (verificationsCursor.moveToNext());
            verificationsCursor.close();
            // Integer division: scores of 3 and 4 give 3.
            return sumOfScores / verificationsCursor.getCount();
        }
        if (verificationsCursor != null && !verificationsCursor.isClosed()) {
            verificationsCursor.close();
        }
        return -1;
    }

    /**
     * Returns every stored verification of the current type in ascending _id order, each with its
     * segments. With none stored it returns one unsaved summary of all samples, so the list is
     * never empty.
     */
    public List<SleepSummary> getVerifications() {
        // verificationType fills snoring_or_grinding directly.
        final String selectionCrit = "recording_id = " + recordingId + " AND snoring_or_grinding = " + verificationType;
        Cursor verificationsCursor = getActivity().getContentResolver().query(
                VerificationsAuthority.authorityUri(VerificationsAuthority.getVerificationsAuthority(getActivity())),
                null,
                selectionCrit,
                null,
                "_id ASC");
        // Each verification row triggers a further query for its segments.
        if (verificationsCursor != null && verificationsCursor.moveToFirst()) {
            List<SleepSummary> summaries = new ArrayList<>();
            Cursor segmentCursor;
            do {
                // The row id links a summary to its segments through verification_id.
                long summaryId = verificationsCursor.getLong(verificationsCursor.getColumnIndex("_id"));
                long summaryRecordingId = verificationsCursor.getLong(verificationsCursor.getColumnIndex("recording_id"));
                final String segmentCrit = "verification_id = " + summaryId;
                segmentCursor = getActivity().getContentResolver().query(
                        VerificationSamplesAuthority.authorityUri(VerificationSamplesAuthority.getVerificationSamplesAuthority(getActivity())),
                        null,
                        segmentCrit,
                        null,
                        null);
                // Null when the verification has no stored segments.
                List<SleepSegment> segments = readVerifiedFiles(segmentCursor);
                segmentCursor.close();
                // Any non-zero value counts as completed.
                boolean completed = verificationsCursor.getInt(verificationsCursor.getColumnIndex("completed")) != 0;
                int numberOfFilesVerified = verificationsCursor.getInt(verificationsCursor.getColumnIndex("number_of_files_verified"));
                long dateModified = verificationsCursor.getLong(verificationsCursor.getColumnIndex("_date_modified"));

                SleepSummary summary;
                // Snoring summaries also carry snoring_time; grinding summaries use the
                // constructor without a time.
                if (verificationType == 1) {
                    int score = verificationsCursor.getInt(verificationsCursor.getColumnIndex("snoring_score"));
                    long time = verificationsCursor.getLong(verificationsCursor.getColumnIndex("snoring_time"));
                    summary = new SleepSummary(summaryId,
                            summaryRecordingId,
                            dateModified,
                            time,
                            segments,
                            numberOfFilesVerified,
                            completed,
                            score);
                } else {
                    int score = verificationsCursor.getInt(verificationsCursor.getColumnIndex("grinding_score"));
                    summary = new SleepSummary(summaryId,
                            summaryRecordingId,
                            dateModified,
                            segments,
                            numberOfFilesVerified,
                            completed,
                            score);
                }
                summaries.add(summary);
            } while (verificationsCursor.moveToNext());

            verificationsCursor.close();
            return summaries;
        }
        // No verification yet: offer a fresh one with all samples
        SleepSummary newSummary;
        // Same construction as the new round in onVerifyClicked; a type other than 0 or 1 yields a
        // list holding null.
        if (verificationType == 1) {
            newSummary = new SleepSummary(-1, recordingId, -1,
                    0L, buildVerificationFiles(snoringSamples),
                    0,
                    false, 0);
        } else if (verificationType == 0) {
            newSummary = new SleepSummary(-1, recordingId, -1,
                    buildVerificationFiles(grindingSamples),
                    0,
                    false, 0);
        } else {
            newSummary = null;
        }

        // Wrapped in a list so callers treat it like stored history.
        List<SleepSummary> newList = new ArrayList<>();
        newList.add(newSummary);
        verificationsCursor.close();
        return newList;
    }

    /**
     * Returns one segment per stored verification sample, with details read from the files table
     * of verificationType by file_id. A missing file row gives a segment of -1 and null fields.
     * Returns null when there are no rows.
     */
    public List<SleepSegment> readVerifiedFiles(Cursor segmentCursor) {
        // Each stored segment costs one extra query on its files table.
        List<SleepSegment> segments = new ArrayList<>();
        if (segmentCursor != null && segmentCursor.moveToFirst()) {
            do {
                long segmentId = segmentCursor.getLong(segmentCursor.getColumnIndex("_id"));
                long verificationId = segmentCursor.getLong(segmentCursor.getColumnIndex("verification_id"));
                // file_id refers to a row in the snoring or grinding files table, chosen by
                // verificationType.
                long fileId = segmentCursor.getLong(segmentCursor.getColumnIndex("file_id"));
                int verified = segmentCursor.getInt(segmentCursor.getColumnIndex("verified"));
                // Looked up by row id in that table.
                final String selectionCrit = "_id = " + fileId;
                Cursor fileCursor = getActivity().getContentResolver().query(
                        verificationType == 1 ? SnoringFilesContract.authorityUri(SnoringFilesContract.getAuthority(getActivity()))
                                : GrindingFilesAuthority.authorityUri(GrindingFilesAuthority.getGrindingFilesAuthority(getActivity())),
                        null,
                        selectionCrit,
                        null,
                        null);
                // A found file row provides the name, time, duration, paths and favourite flag.
                if (fileCursor.moveToFirst()) {
                    String sampleName = fileCursor.getString(fileCursor.getColumnIndex("sample_name"));
                    long saveDate = Long.parseLong(fileCursor.getString(fileCursor.getColumnIndex("_date_created")));
                    // The time is formatted as HH:mm:ss for display.
                    String date = SECONDS_FORMAT.format(new Date(saveDate));
                    long duration = fileCursor.getLong(fileCursor.getColumnIndex("duration"));
                    String wavePath = fileCursor.getString(fileCursor.getColumnIndex("waveform_file_path"));
                    String filePath = fileCursor.getString(fileCursor.getColumnIndex("file_path"));
                    int state = fileCursor.getInt(fileCursor.getColumnIndex("favorite"));
                    segments.add(new SleepSegment(
                            segmentId,
                            verificationId,
                            fileId,
                            sampleName,
                            date,
                            duration,
                            wavePath,
                            filePath,
                            verified,
                            state));
                } else {
                    // A segment whose file row is gone keeps its ids, with null text and -1
                    // values.
                    segments.add(new SleepSegment(segmentId, verificationId, fileId, null, null, -1L, null, null, -1, -1));
                }
                fileCursor.close();
            } while (segmentCursor.moveToNext());
            // The list is non-empty whenever it is returned.
            return segments;
        }
        // Null, not an empty list, when the verification has no segments.
        return null;
    }

    /**
     * Creates one unsaved segment per sample, with segment and verification ids of -1 and verified
     * -1, generating and storing names where missing. Returns null for a null or empty list.
     */
    public List<SleepSegment> buildVerificationFiles(List<RecordingBase> files) {
        List<SleepSegment> segments = new ArrayList<>();
        if (files != null && files.size() != 0) {
            for (RecordingBase file : files) {
                long fileId = file.getId();
                String sampleName = file.getSampleName();
                // Missing snoring names get "Sample N" from the lowest snoring row id and are
                // written back at once.
                if (sampleName == null && verificationType == 1) {
                    if (firstSnoringId == -1) {
                        if (snoringSamples != null && snoringSamples.size() > 0) {
                            firstSnoringId = snoringSamples.get(0).getId();
                            for (RecordingBase r : snoringSamples) {
                                if (r.getId() < firstSnoringId) firstSnoringId = r.getId();
                            }
                        }
                    }
                    // Row id 43 with a lowest id of 40 gives "Sample 3".
                    long sampleNumber = fileId - firstSnoringId;
                    sampleName = getString(R.string.text_sample) + " " + sampleNumber;

                    final ContentValues values = new ContentValues();
                    values.put("sample_name", sampleName);
                    // The update runs synchronously for each unnamed sample.
                    getContext().getContentResolver().update(SnoringFilesContract.itemUri(SnoringFilesContract.getAuthority(getContext()),
                            fileId), values, null, null);
                }
                // Grinding samples never get a name when loaded, so every one of them is named and
                // written here.
                if (sampleName == null && verificationType == 0) {
                    if (firstGrindingId == -1) {
                        if (grindingSamples != null && grindingSamples.size() > 0) {
                            firstGrindingId = grindingSamples.get(0).getId();
                            for (RecordingBase r : grindingSamples) {
                                if (r.getId() < firstGrindingId) firstGrindingId = r.getId();
                            }
                        }
                    }
                    long sampleNumber = fileId - firstGrindingId;
                    sampleName = getString(R.string.text_sample) + " " + sampleNumber;

                    final ContentValues values = new ContentValues();
                    values.put("sample_name", sampleName);
                    getContext().getContentResolver().update(GrindingFilesAuthority.itemUri(GrindingFilesAuthority.getGrindingFilesAuthority(getContext()),
                            fileId), values, null, null);
                }
                // The remaining segment fields come straight from the loaded sample.
                long saveDate = file.getDateCreated();
                long duration = file.getTotalDuration();
                String date = SECONDS_FORMAT.format(new Date(saveDate));
                int state = file.getFavorite();
                String wavePath = file.getWaveformFilePath();
                String filePath = file.getFilePath();
                // -1 ids mark the segment as not yet stored; verified -1 marks it as not yet
                // judged.
                segments.add(new SleepSegment(
                        -1L,
                        -1L,
                        fileId,
                        sampleName,
                        date,
                        duration,
                        wavePath,
                        filePath,
                        -1,
                        state));
            }
            // One segment per sample, in the same order as the list.
            return segments;
        }
        return null;
    }

    /**
     * Turns stored per-minute movement counts into a smoothed curve and appends it to outputFile
     * as the percentage of low values, the peak, and then one value per line. The file is appended
     * to, never truncated.
     */
    public void exportMovementStatistics(String movementArray, String outputFile) {
        // Entries are separated by ";" and each has the form "stamp,value" with stamps in the
        // pattern yyyy-MM-dd'T'HH-mm.
        String[] movementEntries = movementArray.split(";");

        // split always returns at least one element, so this check always passes.
        if (movementEntries.length > 0) {

            // Retrieve movements as timestamp and value
            ArrayList<Pair<String, Integer>> movementPairs = new ArrayList<Pair<String, Integer>>(movementEntries.length);
            // One value per minute of the recording, using 0 for minutes with no entry.
            ArrayList minuteMovements = new ArrayList();
            // Entries without a comma, or without a value after it, are skipped.
            for (int i = 0; i <= movementEntries.length - 1; i++) {
                // Only entries that contain a comma are split.
                if (movementEntries[i].contains(",")) {
                    String[] entryParts = movementEntries[i].split(",");
                    if (entryParts.length > 1) {
                        // Spaces are removed before parsing; a non-numeric value throws
                        // NumberFormatException.
                        int movementAmount = Integer.parseInt(entryParts[1].replace(" ", ""));
                        movementPairs.add(new Pair<String, Integer>(entryParts[0], movementAmount));
                    }
                }
            }
            // The end stamp is one minute past the recording's end, so the loop covers the end
            // minute too.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(recording.getDateCreated() + recording.getDuration());
            // The extra minute makes the loop include the minute in which the recording ends.
            calendar.add(Calendar.MINUTE, 1);
            // Formatted with the default time zone and then given a "T" separator, matching the
            // stored stamps.
            String endStamp = new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(new Date(calendar.getTimeInMillis()))
                    .replace(":", "T");
            // The walk starts at the minute of the recording start.
            calendar.setTimeInMillis(recording.getDateCreated());
            String minuteStamp = new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(new Date(calendar.getTimeInMillis()))
                    .replace(":", "T");
            // Built but not written anywhere in this method.
            String movementArrayStr = "";
            // Entries are consumed in order, and the index advances only when its stamp equals the
            // current minute, so entries must be in minute order with matching stamps.
            int pairIndex = 0;
            // One value per minute, minutes without data count as 0
            while (!minuteStamp.equals(endStamp)) {
                // An empty stamp never matches, so once the entries run out every remaining minute
                // gets 0.
                String pairStamp = "";
                if (pairIndex < movementPairs.size()) pairStamp = movementPairs.get(pairIndex).first;
                // A matching entry contributes its value; otherwise the minute gets 0.
                if (pairStamp.equals(minuteStamp)) {
                    movementArrayStr += pairStamp + "," + movementPairs.get(pairIndex).second + "\n";
                    minuteMovements.add(movementPairs.get(pairIndex).second);
                    pairIndex++;
                } else {
                    // Minutes without an entry are recorded as 0.
                    movementArrayStr += minuteStamp + ",0\n";
                    minuteMovements.add(0);
                }
                // One minute per step until the end stamp is reached.
                calendar.add(Calendar.MINUTE, 1);
                minuteStamp = new SimpleDateFormat("yyyy-MM-dd:HH-mm").format(new Date(calendar.getTimeInMillis()))
                        .replace(":", "T");
            }

            // The list holds at least one minute, because the end stamp lies at least one minute
            // after the start, so the divisions below never divide by zero.
            int movementSum = 0;
            for (int m : (ArrayList<Integer>) minuteMovements) {
                movementSum += m;
            }
            // Mean movement per minute.
            double movementAverage = (double) movementSum / minuteMovements.size();
            double movementVariance = 0;
            for (int m : (ArrayList<Integer>) minuteMovements) {
                movementVariance += ((double) m - movementAverage) * ((double) m - movementAverage);
            }

            // Population standard deviation, dividing by the number of minutes.
            double movementStdDev = Math.sqrt(movementVariance / minuteMovements.size());
            // Weight of the standard deviation in the threshold.
            double movementThreshold = 0.3;
            // Mean plus 0.3 standard deviations, rounded and at least 1. A mean of 4 with
            // deviation 10 gives 7; a mean of 0.2 with deviation 0.5 rounds to 0 and becomes 1.
            double movementThresholdValue = Math.max(1L, Math.round(movementAverage + movementStdDev * movementThreshold));

            // Hann window of 39 samples
            int windowSize = 39;
            // w[m] = 0.5 − 0.5 cos(2πm / 38): 0 at both ends and 1 at the centre, m = 19.
            double[] movementHannWindow = new double[windowSize];
            // Filled once per call with the 39 window weights.
            for (int m = 0; m < windowSize; m++)
                movementHannWindow[m] = 0.5 - Math.cos(m * 2 * Math.PI / (windowSize - 1)) * 0.5;
            // Full convolution output, with 38 more entries than there are minutes.
            ArrayList rawMovementData = new ArrayList<>();
            // Each output n sums w[n − k] × signal[k] over the minutes k within the window's
            // reach.
            for (int n = 0; n < minuteMovements.size() + windowSize - 1; n++) {
                double movementConvolution = 0;
                for (int k = 0; k < minuteMovements.size(); k++) {
                    double signalCurrent;
                    if (k > minuteMovements.size() - 1) {
                        signalCurrent = 0;
                    } else {
                        // Each minute becomes its count divided by the threshold, truncated and
                        // capped at 3; a count of 17 with threshold 7 gives 2.
                        signalCurrent = Math.min((int) ((Integer) minuteMovements.get(k) / movementThresholdValue), 3.0);
                    }
                    // Weights outside the window count as 0.
                    double w = n - k < 0 || n - k >= movementHannWindow.length ? 0 : movementHannWindow[n - k];
                    movementConvolution += w * signalCurrent;
                }
                rawMovementData.add(movementConvolution);
            }
            // (39 − 1) % 2 is 0, so the offset is 19, the window centre, and output 19 + j is the
            // smoothed value for minute j.
            int middleMovement = (movementHannWindow.length - 1) % 2 != 0 ? (movementHannWindow.length + 1) / 2 : (movementHannWindow.length - 1) / 2;
            ArrayList<Double> processedMovementData = new ArrayList<Double>();
            double maxValue = 0;
            double minValue = 5000;
            // Takes one centred output per minute and tracks the smallest and largest value.
            for (int j = 0; j < minuteMovements.size(); j++) {
                double processedValue = (Double) rawMovementData.get(middleMovement + j);
                processedMovementData.add(processedValue);

                if (maxValue < processedValue) maxValue = processedValue;
                if (minValue > processedValue) minValue = processedValue;
            }

            // The baseline is the minimum minus 1, or -1 when that is negative. A minimum of 0.4
            // gives -1, raising every value by 1; a minimum of 2.5 gives 1.5, lowering every value
            // by 1.5.
            double awakeThreshold = minValue - 1;
            // Any negative baseline is replaced by -1.
            if (awakeThreshold < 0) awakeThreshold = -1;

            // Values at or below two thirds of the maximum count towards the low-value share.
            double areaUnderCurveThreshold = maxValue * 2 / 3;
            String numberString = "";
            double maxPeak = 0;
            int belowCurveCount = 0;
            for (double processedValue : processedMovementData) {
                if (processedValue <= areaUnderCurveThreshold) {
                    belowCurveCount++;
                }

                // Values are shifted by the baseline before they are written and before the peak
                // is taken.
                processedValue = processedValue - awakeThreshold;
                if (maxPeak < processedValue) maxPeak = processedValue;
                numberString = numberString + Double.toString(processedValue) + "\n";
            }

            // Share of low values as a percentage; 60 of 80 minutes gives 75.0.
            String stringAreaCurve = Double.toString((double) belowCurveCount / (processedMovementData.size() == 0 ? 1 : processedMovementData.size()) * 100);

            // The two summary lines are appended first, then the curve, so the file is created
            // fresh only when it did not exist; updateRecordingUi calls this only when the file is
            // absent.
            appendToFile(String.format("%s\n%s\n", stringAreaCurve,
                    Double.toString(maxPeak)), new File(outputFile));

            // The curve follows the two summary lines in the same file.
            if (outputFile != null || !outputFile.equals("")) {
                appendToFile(numberString, new File(outputFile));
            }
        }
    }

    /**
     * Appends the text to the file, creating it when missing; an IOException is only printed.
     */
    public void appendToFile(String val, File outFile) {
        try {
            // true opens the file for appending.
            FileWriter fw = new FileWriter(outFile, true);
            fw.write(val);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty defaults, so the anonymous navigator only overrides the moves it handles.
     */
    public static class NoOpRecordingNavigator implements RecordingNavigator {
        @Override
        public void goToPrevious() {
        }

        @Override
        public void goToNext() {
        }
    }

    /**
     * Implemented by the anonymous navigator, which restarts the loaders for the next or previous
     * recording.
     */
    public interface RecordingNavigator {
        void goToPrevious();

        void goToNext();
    }

    /**
     * Polls the attached player every 50 ms on the thread it was created on and sets the wave
     * view's progress as a percentage. attach starts polling and detach stops it.
     */
    private static class PlaybackProgressHandler extends Handler {

        /**
         * Declared but not used in this class.
         */
        private static final String TAG = PlaybackProgressHandler.class.getName();

        private MediaPlayer player; // Observed player instance
        private AudioWaveView waveView; // Target view to update
        /**
         * The delay between position reads in milliseconds, also the step used for smoothing.
         */
        private final long updateIntervalMs = 50L;
        /**
         * Starts stopped, so messages sent before the first attach are ignored.
         */
        private boolean isStopped = true;
        private boolean isPaused = false;
        /**
         * The last position shown. It is 0 after attach, which disables smoothing for the first
         * read.
         */
        long lastPosition = 0L;

        /**
         * Handles only message 0 and reschedules itself while attached.
         */
        @Override
        public void handleMessage(final Message msg) {
            // A detached handler drops the message, which ends the polling loop.
            if (msg.what == 0 && !isStopped) {
                boolean failed;
                // While paused no position is read, but polling keeps running.
                if (!isPaused) {
                    final MediaPlayer player = this.player;
                    if (player == null) {
                        return;
                    }
                    final AudioWaveView waveView = this.waveView;
                    if (waveView == null) {
                        return;
                    }
                    failed = true;
                    // Reading the position fails once the player is released, and the catch below
                    // then stops polling.
                    try {
                        long position = player.getCurrentPosition();
                        // Smooth out small jumps of the reported position
                        if (position - lastPosition >= 60L && position - lastPosition <= 300L && lastPosition != 0L) {
                            // A forward jump of 60 to 300 ms since the last read is shown as a 50
                            // ms step. With a last position of 1,000 and a read of 1,120, 1,050 is
                            // shown; smaller steps and larger jumps such as seeks are shown as
                            // read.
                            position = lastPosition + updateIntervalMs;
                        }
                        // 4,500 ms of a 12,000 ms sample shows 37.5.
                        waveView.setProgress(position * 100.0F / player.getDuration());
                        lastPosition = position;
                        failed = false;
                    } catch (Exception e) {
                        // Player or view was released in the meantime, stop updating
                    }
                } else {
                    failed = false;
                }
                // After a failure no new message is sent, so polling stays off until the next
                // attach.
                if (!failed) {
                    sendEmptyMessageDelayed(0, updateIntervalMs);
                }
            }
        }

        /**
         * Starts polling the given player into the given view; a null player or view leaves the
         * handler as it was.
         */
        public synchronized void attach(final MediaPlayer player, final AudioWaveView waveView) {
            if (player == null || waveView == null) {
                return;
            }
            // Resets the position so smoothing starts fresh for this player.
            lastPosition = 0L;
            this.player = player;
            this.waveView = waveView;
            this.isStopped = false;
            // Any queued update is replaced by an immediate one.
            removeMessages(0);
            sendEmptyMessage(0);
        }

        // Cancel any scheduled UI update
        public synchronized void detach() {
            // Calling detach twice is harmless; the second call returns here.
            if (isStopped) {
                return;
            }
            // Marking the handler stopped makes any message that was already dispatched do
            // nothing.
            isStopped = true;
            removeMessages(0);
            // The view's progress resets before the handler lets go of it.
            if (waveView != null) {
                waveView.setProgress(0.0F);
            }
            player = null;
            waveView = null;
        }
    }

    /**
     * An LruCache whose size is measured in bitmap bytes, so the maxSize given to the constructor
     * is a byte budget.
     */
    private static class BitmapLruCache extends LruCache<Long, Bitmap> {

        /**
         * The byte budget is computed in onCreateView.
         */
        public BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        /**
         * Delegates to sizeOfBitmap.
         */
        @Override
        protected int sizeOf(final Long key, final Bitmap bitmap) {
            return sizeOfBitmap(key, bitmap);
        }

        /**
         * Uses BitmapUtils.getByteSize, so each entry weighs as many bytes as its bitmap.
         */
        protected int sizeOfBitmap(final Long sampleId, final Bitmap bitmap) {
            return BitmapUtils.getByteSize(bitmap);
        }
    }

    /**
     * Reads a gzip file of amplitude bytes in the background and draws it as a mirrored waveform
     * bitmap. The result is cached under the type current when decoding ends, and posted only to a
     * view that still carries this task as its tag.
     */
    private class WaveformLoadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * The most recent view attached; a later attach moves the task's output to that view.
         */
        private AudioWaveView targetView;
        private final String TAG = WaveformLoadTask.class.getName();
        /**
         * The key in waveTasks and in the waveform caches.
         */
        private final long sampleId;

        /**
         * Registers in waveTasks on the calling thread, before execute, so updateCurrentSampleUi
         * can find and reattach it.
         */
        public WaveformLoadTask(final long sampleId, final AudioWaveView targetView) {
            this.sampleId = sampleId;
            attachView(targetView);
            // Registering replaces any earlier task for the same sample id.
            waveTasks.put(this.sampleId, this);
        }

        /**
         * Runs on a background thread.
         */
        @Override
        protected Bitmap doInBackground(final String... params) {
            return decodeWaveform(params);
        }

        /**
         * Runs on the UI thread once decoding finishes without cancellation.
         */
        @Override
        protected void onPostExecute(final Bitmap waveform) {
            onWaveformReady(waveform);
        }

        /**
         * Returns the rendered bitmap or null, and caches a successful result.
         */
        protected Bitmap decodeWaveform(final String... params) {
            int amplitudeIndex = 0;
            // Only the first parameter is used as the file path.
            final File waveformFile = new File(params[0]);
            // A missing or unreadable file returns null, and onPostExecute then clears the view's
            // tag.
            if (!waveformFile.isFile() || !waveformFile.canRead()) {
                return null;
            }

            // Determine maximum space for amplitudes
            final DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);
            // Uses the screen width minus two action bar icon sizes, converted by dpToPx.
            final int width = (int) DimensionUtil.dpToPx(metrics, metrics.widthPixels - getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.action_bar_icon_size) * 2);
            // 48 units converted by dpToPx.
            final int height = (int) DimensionUtil.dpToPx(metrics, 48.0F);

            Bitmap waveform;
            try {
                byte[] amplitudes;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataInputStream stream = new DataInputStream(new BufferedInputStream(
                        new GZIPInputStream(new FileInputStream(waveformFile))));
                try {
                    final byte[] bytes = new byte[1024];
                    int bytesRead;
                    // Reads 1 KB at a time until end of file or cancellation.
                    while (!isCancelled() && (bytesRead = stream.read(bytes)) >= 0) {
                        buffer.write(bytes, 0, bytesRead);
                    }
                    // The whole file is held in memory as one byte array.
                    amplitudes = buffer.toByteArray();
                } finally {
                    stream.close();
                    buffer.close();
                }
                // A task cancelled during the read removes itself and returns null.
                if (isCancelled()) {
                    waveTasks.delete(sampleId);
                    return null;
                }

                // ARGB_8888 uses 4 bytes per pixel; a 1,000 × 144 bitmap weighs 576,000 bytes
                // against the cache budget.
                waveform = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Determine horizontal step size and scaling
                final float drawWidth = width - 30;
                // The drawing area leaves 15 px on each side: width minus 30, starting at x = 15.
                float xStep;
                float amplitudeStep;
                // With more pixels than amplitudes, points are spread out; otherwise amplitudes
                // are skipped. 970 px over 2,425 amplitudes gives a step of 2.5, and since the
                // index is truncated after each addition it advances by 2.
                if (drawWidth > amplitudes.length) {
                    xStep = drawWidth / amplitudes.length;
                    amplitudeStep = 1.0F;
                } else {
                    amplitudeStep = amplitudes.length / drawWidth;
                    xStep = 1.0F;
                }
                // Graphics
                final Paint wavePaint = new Paint();
                // Anti-aliasing, a width of one converted unit and a fixed grey-blue fill.
                wavePaint.setAntiAlias(true);
                wavePaint.setStrokeWidth(DimensionUtil.dpToPx(metrics, 1.0F));
                wavePaint.setStyle(Paint.Style.FILL);
                wavePaint.setColor(Color.rgb(0x60, 0x68, 0x7b));
                // Start and end
                float x = (width - drawWidth) / 2.0F;
                // The drawing ends at 15 px from the right edge.
                final float endX = drawWidth + x;
                // Maximum peak
                float maxPeak = 1.0F;
                // The maximum starts at 1, so the divisor below is never smaller than 1. Java
                // bytes are signed, so stored values above 127 read as negative.
                for (final byte b : amplitudes) {
                    if (b > maxPeak) {
                        maxPeak = b;
                    }
                }

                // Render waveform
                final Canvas canvas = new Canvas(waveform);
                // A negative last low peak marks the first point, which only sets the starting
                // edges.
                float lastLowPeak = -1.0F;
                float lastX = x;
                float lastPeak = -1.0F;
                while (x <= endX && amplitudeIndex < amplitudes.length && !isCancelled()) {
                    // Scale the amplitude to the view height
                    final float amplitude = amplitudes[amplitudeIndex] * height / maxPeak;
                    float curPeak;
                    // Each column is centred: the low edge is (height − amplitude) / 2 and the
                    // high edge is the low edge plus the amplitude. A byte of 30 with height 144
                    // and maximum 60 scales to 72, giving edges at 36 and 108.
                    if (lastLowPeak < 0.0F) {
                        // Very first point of waveform
                        lastLowPeak = (height - amplitude) / 2.0F;
                        curPeak = amplitude + lastLowPeak;
                    } else {
                        // Centring uses the full bitmap height.
                        float previousPeak = height;
                        // An amplitude taller than the bitmap makes this negative, and the column
                        // is then clipped to the full height.
                        float curLowPeak = (previousPeak - amplitude) / 2.0F;
                        // A clipped column spans the whole height.
                        if (curLowPeak < 0.0F) {
                            curPeak = previousPeak;
                            curLowPeak = 0.0F;
                        } else {
                            curPeak = curLowPeak + amplitude;
                        }
                        // The previous high edge is used unless the last column was clipped to 0.
                        if (lastLowPeak != 0.0F) {
                            previousPeak = lastPeak;
                        }

                        // Draw lines
                        canvas.drawLine(lastX, lastLowPeak, x, curLowPeak, wavePaint);
                        // The upper edge line, drawn after the lower one.
                        canvas.drawLine(lastX, previousPeak, x, curPeak, wavePaint);

                        // Fill column
                        wavePaint.setStyle(Paint.Style.FILL);
                        // The quadrilateral is widened by 1 px on each side so neighbouring
                        // columns overlap without gaps.
                        final Path fill = new Path();
                        // From the previous column's low edge to this column's low edge, then up
                        // to the high edges.
                        fill.moveTo(lastX - 1.0F, lastLowPeak);
                        fill.lineTo(x + 1.0F, curLowPeak);
                        fill.lineTo(x + 1.0F, curPeak);
                        fill.lineTo(lastX - 1.0F, previousPeak);
                        fill.close();
                        canvas.drawPath(fill, wavePaint);

                        // This point becomes the start of the next segment.
                        lastX = x;
                        lastLowPeak = curLowPeak;
                    }
                    // Next horizontal point
                    x += xStep;
                    // The index is truncated after each step, as in the step example above.
                    amplitudeIndex = (int) (amplitudeIndex + amplitudeStep);
                    lastPeak = curPeak;
                }
                // A task cancelled while drawing frees its bitmap and returns null.
                if (isCancelled()) {
                    waveform.recycle();
                    waveform = null;
                }
            } catch (Throwable e) {
                waveform = null;
            }
            // Add generated waveform to cache
            if (waveform != null) {
                // The cache is chosen by currentSampleType when decoding ends, read from the
                // background thread.
                if (currentSampleType == 1) {
                    snoringWaveCache.put(sampleId, waveform);
                } else if (currentSampleType == 0) {
                    grindingWaveCache.put(sampleId, waveform);
                }
            }
            return waveform;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after a cancellation.
            super.onCancelled();
            // Removing the entry lets a later view of the sample start a new task.
            waveTasks.delete(sampleId);
            targetView.setTag(null);
        }

        /**
         * Runs on the UI thread. It removes the task entry and hands the bitmap, or null on
         * failure, to the view only if the view still carries this task as its tag.
         */
        protected void onWaveformReady(final Bitmap waveform) {
            // The entry goes away even if the view has moved on.
            waveTasks.delete(sampleId);
            // A later attach, by this task or another, has taken the view.
            if (targetView.getTag() != this) {
                // Another task was attached to the view in the meantime
                return;
            }
            // The tag is cleared before the bitmap is set.
            targetView.setTag(null);
            targetView.setBitmapWaveform(waveform);
        }

        /**
         * Synchronized so reattaching from the UI thread is safe against the task's own use of the
         * field.
         */
        public final synchronized void attachView(final AudioWaveView targetView) {
            this.targetView = targetView;
            // Tagging the view with this task lets onWaveformReady tell whether the view still
            // expects this task's bitmap.
            this.targetView.setTag(this);
        }
    }
}
