/*
 * Drives the verification screen opened from a night's details page, built on data stored by
 * RecordingDetailsFragmentTest helpers. Samples are confirmed or rejected through the swipe cards
 * and the list, and saving writes the session, its samples and the recording's flag through the
 * content providers. The saved session can then be reopened and deleted from the log. The other
 * tests cover replay after back closes the sound bar, removal of a deleted confirmed sample from
 * the score, and grinding sessions that touch only the grinding-files table.
 */
package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static com.mivolia.MainScreen.count;
import static com.mivolia.MainScreen.runCpo;
import static com.mivolia.MainScreen.waitFor;
import static com.mivolia.fragments.RecordingDetailsFragmentTest.click;
import static com.mivolia.fragments.RecordingDetailsFragmentTest.open;
import static com.mivolia.fragments.RecordingDetailsFragmentTest.playable;
import static com.mivolia.fragments.RecordingDetailsFragmentTest.playing;
import static com.mivolia.fragments.RecordingDetailsFragmentTest.text;
import static com.mivolia.fragments.RecordingDetailsFragmentTest.writeNight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mivolia.R;
import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.recordings.GrindingFilesAuthority;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.providers.recordings.SnoringFilesContract;
import com.mivolia.providers.verifications.VerificationSamplesAuthority;
import com.mivolia.providers.verifications.VerificationsAuthority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** J17: verifying a night's snoring samples by swipe and by list, saving, and the log. */
@RunWith(RobolectricTestRunner.class)
public class FragmentVerificationTest {

    /**
     * Opens verification from the details page, waits for the fragment tagged
     * fragment_verification, then advances the main looper clock 4 s so delayed loading has run
     * before the test reads its samples.
     */
    static FragmentVerification verify(RecordingDetailsFragment details) {
        details.getView().findViewById(R.id.layout_verify_samples).performClick();
        waitFor(() -> details.getFragmentManager().findFragmentByTag("fragment_verification") != null);
        FragmentVerification f = (FragmentVerification) details.getFragmentManager().findFragmentByTag("fragment_verification");
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        return f;
    }

    /** The list page with room for all rows. */
    static RecyclerView rows(FragmentVerification f, int n) {
        ((RadioButton) f.getView().findViewById(R.id.radio_button_list_view)).setChecked(true);
        // Runs the switch to the list page before the adapter is read.
        shadowOf(getMainLooper()).idle();
        RecyclerView rows = f.getView().findViewById(R.id.samples_list_recycler_view);
        waitFor(() -> rows.getAdapter().getItemCount() == n);
        // Measuring with unspecified specs and laying out at 1000 by 2000 px lets the RecyclerView
        // bind a child for every row; without a layout pass it has no children.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        waitFor(() -> rows.getChildCount() == n);
        return rows;
    }

    @Test
    public void verifiesBySwipeAndListSavesAndLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stored night gives this screen three snoring samples, as the 0/3 counter shows.
        long id = writeNight(app);
        RecordingDetailsFragment details = open();
        FragmentVerification f = verify(details);
        assertEquals("0/3 verified", text(f, R.id.text_number_verified));

        // Swipe: the top card is the first sample; its buttons swipe it in (snoring) or out.
        SwipePlaceHolderView cards = f.getView().findViewById(R.id.swipeViewVerification);
        // The top card's button_correct marks its sample verified 1 (snoring) and moves on;
        // button_not_correct stores 0.
        cards.findViewById(R.id.button_correct).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("1/3 verified", text(f, R.id.text_number_verified));
        assertEquals(1, f.getSounds().get(0).getVerified());
        cards.findViewById(R.id.button_not_correct).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, f.getSounds().get(1).getVerified());
        // Two of the three cards are gone after two answers.
        assertEquals(1, cards.getAllResolvers().size());

        // List: the third row, then the sound bar's snoring button.
        ((RadioButton) f.getView().findViewById(R.id.radio_button_list_view)).setChecked(true);
        shadowOf(getMainLooper()).idle();
        RecyclerView rows = f.getView().findViewById(R.id.samples_list_recycler_view);
        // room for all rows under the main screen's bars
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        waitFor(() -> rows.getChildCount() == 3);
        // Tapping the third row opens the sound bar, whose own button_correct then marks that
        // sample.
        rows.getChildAt(2).performClick();
        f.getView().findViewById(R.id.button_correct).performClick();
        // One second of looper time lets the bar's action and the score update finish.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, f.getSounds().get(2).getVerified());
        assertEquals(app.getString(R.string.ptext_all_verified_snoring_score_x, "5"), text(f, R.id.text_finish_snoring_score));

        // Saving leaves the screen with the session, its samples and the recording's flag stored.
        f.getView().findViewById(R.id.button_save_go_back).performClick();
        // Runs the content-provider work queued by saving before the tables are queried.
        runCpo();
        Uri sessions = VerificationsAuthority.authorityUri(VerificationsAuthority.getVerificationsAuthority(app));
        Cursor c = app.getContentResolver().query(sessions, null, "recording_id=?", new String[]{String.valueOf(id)}, null);
        assertTrue(c.moveToFirst());
        // The session counts all three answered samples, though one was rejected; only two rows
        // have verified=1 below.
        assertEquals(3, c.getInt(c.getColumnIndex("number_of_files_verified")));
        assertEquals(5, c.getInt(c.getColumnIndex("snoring_score")));
        // 360000 ms is six minutes.
        assertEquals(360000L, c.getLong(c.getColumnIndex("snoring_time")));
        assertEquals(1, c.getInt(c.getColumnIndex("completed")));
        c.close();
        assertEquals(2, count(VerificationSamplesAuthority.authorityUri(
                VerificationSamplesAuthority.getVerificationSamplesAuthority(app)), "verified=1"));
        // The recording row gets snoring_verified set, and the details page then shows the new
        // score and count.
        waitFor(() -> count(RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(app)),
                "snoring_verified=1") == 1);
        waitFor(() -> text(details, R.id.text_verified_score).equals("5%"));
        waitFor(() -> text(details, R.id.text_verified_samples).equals("3/3 verified"));

        // The log of a new session lists the saved one, which it deletes.
        f = verify(details);
        // The log opens on top of the new session as fragment_on_top.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_log));
        shadowOf(getMainLooper()).idle();
        FragmentVerificationLog log = (FragmentVerificationLog) details.getFragmentManager().findFragmentByTag("fragment_on_top");
        // The log header shows the recording's original score of 8%, against the 5% just verified.
        assertEquals("8%", text(log, R.id.text_original_score_log));
        RecyclerView entries = log.getView().findViewById(R.id.verification_log_recycler_view);
        waitFor(() -> entries.getChildCount() == 2);
        assertEquals("3/3 verified", text(entries.getChildAt(0), R.id.text_number_verified_log));
        // Only the first entry offers a delete icon; the second row has it hidden.
        assertEquals(View.GONE, entries.getChildAt(1).findViewById(R.id.ic_delete_log).getVisibility());
        entries.getChildAt(0).findViewById(R.id.ic_delete_log).performClick();
        runCpo();
        // Deleting empties the sessions table and leaves one entry in the list.
        waitFor(() -> count(sessions, null) == 0 && entries.getChildCount() == 1);
    }

    @Test
    public void playsASoundAgainAfterBackClosedItsBar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        writeNight(app);
        List<MediaPlayer> players = playable(app, 60000);
        FragmentVerification f = verify(open());
        RecyclerView rows = rows(f, 3);
        rows.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(playing(players));

        // The first back only closes the sound bar; tapping the same row again must restart
        // playback.
        f.getActivity().onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, f.getView().findViewById(R.id.recorded_sound_bar).getVisibility());
        rows.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(playing(players));
    }

    @Test
    public void deletingAConfirmedSoundTakesItOffTheScore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        writeNight(app);
        FragmentVerification f = verify(open());
        SwipePlaceHolderView cards = f.getView().findViewById(R.id.swipeViewVerification);
        // One confirmed and two rejected gives a finish score of 3.
        for (int id : new int[]{R.id.button_correct, R.id.button_not_correct, R.id.button_not_correct}) {
            cards.findViewById(id).performClick();
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.ptext_all_verified_snoring_score_x, "3"), text(f, R.id.text_finish_snoring_score));

        // confirmDelete asks first; the positive button deletes the confirmed sample, leaving 2/2
        // verified and a score of 0.
        f.confirmDelete(0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2/2 verified", text(f, R.id.text_number_verified));
        assertEquals(app.getString(R.string.ptext_all_verified_snoring_score_x, "0"), text(f, R.id.text_finish_snoring_score));
    }

    /**
     * A grinding session keeps to the grinding samples: reopened, favoured and deleted, with the
     * snoring sample of the same row id untouched.
     */
    @Test
    public void verifiesGrindingSamplesInTheirOwnTable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long id = writeNight(app);
        // Grinding and snoring samples live in separate tables behind different authorities, so
        // they are counted separately.
        Uri grinding = ProviderUtils.authorityUri(GrindingFilesAuthority.getGrindingFilesAuthority(app));
        Uri snoring = ProviderUtils.authorityUri(SnoringFilesContract.getAuthority(app));
        File wav = new File(app.getFilesDir(), "grinding.wav");
        // An empty file is enough for a sample path that exists.
        wav.createNewFile();
        ContentValues second = new ContentValues();
        // Dated 110 minutes after the night's start, in the sort-key string form the table uses
        // for _date_created.
        second.put("_date_created", ProviderUtils.sortKeyToString(RecordingDetailsFragmentTest.START + 110 * 60000L));
        second.put("recording_id", id);
        second.put("duration", 60000L);
        second.put("assessment", 0.8);
        second.put("file_path", wav.getPath());
        app.getContentResolver().insert(grinding, second);
        RecordingDetailsFragment details = open();
        ((RadioButton) details.getView().findViewById(R.id.radio_button_grinding)).setChecked(true);
        // Lets the switch to grinding samples take effect before verification opens.
        shadowOf(getMainLooper()).idle();

        // One of two confirmed, then left (back closes the sound bar, then asks): the unfinished
        // session is stored.
        FragmentVerification f = verify(details);
        f.getView().findViewById(R.id.swipeViewVerification).findViewById(R.id.button_correct).performClick();
        shadowOf(getMainLooper()).idle();
        // The first back closes the sound bar and the second asks whether to leave; the positive
        // button stores the unfinished session.
        f.getActivity().onBackPressed();
        f.getActivity().onBackPressed();
        shadowOf(getMainLooper()).idle();
        click(AlertDialog.BUTTON_POSITIVE);
        runCpo();

        // Continued, it shows the stored session's grinding samples.
        details.getView().findViewById(R.id.layout_verify_samples).performClick();
        shadowOf(getMainLooper()).idle();
        // The details page asks whether to continue the stored session; positive reopens it.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> details.getFragmentManager().findFragmentByTag("fragment_verification") != null);
        f = (FragmentVerification) details.getFragmentManager().findFragmentByTag("fragment_verification");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The session holds the night's grinding sample first and the inserted one second.
        assertEquals(new File(app.getFilesDir(), "sample3.wav").getPath(), f.getSounds().get(0).getFilePath());
        assertEquals(wav.getPath(), f.getSounds().get(1).getFilePath());

        SwipePlaceHolderView cards = f.getView().findViewById(R.id.swipeViewVerification);
        // Favouriting the top card marks only the grinding row, while the snoring row with the
        // same id stays unmarked.
        cards.findViewById(R.id.image_favourite_command_soundbar).performClick();
        runCpo();
        waitFor(() -> count(grinding, "favorite=1") == 1);
        assertEquals(0, count(snoring, "favorite=1"));

        // Deleting the confirmed sound takes it off the grinding count and samples.
        f.confirmDelete(0);
        click(AlertDialog.BUTTON_POSITIVE);
        runCpo();
        // The grinding table drops from two rows to one; the night's three snoring rows and the
        // sample0.wav file remain.
        waitFor(() -> count(grinding, "recording_id=?", String.valueOf(id)) == 1);
        assertEquals(3, count(snoring, "recording_id=?", String.valueOf(id)));
        assertTrue(new File(app.getFilesDir(), "sample0.wav").exists());
        // The recording's grinding_total_samples falls to 0 once the confirmed grinding sample is
        // deleted.
        assertEquals(1, count(RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(app)),
                "grinding_total_samples=0"));
        // Rejecting the last card finishes the session; the grinding score shows in the same
        // text_finish_snoring_score view.
        cards.findViewById(R.id.button_not_correct).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.ptext_all_verified_grinding_score_x, "0"), text(f, R.id.text_finish_snoring_score));
    }
}
