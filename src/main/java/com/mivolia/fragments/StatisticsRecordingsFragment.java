/*
 * Shows weekly recording statistics: a day graph of grinding, snoring and sleep scores, average
 * labels, a count of consecutive days and a grinder classification. A CursorLoader fetches rows
 * within 28 days either side of the graph's current time, newest first; populateStatistics folds
 * them into per-day maps for the graph, then updateSummaryTexts and updateDateRangeText fill the
 * labels. The arrows and the graph's viewport listener move the visible week and, when the loaded
 * rows no longer fit, a delayed handler message restarts the loader. The cursor, maps and counters
 * are shared state rebuilt on each load.
 */
package com.mivolia.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.SparseArrayCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.core.Constants;
import com.mivolia.providers.base.ProviderUtils;
import com.mivolia.providers.recordings.RecordingsAuthority;
import com.mivolia.widgets.GraphViewForStatistics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class StatisticsRecordingsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
  /**
   * Taken from Constants.nextId per instance; every loader callback compares against it and
   * ignores other ids.
   */
  private final int loaderId = Constants.nextId();

  private GraphViewForStatistics daysGraph;
  private TextView avgSnoringText;
  private TextView avgSleepText;
  private TextView streakText;
  private TextView dateRangeText;
  private TextView totalRecordingsText;

  private TextView avgGrindingText;
  private View leftArrow;
  private View rightArrow;
  private ProgressBar progressBar;
  private ScrollView scrollView;

  /**
   * Cursor of the last load, kept for later reads: the viewport listener and updateSummaryTexts
   * check its count, and each new load, onDestroy and onLoaderReset close it.
   */
  private Cursor cursor;
  /**
   * Per-day maps keyed YEAR*10000 + MONTH*100 + DAY_OF_MONTH, replaced on each load with rows and
   * read by both the graph and the averages.
   */
  public SparseIntArray grindingScores;
  public SparseArrayCompat<Double> snoringScores;
  public SparseIntArray sleepScores;

  private TextView classificationText;

  /**
   * grindingNights counts rows with a grinding value above zero, grindingTotal sums raw samples;
   * both feed the classification.
   */
  private int grindingNights;
  private int grindingTotal;

  /**
   * Distinct consecutive days counted from the newest row back to the first gap.
   */
  int streakDays;
  private long firstDate;
  private long lastDate;

  Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      // The reload runs only while the fragment is attached, so a late message after detaching
      // does nothing.
      if (isAdded() && msg.what == 0) {
        getLoaderManager().restartLoader(loaderId, null, StatisticsRecordingsFragment.this);
      }
      return true;
    }
  });

  public static StatisticsRecordingsFragment newInstance() {
    Bundle bundle = new Bundle();
    StatisticsRecordingsFragment fragment = new StatisticsRecordingsFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * rightArrow is found only after leftArrow's listener is made; that works because the listener
   * reads the field when clicked, by which time it is set.
   */
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    View view = layoutInflater.inflate(R.layout.fragment_statistics_recordings, viewGroup, false);
    this.daysGraph = view.findViewById(R.id.graph_for_days);
    this.avgGrindingText = view.findViewById(R.id.text_avg_grinding_score);
    this.avgSnoringText = view.findViewById(R.id.text_avg_snoring_score);
    this.avgSleepText = view.findViewById(R.id.text_avg_sleep_score);
    this.streakText = view.findViewById(R.id.text_night_recordings_in_a_row);
    this.dateRangeText = view.findViewById(R.id.textDate_statistics);
    this.totalRecordingsText = view.findViewById(R.id.text_total_recordings);
    this.leftArrow = view.findViewById(R.id.image_left_statistics);
    this.scrollView = view.findViewById(R.id.scroll_view);
    this.progressBar = view.findViewById(R.id.loading_data);

    this.leftArrow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        daysGraph.showPreviousWeek();
        // Stepping back always shows the right arrow again. updateDateRangeText hides it once the
        // graph is back at initialTime.
        rightArrow.setVisibility(View.VISIBLE);

        // Like a drag, a week step reloads when it leaves the loaded 28-day window.
        viewportListener.onViewportChanged(daysGraph.getCurrentTimeMillis(), daysGraph.getMaxTimeInMillisForCurrentViewPort());
      }
    });

    this.rightArrow = view.findViewById(R.id.image_right_statistics);
    this.rightArrow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A forward step leaves the arrow shown; updateDateRangeText, reached through the listener
        // call below, hides it at initialTime.
        daysGraph.showNextWeek();
        viewportListener.onViewportChanged(daysGraph.getCurrentTimeMillis(), daysGraph.getMaxTimeInMillisForCurrentViewPort());
      }
    });

    this.classificationText = view.findViewById(R.id.text_grinder_classication);
    return view;
  }

  public void onViewCreated(View view, Bundle bundle) {
    daysGraph.setViewportListener(this.viewportListener);
  }

  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    // Started here rather than in onCreate because onCreateLoader reads daysGraph and rightArrow,
    // which exist only after onCreateView. initLoader reuses a live loader with this id,
    // redelivering its cursor, e.g. after rotation.
    getLoaderManager().initLoader(loaderId, null, this);
  }

  @Override
  public void onDestroy() {
    if (this.cursor != null) this.cursor.close();

    super.onDestroy();
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Returns null for any id other than this fragment's loader.
    if(id != loaderId) return null;

    Uri uri = RecordingsAuthority.authorityUri(RecordingsAuthority.getRecordingsAuthority(getActivity()));

    // Date related filters.
    long viewTime = this.daysGraph.getCurrentTimeMillis();

    // Check if we can enable or disable the right button.
    if (initialTime == -1) {
      // Only the first load records the graph's time; later loads keep it, so initialTime marks
      // the week at which the right arrow is hidden.
      initialTime = viewTime;
    }
    if (viewTime == initialTime) {
      rightArrow.setVisibility(View.GONE);
    }

    // Calculate time limits.
    long timeMin = viewTime - 2419200000L; // 28 days in the past.
    // 2,419,200,000 ms is 28 × 86,400,000, so the query spans 56 days centred on the view time.
    long timeMax = viewTime + 2419200000L; // 28 days in the future.

    // Create where clause.
    String whereClause = "_date_created >= " + ProviderUtils.sortKeyToString(timeMin, true) + " AND " +
                         "_date_created <= " + ProviderUtils.sortKeyToString(timeMax, true);

    // Sort order.
    String sortOrder = "_date_created DESC";

    // Which columns will be retrieved.
    String[] columns = {"_date_created",
                        "duration",
                        "grinding_score",
                        "snoring_score",
                        "sleep_score",
                        "grinding_total_samples",
                        "snoring_total_minutes"};

    // The date bounds are built into the selection as sortKeyToString text, so no selection
    // arguments are passed.
    return new CursorLoader(getActivity(), uri, columns, whereClause, null, sortOrder);
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    populateStatistics(loader, (Cursor) data);
  }

  /**
   * Rebuilds the statistics from one load's rows, newest first, and takes over the cursor. Each
   * row's values are filed under the calendar day it ends on and averaged with that day's other
   * rows; the streak grows while days stay consecutive. A null or empty cursor clears the graph
   * only: the maps, counters and labels keep the previous load's values.
   */
  public void populateStatistics(Loader<Cursor> loader, Cursor cursor) {
    int grindingScore;
    double snoringScore;
    int sleepScore;
    long previousDay;
    long sessionDay;
    long recordingDate;
    int totalGrindingSamples;
    int snoringValue;
    long recordingDuration;

    // Results for other ids skip straight to the date label and progress reset at the end.
    if (loader.getId() == loaderId) {
      // Progress shows while the maps are rebuilt. It is also hidden at the end when another
      // loader's result arrives.
      showProgress(true);
      if (this.cursor != null) this.cursor.close();
      this.cursor = cursor;

      // If no cursor, we have to clear UI elements.
      if(this.cursor == null || !this.cursor.moveToFirst()) {
        // Clear diagrams.
        daysGraph.setMapGrindingScores(null);
        daysGraph.setMapSnoringScores(null);
        daysGraph.setMapSleepScore(null);
      } else {
        // Init variables.
        grindingScores = new SparseIntArray();
        sleepScores = new SparseIntArray();
        snoringScores = new SparseArrayCompat<Double>();
        Calendar timeCalendar = Calendar.getInstance();
        previousDay = 0;
        streakDays = 0;
        grindingNights = 0;
        grindingTotal = 0;
        sessionDay = 0;

        // Turns false at the first gap and stays so, freezing streakDays for the remaining, older
        // rows.
        boolean streak = true;
        double grindingScoresSum = 0.0;
        double snoringScoresSum = 0.0;
        // Count the rows in the current day's average. Starting a new day resets both to 1 and,
        // where the row's value is not negative, the sum to that value, so a single-row day
        // averages to itself.
        int daySessionGrindingCounter = 1;
        int daySessionSnoringCounter = 1;

        // Iterate cursor to fill in the maps.
        while (!this.cursor.isClosed()) {
          // Retrieve values.
          recordingDate = Long.parseLong(this.cursor.getString(this.cursor.getColumnIndex("_date_created")));
          recordingDuration = this.cursor.getLong(this.cursor.getColumnIndex("duration")) == 0 ? 0 : this.cursor.getLong(this.cursor.getColumnIndex("duration"));
          grindingScore = this.cursor.getInt(this.cursor.getColumnIndex("grinding_score"));
          snoringScore = this.cursor.getDouble(this.cursor.getColumnIndex("snoring_score"));
          // The snoring score stays a double; the sleep score is read as a double and truncated,
          // so 72.9 becomes 72.
          sleepScore = (int) this.cursor.getDouble(this.cursor.getColumnIndex("sleep_score"));

          totalGrindingSamples = cursor.getInt(cursor.getColumnIndex("grinding_total_samples"));
          // The snoring share is snoring minutes divided by duration times 100, rounded. For
          // example, 90 and 360 give 25.
          snoringValue = (int)Math.round((double)cursor.getLong(cursor.getColumnIndex("snoring_total_minutes"))/(double)recordingDuration*100.0);
          
          // Fall back to the stored scores when the totals are not positive.
          int grindingValue = totalGrindingSamples;
          // Falls back to the stored score when the totals are zero or negative and the score is
          // not negative.
          if (grindingScore >= 0 && grindingValue <= 0) {
            grindingValue = grindingScore;
          }
          // For example, a computed share of 0 with a stored score of 40.7 gives 40.
          if (snoringScore >= 0 && snoringValue <= 0) {
            snoringValue = (int) snoringScore;
          }

          // Update totalings
          grindingTotal += totalGrindingSamples;
          // grindingTotal adds raw samples even when zero or negative; grindingNights counts rows,
          // not days, with a value above zero.
          if (grindingValue > 0) grindingNights++;
          // Convert date to key.
          timeCalendar.setTimeInMillis(recordingDate + recordingDuration);
          // Rows are filed under their end time, start plus duration, so one running past midnight
          // counts for the next day. MONTH counts from 0, so the middle two digits run 00 to 11
          // and keys still sort by date.
          int dateKey = timeCalendar.get(Calendar.YEAR)*10000 + timeCalendar.get(Calendar.MONTH)*100 + timeCalendar.get(Calendar.DAY_OF_MONTH);
          // previousDay holds the previous row's day of year. Rows come newest first, so that day
          // is the same or later.
          previousDay = sessionDay;
          // Two rows share a DAY_OF_YEAR only when they fall on the same date, since the 56-day
          // window is shorter than a year.
          sessionDay = timeCalendar.get(Calendar.DAY_OF_YEAR);

          // Check streak days. It's important that the records are read from last to first.
          if (sessionDay == previousDay) {
            // Session on the same day.
            if(grindingValue >= 0) {
              // Same day: the value joins the sum and the counter grows, e.g. 4 then 2 on one day
              // average to 3.
              grindingScoresSum += grindingValue;
              daySessionGrindingCounter++;
            }
            if(snoringValue >= 0) {
              snoringScoresSum += snoringValue;
              daySessionSnoringCounter++;
            }
          } else {
            // Save day session.
            if(grindingValue >= 0) {
              grindingScoresSum = grindingValue;
            }
            if(snoringValue >= 0) {
              snoringScoresSum = snoringValue;
            }
            // A gap of more than one day ends the streak. The only exception is day 1 following
            // day 365 or 366, which counts as consecutive across the new year.
            if (previousDay != 0 && previousDay - sessionDay != 1) {
              // Session not following previous. There's a gap between days. Date cursor must be sorted in descending order.
              if(previousDay == 1 && (sessionDay == 365 || sessionDay == 366)) {
                if (streak) streakDays++;
                daySessionGrindingCounter = 1;
                daySessionSnoringCounter = 1;
              } else {
                // Streak counter can't go on.
                streak = false;
                // Restart streak counters
                daySessionGrindingCounter = 1;
                daySessionSnoringCounter = 1;
              }
            } else {
              // Increase streak counter if possible.
              if(streak) streakDays++;
              // Restart grinding counter.
              daySessionGrindingCounter = 1;
              daySessionSnoringCounter = 1;
            }
          }

          // This uses integer division. Each put overwrites the day's key, so the earliest session
          // read for a day leaves the final average.
          grindingScores.put(dateKey, (int)grindingScoresSum/daySessionGrindingCounter);
          // Sleep keeps only the last row put for the day, which is the day's earliest recording,
          // unaveraged.
          sleepScores.put(dateKey, sleepScore);
          // Snoring averages stay fractional, e.g. 5 and 2 give 3.5.
          snoringScores.put(dateKey, snoringScoresSum/daySessionSnoringCounter);

          // Get date for limits.
          if(this.cursor.isFirst()) {
            // Rows run newest first, so firstDate ends up the newest start time and lastDate the
            // oldest.
            this.firstDate = recordingDate;
          }
          if(this.cursor.isLast()){
            this.lastDate = recordingDate;
          }

          // Move to next cursor.
          if(!this.cursor.moveToNext()) break;
        }

        // Set new maps to show.
        this.daysGraph.setMapGrindingScores(grindingScores);
        this.daysGraph.setMapSnoringScores(snoringScores);
        this.daysGraph.setMapSleepScore(sleepScores);

        // Set text summaries.
        updateSummaryTexts();
      }
    }
    
    updateDateRangeText();
    showProgress(false);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    if (loader.getId() != loaderId) return;
    if (cursor != null) cursor.close();
  }

  /**
   * Fills the summary labels and the classification from the maps and counters the last load left,
   * with averages at 0 when the cursor is null or empty. The viewport listener calls it too, so
   * the texts cover the whole loaded window, not just the visible week.
   */
  private void updateSummaryTexts() {
    double avgSnoringScore = 0.0;
    int avgGrindingScore = 0;
    int avgSleepScore = 0;
    // This counts recordings in the loaded window, not days.
    int numEntries = cursor != null ? cursor.getCount() : 0;

    // The maps are read only when the cursor has rows, the case in which populateStatistics built
    // them from it.
    if(cursor != null && cursor.moveToFirst()) {
      this.daysGraph.getCurrentTimeMillis();
      this.daysGraph.getMaxTimeInMillisForCurrentViewPort();
      int keyIndex = 0;

      // Calculate average snoring score.
      int snoringCounter = 0;
      double sumSnoringScores = 0;
      // These averages run over per-day entries, not individual recordings.
      for(keyIndex=0; keyIndex<snoringScores.size(); keyIndex++) {
          sumSnoringScores += snoringScores.valueAt(keyIndex);
          snoringCounter++;
      }

      // Calculate average grinding score.
      int grindingCounter = 0;
      int sumGrindingScores = 0;
      for(keyIndex=0; keyIndex<grindingScores.size(); keyIndex++ ) {
          sumGrindingScores += grindingScores.valueAt(keyIndex);
          grindingCounter++;
      }

      // Calculate average sleep score.
      int sleepCounter = 0;
      int sleepScoreSum = 0;

      for(keyIndex=0; keyIndex<sleepScores.size(); keyIndex++) {
        sleepScoreSum=sleepScoreSum+sleepScores.valueAt(keyIndex);
        sleepCounter++;
      }
      
      // Snoring keeps the fractional mean until display rounding, e.g. 3.5 and 4.0 give 3.75,
      // shown as 4%.
      avgSnoringScore = (snoringCounter > 0) ? sumSnoringScores / snoringCounter : avgSnoringScore;
      // Integer division truncates, e.g. 7/2 gives 3.
      avgGrindingScore = (grindingCounter > 0) ? sumGrindingScores / grindingCounter : avgGrindingScore;
      avgSleepScore = (sleepCounter > 0) ? sleepScoreSum / sleepCounter : avgSleepScore;
    }

    this.avgGrindingText.setText(String.format ("%d",avgGrindingScore));
    avgSnoringText.setText(String.format("%d%%", (int) Math.round(avgSnoringScore)));
    avgSleepText.setText(String.format("%d", (int) Math.round(avgSleepScore)));
    streakText.setText(Integer.toString(streakDays));
    totalRecordingsText.setText(Integer.toString(numEntries));

    // HARDCODED: Classification of user
    if (streakDays < 7) {
      // Shown whenever the streak is under 7 days, whatever the grinding counts. Otherwise 5 or
      // more grinding nights pick "frequent", fewer pick "occasional", and the sample total picks
      // the level: under 5 "non", under 10 "light", else "moderate". For example a streak of 8, 6
      // nights and a total of 7 give frequent light.
      classificationText.setText (R.string.text_at_least_7_nights);
    } else if (grindingNights >= 5) {
      if (grindingTotal < 5) classificationText.setText (getString(R.string.text_you_are_grinder, getString(R.string.frequent).toLowerCase() + " " + getString(R.string.non).toLowerCase()));
      else if (grindingTotal < 10) classificationText.setText (getString(R.string.text_you_are_grinder, getString(R.string.frequent).toLowerCase() + " " + getString(R.string.light).toLowerCase()));
      else if (grindingTotal >= 10) classificationText.setText (getString(R.string.text_you_are_grinder, getString(R.string.frequent).toLowerCase() + " " + getString(R.string.moderate).toLowerCase()));
    }
    else {
      if (grindingTotal < 5) classificationText.setText (getString(R.string.text_you_are_grinder, getString(R.string.occasional).toLowerCase() + " " + getString(R.string.non).toLowerCase()));
      else if (grindingTotal < 10) classificationText.setText (getString(R.string.text_you_are_grinder, getString(R.string.occasional).toLowerCase() + " " + getString(R.string.light).toLowerCase()));
      else if (grindingTotal >= 10) classificationText.setText (getString(R.string.text_you_are_grinder, getString(R.string.occasional).toLowerCase() + " " + getString(R.string.moderate).toLowerCase()));
    }
  }

  /**
   * -1 means not yet set; onCreateLoader and updateDateRangeText both hide the right arrow while
   * the graph shows this time.
   */
  private long initialTime = -1;

  /**
   * Labels the week starting at the graph's current time and hides the right arrow at initialTime;
   * it never shows the arrow again, only the left arrow's click does.
   */
  private void updateDateRangeText() {
    long currentDisplayTime = this.daysGraph.getCurrentTimeMillis();

    if (currentDisplayTime == initialTime) {
      rightArrow.setVisibility(View.GONE);
    }

    Calendar date;

    date = Calendar.getInstance();
    date.setTimeInMillis(currentDisplayTime);
    String startDate = String.valueOf(date.get(Calendar.DAY_OF_MONTH));

    // 518,400,000 ms is 6 × 86,400,000, so the label spans seven days. The start shows only the
    // day of month, and the end uses "dd MMM" in the UK locale.
    long endTime = currentDisplayTime + 518400000L; // 6 days later.
    date = Calendar.getInstance();
    date.setTimeInMillis(endTime);

    DateFormat dateFormat = new SimpleDateFormat("dd MMM", Locale.UK);
    String dateStrEndTimeMillis = dateFormat.format(endTime);

    dateRangeText.setText(getResources().getString(R.string.from) + " " + startDate + " " + getResources().getString(R.string.to) + " " + dateStrEndTimeMillis);
  }

  /**
   * Called by the graph and by both arrows. It queues a reload one second later when the cursor is
   * null or empty or minX is below firstDate or above lastDate, unless one is already queued, and
   * refreshes the texts at once from the current maps.
   */
  private final GraphViewForStatistics.ViewportChangeListener viewportListener = new GraphViewForStatistics.ViewportChangeListener() {
    @Override
    public void onViewportChanged(long minX, long maxX) {
      // Check it data cursor has items.
      if ((cursor == null || cursor.getCount()==0 || minX < firstDate || minX > lastDate) && !handler
          .hasMessages(0)) {
        // The delay lets a burst of viewport changes share one restartLoader call, since
        // hasMessages stops further sends until it fires.
        handler.sendEmptyMessageDelayed(0, 1000);
      }

      updateSummaryTexts();
      updateDateRangeText();
    }
  };

  public void showProgress(boolean visible) {
    if (visible) {
      progressBar.setVisibility(ProgressBar.VISIBLE);
      scrollView.setVisibility(View.GONE);
    } else {
      progressBar.setVisibility(View.GONE);
      scrollView.setVisibility(View.VISIBLE);
    }
  }
}
