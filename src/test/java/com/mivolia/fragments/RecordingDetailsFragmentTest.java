/*
 * Tests the recording details page, opened by clicking its row on the history page. Helpers write
 * a fixed night straight through the content providers, open it, and script the media players. The
 * tests check the summary lines, graph selection and playback, sample deletion, factor editing,
 * the grinding tab, and the hint after an empty night. writeNight must run before open, because
 * open waits for the history list to hold exactly the number of rows written. Many changes reach
 * the page later, so assertions poll with waitFor and run runCpo after steps that queue batch
 * work.
 */
package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static com.mivolia.MainScreen.count;
import static com.mivolia.MainScreen.runCpo;
import static com.mivolia.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mivolia.MainActivity;
import com.mivolia.MainScreen;
import com.mivolia.R;
import com.mivolia.core.TimeFormatter;
import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.recordings.GrindingFilesAuthority;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.providers.recordings.SnoringFilesContract;
import com.mivolia.widgets.GraphViewSingleNight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/** J16: a recording's details, opened as the history list opens them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingDetailsFragmentTest {
    /**
     * GregorianCalendar months count from 0. The hour is 23:00 in the default time zone, which is
     * what the "23:00 - 01:00" line expects.
     */
    static final long START = new GregorianCalendar(2024, 2, 5, 23, 0).getTimeInMillis();

    /**
     * A two-hour night with nine minutes of snoring in three samples and one grinding sample, as
     * the recorder stores it (no snoring_score).
     */
    static long writeNight(Application app) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        File dir = app.getFilesDir();
        ContentValues rec = new ContentValues();
        // Dates are stored as sort-key strings, so START goes through ProviderUtils for the
        // recording and for each sample alike.
        rec.put("_date_created", ProviderUtils.sortKeyToString(START));
        // All folders point at the app's files dir, the same place the sample wav files are
        // created below.
        rec.put("root_folder", dir.getPath());
        rec.put("grinding_folder", dir.getPath());
        rec.put("snoring_folder", dir.getPath());
        rec.put("movement_file_path", new File(dir, "movement.txt").getPath());
        rec.put("session", 1);
        // 7 200 000 ms is two hours, shown as "02:00" and, counted from 23:00, as ending at 01:00.
        rec.put("duration", 7200000L);
        rec.put("grinding_score", 3);
        rec.put("grinding_total_samples", 1);
        // The value is in milliseconds despite the column name: 540 000 ms is nine minutes, that
        // is, three samples of 180 000 ms.
        rec.put("snoring_total_minutes", 540000L);
        // The insert returns the new row's uri; its last segment is the recording id the samples
        // link to.
        long id = Long.parseLong(resolver.insert(RecordingsAuthority.authorityUri(
                RecordingsAuthority.getRecordingsAuthority(app)), rec).getLastPathSegment());
        // Samples i = 0..2 go to the snoring provider and i = 3 to grinding. They start 10, 40, 70
        // and 100 minutes after START and each lasts three minutes.
        for (int i = 0; i < 4; i++) {
            File wav = new File(dir, "sample" + i + ".wav");
            // Empty files are enough, since the deletion test only checks that a file exists and
            // then is gone.
            wav.createNewFile();
            ContentValues s = new ContentValues();
            s.put("_date_created", ProviderUtils.sortKeyToString(START + (10 + 30 * i) * 60000L));
            s.put("recording_id", id);
            s.put("duration", 180000L);
            s.put("assessment", 0.8);
            s.put("file_path", wav.getPath());
            String authority = i < 3 ? SnoringFilesContract.getAuthority(app)
                    : GrindingFilesAuthority.getGrindingFilesAuthority(app);
            // Only snoring samples carry an amplitude (2.0, 3.0, 4.0) and an event count.
            if (i < 3) {
                s.put("average_amplitude", 2.0 + i);
                s.put("number_events", 2);
            }
            resolver.insert(ProviderUtils.authorityUri(authority), s);
        }
        return id;
    }

    /** The details of the only recording, opened from the history page, with all loaders in. */
    static RecordingDetailsFragment open() {
        RecordingDetailsFragment details = open(1, 0);
        // The sample-count line is filled only after the loaders deliver, so waiting for it lets
        // callers assert on every summary line.
        waitFor(() -> text(details, R.id.text_number_samples).length() > 0);
        return details;
    }

    /** The details of row `row` of the history's `rows`, once its view is there. */
    private static RecordingDetailsFragment open(int rows, int row) {
        MainActivity main = MainScreen.open();
        RecordingsFragment history = MainScreen.page(main, R.id.navigation_history, RecordingsFragment.class);
        // Polls for exactly `rows` entries, so the count passed must equal the number of
        // recordings written.
        waitFor(() -> history.getListAdapter().getCount() == rows);
        ListView list = history.getListView();
        // A ListView has no children until it is measured and laid out, so without this getChildAt
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(row).performClick();
        // The click's fragment transaction runs on the main looper, so the looper is idled before
        // the top fragment is read.
        shadowOf(getMainLooper()).idle();
        RecordingDetailsFragment details = (RecordingDetailsFragment) MainScreen.top(main);
        // The fragment can be attached before its view exists; waiting keeps callers from getting
        // a null getView.
        waitFor(() -> details.getView() != null);
        return details;
    }

    /**
     * The night's snoring samples play for the given time; returns the players as they are made,
     * which fail in a wrong state as Android's do.
     */
    static List<MediaPlayer> playable(Application app, int millis) {
        // Each snoring wav path gets a media info with the given duration and no preparation
        // delay, so a player given that path can prepare.
        for (int i = 0; i < 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(app.getFilesDir(), "sample" + i + ".wav").getPath()),
                    new ShadowMediaPlayer.MediaInfo(millis, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener is set statically on the shadow, so every player the page makes from
        // now on is added to the returned list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        return players;
    }

    /** Whether the newest player plays. */
    static boolean playing(List<MediaPlayer> players) {
        // Only the newest player is checked, since a new one may be made per sample; this throws
        // if no player has been made yet.
        return shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    static String text(Fragment f, int id) {
        return text(f.getView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void showsTheNightAndDeletesASelectedSample() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long id = writeNight(app);
        RecordingDetailsFragment details = open();

        assertEquals(TimeFormatter.formatDate(START).toString(), text(details, R.id.text_date_recordings));
        // Two hours from 23:00 cross midnight and end at 01:00.
        assertEquals("23:00 - 01:00", text(details, R.id.text_time_recording));
        assertEquals("02:00", text(details, R.id.text_duration_recording));
        assertEquals("8%", text(details, R.id.text_score));
        assertEquals("Light snorer", text(details, R.id.text_classification));
        // Only the three snoring samples are counted; the grinding sample is not among them, and
        // none has been verified yet.
        assertEquals("3 samples", text(details, R.id.text_number_samples));
        assertEquals("0/3 verified", text(details, R.id.text_verified_samples));

        // A tap on the graph selects the sample of the nearest bar and shows it in the sound bar.
        GraphViewSingleNight graph = details.getView().findViewById(R.id.graph_single_night);
        // A tap at the graph's horizontal middle, near the top, selects the bar nearest that
        // point, which the page names Sample 2. The graph is then drawn into an off-screen bitmap
        // and the looper idled before the sound bar is checked.
        graph.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, graph.getWidth() / 2f, 10, 0));
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.recorded_sound_bar).getVisibility());
        assertEquals("Sample 2", text(details, R.id.text_name_soundbar));

        Uri samples = ProviderUtils.authorityUri(SnoringFilesContract.getAuthority(app));
        // Sorted newest first, so the first row is the last snoring sample (i = 2). Its id and
        // file are kept for both deletions.
        Cursor c = app.getContentResolver().query(samples, null, "recording_id=?", new String[]{String.valueOf(id)}, "_date_created DESC");
        c.moveToFirst();
        long sampleId = c.getLong(c.getColumnIndex("_id"));
        File wav = new File(c.getString(c.getColumnIndex("file_path")));
        c.close();

        // Files only: the sound is gone, the row stays.
        details.confirmDeleteSample(sampleId);
        // The row survives this choice, so the same id can be offered for deletion again below.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(wav.exists());
        assertEquals(3, count(samples, "recording_id=?", String.valueOf(id)));

        // Files and row: the row goes and the recording's snoring time drops by its length.
        details.confirmDeleteSample(sampleId);
        click(AlertDialog.BUTTON_POSITIVE);
        runCpo();
        waitFor(() -> count(samples, "recording_id=?", String.valueOf(id)) == 2);
        c = app.getContentResolver().query(RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority(app), id),
                null, null, null, null);
        c.moveToFirst();
        // 540 000 − 180 000 = 360 000 ms, which is the two remaining three-minute samples.
        assertEquals(360000L, c.getLong(c.getColumnIndex("snoring_total_minutes")));
        c.close();
        // The count on the page follows the provider, dropping from 3 to 2.
        waitFor(() -> text(details, R.id.text_number_samples).equals("2 samples"));
    }

    @Test
    public void editsTheFactorsThroughThePicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        writeNight(app);
        RecordingDetailsFragment details = open();
        details.getView().findViewById(R.id.view_group_factors).performClick();
        shadowOf(getMainLooper()).idle();
        // The picker is looked up by the tag the details page gives its top fragment.
        DbViewerFragment picker = (DbViewerFragment) details.getFragmentManager().findFragmentByTag("fragment_on_top");
        RecyclerView list = picker.getRecyclerView();
        // The recycler fills from a query, so it is polled before its rows are searched.
        waitFor(() -> list.getChildCount() > 0);
        String alcohol = app.getString(R.string.db_text_factor_alcohol);
        // Every visible row titled with the alcohol string is clicked. If none matches, nothing is
        // picked and the wait on the factor text below never succeeds.
        for (int i = 0; i < list.getChildCount(); i++)
            if (alcohol.equals(((TextView) list.getChildAt(i).findViewById(R.id.text_title)).getText().toString()))
                list.getChildAt(i).performClick();

        // The ok action is fed in as a RoboMenuItem. The idle and runCpo let the choice be saved
        // before the page text is polled.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        shadowOf(getMainLooper()).idle();
        runCpo();
        waitFor(() -> text(details, R.id.text_factors).equals(alcohol));
        // Once a factor is set, the header line shows the factors title.
        assertEquals(app.getString(R.string.factors), text(details, R.id.text_factors_header));
    }

    @Test
    public void playsTheLastSampleAgainAfterItEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        writeNight(app);
        // Players must be scripted before open so the ones the page makes are captured; each
        // sample lasts 1000 ms.
        List<MediaPlayer> players = playable(app, 1000);
        RecordingDetailsFragment details = open();
        GraphViewSingleNight graph = details.getView().findViewById(R.id.graph_single_night);
        graph.onSingleTapUp(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, graph.getWidth() / 2f, 10, 0));
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(getMainLooper()).idle();
        assertEquals("Sample 2", text(details, R.id.text_name_soundbar));
        assertTrue(playing(players));

        // The last sample plays to its end and stops; play starts it again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(playing(players));
        // The left command image on the sound bar acts as play and starts a player again.
        details.getView().findViewById(R.id.image_left_command_soundbar).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(playing(players));
    }

    @Test
    public void classifiesTheGrindingScoreOnItsTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long id = writeNight(app);
        // The grinding score is set to 4 before the page opens, so the grinding tab classifies it
        // as a heavy grinder.
        Uri recording = RecordingsAuthority.itemUri(RecordingsAuthority.getRecordingsAuthority(app), id);
        ContentValues score = new ContentValues();
        score.put("grinding_score", 4);
        app.getContentResolver().update(recording, score, null, null);
        RecordingDetailsFragment details = open();
        ((RadioButton) details.getView().findViewById(R.id.radio_button_grinding)).setChecked(true);
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.heavy) + " " + app.getString(R.string.grinder), text(details, R.id.text_classification));

        // No grinding score hides the classification on the grinding tab only.
        score.put("grinding_score", -1);
        // -1 stands for no grinding score. The change reaches the open page through the provider,
        // so its visibility is polled.
        app.getContentResolver().update(recording, score, null, null);
        View classification = details.getView().findViewById(R.id.text_classification);
        waitFor(() -> classification.getVisibility() == View.GONE);
        ((RadioButton) details.getView().findViewById(R.id.radio_button_snoring)).setChecked(true);
        shadowOf(getMainLooper()).idle();
        // On the snoring tab the same recording still shows its snoring class.
        assertEquals(View.VISIBLE, classification.getVisibility());
        assertEquals("Light snorer", text(details, R.id.text_classification));
    }

    @Test
    public void showsTheTapHintAgainAfterAnEmptyNight() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues empty = new ContentValues();
        // One day (86 400 000 ms) before START, so this recording is older than the full night.
        empty.put("_date_created", ProviderUtils.sortKeyToString(START - 86400000L));
        for (String folder : new String[]{"root_folder", "grinding_folder", "snoring_folder"})
            empty.put(folder, app.getFilesDir().getPath());
        empty.put("movement_file_path", new File(app.getFilesDir(), "movement0.txt").getPath());
        // Session 0 with no samples gives an empty night.
        empty.put("session", 0);
        empty.put("duration", 7200000L);
        app.getContentResolver().insert(RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(app)), empty);
        writeNight(app);

        // Row 1 is the empty, older night, which shows that the list puts the newest recording
        // first.
        RecordingDetailsFragment details = open(2, 1);
        waitFor(() -> text(details, R.id.tap_first_text).equals(app.getString(R.string.text_recording_empty)));

        // The right arrow steps to the neighbouring, full night, where the hint must change back
        // from the empty text to the tap hint.
        details.getView().findViewById(R.id.image_right_recordings).performClick();
        waitFor(() -> text(details, R.id.text_number_samples).equals("3 samples"));
        assertEquals(app.getString(R.string.text_tap_a_bar), text(details, R.id.tap_first_text));
    }
}
