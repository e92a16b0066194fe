/*
 * Draws a scrollable week of daily snoring and grinding scores, one column per day with seven
 * columns across the width. initialize sets viewportStartMillis to the Sunday that starts the
 * current week. onDraw walks a Calendar from that instant, drawing day labels, month markers and
 * two bars for each day taken from maps keyed by date. Scores are drawn up to 50 on the axis, and
 * dashed reference lines mark the light, medium and heavy levels. showNextWeek and
 * showPreviousWeek move the viewport by whole weeks. Horizontal drags move it by fractions of a
 * day, limited to minTimeMillis..maxTimeMillis, and report the new range to the
 * ViewportChangeListener.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;

import com.mivolia.R;
import com.mivolia.core.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GraphViewForStatistics extends ThemedView {
    /**
     * Colour for month names and month boundary lines.
     */
    private static final int accentColor = Color.rgb(94, 110, 149);

    private float smallTextSize;
    private float dateTextSize;
    private float strokeWidth;
    private float leftMargin;
    /**
     * Pixel width of one day, recomputed in each draw. onScroll uses it to turn drag distance into
     * time.
     */
    private float columnWidth;
    private float tickLength;
    /**
     * Pixels per score point, sized so that a score of 50 fills the y axis.
     */
    private float valueScale;
    /**
     * Start of the visible range. The first column begins at this instant.
     */
    private long viewportStartMillis;

    private String heavyLabel;
    private String mediumLabel;
    private String lightLabel;
    private String grindingScoreLabel;

    private final TextPaint textPaint;
    private final SimpleDateFormat dayFormat;
    private final SimpleDateFormat monthFormat;

    private long minTimeMillis;
    private long maxTimeMillis;
    /**
     * Drag displacement in millis already applied during the current gesture.
     */
    private long pendingScrollMillis ;
    private SparseIntArray grindingScores;
    private SparseIntArray sleepScores;
    private SparseArrayCompat<Double> snoringScores;
    private ViewportChangeListener viewportListener;


    public GraphViewForStatistics(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphViewForStatistics(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.textPaint = new TextPaint();
        this.dayFormat = new SimpleDateFormat("EE", Locale.UK);
        this.monthFormat = new SimpleDateFormat("MMMM', 'yyyy", Locale.UK);
        this.minTimeMillis = 0L;
        this.maxTimeMillis = Long.MAX_VALUE;
        this.pendingScrollMillis = 0l;

        initialize();
    }

    private final void initialize() {
        this.smallTextSize = spToPx(10);
        this.dateTextSize = spToPx(14);
        this.tickLength = dpToPx(5);
        this.strokeWidth = dpToPx(1);
        this.leftMargin = dpToPx(5) - 10f;
        this.grindingScoreLabel=getResources().getString(R.string.text_grinding_score);
        this.lightLabel=getResources().getString(R.string.light);
        this.mediumLabel=getResources().getString(R.string.medium);
        this.heavyLabel=getResources().getString(R.string.heavy);
        this.viewportStartMillis = CalendarUtils.getStartOfDayMillis();
        // move back to the start of the week
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(viewportStartMillis);
        final int day = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK counts Sunday as 1, so a Wednesday (4) steps back 3 days to Sunday's start
        // of day.
        viewportStartMillis -= (day - Calendar.SUNDAY) * DateUtils.DAY_IN_MILLIS;
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();

        // Integer division: a width of 1080 gives 154 px per day.
        columnWidth = width / 7;
        final float top = (dateTextSize+smallTextSize)*1.5f ;
        final float bottom = height - 5 * smallTextSize;
        final float left = leftMargin + 2 * smallTextSize;
        final SparseIntArray grindingScores = this.grindingScores;
        final SparseArrayCompat<Double> snoringScores = this.snoringScores;
        // Since bottom = height − 5s, the axis top at bottom − 50 × valueScale comes out at top +
        // 2s, where s is smallTextSize.
        this.valueScale = (height - 7 * smallTextSize - top) / 50;

        //top labels
        textPaint.setColor(DARK_GREEN);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(smallTextSize);

        float grindX = width - spToPx(100);
        float grindTextX = width - spToPx(90);
        textPaint.setColor(MID_GREY);
        canvas.drawCircle(grindX, top - 3*smallTextSize/4, 15, textPaint);
        textPaint.setColor(LIGHT_GREY);
        canvas.drawText(getResources().getString(R.string.grinding), grindTextX, top - smallTextSize/2 + 3, textPaint);

        float snoringX = grindX - spToPx(90);
        float snoringTextX = snoringX + spToPx(10);
        textPaint.setColor(ThemedView.BLUE);
        canvas.drawCircle(snoringX, top - 3*smallTextSize/4, 15, textPaint);
        textPaint.setColor(LIGHT_GREY);
        canvas.drawText(getResources().getString(R.string.snoring), snoringTextX, top - smallTextSize/2 + 3, textPaint);

        // Draw the vertical axis of the graph
        textPaint.setColor(DARK_GREY);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(strokeWidth);
        canvas.drawLine(left, bottom, left, bottom - valueScale * 50, textPaint);

        // Draw the horizontal axis of the graph
        canvas.drawLine(left, bottom, width - leftMargin, bottom, textPaint);

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(viewportStartMillis);
        // offset the start position such that the column covers the whole day
        final float offsetMinutes = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
        // Moves the first column left by the part of the day already passed. A start at 06:00
        // gives 360 / 1440, so the column begins a quarter column width off screen.
        float columnStart = -(columnWidth * offsetMinutes) / 1440f;
        // Runs until columnStart passes width + columnWidth, so a partly visible column at the
        // right edge still gets drawn.
        for (; columnStart - width <= columnWidth; columnStart += columnWidth) {

            // On the first of a month, the month name goes at the top and a full-height line marks
            // the column's left edge. Other days get only a short tick. Lines are skipped left of
            // the y axis.
            if(calendar.get(Calendar.DAY_OF_MONTH) == 1){
                textPaint.setColor(accentColor);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTextSize(dateTextSize);
                canvas.drawText(this.monthFormat.format(calendar.getTime()), columnStart+3f, leftMargin + dateTextSize/2 +10, textPaint);
                textPaint.setColor(accentColor);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(strokeWidth);
                if(columnStart>left) canvas.drawLine(columnStart, leftMargin +10, columnStart , bottom +tickLength/2, textPaint);
            }
            else{
                textPaint.setColor(DARK_GREY);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(strokeWidth);
                if(columnStart>left) canvas.drawLine(columnStart, bottom -tickLength/2, columnStart , bottom +tickLength/2, textPaint);
            }


            textPaint.setColor(DARK_GREY);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(smallTextSize);
            String date = this.dayFormat.format(calendar.getTime());
            // Shortens the weekday name to two characters, so "Mon" becomes "Mo".
            if (date.length() > 2)
                date = date.substring(0, 2);
            // Day labels are skipped once the column centre is left of x = strokeWidth.
            if(columnStart+columnWidth /2 > strokeWidth)
                canvas.drawText(date, columnStart + columnWidth /2, height - 3 * smallTextSize, textPaint);
            if(columnStart+columnWidth /2 > strokeWidth)
                canvas.drawText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)), columnStart + columnWidth/2, height - 1.5f* smallTextSize, textPaint);
            if ((grindingScores != null) || (snoringScores != null)) {


                // Calendar.MONTH starts at 0, so month index 2, day 15 gives year × 10000 + 215.
                // The score maps must use the same key.
                int dayKey = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
                // A missing day gives -1, which fails the >= 0 checks below, so no bar is drawn.
                int score = grindingScores != null ? grindingScores.get(dayKey, -1) : -1;
                if (sleepScores != null) sleepScores.get(dayKey, -1);
                double doubleScore = snoringScores != null ? snoringScores.get(dayKey, -1d) : -1d;

                int saturatedScore = 0;
                double doublesaturatedScore = 0;

                // Scores above 50 are cut to 50 for the bar, and the original value is kept for
                // the label. A score of exactly 50 counts as not saturated.
                if (score > 50) {
                    saturatedScore = score;
                    score = 50;
                }

                if (doubleScore > 50) {
                    doublesaturatedScore = doubleScore;
                    doubleScore = 50;
                }

                // Grinding uses the right half of the column, inset by 2 px. If the centre is left
                // of the axis but the right edge is past it, the bar starts at the axis. With
                // columnWidth 154 and columnStart -100, the bar runs from left to 52.
                if (score >= 0) {
                    textPaint.setColor(MID_GREY);
                    final float barHeight = score * valueScale;
                    if(columnStart+ columnWidth / 2 < left && columnStart + columnWidth - 2 > left)
                        canvas.drawRect(left, bottom - barHeight, columnStart + columnWidth - 2, bottom, textPaint);
                    else if (columnStart + columnWidth - 2 > left)
                        canvas.drawRect(columnStart + columnWidth / 2 + 2, bottom - barHeight, columnStart + columnWidth - 2,
                                bottom, textPaint);

                    textPaint.setColor(LIGHT_GREY);
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setTextSize(smallTextSize);
                    // Labels sit above the bar at three quarters of the column width. A grinding
                    // score of 73 draws a bar of height 50 × valueScale labelled "73".
                    if(saturatedScore == 0 && columnStart + columnWidth*1/4 > left) canvas.drawText(String.format("%d", score), columnStart + columnWidth * 3 / 4, bottom - barHeight -(smallTextSize/2), textPaint);
                    else if(saturatedScore != 0 &&  columnStart + columnWidth*1/4 > left) canvas.drawText(String.format("%d", saturatedScore), columnStart + columnWidth * 3 / 4, bottom - barHeight -(smallTextSize/2), textPaint);
                }
                // Snoring uses the left half of the column, clipped at the axis in the same way as
                // grinding.
                if (doubleScore >= 0) {
                    textPaint.setColor(BLUE);
                    final float barHeight = (float) doubleScore * valueScale;
                    if(columnStart+ 2 <= left && columnStart+ columnWidth / 2 > left)
                        canvas.drawRect(left, bottom - barHeight, columnStart + columnWidth / 2 - 2, bottom, textPaint);
                    else if(columnStart+ columnWidth / 2 > left)
                        canvas.drawRect(columnStart + 2, bottom - barHeight, columnStart + columnWidth / 2 - 2, bottom, textPaint);

                    textPaint.setColor(LIGHT_GREY);
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setTextSize(smallTextSize);
                    // "%.0f" rounds to a whole number, so 12.6 shows as "13". A label over 50
                    // shows the saturated value.
                    if(doublesaturatedScore == 0 &&  columnStart + columnWidth*1/4 > left) canvas.drawText(String.format("%.0f", doubleScore), columnStart + columnWidth * 1 / 4, bottom - barHeight -(smallTextSize /2), textPaint);
                    else if(doublesaturatedScore != 0 && columnStart + columnWidth*1/4 > left) canvas.drawText(String.format("%.0f", doublesaturatedScore), columnStart + columnWidth * 1 / 4, bottom - barHeight -(smallTextSize /2), textPaint);
                }
            }

            // Each column moves the calendar one day forward, so the dates stay matched to the
            // columns.
            calendar.add(Calendar.DATE, 1);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);

        // The axis title is rotated to run upward. Its anchor is 5.5 score points above the axis.
        final float textPosition = bottom - valueScale * 5.5f;
        canvas.save();
        canvas.rotate(-90, 18, textPosition);
        canvas.drawText(getResources().getString(R.string.text_snoring_grinding_levels), 18, textPosition, textPaint);
        canvas.restore();



        //bar level labels
        float leftLabels = leftMargin + smallTextSize*2;
        Paint lightLinePaint = new Paint();
        lightLinePaint.setStyle(Paint.Style.STROKE);
        lightLinePaint.setStrokeWidth(3);
        float lightLineY = bottom - valueScale * 5;
        final Path lightLine = new Path();
        lightLine.moveTo(leftLabels,  lightLineY);
        lightLine.lineTo(width - leftMargin, lightLineY);
        lightLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        lightLinePaint.setColor(getResources().getColor(R.color.non));
        textPaint.setColor(getResources().getColor(R.color.non));
        canvas.drawPath(lightLine, lightLinePaint);
        float lightLabelY = bottom - valueScale * 5.5f;
        canvas.save();
        canvas.rotate(-90,  leftLabels-5, lightLabelY);
        canvas.drawText(getResources().getString(R.string.light), 30, lightLabelY, textPaint);
        canvas.restore();


        Paint mediumLinePaint = new Paint();
        mediumLinePaint.setStyle(Paint.Style.STROKE);
        mediumLinePaint.setStrokeWidth(3);
        mediumLinePaint.setColor(getResources().getColor(R.color.medium));
        textPaint.setColor(getResources().getColor(R.color.medium));
        // The medium line and its label share one y, 12 points above the axis.
        float mediumLineY = bottom - valueScale * 12 ;
        final Path mediumLine = new Path();
        mediumLine.moveTo(leftLabels,  mediumLineY);
        mediumLine.lineTo(width - leftMargin, mediumLineY);
        mediumLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        canvas.drawPath(mediumLine, mediumLinePaint);
        float mediumLabelY = bottom - valueScale * 12 ;
        canvas.save();
        canvas.rotate(-90,  leftLabels-5, mediumLabelY);
        canvas.drawText(getResources().getString(R.string.medium), 30, mediumLabelY, textPaint);
        canvas.restore();

        Paint heavyLinePaint = new Paint();
        heavyLinePaint.setStyle(Paint.Style.STROKE);
        heavyLinePaint.setStrokeWidth(3);
        float heavyLineY = bottom - valueScale * 20 ;
        final Path heavyLine = new Path();
        heavyLine.moveTo(leftLabels,  heavyLineY);
        heavyLine.lineTo(width - leftMargin, heavyLineY);
        heavyLinePaint.setColor(getResources().getColor(R.color.heavy));
        textPaint.setColor(getResources().getColor(R.color.heavy));
        float heavyLabelY = bottom - valueScale * 20;
        canvas.save();
        canvas.rotate(-90,  leftLabels-5, heavyLabelY);
        canvas.drawText(getResources().getString(R.string.heavy), 30, heavyLabelY, textPaint);
        canvas.restore();

        // The very-heavy label at score 30 has no line and keeps the heavy colour still set on
        // textPaint.
        float veryHeavyLabelY = bottom - valueScale * 30;
        canvas.save();
        canvas.rotate(-90, leftLabels-5, veryHeavyLabelY);
        canvas.drawText(getContext().getString(R.string.text_very_heavy), 30, veryHeavyLabelY, textPaint);
        canvas.restore();

        // The dash effect is set before drawPath, so the heavy line is drawn dashed like the
        // others.
        heavyLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        canvas.drawPath(heavyLine, heavyLinePaint);

    }

    @Override
    public boolean onDown(final MotionEvent e) {
        // Clears the displacement so a new drag's first onScroll measures from the touch-down
        // point.
        pendingScrollMillis = 0l;
        return super.onDown(e);
    }

    /**
     * Moves exactly seven days with no range check against minTimeMillis or maxTimeMillis.
     */
    public void showNextWeek() {
        this.viewportStartMillis += DateUtils.WEEK_IN_MILLIS;
        invalidate();
    }

    public void showPreviousWeek() {
        this.viewportStartMillis -= DateUtils.WEEK_IN_MILLIS;
        invalidate();
    }

    public long getCurrentTimeMillis() {
        return viewportStartMillis;
    }

    /**
     * End of the visible range: seven days after its start.
     */
    public long getMaxTimeInMillisForCurrentViewPort() {
        return viewportStartMillis + DateUtils.WEEK_IN_MILLIS;
    }

    /**
     * Replaces the map only when the reference changes. The setter does not copy the map.
     */
    public synchronized void setMapGrindingScores(final SparseIntArray scores) {
        if (this.grindingScores != scores) {
            this.grindingScores = scores;
            invalidate();
        }
    }

    public synchronized void setMapSnoringScores(final SparseArrayCompat<Double> scores) {
        if (this.snoringScores != scores) {
            this.snoringScores = scores;
            invalidate();
        }
    }

    /**
     * Same reference check as the other setters.
     */
    public synchronized void setMapSleepScore(final SparseIntArray scores) {
        if (this.sleepScores != scores) {
            this.sleepScores = scores;
            invalidate();
        }
    }

    @Override
    public ViewportChangeListener getEventListener() {
        return viewportListener;
    }

    public GraphViewForStatistics setViewportListener(final ViewportChangeListener viewportListener) {
        this.viewportListener = viewportListener;
        return this;
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                            final float distanceY) {
        // e1 is the touch-down event, so this is the total drag since touch-down, in millis. With
        // columnWidth 154, a 77 px drag right gives 43,200,000 ms (half a day).
        final long deltaMillis = (long) ((e2.getX() - e1.getX()) * DateUtils.DAY_IN_MILLIS / columnWidth);
        // Adding back the previous total applies only the change since the last call: totals of 10
        // then 15 units move the start by 5.
        long viewportStartCandidate = viewportStartMillis - deltaMillis + pendingScrollMillis;
        // Updated before the bounds check, so a rejected step is not applied later in the same
        // drag.
        pendingScrollMillis = deltaMillis;
        // Stops a parent container from taking over the touch stream during the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Dragging right (positive delta) moves back in time down to minTimeMillis, and dragging
        // left moves forward up to maxTimeMillis. A zero delta moves nothing and returns false.
        if (deltaMillis > 0 && minTimeMillis <= viewportStartCandidate
                || deltaMillis < 0 && maxTimeMillis >= viewportStartCandidate) {
            viewportStartMillis = viewportStartCandidate;
            if (getEventListener() != null) {
                getEventListener().onViewportChanged(viewportStartMillis,
                        getMaxTimeInMillisForCurrentViewPort());
            }
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Receives the new start and end millis each time a drag moves the viewport.
     */
    public interface ViewportChangeListener extends GestureView.GraphEventListener {

        void onViewportChanged(final long startTime, final long endTime);
    }
}
