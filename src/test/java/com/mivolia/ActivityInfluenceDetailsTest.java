/*
 * Opens the influence-details screen with an intent whose extras carry the day scores with the
 * factor on and off, a general score and a name. It then checks the texts shown and, for each of
 * the two week graphs, the score stored for today. It also checks that a graph can draw with only
 * its grinding map filled in. Drawn text and paths are read back through Robolectric's legacy
 * canvas shadow, and the heavy label's height is compared with a band line.
 */
package com.mivolia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ActivityInfluenceDetailsTest {

    /**
     * Reads the text of a TextView found by id on the activity.
     */
    private static String text(ActivityInfluenceDetails activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBothWeekGraphsAndTheScores() {
        Calendar c = Calendar.getInstance();
        // Builds today's day key as year*10000 + month*100 + day, using Calendar's zero-based
        // month, in the same form the extras below use.
        int today = c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
        // The day lists are strings of "(key/score)" pairs; the on list has 3.6 today and 4 the
        // day before, and the off list has 2 today.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityInfluenceDetails.class)
                .putExtra("isFactorExtra", true)
                .putExtra("daysOnExtra", "[(" + today + "/3.6), (" + (today - 1) + "/4)]")
                .putExtra("daysOffExtra", "[(" + today + "/2)]")
                .putExtra("generalScoreExtra", 50)
                .putExtra("influenceNameExtra", "Coffee");
        ActivityInfluenceDetails activity = Robolectric.buildActivity(ActivityInfluenceDetails.class, intent)
                .setup().get();

        assertEquals("Coffee", text(activity, R.id.titleOfInfluence));
        assertEquals("50", text(activity, R.id.textGeneralScore));
        assertEquals("4", text(activity, R.id.textViewScoreOn));
        assertEquals("2", text(activity, R.id.textViewScoreOff));
        // With this input the upper equation line shows the "not using" text.
        assertEquals(activity.getString(R.string.text_av_not_using), text(activity, R.id.ecuationUp));

        // Pairs each graph's view id with the score it must store for today; the on graph stores
        // 3.6 as 4, so scores are kept rounded to whole numbers.
        int[][] expected = {{R.id.graph_for_used, 4}, {R.id.graph_for_not_used, 2}};
        for (int[] graphAndScore : expected) {
            View graph = activity.findViewById(graphAndScore[0]);
            // The graph keeps its scores in a private SparseIntArray, reached through reflection.
            SparseIntArray scores = ReflectionHelpers.getField(graph, "grindingScores");
            assertEquals(graphAndScore[1], scores.get(today));
            // Drawing with only the grinding map set must not fail.
            graph.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            // Measuring and laying out at 700x400 gives the view a real size before drawing.
            graph.layout(0, 0, 700, 400);
            // The canvas needs a bitmap of the same size to draw into.
            Canvas canvas = new Canvas(Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888));
            graph.draw(canvas);
            // The heavy label stands on its band line, the third dashed line (score 20).
            ShadowLegacyCanvas drawn = Shadow.extract(canvas);
            // Stays -1 if the heavy label is never drawn, which makes the assertion below fail.
            float heavy = -1;
            for (int i = 0; i < drawn.getTextHistoryCount(); i++)
                if (drawn.getDrawnTextEvent(i).text.equals(activity.getString(R.string.heavy)))
                    heavy = drawn.getDrawnTextEvent(i).y;
            ShadowLegacyPath band = Shadow.extract(drawn.getDrawnPath(2));
            // The first point's y of that path must match the label's baseline y within 0.01.
            assertEquals(band.getPoints().get(0).getY(), heavy, 0.01);
        }
    }
}
