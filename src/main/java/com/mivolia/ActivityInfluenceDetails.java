/*
 * Screen comparing scores on days an influence was used against days it was not, with one graph
 * for each set. Both sets arrive in intent extras as bracketed strings, and parseScores turns each
 * into a day-to-score map. Each set's average goes to a text, alongside a general score and the
 * influence name. parseScores writes onScore and offScore as a side effect, so it must run before
 * those two texts are set.
 */
package com.mivolia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.widget.TextView;

import com.mivolia.widgets.GraphViewForStatistics;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityInfluenceDetails extends Activity {

    private GraphViewForStatistics usedGraph;
    private GraphViewForStatistics notUsedGraph;
    private TextView influenceTitle;
    private TextView scoreOnText;
    private TextView scoreOffText;
    private TextView generalScoreText;
    private TextView ecuationUpText;
    private TextView ecuationDownText;

    private int onScore;
    private int offScore;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Keeps the window open when the user touches outside it.
        this.setFinishOnTouchOutside(false);
        Bundle extras = intent.getExtras();

        // getBoolean yields false when the extra is missing, and the result is autoboxed into a
        // Boolean.
        Boolean isFactor = extras.getBoolean("isFactorExtra");

        setContentView(R.layout.fragment_statistics_influence_detail);

        scoreOnText = findViewById(R.id.textViewScoreOn);
        scoreOffText = findViewById(R.id.textViewScoreOff);
        generalScoreText = findViewById(R.id.textGeneralScore);
        usedGraph = findViewById(R.id.graph_for_used);
        notUsedGraph = findViewById(R.id.graph_for_not_used);
        influenceTitle = findViewById(R.id.titleOfInfluence);
        ecuationUpText = findViewById(R.id.ecuationUp);
        ecuationDownText = findViewById(R.id.ecuationDown);

        // Only the factor case relabels the two equation texts; otherwise they keep what was
        // inflated.
        if (isFactor) {
            ecuationUpText.setText(R.string.text_av_not_using);
            ecuationDownText.setText(R.string.text_av_using);
        }

        String daysOn = extras.getString("daysOnExtra");
        String daysOff = extras.getString("daysOffExtra");

        // Passing true stores this set's average in onScore, and false stores it in offScore.
        SparseIntArray mapOn = parseScores(daysOn, true);

        SparseIntArray mapOff = parseScores(daysOff, false);

        usedGraph.setMapGrindingScores(mapOn);
        notUsedGraph.setMapGrindingScores(mapOff);

        // Reads the averages written by the two parseScores calls above, so these lines must stay
        // after them.
        scoreOnText.setText(Integer.toString(onScore));
        scoreOffText.setText(Integer.toString(offScore));

        // Shows 0 when the general score extra is missing.
        generalScoreText.setText(Integer.toString(intent.getIntExtra("generalScoreExtra", 0)));
        influenceTitle.setText(intent.getStringExtra("influenceNameExtra"));
    }

    // Parses "[(day/score), ...]" into a day -> rounded score map and stores the average score.
    private SparseIntArray parseScores(String daysScores, boolean isEnabled) {
        SparseIntArray mapScores = new SparseIntArray();

        // Drops the outer brackets and splits on comma-space, so "[(3/72.4), (5/80.6)]" gives
        // "(3/72.4)" and "(5/80.6)".
        ArrayList<String> items = new ArrayList<>(Arrays.asList(daysScores.substring(1, daysScores.length() - 1).split(", ")));

        int average = 0;
        for (int i = 0; i < items.size(); i++) {
            // Strips each entry's parentheses and splits on the slash into day text and score
            // text.
            ArrayList<String> scoreEntry = new ArrayList<>(Arrays.asList(items.get(i).substring(1, items.get(i).length() - 1).split("/")));
            int day = Integer.parseInt(scoreEntry.get(0));
            // Math.round on a float rounds half up, so 72.4 gives 72 and 80.6 gives 81.
            int score = Math.round(Float.parseFloat(scoreEntry.get(1)));
            average += score;
            // A repeated day overwrites the earlier score in the map, yet both scores still count
            // toward the average.
            mapScores.put(day, score);
        }

        // Integer division truncates the mean, e.g. scores 72 and 81 sum to 153, which averages to
        // 76.
        if (isEnabled) {
            onScore = average / items.size();
        } else
            offScore = average / items.size();

        return mapScores;
    }
}
