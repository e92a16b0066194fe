/*
 * Draws a horizontal bar chart with one row per LabelPosition on a 0 to 100 % axis. Each row shows
 * its label, a blue snoring bar (positionY) just above the row's baseline and a grey grinding bar
 * (positionX) just below it. The setters choose which series appear and swap the data, and each of
 * them triggers a redraw. Vertical drags change scrollOffset, which moves every row at once. In
 * onDraw, rows whose bars cross the top edge are cut off at that edge, and the rest are drawn only
 * while they stay inside the plot. harmfulMode picks between two titles for the axes.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mivolia.R;
import com.mivolia.core.LabelPosition;

import java.util.List;

public class GraphViewForInfluence extends ThemedView {
    private static final int defaultColor = Color.rgb(94, 110, 149);

    private float textSize;
    private float smallTextSize;
    private float titleTextSize;
    private float tickLength;
    private float tickSpacing;
    /**
     * Pixels per percent on the x axis, recomputed on every draw from the current width.
     */
    private float valueScale;
    private float strokeWidth;
    private float leftMargin;
    /**
     * Vertical shift applied to every row. It starts equal to the plot top and is changed only by
     * onScroll.
     */
    private float scrollOffset;

    private final TextPaint textPaint;

    /**
     * Held by reference and read during each draw. Null means no rows.
     */
    private List<LabelPosition> influences;

    private boolean showGrinding;
    private boolean showSnoring;
    /**
     * When true, the axis titles use the harmfulness and factors strings; otherwise they use
     * efficiency and remedies.
     */
    public boolean harmfulMode;


    public GraphViewForInfluence(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphViewForInfluence(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.textPaint = new TextPaint();
        this.showGrinding = false;
        this.showSnoring = false;
        this.harmfulMode=false;
        initDimensions();
    }

    private final void initDimensions() {
        this.textSize = spToPx(10);
        this.smallTextSize = spToPx(8);
        this.tickLength = dpToPx(4);
        this.titleTextSize = dpToPx(15);
        this.strokeWidth = dpToPx(1);
        // Can be negative on low densities: at density 1.0 it is 5 - 10 = -5 px, and at 3.0 it is
        // 5 px.
        this.leftMargin = dpToPx(5) - 10f;
        // Same formula as the plot top in onDraw, so row 0's baseline first sits one row pitch
        // below the top.
        this.scrollOffset = (smallTextSize+textSize)*1.5f;
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int graphWidth = getWidth();
        final int graphHeight = getHeight();
        // top leaves room for the legend, bottom keeps five text heights for the x labels and
        // title, and the y axis sits 25 px right of the margin.
        final float top = (smallTextSize+textSize)*1.5f;
        final float bottom = graphHeight - 5 * textSize;
        final float left = leftMargin + 25;
        final List<LabelPosition> influences = this.influences;

        //axis title, 0% and 100% labels
        textPaint.setColor(DARK_GREY);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);

        // The x-axis title is placed from fixed pixel offsets: 50 px left of the centre, one text
        // height under the axis.
        if(harmfulMode) canvas.drawText(getResources().getString(R.string.text_harmfulness) +" %", graphWidth/2 - 50, bottom + textSize, textPaint);
        else canvas.drawText(getResources().getString(R.string.text_efficiency) +" %", graphWidth/2 - 50, bottom + textSize, textPaint);
        canvas.drawText("0 %", left, bottom + textSize, textPaint);
        canvas.drawText("100 %", graphWidth  - 50, bottom + textSize, textPaint);


        //snoring legend
        textPaint.setColor(ThemedView.BLUE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        // The legend dots and captions sit at fixed pixel distances from the right edge, so they
        // do not move with density.
        canvas.drawCircle(graphWidth - 400, top - 3*textSize/4, 10, textPaint);
        canvas.drawText(getResources().getString(R.string.snoring), graphWidth - 330, top - textSize/2 + 3, textPaint);

        //grinding legend
        textPaint.setColor(MID_GREY);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        canvas.drawCircle(graphWidth - 150, top - 3*textSize/4, 10, textPaint);
        canvas.drawText(getResources().getString(R.string.grinding), graphWidth - 80, top - textSize/2 + 3, textPaint);

        canvas.save();
        // Rotating -90° around the anchor makes the title run upward beside the y axis.
        // save/restore keeps the rotation away from later drawing.
        canvas.rotate(-90, 15 + leftMargin, bottom/2 + 60);
        if(harmfulMode) canvas.drawText(getResources().getString(R.string.text_factors_rating), 15 + leftMargin, bottom/2 + 60, textPaint);
        else canvas.drawText(getResources().getString(R.string.text_remedies_rating), 15 + leftMargin, bottom/2 + 60, textPaint);
        canvas.restore();




        textPaint.setColor(DARK_GREY);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(strokeWidth);
        //y - axis
        canvas.drawLine(left, bottom, left, top, textPaint);

        //x - axis
        canvas.drawLine(left, bottom, graphWidth - leftMargin, bottom, textPaint);

        // Ten ticks share the same span as 100 %. With width 1000 and left 28, the spacing is 96.5
        // px, so tick i marks i × 10 %.
        tickSpacing = (graphWidth - leftMargin - left - 4) / 10f;

        for(int i = 1; i <= 10; i++) {
            //x - axis ticks
            canvas.drawLine(left + tickSpacing * i, bottom + tickLength / 2 , left + tickSpacing * i, bottom - tickLength / 2,
                    textPaint);
        }

        // Pixels per percent, from the y axis to the last tick. For example, width 1000 and
        // leftMargin 3 (left 28) give (1000 - 3 - 28 - 4) / 100 = 9.65, so 100% spans 965 px.
        valueScale = (graphWidth - leftMargin - left - 4) / 100f;
        // Row pitch is a quarter of the plot height and bar thickness a 25th. With a 500 px plot,
        // rows are 125 px apart and bars 20 px thick. Row i's baseline is scrollOffset +
        // rowSpacing * (i + 1): snoring sits just above it and grinding just below.
        float rowSpacing = (bottom -top) /  4;
        float barThickness = (bottom -top) /  25;

        //Now draw all the data rectangles and labels

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(smallTextSize);
        // This hint only covers the view. The row loop still runs, but with both flags off every
        // bar and label check fails, so nothing else is drawn.
        if(!showGrinding && !showSnoring) {
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(titleTextSize);
            canvas.drawText(getResources().getString(R.string.text_select_one_set_to_show), graphWidth/2, graphHeight/2, textPaint);
        }
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(smallTextSize);

        if(influences != null) {
            for (int i = 0; i < this.influences.size(); i++) {
                String label = influences.get(i).label;

                // positionX carries grinding and positionY carries snoring.
                float grinding = influences.get(i).positionX;
                float snoring = influences.get(i).positionY;

                // Widths are capped at 100 %, but the value labels use the raw number: 130 draws a
                // full-width bar labelled "130.0%".
                float grindingWidth = grinding * valueScale;
                if (grinding>100) grindingWidth = 100 * valueScale;
                float snoringWidth = snoring * valueScale;
                if (snoring>100) snoringWidth = 100 * valueScale;

                textPaint.setTextSize(textSize);
                textPaint.setColor(MID_GREY);       // GREY
                // -1000 marks a missing value. The label appears when at least one shown series
                // has a value (&& binds before ||).
                if(showSnoring && snoring!=-1000f || showGrinding && grinding!=-1000f) {
                    // The label sits two bar thicknesses above the baseline. It is drawn only
                    // while more than 10 px below top and above bottom, so it cannot overlap the
                    // legend.
                    if ((scrollOffset + rowSpacing * (i + 1) - barThickness * 2 - 10) > top)
                        if ((scrollOffset + rowSpacing * (i + 1) - barThickness * 2) < bottom)
                            canvas.drawText(label, left + 10, scrollOffset + rowSpacing * (i + 1) - barThickness * 2, textPaint);
                }

                textPaint.setTextSize(smallTextSize);

                //draw the snoring bar first if snoring is shown
                if (showSnoring) {
                    textPaint.setColor(ThemedView.BLUE);        // BLUE
                    // A bar crossing the top edge is clipped there. With top 60, barThickness 20
                    // and baseline 70, the rectangle is drawn from 60 to 70 with no value label.
                    if ((scrollOffset + rowSpacing * (i + 1) - barThickness) <= top)
                        if ((scrollOffset + rowSpacing * (i + 1)) >= top)
                            canvas.drawRect(left, top, left + snoringWidth, (scrollOffset + rowSpacing * (i + 1)), textPaint);
                    if ((scrollOffset + rowSpacing * (i + 1) - barThickness) > top)
                        if ((scrollOffset + rowSpacing * (i + 1)) < bottom) {
                            canvas.drawRect(left, scrollOffset + rowSpacing * (i + 1) - barThickness, left + snoringWidth, scrollOffset + rowSpacing * (i + 1), textPaint);
                            // Values over 90 put a black label 100 px inside the bar's end.
                            // Otherwise the label is drawn 25 px past the end in the bar colour.
                            if(snoring>90){
                                textPaint.setColor(Color.BLACK);
                                canvas.drawText(snoring + "%",left+ snoringWidth-100,scrollOffset + rowSpacing * (i + 1) - 6f, textPaint);
                            }
                            else canvas.drawText(snoring + "%",left+ snoringWidth+25,scrollOffset + rowSpacing * (i + 1) - 6f, textPaint);
                        }
                }

                //beneath it draw the grinding bar if grinding is shown
                if (showGrinding) {
                    textPaint.setColor(MID_GREY);        // GREY
                    // Same clipping as the snoring bar, applied one thickness below the baseline.
                    // The paint goes back to grey first because a black label may have been set
                    // above.
                    if ((scrollOffset + rowSpacing * (i + 1)) <= top && (scrollOffset + rowSpacing * (i + 1) + barThickness) >= top)
                        canvas.drawRect(left, top, left + grindingWidth, (scrollOffset + rowSpacing * (i + 1) + barThickness), textPaint);
                    else if ((scrollOffset + rowSpacing * (i + 1)) > top && (scrollOffset + rowSpacing * (i + 1) + barThickness) < bottom) {
                        canvas.drawRect(left, scrollOffset + rowSpacing * (i + 1), left + grindingWidth, scrollOffset + rowSpacing * (i + 1) + barThickness, textPaint);
                        if(grinding>90){
                            textPaint.setColor(Color.BLACK);
                            canvas.drawText(grinding + "%",left+ grindingWidth-100,scrollOffset + rowSpacing * (i + 1) + barThickness - 6f, textPaint);
                        }
                        else canvas.drawText(grinding + "%",left+ grindingWidth+25,scrollOffset + rowSpacing * (i + 1) + barThickness - 6f, textPaint);

                    }
                }

            }
        }
    }


    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                            final float distanceY) {
        // GestureDetector gives distanceY as the previous y minus the current y, so an upward drag
        // lowers scrollOffset and lifts the rows. The offset has no bounds.
        scrollOffset -= distanceY;
        invalidate();
        return true;
    }

    /**
     * Compares references only: mutating the same list and passing it again does not redraw.
     */
    public synchronized void setListInfluences(final List<LabelPosition> influences) {
        if (this.influences != influences) {
            this.influences = influences;
            invalidate();
        }
    }

    /**
     * Redraws even when the value is unchanged.
     */
    public void setShowGrinding(boolean show){
        showGrinding = show;
        invalidate();
    }

    public void setShowSnoring(boolean show){
        showSnoring = show;
        invalidate();
    }

}
