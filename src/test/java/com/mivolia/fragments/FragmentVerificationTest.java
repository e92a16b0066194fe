package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static com.mivolia.MainScreen.count;
import static com.mivolia.MainScreen.runCpo;
import static com.mivolia.MainScreen.waitFor;
import static com.mivolia.fragments.RecordingDetailsFragmentTest.open;
import static com.mivolia.fragments.RecordingDetailsFragmentTest.text;
import static com.mivolia.fragments.RecordingDetailsFragmentTest.writeNight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;

import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mivolia.R;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.providers.verifications.VerificationSamplesAuthority;
import com.mivolia.providers.verifications.VerificationsAuthority;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J17: verifying a night's snoring samples by swipe and by list, saving, and the log. */
@RunWith(RobolectricTestRunner.class)
public class FragmentVerificationTest {

    static FragmentVerification verify(RecordingDetailsFragment details) {
        details.getView().findViewById(R.id.layout_verify_samples).performClick();
        waitFor(() -> details.getFragmentManager().findFragmentByTag("fragment_verification") != null);
        FragmentVerification f = (FragmentVerification) details.getFragmentManager().findFragmentByTag("fragment_verification");
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        return f;
    }

    @Test
    public void verifiesBySwipeAndListSavesAndLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long id = writeNight(app);
        RecordingDetailsFragment details = open();
        FragmentVerification f = verify(details);
        assertEquals("0/3 verified", text(f, R.id.text_number_verified));

        // Swipe: the top card is the first sample; its buttons swipe it in (snoring) or out.
        SwipePlaceHolderView cards = f.getView().findViewById(R.id.swipeViewVerification);
        cards.findViewById(R.id.button_correct).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("1/3 verified", text(f, R.id.text_number_verified));
        assertEquals(1, f.getSounds().get(0).getLevel());
        cards.findViewById(R.id.button_not_correct).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, f.getSounds().get(1).getLevel());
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
        rows.getChildAt(2).performClick();
        f.getView().findViewById(R.id.button_correct).performClick();
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, f.getSounds().get(2).getLevel());
        assertEquals(app.getString(R.string.ptext_all_verified_snoring_score_x, "5"), text(f, R.id.text_finish_snoring_score));

        // Saving leaves the screen with the session, its samples and the recording's flag stored.
        f.getView().findViewById(R.id.button_save_go_back).performClick();
        runCpo();
        Uri sessions = VerificationsAuthority.authorityUri(VerificationsAuthority.getVerificationsAuthority(app));
        Cursor c = app.getContentResolver().query(sessions, null, "recording_id=?", new String[]{String.valueOf(id)}, null);
        assertTrue(c.moveToFirst());
        assertEquals(3, c.getInt(c.getColumnIndex("number_of_files_verified")));
        assertEquals(5, c.getInt(c.getColumnIndex("snoring_score")));
        assertEquals(360000L, c.getLong(c.getColumnIndex("snoring_time")));
        assertEquals(1, c.getInt(c.getColumnIndex("completed")));
        c.close();
        assertEquals(2, count(VerificationSamplesAuthority.authorityUri(
                VerificationSamplesAuthority.getVerificationSamplesAuthority(app)), "verified=1"));
        waitFor(() -> count(RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(app)),
                "snoring_verified=1") == 1);
        waitFor(() -> text(details, R.id.text_verified_score).equals("5%"));
        assertEquals("3/3 verified", text(details, R.id.text_verified_samples));

        // The log of a new session lists the saved one, which it deletes.
        f = verify(details);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_log));
        shadowOf(getMainLooper()).idle();
        FragmentVerificationLog log = (FragmentVerificationLog) details.getFragmentManager().findFragmentByTag("fragment_on_top");
        assertEquals("8%", text(log, R.id.text_original_score_log));
        RecyclerView entries = log.getView().findViewById(R.id.verification_log_recycler_view);
        waitFor(() -> entries.getChildCount() == 2);
        assertEquals("3/3 verified", text(entries.getChildAt(0), R.id.text_number_verified_log));
        assertEquals(View.GONE, entries.getChildAt(1).findViewById(R.id.ic_delete_log).getVisibility());
        entries.getChildAt(0).findViewById(R.id.ic_delete_log).performClick();
        runCpo();
        waitFor(() -> count(sessions, null) == 0 && entries.getChildCount() == 1);
    }
}
