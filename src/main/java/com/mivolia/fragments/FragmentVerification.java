/*
 * Lets the user confirm or reject each detected sound of one verification session, in snoring mode
 * (detectionMode 1) or grinding mode (0), and then writes the verdicts through content providers.
 * The session is the last SleepSummary in the arguments, and its segments form the sounds list
 * that every index-based public method here acts on. A two-page pager holds a swipe page and a
 * list page, and showSound keeps currentIndex, the sound bar, the waveform and both pages in step.
 * Playback uses one MediaPlayer started from the play/pause button, and PlaybackProgressHandler
 * polls its position every 50 ms to move the waveform's progress. Waveform bitmaps are decoded off
 * the main thread by WaveformTask and cached by file id. handleBack decides when the session is
 * saved, marked complete, or left after a confirmation dialog.
 */
package com.mivolia.fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivolia.R;
import com.mivolia.core.BitmapUtils;
import com.mivolia.core.Constants;
import com.mivolia.core.DimensionUtil;
import com.mivolia.core.ToastUtil;
import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.recordings.GrindingFilesAuthority;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.providers.recordings.SnoringFilesContract;
import com.mivolia.providers.verifications.VerificationSamplesAuthority;
import com.mivolia.providers.verifications.VerificationsAuthority;
import com.mivolia.services.CPOExecutor;
import com.mivolia.sleep.SleepSegment;
import com.mivolia.sleep.SleepSummary;
import com.mivolia.widgets.AudioWaveView;
import com.mivolia.widgets.ViewPagerEx;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FragmentVerification extends BaseFragment {
    /**
     * Views bound by ButterKnife.bind in onCreateView. None of them may be touched before that
     * call, and the listeners set in onViewCreated rely on them.
     */
    @BindView(R.id.constraint_verification)
    ConstraintLayout mConstraintLayout;
    @BindView(R.id.image_play_pause_verification)
    ImageView mPlayPause;
    @BindView(R.id.layout_buttons)
    ConstraintLayout mLayoutButtons;
    @BindView(R.id.radio_group_header)
    RadioGroup mRadioGroupHeader;
    @BindView(R.id.layout_sample)
    ConstraintLayout mLayoutName;
    @BindView(R.id.text_name_soundbar)
    TextView mSoundBarName;
    @BindView(R.id.text_duration_soundbar)
    TextView mSoundBarDuration;
    @BindView(R.id.text_time_soundbar)
    TextView mSoundBarTime;
    @BindView(R.id.audio_wave_verification)
    AudioWaveView mAudioWaveView;
    @BindView(R.id.recorded_sound_bar)
    ConstraintLayout mSoundBar;
    @BindView(R.id.sound_bar_layout)
    ConstraintLayout mSoundBarLayout;
    @BindView(R.id.pager)
    ViewPagerEx mViewPager;
    @BindView(R.id.go_next_sound_verification)
    ImageView mNextSound;
    @BindView(R.id.go_previous_sound_verification)
    ImageView mPreviousSound;
    @BindView(R.id.text_number_verified)
    TextView mNumberOfVerifiedTextView;
    @BindView(R.id.button_save_go_back)
    TextView mSaveAllButton;
    @BindView(R.id.all_verified_layout)
    ConstraintLayout mAllVerifiedLayout;
    @BindView(R.id.text_finish_snoring_score)
    TextView mTextAllVerified;
    @BindView(R.id.button_not_correct)
    Button mNotCorrectButton;
    @BindView(R.id.button_correct)
    Button mCorrectButton;

    /**
     * Bundle keys that newInstance writes and that onCreateView and onOptionsItemSelected read
     * back. The value types must match the casts on the reading side: Long, Integer and Double.
     */
    private static String verificationsListKey = "verificationsList";
    private static String recTimeKey = "recTime";
    private static String origScoreKey = "origScore";
    private static String snoringOrGrindingKey = "snoringOrGrinding";
    private final int pageLimit = 2;

    /**
     * Length of the whole recording, taken from the arguments. It is the divisor in computeScore
     * and stays -1 until onCreateView runs.
     */
    private long totalDuration = -1;
    private long sampleDuration = -1;
    /**
     * 1 means snoring, 0 means grinding, and -1 means the arguments have not been read yet. The
     * field is static, so every instance of this fragment shares it, and the static
     * SoundPagerAdapter can read it when it creates the pages.
     */
    public static int detectionMode = -1;
    /**
     * Index into sounds of the sound shown in the sound bar. showSound sets it, and the next and
     * previous buttons move it.
     */
    private int currentIndex;
    private SoundPagerAdapter pagerAdapter;
    private MediaPlayer player;
    /**
     * The list of segments that the pages, verifySound, toggleFavorite and confirmDelete work on,
     * by position. In onCreateView it is replaced with the session's getSegments().
     */
    private List<SleepSegment> sounds = new ArrayList<>();
    private List<SleepSummary> verifications = new ArrayList<>();
    /**
     * One id per fragment instance, taken from Constants.nextId and passed to every
     * CPOExecutor.execute call made here.
     */
    private final int executorId = Constants.nextId();
    /**
     * Number of sounds whose level is not -1. It resumes from the stored session count, rises on a
     * first verdict in verifySound, and falls in confirmDelete when a verified sound is removed.
     */
    private int verifiedCount = 0;
    /**
     * Created in onCreateView with a byte budget of half the app's memory class.
     */
    private WaveformCache waveformCache;
    /**
     * One running WaveformTask per file id. A task adds itself in its constructor and removes
     * itself when it finishes, is cancelled or stops early, so a repeated showSound for the same
     * sound reuses the running decode.
     */
    private final android.support.v4.util.LongSparseArray<WaveformTask> waveTasks = new android.support.v4.util.LongSparseArray<>();
    /**
     * A no-argument Handler is bound to the Looper of the thread that builds the fragment, and its
     * messages are handled on that thread.
     */
    private final PlaybackProgressHandler progressHandler = new PlaybackProgressHandler();

    /**
     * An LRU cache of waveform bitmaps keyed by file id. Because sizeOf returns byte sizes,
     * maxSize is a budget in bytes rather than a count of entries.
     */
    private static class WaveformCache extends android.support.v4.util.LruCache<Long, Bitmap> {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            return weigh(key, value);
        }

        public WaveformCache(int maxSize) {
            super(maxSize);
        }

        /**
         * The weight of an entry is BitmapUtils.getByteSize of the bitmap. An entry that is too
         * heavy pushes older entries out until the total fits the budget again.
         */
        protected int weigh(Long key, Bitmap bitmap) {
            return BitmapUtils.getByteSize(bitmap);
        }
    }

    /**
     * A self-rescheduling loop driven by message 0. While the handler is not paused, each tick
     * reads the player's position and sets the wave view's progress as a percentage, then posts
     * the next tick. start arms the loop, and stop disarms it and resets the progress to 0.
     */
    private static class PlaybackProgressHandler extends Handler {
        private static final String TAG = PlaybackProgressHandler.class.getName();
        private final long intervalMs = 50L;
        private MediaPlayer player;
        private AudioWaveView waveView;
        /**
         * Starts as true, so a tick that arrives before start does nothing and posts no follow-up.
         */
        private boolean paused = true;
        /**
         * While this is true, ticks keep rescheduling without reading the player or the view. No
         * shown code sets it to true.
         */
        private boolean suspended = false;
        /**
         * The last position drawn, in milliseconds. start resets it to 0, which turns off
         * smoothing for the first tick.
         */
        long lastPosition = 0;

        @Override
        public void handleMessage(Message msg) {
            // Set when reading the player throws. The loop then stops, because no next tick is
            // posted.
            boolean failed = false;
            switch (msg.what) {
                case 0:
                    // A paused or unarmed handler breaks here without posting again, so stop ends
                    // the chain of ticks.
                    if (paused) {
                        break;
                    }

                    if (!suspended) {
                        // A missing player or view also ends the loop, because the break skips the
                        // reschedule below.
                        if (player == null) {
                            break;
                        }

                        if (waveView == null) {
                            break;
                        }

                        try {
                            if (player == null || waveView == null)
                                failed = true;
                            else {
                                // Example of the smoothing: with lastPosition 1000 and a reported
                                // 1120, the jump of 120 lies within 60 to 300, so 1050 is drawn. A
                                // jump of 30 or 400 is drawn as reported.
                                long position = player.getCurrentPosition();
                                //Smooth small jumps in the reported position.
                                if (position - lastPosition >= 60 && position - lastPosition <= 300 && lastPosition != 0)
                                    position = lastPosition + 50;
                                // Example: position 30,000 of a 120,000 ms duration gives a
                                // progress of 25f.
                                waveView.setProgress(100f * position / player.getDuration());
                                // The smoothed value is stored, so the next tick compares against
                                // what was drawn, not against what the player reported.
                                lastPosition = position;
                            }

                        } catch (Exception e) {

                            failed = true;
                        }
                    }

                    if (!failed) {
                        // One tick every intervalMs, that is 50 ms, until the loop is paused or
                        // fails.
                        sendEmptyMessageDelayed(0, intervalMs);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Does nothing if either argument is null. Otherwise it resets the smoothing, stores the
         * player and view, clears any queued tick and runs the first tick at once. It is
         * synchronized together with stop.
         */
        public synchronized void start(MediaPlayer player, AudioWaveView waveView) {
            if (player == null || waveView == null) {
                return;
            }

            this.lastPosition = 0;
            this.player = player;

            this.waveView = waveView;

            this.paused = false;

            // Clearing queued ticks first means that repeated start calls, one per play/pause
            // click, still leave a single chain of ticks rather than several.
            removeMessages(0);
            sendEmptyMessage(0);
        }

        /**
         * Returns early when already paused, and in that case the view's progress is left as it
         * is. Otherwise it cancels the queued tick, sets the progress to 0 and drops both
         * references.
         */
        public synchronized void stop() {
            if (paused) {
                return;
            }

            paused = true;

            removeMessages(0);

            if (this.waveView != null) {
                this.waveView.setProgress(0f);
            }

            this.player = null;
            this.waveView = null;
        }
    }

    //This listener changes the view mode of the sounds.
    private final RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // A radio choice maps to a pager page by ViewMode ordinal: SWIPE is page 0 and LIST is
            // page 1. The setCurrentItem call below then triggers pageListener, which sets the
            // same control visibility again.
            SoundPagerAdapter.ViewMode viewMode = null;
            switch (checkedId) {
                case R.id.radio_button_list_view:
                    viewMode = SoundPagerAdapter.ViewMode.LIST;
                    setControlsVisible(true);
                    break;
                case R.id.radio_button_swipe_view:
                    viewMode = SoundPagerAdapter.ViewMode.SWIPE;
                    // Entering swipe view while the sound bar is hidden selects the current sound.
                    // That slides the bar in and shows the sound, which also clicks play.
                    if (!soundBarShown)
                        selectSound(currentIndex, false);
                    setControlsVisible(false);
                    break;
            }

            // Any other checked id leaves the pager where it is.
            if (viewMode != null)
                mViewPager.setCurrentItem(viewMode.ordinal());
        }
    };

    // This listener responds to view page changes (this implies that the view mode has changed).
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Page positions map to ViewMode ordinals, 0 for SWIPE and 1 for LIST, the same order
            // getItem and getCount use.
            SoundPagerAdapter.ViewMode viewMode = SoundPagerAdapter.ViewMode.values()[position];
            switch (viewMode) {
                case LIST:
                    setControlsVisible(true);
                    // Checking the matching radio button keeps the header in step when the user
                    // swipes between pages instead of tapping.
                    mRadioGroupHeader.check(R.id.radio_button_list_view);
                    mViewPager.setForwardTouchesToChildren(true);
                    // Both flags are true, so both pages are refreshed at currentIndex. showSound
                    // also performs a play/pause click.
                    showSound(currentIndex, currentIndex, true, true);
                    break;
                case SWIPE:
                    setControlsVisible(false);
                    mRadioGroupHeader.check(R.id.radio_button_swipe_view);
                    mViewPager.setForwardTouchesToChildren(true);
                    showSound(currentIndex, currentIndex, true, true);
                    break;
            }
        }
    };

    /**
     * A two-page adapter whose getItem creates a swipe or list page for the current static
     * detectionMode. fragments records pages in the order getItem creates them, and getFragment
     * returns entries by that order, which callers here index with ViewMode ordinals.
     */
    protected static class SoundPagerAdapter extends FragmentStatePagerAdapter {
        List<SleepSegment> sounds = new ArrayList<>();
        List<Fragment> fragments = new ArrayList<>();

        public SoundPagerAdapter(FragmentManager fragmentManager, List<SleepSegment> sounds) {
            super(fragmentManager);
            this.sounds = sounds;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            // The position is mapped through ViewMode ordinals, so position 0 builds the swipe
            // page and position 1 builds the list page.
            final ViewMode viewMode = ViewMode.values()[position];
            switch (viewMode) {
                case SWIPE:
                    fragment = FragmentVerificationSwipe.newInstance(FragmentVerification.detectionMode);
                    break;
                case LIST:
                    fragment = FragmentVerificationList.newInstance(FragmentVerification.detectionMode);
                    break;
                default:
                    break;
            }

            // Each page is appended as it is created. A page that getItem creates a second time is
            // appended again.
            fragments.add(fragment);
            return fragment;
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The count equals the number of ViewMode values, which is two.
            return ViewMode.values().length;
        }

        public enum ViewMode {
            SWIPE,
            LIST
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verification, container, false);
        // getMemoryClass reports the per-app heap limit in megabytes. Example: a value of 192
        // gives availableMem 201,326,592 bytes, and half of that, 100,663,296 bytes, becomes the
        // waveform cache budget.
        final int mb = 1024 * 1024;
        final int memClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        final int availableMem = memClass * mb;
        // Binding must come before any bound field is used below.
        ButterKnife.bind(this, view);

        //Retrieve serialized verificationList from arguments.
        verifications = (List<SleepSummary>) getArguments().getSerializable(verificationsListKey);

        //Retrieve the totalDuration from arguments.
        totalDuration = (Long) getArguments().getSerializable(recTimeKey);

        //Get whether we're verifying grinding or snore.
        detectionMode = (Integer) getArguments().getSerializable(snoringOrGrindingKey);

        // Mode 1 gives the buttons snoring labels and mode 0 gives them grinding labels. Any other
        // value keeps the labels from the layout.
        if (detectionMode == 1) {
            mNotCorrectButton.setText(R.string.text_not_snoring);
            mCorrectButton.setText(R.string.text_snoring);
        } else if (detectionMode == 0) {
            mNotCorrectButton.setText(R.string.text_not_grinding);
            mCorrectButton.setText(R.string.text_grinding);
        }

        //Get the most recently added verificationSession from verifications.
        verification = verifications.get(verifications.size() - 1);
        // The session comes from get(size() - 1), so the list must not be empty, or that call
        // throws. The date stamped here is the one saveVerification writes.
        verification.setDateModified(System.currentTimeMillis());

        sounds = verification.getSegments();

        waveformCache = new WaveformCache(availableMem / 2);
        // Starting from the stored count lets a reopened session keep counting where it stopped.
        verifiedCount = verification.getNumberOfFilesVerified();


        // The pages are child fragments of this fragment, handled by its child fragment manager.
        pagerAdapter = new SoundPagerAdapter(getChildFragmentManager(), sounds);

        mViewPager.setAdapter(pagerAdapter);

        // handleBack's first branch depends on soundBarShown. Clearing the flag here means a back
        // press goes on to the save and leave checks instead of only hiding the bar.
        mSaveAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                soundBarShown = false;
                getActivity().onBackPressed();
            }
        });

        // If the stored count already equals the number of sounds, this also shows the
        // all-verified layout.
        updateVerifiedCount();


        // Page 0 is SWIPE, and swipe mode hides the buttons and the name layout.
        setControlsVisible(false);

        // Because soundBarShown is still false, the bar slides in, and 500 ms later the pager's
        // bottom is attached to it.
        showSoundBar(false);

        // Both page flags are false, so no page is looked up from the adapter at this point.
        showSound(0, 0, false, false);
        return view;
    }

    /**
     * Stores only one original score: grindScore when snoringOrGrinding is 0, and snoreScore
     * otherwise. The cast to Serializable throws ClassCastException if the list's class does not
     * implement Serializable.
     */
    public static FragmentVerification newInstance(List<SleepSummary> verifications, long totalRecDuration, double snoreScore, double grindScore, int snoringOrGrinding) {
        Bundle args = new Bundle();
        FragmentVerification fragment = new FragmentVerification();
        args.putSerializable(verificationsListKey, (Serializable) verifications);
        args.putSerializable(recTimeKey, totalRecDuration);
        if (snoringOrGrinding == 0)
            args.putSerializable(origScoreKey, grindScore);
        else
            args.putSerializable(origScoreKey, snoreScore);
        args.putSerializable(snoringOrGrindingKey, snoringOrGrinding);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The radio header and the pager each steer the other through radioListener and
        // pageListener.
        mRadioGroupHeader.setOnCheckedChangeListener(radioListener);
        mViewPager.setForwardTouchesToChildren(true);
        mViewPager.setOnPageChangeListener(pageListener);

        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sounds must not be empty and currentIndex must be within its range, or this get
                // throws.
                long fileId = sounds.get(currentIndex).getFileId();

                // playingSoundId holds the file row id of the loaded segment, which is also the
                // cache key. The same value means the current sound
                // is loaded, so the button only toggles play and pause.
                if (playingSoundId == fileId) {
                    // A click on an already loaded sound toggles between pause and play.
                    // progressHandler.start runs in both cases, so the loop also keeps running
                    // while paused and keeps drawing the paused position.
                    try {
                        if (player != null) {
                            if (player.isPlaying()) {
                                player.pause();
                                mPlayPause.setImageResource(R.drawable.ic_small_color_action_play_blue);
                            } else {
                                player.start();
                                mPlayPause.setImageResource(R.drawable.ic_small_color_action_pause_blue);
                            }
                            progressHandler.start(player, mAudioWaveView);
                        }
                    } catch (Throwable t) {
                        ToastUtil.showShort(getActivity(), R.string.msg_unknown_error_try_again);
                    }
                } else {
                    // A different sound, or none, is loaded. The player is released and the
                    // current sound's file is loaded, and playingSoundId and the pause icon are
                    // set only if loading succeeds.
                    releasePlayer();
                    String filePath = sounds.get(currentIndex).getFilePath();
                    if (preparePlayer(filePath)) {
                        playingSoundId = fileId;
                        progressHandler.start(player, mAudioWaveView);
                        mPlayPause.setImageResource(R.drawable.ic_small_color_action_pause_blue);
                    } else {
                        // An empty path and a loading error both end here and show the same
                        // file-deleted message.
                        ToastUtil.showShort(getActivity(), R.string.text_file_deleted);
                        mPlayPause.setImageResource(R.drawable.ic_small_color_action_play_blue);
                    }
                }
            }
        });

        mNextSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped at the last index. showSound still runs with the old index as previous,
                // so pressing at the end only replays the click on the same sound.
                int prevIndex = currentIndex;
                if (currentIndex < sounds.size() - 1)
                    currentIndex++;
                showSound(currentIndex, prevIndex, false, true);
            }
        });

        mPreviousSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamped at 0, in the same way as the next button.
                int prevIndex = currentIndex;
                if (currentIndex > 0)
                    currentIndex--;
                showSound(currentIndex, prevIndex, false, true);
            }
        });

    }


    /**
     * An index outside sounds skips every sound bar update and leaves currentIndex unchanged, but
     * the page refresh flags below are still applied.
     */
    public void showSound(int index, int previousIndex, boolean changePager, boolean changeList) {
        if (index <= sounds.size() - 1 && index >= 0) {
            SleepSegment sound = sounds.get(index);
            mSoundBarName.setText(sound.getSampleName());
            // The duration is in milliseconds, shown as elapsed time: 95,000 becomes
            // "01:35".
            String minutes = DateUtils.formatElapsedTime(sound.getDuration() / 1000);
            mSoundBarDuration.setText(minutes);
            mSoundBarTime.setText(sound.getDateText());
            // currentIndex is updated only when the index is valid.
            currentIndex = index;

            String filePath = sound.getWaveformFilePath();

            // Keyed by the segment's getFileId value. A cached bitmap is used directly. A
            // task already decoding this sound gets the view attached instead of a second decode.
            // An empty path leaves the current waveform in place.
            Bitmap bitmap = waveformCache.get(sound.getFileId());
            // A cache hit is drawn at once, and no task is started for it.
            if (bitmap != null) {
                mAudioWaveView.setBitmapWaveform(bitmap);
            } else if (!TextUtils.isEmpty(filePath)) {
                WaveformTask task = waveTasks.get(sound.getFileId());
                if (task != null) {
                    task.attachView(mAudioWaveView);
                } else {
                    // The new task tags the view and registers itself in waveTasks from its
                    // constructor, before execute begins decoding in the background.
                    WaveformTask newTask = new WaveformTask(sound.getFileId(), mAudioWaveView);
                    newTask.execute(filePath);
                }
            }

            //Add listener to waveform to change progress on tap.
            mAudioWaveView.setTapChangedListener(new AudioWaveView.OnTapChangedListener() {
                @Override
                public void onTap(float progress) {
                    if (player != null) {
                        // The cast applies to progress before the multiplication, so the fraction
                        // is dropped. Example: a tap at 37.8 on a 200,000 ms file seeks to 37 *
                        // 200,000 / 100 = 74,000 ms. The extra tick then redraws the new position
                        // if the handler is not paused.
                        player.seekTo((int) progress * player.getDuration() / 100);
                        progressHandler.sendEmptyMessage(0);
                    }
                }
            });
            // The click runs the play/pause listener. It toggles the sound at the new index if
            // that sound is already loaded, and otherwise loads and starts it, so showing a sound
            // also starts or toggles its playback.
            mPlayPause.performClick();
            // The forward arrow is inactive on the last sound and the back arrow on the first.
            // With one sound, both are inactive.
            if (index == sounds.size() - 1)
                mNextSound.setImageResource(R.drawable.ic_action_forward_inactive);
            else
                mNextSound.setImageResource(R.drawable.ic_action_forward_active);
            if (index == 0)
                mPreviousSound.setImageResource(R.drawable.ic_action_backward_inactive);
            else
                mPreviousSound.setImageResource(R.drawable.ic_action_backward_active);

        }

        // The list page redraws the previous row and then the pair of current and previous rows.
        // This relies on the list page being present in the adapter's fragments.
        if (changeList) {
            FragmentVerificationList listPage = (FragmentVerificationList) pagerAdapter.getFragment(SoundPagerAdapter.ViewMode.LIST.ordinal());
            listPage.refreshItem(previousIndex);
            listPage.refreshPair(currentIndex, previousIndex);
        }

        // The swipe page reloads its cards positioned at currentIndex.
        if (changePager)
            ((FragmentVerificationSwipe) pagerAdapter.getFragment(SoundPagerAdapter.ViewMode.SWIPE.ordinal())).reloadCards(currentIndex);

    }


    /**
     * level 1 confirms the sound and 0 rejects it; -1 on a sound means it has not been verified
     * yet. In snoring mode, the sound's duration is added to or removed from the total time, and
     * the score is recomputed from that total. In grinding mode, verifiedScore counts confirmed
     * sounds. Verifying a sound again with the same level changes neither.
     */
    public void verifySound(int index, int level) {
        // index must be within sounds, or get throws.
        SleepSegment sound = sounds.get(index);

        // The previous level must be read before setVerified below, because both the count and the
        // totals depend on the transition from the old level to the new one.
        int prvLevel = sound.getVerified();

        // Only a first verdict counts toward verifiedCount. Changing an earlier verdict leaves the
        // count as it is.
        if (prvLevel == -1) {
            verifiedCount++;
            verification.setNumberOfFilesVerified(verifiedCount);
            updateVerifiedCount();
        }

        //If we're verifying this sound for the first time, update total snore time.
        if (detectionMode == 1) {
            // Example with a 30,000 ms sound: going from -1 or 0 to 1 adds 30,000 to the snoring
            // time, going from 1 to 0 subtracts 30,000, and 1 to 1 or 0 to 0 changes nothing. The
            // score is recomputed from the total either way.
            if (prvLevel == -1 || prvLevel == 0) {
                if (level == 1) {
                    verification.setSnoringTime(verification.getSnoringTime() + sound.getDuration());
                }
            }
            //If we're verifying a sound that was previously verified to be snoring, we must change the total snore time.
            else if (prvLevel == 1 && level == 0) {
                    verification.setSnoringTime(verification.getSnoringTime() - sound.getDuration());
            }
            computeScore();
        } else if (detectionMode == 0) {
            // Same transitions as above, but the verified score moves by exactly 1.
            if (prvLevel == -1 || prvLevel == 0) {
                if (level == 1) {
                    verification.setVerifiedScore(verification.getVerifiedScore() + 1);
                }
            }
            //If we're verifying a sound that was previously verified to be grinding, we must change the grind score
            else if (prvLevel == 1 && level == 0) {
                verification.setVerifiedScore(verification.getVerifiedScore() - 1);
            }
        }

        // The new level is stored only after the transitions above have read the old one.
        sound.setVerified(level);
        sounds.set(index, sound);

        // Refreshes the counter text and shows the all-verified layout once every sound has a
        // verdict. The last sound's index is then clamped, so showSound stays on it.
        updateVerifiedCount();

        //Show next sound, keeping the index within bounds.
        showSound((index < sounds.size() - 1) ? index + 1 : index, index, false, true);
    }

    /**
     * Reads the session's segments directly rather than the sounds field.
     */
    public List<SleepSegment> getSounds() {
        return verification.getSegments();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The session being verified, set in onCreateView and written by saveVerification.
     */
    private SleepSummary verification = null;

    public void saveVerification() {

        // A session with no verdicts is neither inserted nor updated.
        if (verification.getNumberOfFilesVerified() == 0)
            return;

        ContentValues cvValues = new ContentValues();
        cvValues.put("recording_id", verification.getRecordingId());
        cvValues.put("_date_modified", verification.getDateModified());
        cvValues.put("completed", verification.isComplete());
        cvValues.put("number_of_files_verified", verification.getNumberOfFilesVerified());
        cvValues.put("number_of_files", verification.getSegments().size());
        // In snoring mode, snoring_time and snoring_score are written. In grinding mode, only
        // grinding_score is written.
        cvValues.put("snoring_or_grinding", detectionMode);
        if (detectionMode == 1) {
            cvValues.put("snoring_time", verification.getSnoringTime());
            // In snoring mode, verifiedScore holds the percentage from computeScore. In grinding
            // mode, it holds the count of confirmed sounds.
            cvValues.put("snoring_score", verification.getVerifiedScore());
        } else if (detectionMode == 0)
            cvValues.put("grinding_score", verification.getVerifiedScore());

        //Handle cases where verification is new and must be inserted and when it is old and must be updated.
        if (verification.getSessionId() == -1) {
            // The insert runs at once, and its returned URI ends in the new row id. Storing that
            // id means later saves take the update branch. Long.parseLong throws if the last
            // segment is not a number.
            Uri sessionUri = getActivity().getContentResolver().insert(VerificationsAuthority.authorityUri(VerificationsAuthority.getVerificationsAuthority(getActivity())), cvValues);
            long newSessionId = Long.parseLong(sessionUri.getLastPathSegment());
            verification.setSessionId(newSessionId);
        } else {
            // An existing session is updated by an operation handed to CPOExecutor under this
            // fragment's executorId.
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(VerificationsAuthority.itemUri(VerificationsAuthority.getVerificationsAuthority(getContext()), verification.getSessionId()))
                    .withValues(cvValues)
                    .build();

            CPOExecutor.execute(getContext(), executorId, VerificationsAuthority.getVerificationsAuthority(getContext()), operation);
        }

        // Each segment's verified level is written with its file id and the session id. The id is
        // read after the session insert above, so new samples link to the newly created session
        // row.
        for (SleepSegment s : verification.getSegments()) {

            cvValues = new ContentValues();
            cvValues.put("verified", s.getVerified());
            cvValues.put("file_id", s.getFileId());
            cvValues.put("verification_id", verification.getSessionId());

            //Handle cases where these samples are new and must be inserted, and when they are old and must be updated.
            if (s.getId() == -1) {
                getContext().getContentResolver().insert(VerificationSamplesAuthority.authorityUri(VerificationSamplesAuthority.getVerificationSamplesAuthority(getActivity())), cvValues);
            } else {
                ContentProviderOperation operation = ContentProviderOperation.newUpdate(VerificationSamplesAuthority.itemUri(VerificationSamplesAuthority.getVerificationSamplesAuthority(getContext()), s.getId()))
                        .withValues(cvValues)
                        .build();

                CPOExecutor.execute(getContext(), executorId, VerificationSamplesAuthority.getVerificationSamplesAuthority(getContext()), operation);
            }
        }

        // A complete session also marks its recording row as snoring-verified or
        // grinding-verified, depending on the mode.
        if (verification.isComplete()) {
            cvValues = new ContentValues();
            if (detectionMode == 1)
                cvValues.put("snoring_verified", 1);
            else if (detectionMode == 0)
                cvValues.put("grinding_verified", 1);

            ContentProviderOperation operation = ContentProviderOperation.newUpdate(RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority(getContext()), verification.getRecordingId()))
                    .withValues(cvValues)
                    .build();

            CPOExecutor.execute(getContext(), executorId, RecordingsAuthority.getRecordingsAuthority(getContext()), operation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables this fragment's options menu, which onCreateOptionsMenu fills.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Playback and pending waveform decodes are stopped before the fragment goes away.
        stopPlayback();

        releaseWaveforms();

        // The target fragment, if one is set, receives request code 0 with RESULT_CANCELED and no
        // data.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(0, Activity.RESULT_CANCELED, null);
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragments_verification, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the log on top of this fragment with request code 2, and hides this fragment's
        // menu until onActivityResult restores it. The original score is rounded, so 72.6 becomes
        // 73.
        if (item.getItemId() == R.id.action_view_log) {
            setHasOptionsMenu(false);
            final Fragment verificationLog = FragmentVerificationLog.newInstance(verifications, detectionMode, (int) Math.round((Double) getArguments().getSerializable(origScoreKey)));
            verificationLog.setTargetFragment(this, 2);

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_from_bottom, R.anim.fragment_animation_to_bottom, R.anim.fragment_animation_to_bottom)
                    .addToBackStack(null)
                    .add(R.id.main_container, verificationLog, "fragment_on_top")
                    .commit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The options menu is offered only while this fragment is visible to the user.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
            setHasOptionsMenu(true);
        else
            setHasOptionsMenu(false);


    }

    /**
     * Shows or hides the button layout and the sample name layout together.
     */
    public void setControlsVisible(boolean visible) {
        if (!visible) {
            mLayoutButtons.setVisibility(View.GONE);
            mLayoutName.setVisibility(View.GONE);
        } else {
            mLayoutButtons.setVisibility(View.VISIBLE);
            mLayoutName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text shows verifiedScore, which is a percentage in snoring mode and a count of confirmed
     * sounds in grinding mode.
     */
    public void showAllVerified(boolean show) {
        if (show) {
            mAllVerifiedLayout.setVisibility(View.VISIBLE);
            mSoundBarLayout.setVisibility(View.GONE);
            String text = (detectionMode == 1) ? getResources().getString(R.string.ptext_all_verified_snoring_score_x, String.valueOf(verification.getVerifiedScore())) : getResources().getString(R.string.ptext_all_verified_grinding_score_x, String.valueOf(verification.getVerifiedScore()));
            mTextAllVerified.setText(text);
            // Index -1 forces the bar animation, then skips the sound bar update as out of range,
            // but still refreshes the list page with -1 as the previous index.
            selectSound(-1, true);
        } else {
            mAllVerifiedLayout.setVisibility(View.GONE);
            mSoundBarLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens a non-cancelable dialog with three buttons. Positive ("both") removes the sound's row
     * and files and adjusts the totals. Negative ("only files") deletes only the files on disk.
     * Neutral cancels and falls to the default branch.
     */
    public void confirmDelete(final int position) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The sound is looked up when the button is pressed, by the position given at the
                // time the dialog was built.
                SleepSegment sound = sounds.get(position);

                switch (which) {
                    //Delete files only.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // The same names serve as the query projection and as the columns the loop
                        // below reads paths from.
                        String[] columnsToDelete = new String[]{
                                "_id",
                                "file_path",
                                "waveform_file_path"
                        };

                        //Build selection criteria.
                        StringBuilder filesSelection = new StringBuilder("_id=" + sound.getFileId());

                        //Query sound files.
                        Cursor filesCursor = getContext().getContentResolver().query(ProviderUtils.authorityUri(filesAuthority()),
                                columnsToDelete,
                                filesSelection.toString(),
                                null,
                                null);

                        // A null cursor skips the file deletion, but the cache and playback steps
                        // still run.
                        if (filesCursor != null) {
                            //If successful, check it has entries.
                            if (filesCursor.moveToFirst()) {
                                //Loop through all columns and delete files. This includes sound file and waveform file.
                                for (String column : columnsToDelete) {
                                    String value = filesCursor.getString(filesCursor.getColumnIndex(column));

                                    if (!TextUtils.isEmpty(value)) {
                                        File file = new File(value);

                                        file.delete();
                                    }
                                }
                            }
                            filesCursor.close();
                        }

                        // Dropping the cached bitmap means this file id is not drawn from the
                        // cache again.
                        waveformCache.remove(sound.getFileId());

                        //stop playing the sound file; the next play click loads it anew.
                        if (player != null) {
                            // Releasing the player clears playingSoundId, so the next play click
                            // goes through preparePlayer again.
                            releasePlayer();
                        }

                        //Stop progress updates.
                        if (progressHandler != null) {
                            // This also resets the progress when no player was loaded.
                            // releasePlayer already stops the handler when it runs.
                            progressHandler.stop();
                        }

                        break;
                    }

                    // Delete both recording entry and files.
                    case DialogInterface.BUTTON_POSITIVE: {
                        // A snoring sound takes its length off the snoring time, a grinding sound
                        // one off the grinding samples.
                        long soundShare = (detectionMode == 0) ? 1 : sound.getDuration();
                        // Grinding mode takes 1 off grinding_total_samples. Any other mode takes
                        // the sound's duration off snoring_total_minutes. Example: a stored total
                        // of 300,000 less a 45,000 duration leaves 255,000.
                        String totalColumn = (detectionMode == 0) ? "grinding_total_samples" : "snoring_total_minutes";
                        //Get column to be changed.
                        String[] projection = new String[]{
                                "_id",
                                totalColumn
                        };

                        //Build selection criteria.
                        StringBuilder recordingSelection = new StringBuilder("_id=" + verification.getRecordingId());

                        //Query recordings provider.
                        Cursor recordingCursor = getContext().getContentResolver().query(RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(getContext())),
                                projection,
                                recordingSelection.toString(),
                                null,
                                null);

                        // If the query finds no row, this stays 0, and the update below writes 0.
                        long recordingTotal = 0;

                        try {
                            //If successful, check contents.
                            if (recordingCursor.moveToFirst()) {
                                //Update total, subtracting the share of the file we are deleting.
                                recordingTotal = recordingCursor.getLong(recordingCursor.getColumnIndex(totalColumn));
                                recordingTotal-=soundShare;
                            }
                        } finally {
                            if (recordingCursor != null)
                                recordingCursor.close();
                        }

                        //Update total of recording by removing the share of the sound file we're deleting.
                        ContentValues values = new ContentValues();
                        // The new total is written by a direct update, not through CPOExecutor.
                        values.put(totalColumn, recordingTotal);
                        getContext().getContentResolver().update(RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority(getContext()), verification.getRecordingId()), values, null, null);

                        // Removes any queued progress tick.
                        progressHandler.removeMessages(0);

                        //Delete sound file.
                        ContentProviderOperation deleteOperation = ContentProviderOperation
                                .newDelete(ProviderUtils.itemUri(filesAuthority(), sound.getFileId()))
                                .build();

                        // The row delete is queued through CPOExecutor, while the file paths are
                        // read by the query below.
                        CPOExecutor.execute(getContext(), executorId, filesAuthority(), deleteOperation);
                        Toast.makeText(getContext(), getContext().getString(R.string.text_deleted), Toast.LENGTH_SHORT).show();

                        String[] columnsToDelete = new String[]{
                                "_id",
                                "file_path",
                                "waveform_file_path"
                        };

                        //Build selection criteria.
                        StringBuilder filesSelection = new StringBuilder("_id=" + sound.getFileId());

                        //Query sound files.
                        Cursor filesCursor = getContext().getContentResolver().query(ProviderUtils.authorityUri(filesAuthority()),
                                columnsToDelete,
                                filesSelection.toString(),
                                null,
                                null);

                        if (filesCursor != null) {
                            //If successful, check it has entries.
                            if (filesCursor.moveToFirst()) {
                                //Loop through all columns and delete files. This includes sound file and waveform file.
                                for (String column : columnsToDelete) {
                                    String value = filesCursor.getString(filesCursor.getColumnIndex(column));

                                    if (!TextUtils.isEmpty(value)) {
                                        File file = new File(value);

                                        file.delete();
                                    }
                                }
                            }
                            filesCursor.close();
                        }

                        // Reverses this sound's share of the verified count and of the snoring
                        // total and score or the grinding count, before the sound is removed from
                        // the list.
                        if (sound.getVerified() != -1) {
                            // Reverses what verifySound added. For example, a confirmed snoring
                            // sound of 30,000 ms takes 30,000 off the snoring time, and the score
                            // is recomputed. A rejected sound only lowers the count.
                            verifiedCount--;
                            verification.setNumberOfFilesVerified(verifiedCount);
                            if (sound.getVerified() == 1) {
                                if (detectionMode == 1) {
                                    verification.setSnoringTime(verification.getSnoringTime() - sound.getDuration());
                                    computeScore();
                                } else if (detectionMode == 0)
                                    verification.setVerifiedScore(verification.getVerifiedScore() - 1);
                            }
                        }


                        // After the removal, later positions shift down by one. The adapter's page
                        // count stays two, so both pages are refreshed explicitly below.
                        sounds.remove(position);
                        pagerAdapter.notifyDataSetChanged();
                        updateVerifiedCount();
                        // currentIndex is kept as it is. If the removed position was before it, it
                        // now points one sound further on. If it was the old last index, it is now
                        // out of range and the sound bar is not updated.
                        showSound(currentIndex, currentIndex, false, true);
                        ((FragmentVerificationList) pagerAdapter.getFragment(SoundPagerAdapter.ViewMode.LIST.ordinal())).refreshAll();
                        ((FragmentVerificationSwipe) pagerAdapter.getFragment(SoundPagerAdapter.ViewMode.SWIPE.ordinal())).reloadCards(currentIndex);
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        // The dialog is not cancelable, so only its three buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setMessage(getContext().getString(R.string.text_deleting_sound_file_pop_up))
                .setPositiveButton(R.string.text_both, listener)
                .setNegativeButton(R.string.text_only_files, listener)
                .setNeutralButton(R.string.cancel, listener)
                .show();
    }

    /**
     * The snoring time as a rounded percentage of the recording length. Example: 900,000 of
     * 3,600,000 gives 25. The int result is stored as the verified score and returned widened to
     * double.
     */
    public double computeScore() {
        int score = (int) Math.round(((double) verification.getSnoringTime() / (double) totalDuration) * 100);
        verification.setVerifiedScore(score);
        return score;
    }

    public void updateVerifiedCount() {
        // Example: 3 verdicts among 10 sounds give "3/10" followed by the verified label.
        String total = verifiedCount + "/" + sounds.size() + " " + getString(R.string.text_verified);
        mNumberOfVerifiedTextView.setText(total);
        // Equality shows the all-verified layout. With zero sounds and a count of zero, that
        // happens on the first call.
        if (verifiedCount == sounds.size())
            showAllVerified(true);
    }

    @OnClick({R.id.button_correct, R.id.button_not_correct})
    public void verificationClicked(View v) {
        // Any other view id keeps level -1, which is passed on to verifySound.
        int level = -1;
        switch (v.getId()) {
            case R.id.button_correct:
                level = 1;
                break;
            case R.id.button_not_correct:
                level = 0;
                break;
        }
        verifySound(currentIndex, level);
    }

    /**
     * Set to true only by showSoundBar's delayed runnable, 500 ms after the slide starts, so it
     * reads false while the bar is still animating in.
     */
    private boolean soundBarShown = false;


    /**
     * Returns true when it handled the back press itself, by hiding the bar or showing the leave
     * dialog, and false when back should go ahead. The checks run in this order: bar shown, all
     * verified (complete and saved), leave already confirmed, no verdicts (leave without saving),
     * and otherwise ask.
     */
    public boolean handleBack() {
        TranslateAnimation hideAnimation;
        if (soundBarShown) {
            //Hide sound bar. Animation first, then change layout.
            hideAnimation = new TranslateAnimation(0, 0, 0, mSoundBar.getHeight());
            hideAnimation.setDuration(500);
            hideAnimation.setFillAfter(true);
            mSoundBar.startAnimation(hideAnimation);
            final ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mConstraintLayout);
            constraintSet.connect(R.id.pager, ConstraintSet.BOTTOM, R.id.constraint_verification, ConstraintSet.BOTTOM, 0);
            constraintSet.applyTo(mConstraintLayout);
            // The pager comes to the front only after the 500 ms slide, so the bar stays visible
            // while it moves.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mViewPager.bringToFront();
                }
            }, 500);
            mSoundBar.setVisibility(View.GONE);
            this.soundBarShown = false;
            // Hiding the bar also stops and releases playback.
            if (player != null)
                releasePlayer();
            return true;
        }

        // All sounds have a verdict, so the session is marked complete, saved, and left.
        if (verifiedCount == sounds.size()) {
            verification.setComplete(true);
            saveVerification();
            return false;
        }

        // Set by the dialog's positive button just before it calls onBackPressed again, so that
        // second pass goes straight through.
        if (leaveConfirmed)
            return false;

        /*
         * If verifiedCount != sounds.size(), then ask user
         * whether he wants to leave anyway. Allow user to save
         * incomplete session (this would leave verification open).
         */
        if (verifiedCount == 0)
            return false;

        // "Yes" saves the unfinished session, leaving it not complete, and then repeats the back
        // press. "No" keeps the user here.
        DialogInterface.OnClickListener leaveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        saveVerification();
                        leaveConfirmed = true;
                        getActivity().onBackPressed();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setMessage(R.string.text_leave_verification)
                .setPositiveButton(R.string.text_verification_yes_leave, leaveListener)
                .setNegativeButton(R.string.text_verification_no_continue, leaveListener)
                .show();

        // The dialog consumes this back press. The actual leaving, if any, happens in the
        // listener.
        return true;
    }

    /**
     * Once set, every later handleBack that finds the bar hidden and not all sounds verified
     * returns false.
     */
    private boolean leaveConfirmed = false;

    @Override
    public void onResume() {
        super.onResume();
        if (!getUserVisibleHint())
            return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 comes from the log opened in onOptionsItemSelected. The menu returns only
        // if this fragment is visible.
        if (requestCode == 2)
            if (getUserVisibleHint())
                setHasOptionsMenu(true);
    }

    /**
     * The favorite flag: 1 becomes 0, and any other value becomes 1. The
     * provider update is queued, then the local sound and both pages are updated.
     */
    public void toggleFavorite(int index) {
        // index must be within sounds.
        SleepSegment sound = sounds.get(index);
        long soundId = sound.getFileId();

        int prvValue = sound.getFavorite();
        int newValue = (prvValue == 1) ? 0 : 1;

        ContentValues values = new ContentValues();
        values.put("favorite", newValue);

        ContentProviderOperation operation = ContentProviderOperation.newUpdate(ProviderUtils.itemUri(filesAuthority(), soundId))
                .withValues(values)
                .build();

        // The provider update is queued before the local sound changes, and the local change does
        // not wait for it.
        CPOExecutor.execute(getContext(), executorId, filesAuthority(), operation);

        sound.setFavorite(newValue);
        sounds.set(index, sound);
        // Both pages are looked up by ViewMode ordinal and must already be in the adapter's
        // fragments list.
        FragmentVerificationList listPage = (FragmentVerificationList) pagerAdapter.getFragment(SoundPagerAdapter.ViewMode.LIST.ordinal());
           listPage.refreshItem(index);
        FragmentVerificationSwipe swipePage = (FragmentVerificationSwipe) pagerAdapter.getFragment(SoundPagerAdapter.ViewMode.SWIPE.ordinal());
            swipePage.refreshCard(index);

    }

    /**
     * Shows the sound bar with an animation and attaches the pager's lower end to it.
     *
     * @param show true to show the bar even when it is already shown.
     */
    public void showSoundBar(boolean show) {

        //Do nothing when the sound bar is already shown, unless showing is forced.
        if (soundBarShown && !show)
            return;

        //First make sure sound bar on top.
        mSoundBar.bringToFront();
        // The bar is made visible before it slides up from a distance equal to the constraint
        // layout's height.
        mSoundBar.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0, 0, mConstraintLayout.getHeight(), 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        mSoundBar.startAnimation(animation);
        // After 500 ms, matching the animation, the flag is set and the pager's bottom is attached
        // to the bar's top. Each forced call schedules another such runnable.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundBarShown = true;
                final ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(mConstraintLayout);
                constraintSet.connect(R.id.pager, ConstraintSet.BOTTOM, R.id.recorded_sound_bar, ConstraintSet.TOP, 0);
                constraintSet.applyTo(mConstraintLayout);
            }
        }, 500);
    }

    public void selectSound(int index, boolean fromSwipeView) {
        // From the swipe view, the bar animation runs even when the bar is already shown.
        // showSound then starts or toggles that sound's playback.
        showSoundBar(fromSwipeView);
        showSound(index, index, false, true);
    }

    public void deleteSound(int index) {
        // Only asks. The deletion happens in the dialog's callback.
        confirmDelete(index);
    }

    /** The sounds' rows and files: the grinding files in grinding mode, else the snoring files. */
    private String filesAuthority() {
        return (detectionMode == 0) ? GrindingFilesAuthority.getGrindingFilesAuthority(getContext()) : SnoringFilesContract.getAuthority(getContext());
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call the
     * completion listener.
     */
    private MediaPlayer.OnErrorListener playerErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            releasePlayer();
            return true;
        }
    };

    /**
     * File id of the loaded sound, or -1 when none is loaded. It is set after a successful load
     * and reset by releasePlayer.
     */
    private long playingSoundId = -1;

    private boolean preparePlayer(String filePath) {
        boolean prepared = false;

        // An empty path returns before the current player is released, so whatever was loaded
        // stays loaded.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        releasePlayer();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(playerErrorListener);
        // Exceptions from start are ignored.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                try {
                    mediaPlayer.start();
                } catch (Throwable e) {
                }
            }
        });
        // On completion, the player is released and playingSoundId cleared, and the button click
        // then finds no match and loads the current sound again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                releasePlayer();
                mPlayPause.performClick();
            }
        });

        try {
            player.setDataSource(filePath);
            // prepare is synchronous and blocks until the file is ready. Any throwable from
            // setDataSource or prepare leaves prepared as false.
            player.prepare();
            prepared = true;
        } catch (Throwable t) {
        }

        // A failed load releases the half-built player, so player is null after a false return.
        if (!prepared) {
            releasePlayer();
        }

        return prepared;
    }

    private void releasePlayer() {
        // Progress stops first, so no tick reads a player that is being released.
        progressHandler.stop();

        // Can be called repeatedly. Without a player, it only stops progress and clears the id.
        // stop and release are each attempted, and their errors are ignored.
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }

            try {
                player.release();
            } catch (Throwable e) {
            }

            player = null;
        }

        playingSoundId = -1;
    }

    public void stopPlayback() {
        releasePlayer();
    }


    /**
     * Decodes a gzip file of byte samples into a waveform bitmap in the background, caches it
     * under the sound's file id, and hands it on the main thread to the view whose tag is still
     * this task.
     */
    private class WaveformTask extends AsyncTask<String, Void, Bitmap> {
        private final String tag = WaveformTask.class.getName();

        private final long soundId;
        private AudioWaveView waveView;

        /**
         * Tags the view and registers the task in waveTasks before execute is called.
         */
        public WaveformTask(long soundId, AudioWaveView waveView) {
            this.soundId = soundId;
            attachView(waveView);
            waveTasks.put(soundId, this);
        }

        protected Bitmap generateWaveform(String... params) {
            Bitmap bitmap = null;

            String filePath = params[0];

            File file = new File(filePath);

            // A missing or unreadable file gives null. applyWaveform still removes the task entry
            // afterwards.
            if (!file.isFile() || !file.canRead()) {
                return null;
            }

            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

            // sampleWidth is the screen width in pixels less two action-bar icon sizes. dpToPx
            // then converts it to give bitmapWidth, and the 48 below gives the height the same
            // way.
            int sampleWidth = dm.widthPixels - 2 * getActivity().getResources().getDimensionPixelSize(R.dimen.action_bar_icon_size);
            int bitmapWidth = (int) DimensionUtil.dpToPx(dm, sampleWidth);
            float height = DimensionUtil.dpToPx(dm, 48f);

            try {
                int bitmapHeight = (int) height;

                // The whole decompressed file is read into memory in 1 KB chunks, with a
                // cancellation check before each chunk.
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))));
                try {
                    byte[] buf = new byte[1024];
                    while (!isCancelled()) {
                        int count = input.read(buf);
                        if (count < 0) {
                            break;
                        }

                        output.write(buf, 0, count);
                    }
                } finally {
                    input.close();
                    output.close();
                }

                // A cancelled read removes its own entry and returns null without drawing.
                if (isCancelled()) {
                    waveTasks.delete(soundId);
                    return null;
                }

                // Each byte is one signed sample from -128 to 127.
                byte[] samples = output.toByteArray();

                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

                // 30 px are kept free, 15 on each side. Example with bitmapWidth 1000: 485 samples
                // give scaleX 2 and step 1, and 9,700 samples give scaleX 1 and step 10.
                float lengthWidth = bitmapWidth - 30;
                float scaleX;
                float sampleStep;

                if (lengthWidth > samples.length) {
                    scaleX = lengthWidth / samples.length;
                    sampleStep = 1;
                } else {
                    scaleX = 1;
                    sampleStep = samples.length / lengthWidth;
                }

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(DimensionUtil.dpToPx(dm, 1f));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0x60, 0x68, 0x7b));

                float start = (bitmapWidth - lengthWidth) / 2;
                float endX = lengthWidth + start;

                // Starting at 1 keeps the divisor above zero, and negative samples never raise it.
                float yMax = 1;
                {
                    for (int j = 0; j < samples.length; j++) {
                        if (samples[j] > yMax) {
                            yMax = samples[j];
                        }
                    }
                }

                Canvas canvas = new Canvas(bitmap);

                // The first point only sets prevYUp and prevYDown and draws nothing. Each later
                // point draws a segment from the previous point.
                float x = start;
                float prevX = start;
                float prevYUp = -1;
                float prevYDown = -1;
                int k = 0;

                while (x <= endX && k < samples.length && !isCancelled()) {
                    // Example with bitmapHeight 144 and yMax 100: a sample of 50 gives a bar
                    // height of 72, so the first point sets yUp 36 and prevYDown 108.
                    float barHeight = samples[k] * bitmapHeight / yMax;
                    float yUp;
                    if (prevYUp < 0) {
                        yUp = (bitmapHeight - barHeight) / 2;
                        prevYDown = barHeight + yUp;
                    } else {
                        // Later bars are centered in the full height. yUp is clamped at 0, with
                        // the bottom then set to the full height.
                        float prevBottom = bitmapHeight;
                        yUp = (prevBottom - barHeight) / 2;
                        float yDown;
                        if (yUp < 0) {
                            yDown = prevBottom;
                            yUp = 0;
                        } else {
                            yDown = yUp + barHeight;
                        }
                        //When the previous top was clipped, close the shape at the bitmap's bottom.
                        if (prevYUp != 0) {
                            prevBottom = prevYDown;
                        }

                        // Top and bottom outlines join the previous and current points, and the
                        // quadrilateral between them is filled. The ±1 px widening overlaps
                        // neighboring quads so no gaps show.
                        canvas.drawLine(prevX, prevYUp, x, yUp, paint);
                        canvas.drawLine(prevX, prevBottom, x, yDown, paint);

                        paint.setStyle(Paint.Style.FILL);
                        Path fillPath = new Path();
                        fillPath.moveTo(prevX - 1, prevYUp);
                        fillPath.lineTo(x + 1, yUp);
                        fillPath.lineTo(x + 1, yDown);
                        fillPath.lineTo(prevX - 1, prevBottom);
                        fillPath.close();
                        canvas.drawPath(fillPath, paint);

                        prevX = x;
                        prevYDown = yDown;
                    }
                    // k is truncated after each step. Example: a step of 2.5 gives k = 0, 2, 4, …,
                    // so drawing stops at endX before the last samples are reached.
                    x += scaleX;
                    k = (int) (k + sampleStep);
                    prevYUp = yUp;
                }

                // Cancellation during drawing recycles the partly drawn bitmap, and null is
                // returned.
                if (isCancelled()) {
                    bitmap.recycle();
                    bitmap = null;
                }
            } catch (Throwable t) {
                // Any error while reading or drawing gives null.
                bitmap = null;
            }

            if (bitmap != null) {
                // Only complete bitmaps are cached. LruCache synchronizes its methods, so this put
                // from the background thread is allowed.
                waveformCache.put(soundId, bitmap);
            }

            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return generateWaveform(params);
        }

        /**
         * Runs instead of onPostExecute after a cancel. It removes the entry and clears the view's
         * tag.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();

            waveTasks.delete(soundId);

            waveView.setTag(null);
        }

        /**
         * Runs on the main thread through onPostExecute. The entry is removed whatever the result,
         * and a null bitmap from a failed decode is still passed to the view.
         */
        protected void applyWaveform(Bitmap bitmap) {
            waveTasks.delete(soundId);

            //Check tag before setting a bitmap waveform, because view can be rebound and reused.
            if (waveView.getTag() != this) {
                return;
            }

            //Release tag assigned to this view.
            waveView.setTag(null);

            this.waveView.setBitmapWaveform(bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyWaveform(bitmap);
        }

        /**
         * The last view attached receives the result. The tag marks the view as owned by this
         * task, and applyWaveform checks it.
         */
        public synchronized final void attachView(AudioWaveView view) {
            this.waveView = view;
            this.waveView.setTag(this);
        }
    }

    /**
     * cancel(false) does not interrupt the thread. The running decode stops at its next
     * isCancelled check, and onCancelled then removes its entry. evictAll only empties the cache
     * and does not recycle the bitmaps.
     */
    private void releaseWaveforms() {
        synchronized (waveTasks) {
            for (int i = 0; i < waveTasks.size(); i++) {
                WaveformTask task = waveTasks.valueAt(i);
                task.cancel(false);
            }
        }

        //Clear the waveform cache.
        waveformCache.evictAll();
    }
}
