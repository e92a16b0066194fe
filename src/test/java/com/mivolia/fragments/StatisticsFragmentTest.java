/*
 * Drives the statistics screen under Robolectric against the real recordings content providers.
 * Each test inserts recordings, and sometimes factor or remedy links, dated relative to today. It
 * then starts the screen in a one-fragment host activity and finds the child page under test.
 * Loaders deliver results asynchronously, so every check first goes through await, which pumps the
 * main looper until a page field is filled. Assertions then read the page's public score maps, the
 * texts of its views and, by reflection, the data handed to its graph views.
 */
package com.mivolia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.mivolia.ActivityWithOneFragment;
import com.mivolia.R;
import com.mivolia.core.LabelPosition;
import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.providers.recordings.RecordingsFactorsAuthority;
import com.mivolia.providers.recordings.RecordingsRemediesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentTest {
    /**
     * Shared by addRecording and link, which write straight into the providers the screen reads.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Inserts a recording of duration 100 at noon, daysAgo days back; returns its id. */
    private long addRecording(int daysAgo, int grindingSamples, int snoringMinutes, int sleepScore) {
        ContentValues v = new ContentValues();
        // The creation date is stored in the provider's sort-key string form of the noon
        // timestamp, so the recording falls on the calendar day daysAgo days back.
        v.put("_date_created", ProviderUtils.sortKeyToString(noon(daysAgo).getTimeInMillis()));
        v.put("duration", 100);
        v.put("grinding_total_samples", grindingSamples);
        v.put("snoring_total_minutes", snoringMinutes);
        v.put("sleep_score", sleepScore);
        // Only the date, duration and three scores vary; the path columns get empty filler and
        // session a fixed 1.
        for (String c : new String[]{"root_folder", "grinding_folder", "snoring_folder", "movement_file_path", "movement_array"})
            v.put(c, "");
        v.put("session", 1);
        Uri uri = resolver.insert(ProviderUtils.authorityUri(RecordingsAuthority.getRecordingsAuthority(RuntimeEnvironment.getApplication())), v);
        // The new id is the last segment of the returned item URI.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Ties one recording to a factor or remedy: kind names both the id column (kind + "_id") and
     * the name column, so "factor" fills factor_id and factor.
     */
    private void link(String authority, String kind, long recordingId, int itemId, String name) {
        ContentValues v = new ContentValues();
        v.put("recording_id", recordingId);
        v.put(kind + "_id", itemId);
        v.put(kind, name);
        resolver.insert(ProviderUtils.authorityUri(authority), v);
    }

    /**
     * Only the hour is set, so minutes and seconds keep the current time's; noon keeps the
     * timestamp away from both midnights before the days are subtracted.
     */
    private static Calendar noon(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.DATE, -daysAgo);
        return c;
    }

    /**
     * Builds the day key the page's score maps use: year * 10000 + month * 100 + day, with
     * Calendar's zero-based month (0 to 11). The 100 ms step equals the inserted duration value
     * and cannot leave the noon day.
     */
    private static int dayKey(int daysAgo) {
        Calendar c = noon(daysAgo);
        c.setTimeInMillis(c.getTimeInMillis() + 100);
        return c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    private static StatisticsFragment startStatistics() {
        // setup() runs create, start, resume and first layout, so the fragment and its child pages
        // exist when the manager is searched.
        FragmentActivity activity = Robolectric.buildActivity(ActivityWithOneFragment.class,
                ActivityWithOneFragment.createIntent(RuntimeEnvironment.getApplication(), "Statistics",
                        StatisticsFragment.class.getName(), new Bundle())).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof StatisticsFragment) return (StatisticsFragment) f;
        throw new AssertionError("no StatisticsFragment");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(StatisticsFragment statistics, Class<T> type) {
        for (Fragment f : statistics.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper until the loader's result has arrived on it. */
    private static void await(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of about 10 ms, roughly five seconds. Each round runs whatever the
        // loader has posted to the paused main looper, and the sleep gives the loader thread time
        // to finish.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition still false after the last round fails
        // the test.
        assertTrue(done.call());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void weekGraphGetsTheScoresOfTheLastFourWeeks() throws Exception {
        // Three nights in a row with grinding 4, 8, 12, snoring 10, 20, 30 and sleep 60, 70, 80.
        addRecording(0, 4, 10, 60);
        addRecording(1, 8, 20, 70);
        addRecording(2, 12, 30, 80);
        addRecording(60, 50, 90, 10); // outside the 28-day selection

        final StatisticsRecordingsFragment recordings = page(startStatistics(), StatisticsRecordingsFragment.class);
        // grindingScores stays null until the loader has delivered, so it marks the page as
        // loaded.
        await(() -> recordings.grindingScores != null);
        View view = recordings.getView();

        // Three keys, not four: the 60-day-old recording is outside the loaded range.
        assertEquals(3, recordings.grindingScores.size());
        assertEquals(12, recordings.grindingScores.get(dayKey(2)));
        assertEquals(20.0, recordings.snoringScores.get(dayKey(1)), 0.001);
        assertEquals(60, recordings.sleepScores.get(dayKey(0)));
        Object graph = view.findViewById(R.id.graph_for_days);
        // assertSame, not equals: the graph view must hold the page's very map, read from its
        // grindingScores field by reflection.
        assertSame(recordings.grindingScores, ReflectionHelpers.getField(graph, "grindingScores"));

        // Averages over the three loaded nights: (4 + 8 + 12) / 3 = 8, (10 + 20 + 30) / 3 = 20
        // shown with a percent sign, (60 + 70 + 80) / 3 = 70.
        assertEquals("8", text(view, R.id.text_avg_grinding_score));
        assertEquals("20%", text(view, R.id.text_avg_snoring_score));
        assertEquals("70", text(view, R.id.text_avg_sleep_score));
        assertEquals("3", text(view, R.id.text_night_recordings_in_a_row));
        assertEquals("3", text(view, R.id.text_total_recordings));
        // With only three nights recorded, the classification asks for at least seven.
        assertEquals(recordings.getString(R.string.text_at_least_7_nights), text(view, R.id.text_grinder_classication));

        // A week back shows the right arrow; a week forward, at the first week again, hides it.
        View right = view.findViewById(R.id.image_right_statistics);
        // The first week's date label is kept to check that coming back restores it exactly.
        String thisWeek = text(view, R.id.textDate_statistics);
        view.findViewById(R.id.image_left_statistics).performClick();
        assertEquals(View.VISIBLE, right.getVisibility());
        assertTrue(!thisWeek.equals(text(view, R.id.textDate_statistics)));
        right.performClick();
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(thisWeek, text(view, R.id.textDate_statistics));
    }

    @Test
    public void weekArrowsLoadTheWeeksBeyondTheFirstSelection() throws Exception {
        addRecording(0, 4, 10, 60);
        addRecording(40, 8, 20, 70);
        final StatisticsRecordingsFragment recordings = page(startStatistics(), StatisticsRecordingsFragment.class);
        await(() -> recordings.grindingScores != null);
        // The 40-day-old night lies beyond the first 28-day load, so its key is missing and get
        // returns the -1 default.
        assertEquals(-1, recordings.grindingScores.get(dayKey(40), -1));

        // Five clicks move five weeks back, which must bring day 40 into view and make the page
        // load beyond its first range.
        for (int week = 0; week < 5; week++)
            recordings.getView().findViewById(R.id.image_left_statistics).performClick();
        // Advances the paused clock by a second so delayed work posted by the clicks runs before
        // waiting on the new load.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        await(() -> recordings.grindingScores.get(dayKey(40), -1) == 8);
    }

    @Test
    public void influenceGraphsGetTheFactorAndRemedyReportRows() throws Exception {
        String factors = RecordingsFactorsAuthority.getRecordingsFactorsAuthority(RuntimeEnvironment.getApplication());
        String remedies = RecordingsRemediesContract.getAuthority(RuntimeEnvironment.getApplication());
        // Days 0 to 2 carry the factor with grinding 6 and snoring 40; days 3 to 5 carry the
        // remedy with grinding 4 and snoring 20. This gives each item three nights with it and
        // three without.
        for (int day = 0; day < 6; day++) {
            boolean withFactor = day < 3;
            long id = addRecording(day, withFactor ? 6 : 4, withFactor ? 40 : 20, 50);
            if (withFactor) link(factors, "factor", id, 1000, "Late dinner");
            else link(remedies, "remedy", id, 1000, "Mouth guard");
        }

        StatisticsFragment statistics = startStatistics();
        // The pages are looked up only after switching to the factors tab and idling, which lets
        // the fragment transaction run.
        statistics.getView().findViewById(R.id.radio_button_factors).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final FactorsFragment factorsPage = page(statistics, FactorsFragment.class);
        final RemediesFragment remediesPage = page(statistics, RemediesFragment.class);
        await(() -> factorsPage.factorsLayout.getVisibility() == View.VISIBLE
                && remediesPage.remediesLayout.getVisibility() == View.VISIBLE);

        // Factor rows score the rise: grinding (6 - 4) / 4 = 50 %, snoring (40 - 20) / 20 = 100 %.
        // Remedy rows score the fall: (6 - 4) / 6 = 33.3 %, held as the whole 33, and (40 - 20) /
        // 40 = 50 %.
        assertRow(factorsPage.influenceGraph, "Late dinner", 50, 100);
        assertRow(remediesPage.influenceGraph, "Mouth guard", 33, 50);
    }

    private static void assertRow(View graph, String label, int grinding, int snoring) {
        // influences is private to the graph view and read by reflection; exactly one row is
        // expected, so all links of an item must group into one row.
        List<LabelPosition> rows = ReflectionHelpers.getField(graph, "influences");
        assertEquals(1, rows.size());
        assertEquals(label, rows.get(0).label);
        // positionX carries the grinding score and positionY the snoring score.
        assertEquals(grinding, rows.get(0).positionX, 0.001);
        assertEquals(snoring, rows.get(0).positionY, 0.001);
    }
}
