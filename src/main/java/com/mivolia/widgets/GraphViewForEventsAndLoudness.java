/*
 * Draws a bar chart of either event counts or loudness, one series at a time, across 51 columns
 * that start at the view's creation time and advance one interval each, with hour labels below.
 * Touch handling is split in two stages. The gesture callbacks and the release handler only store
 * a touch x, clear selections, reset notify flags and request a redraw. onDraw then hit-tests that
 * x, turning the touched column's encoded time into the nearest stored data key, and draws the
 * shown series, highlighting the bar whose key matches and telling the tap listener once.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.util.LongSparseArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivolia.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Bar chart for a single night, showing either the number of events or the loudness per time step.
 * A tap or scroll selects a bar and reports its time key to the tap listener.
 */
public class GraphViewForEventsAndLoudness extends ThemedView {
    /**
     * Receives the selected bar's data key in the encoded year-month-day-hour-minute form built in
     * onDraw, not a time in milliseconds.
     */
    public interface OnTapChangedListener {
        /**
         * Listen for taps detected on the graph. The last parameter is true if the tap selected a loudness value,
         * false if it selected an event count
         */
        void onTapChanged(long value, boolean loudness);
    }

    /**
     * onScrollStarted is called from onScroll on every scroll step while data is present.
     * onScrollEnded comes from the release handling in the touch listener.
     */
    public interface OnScrollingListener {
        void onScrollStarted();
        void onScrollEnded();
    }

    /**
     * One paint is shared by every drawing step. Each step sets the color, style and size it
     * needs, so moving a step can change how the steps after it look.
     */
    private final TextPaint textPaint = new TextPaint();
    /**
     * Pattern "ha" gives the hour 1-12 plus the AM/PM marker, for example "11PM", which the axis
     * then lowercases to "11pm".
     */
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("ha", Locale.UK);
    private float textSize;
    private float largeMargin, smallMargin, graphBottom, strokeWidth, rightInset;
    /**
     * These widths are recomputed from the current view width at the start of every onDraw.
     */
    private float tinyMargin, timeStepWidth, tickHeight, loudnessColumnWidth, eventColumnWidth;
    private float labelTextSize;
    /**
     * -1 means no touch is pending for that series. A touch x is only resolved to a time key
     * during the next onDraw.
     */
    private float eventTouchX = -1.0f;
    private float loudnessTouchX = -1.0f;
    private OnTapChangedListener tapListener = null;
    private OnScrollingListener scrollingListener;
    private long minTime = 0L;
    private long maxTime = Long.MAX_VALUE;
    private long pressCount = 0;
    private long creationTime;
    /**
     * -1 means no bar is selected. Otherwise this holds a time key copied from the data, so the
     * draw loop can match it with ==.
     */
    private long selectedEventTime = -1;
    private long selectedLoudnessTime = -1l;
    /**
     * Picks which series is both drawn and hit-tested. Only one series is active at a time.
     */
    boolean showingLoudness;
    /**
     * Each flag is set once the listener has heard about the current selection of its series. A
     * tap or an unconsumed release clears it, so the next draw that meets the selected bar reports
     * it again.
     */
    boolean loudnessNotified = false;
    boolean eventNotified = false;
    private boolean redrawRequested = false;
    /**
     * These are static, so every instance shares the last computed maximum.
     */
    private static double maxLoudness, barScaleFactor, graphScaleFactor, maxEventCount;
    private static double defaultMinValue, defaultMaxValue;
    /**
     * Each flag gates both the hit test and the drawing for its series. The hit test turns a flag
     * off when it finds that series null or empty.
     */
    private boolean hasLoudnessData = false;
    private boolean hasEventData = false;
    /**
     * Minutes per column. The hit test and the label spacing use eventIntervalMinutes for both
     * series, while the loudness draw loop steps by loudnessIntervalMinutes, so loudness taps land
     * on the drawn bars only while the two are equal.
     */
    private long eventIntervalMinutes = 1;
    private long loudnessIntervalMinutes = 1;
    /**
     * Both maps are keyed by the encoded minute keys that onDraw builds, and a column gets a bar
     * only when its exact key is present.
     */
    private LongSparseArray<Double> loudnessValues;
    private LongSparseArray<Integer> eventCounts;
    private double lastScale = 0.0f;
    public int pageIndex = 0;
    private double lastOffset = 0;
    /**
     * These record which series a drag moved, so the release in the touch listener can make that
     * series the shown one.
     */
    private boolean loudnessScrolling = false;
    private boolean eventScrolling = false;

    public GraphViewForEventsAndLoudness(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tapListener = null;
        // initLayout runs here, before layout, so the getHeight-based graphBottom it computes uses
        // a height of 0. onDraw replaces that value on every draw.
        initLayout();
    }

    public GraphViewForEventsAndLoudness(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        tapListener = null;
    }

    /**
     * Assign a listener to listen for tap events on the graph
     */
    public void setTapChangedListener(OnTapChangedListener listener) {
        tapListener = listener;
    }

    public void setOnScrollingListener(OnScrollingListener listener) {
        scrollingListener = listener;
    }

    private final void initLayout() {
        // Sizes come from sp and dp, so they scale with screen density, and the sp sizes also
        // follow the user's font size setting.
        textSize = spToPx(10);
        labelTextSize = spToPx(15);
        largeMargin = spToPx(40);
        strokeWidth = dpToPx(1);
        // This is negative whenever dpToPx(5) is under 10px, which widens the columns computed in
        // onDraw.
        rightInset = dpToPx(5) - 10;
        tinyMargin = dpToPx(4);
        tickHeight = dpToPx(10);
        smallMargin = dpToPx(5);
        //coordinate system is inverted, so subtract
        graphBottom = getHeight() - (textSize * 2.5f) / 2.0f;
        // The time axis and every bar key start from this moment and advance one interval per
        // column.
        creationTime = System.currentTimeMillis();
        // With both touch positions at -1, the first draw selects no bar.
        loudnessTouchX = -1.0f;
        eventTouchX = -1.0f;
        textPaint.setAntiAlias(true);
        // onDraw later switches this paint to left alignment for the axis titles and never
        // switches it back, so centring applies only to text drawn before that switch.
        textPaint.setTextAlign(Paint.Align.CENTER);
        // A View.OnTouchListener sees each event before the view's own onTouchEvent, so every
        // event reaches the gesture detector here first.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the gesture detector consumes the event, the release handling below is
                // skipped.
                if (getGestureDetector().onTouchEvent(event)) return true;

                // On release after a drag, the dragged series becomes the shown one. Its selected
                // key is cleared so the next draw re-resolves it from the last touch x. The notify
                // flags are reset so the listener hears the final selection.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (hasEventData || hasLoudnessData) {
                        if (loudnessScrolling && hasLoudnessData) {
                            loudnessScrolling = false;
                            eventTouchX = -1.0f;
                            selectedLoudnessTime = -1l;
                            showingLoudness = true;
                        }

                        // If both drag flags are set, this block runs second, so the event series
                        // ends up shown.
                        if (eventScrolling && hasEventData) {
                            eventScrolling = false;
                            loudnessTouchX = -1.0f;
                            selectedEventTime = -1;
                            showingLoudness = false;
                        }
                        loudnessNotified = false;
                        eventNotified = false;
                        redrawRequested = true;
                        invalidate();
                    }

                    // Runs on every ACTION_UP the detector did not consume, even with no data or
                    // after a plain tap, so onScrollEnded can arrive without a matching
                    // onScrollStarted.
                    if (scrollingListener != null)
                        scrollingListener.onScrollEnded();
                }
                // Returning false leaves the event to the view's own touch handling.
                return false;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Keeps a 20px strip free on the right.
        int width = getWidth() - 20;
        // The y axis sits textSize + 15px to the right of rightInset, and the rotated axis title
        // is drawn around graphLeft - 5, just left of the axis.
        float graphLeft = rightInset + textSize + 15f;
        float graphRight = width;
        final float graphWidth = graphRight - graphLeft;
        // Fifty columns share the plot width. For example, graphWidth 500 and rightInset 5 give
        // 9.9px per column.
        eventColumnWidth = (graphWidth - rightInset) / 50.0f;
        loudnessColumnWidth = (graphWidth - rightInset) / 50.0f;
        // With a 1-minute interval and a 500px plot, each label step is 10px, one per minute.
        timeStepWidth = graphWidth / (eventIntervalMinutes * 50);
        int height = getHeight();
        LongSparseArray<Integer> events = eventCounts;
        LongSparseArray<Double> loudness = loudnessValues;

        textPaint.setColor(DARK_GREY);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(strokeWidth);

        //coordinate system is inverted, so subtract
        float y = (height - (textSize * 2.5f));
        graphBottom = y / 2.0f;
        // The top of the plot leaves one label line plus 5px above it, and a bar at full height
        // reaches exactly this line.
        float graphTop = labelTextSize + 5;

        //left
        canvas.drawLine(graphLeft, y, graphLeft, graphTop, textPaint);
        //bottom
        canvas.drawLine(graphLeft, y, graphRight - rightInset, y, textPaint);

        // - Time -
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(creationTime);
        //set touch data
        calendar.setTimeInMillis(creationTime);
        // Each pass of the loop below advances the position by one column width and the calendar
        // by one interval, so column i stands for creationTime + i intervals. For example, with a
        // 1-minute interval and a creation time of 22:58, column 0 is 22:58 and column 2 is 23:00.
        float lastBarPosition = graphLeft;
        // Hit-test pass. It walks the same columns as the draw loop and turns the column under the
        // touch x into a stored data key.
        for (int i = 0; i <= 50; i++) {
            // The bar is drawn 2px in from each side of its column, which leaves a 4px gap between
            // neighbouring bars.
            float barLeft = lastBarPosition + 2;
            float barRight = (eventColumnWidth + lastBarPosition - 2);

            if (!showingLoudness) {
                // Widening by 2px on each side undoes the bar gap. Each column then owns the
                // half-open range [lastBarPosition, lastBarPosition + width), so a touch matches
                // exactly one column.
                if (eventTouchX >= barLeft - 2 && eventTouchX < barRight + 2) {
                    if (hasEventData) {
                        // Time key layout is year*100000000 + month*1000000 + day*10000 + hour*100
                        // + minute. Calendar months start at 0, so day 5 of March at 23:07 adds
                        // 2052307 to the year part. Data keys must be built the same way.
                        Long time = (calendar.get(Calendar.YEAR) * 100000000L) + (calendar.get(Calendar.MONTH) * 1000000L) + (calendar.get(Calendar.DAY_OF_MONTH) * 10000L) + (calendar.get(Calendar.HOUR_OF_DAY) * 100L) + calendar.get(Calendar.MINUTE);
                        if (events != null && events.size() != 0) {
                            Long[] timeArray = new Long[events.size()];
                            for (int j = 0; j < events.size(); j++) {
                                timeArray[j] = events.keyAt(j);
                            }
                            // LongSparseArray keys are kept in ascending order, so the copied
                            // array is sorted and binarySearch is valid.
                            int index = Arrays.binarySearch(timeArray, time);
                            if (index < 0) {
                                // A miss returns -(insertion point)-1, so this snaps to the next
                                // later key. For keys [100,105,110] and time 107, the result -3
                                // becomes 2, which selects 110.
                                index = (index * -1) - 1;
                            }
                            // A time after every key gives index == length. Clamping here selects
                            // the last key.
                            if (index == timeArray.length) {
                                index--;
                            }
                            // A tap on a column without data therefore selects the next later key.
                            // That key may belong to a later column, or it may lie past the last
                            // drawn column, in which case no bar is highlighted and the listener
                            // is not called.
                            selectedEventTime = timeArray[index];
                        } else {
                            // Null or empty data clears the flag, so later draws skip this series
                            // entirely.
                            hasEventData = false;
                            redrawRequested = false;
                            // Calling invalidate from within onDraw queues one more draw, and that
                            // draw skips this series.
                            invalidate();
                        }
                    }//END if events set
                }
            }

            // Mirrors the event hit test, with the same snap-later and clamp rules, but reads the
            // loudnessValues field directly rather than the local copy.
            if (showingLoudness) {
                // The -1 no-touch value matches no column while graphLeft is positive, because the
                // first column's range starts at graphLeft.
                if (loudnessTouchX >= barLeft - 2 && loudnessTouchX < barRight + 2) {
                    if (hasLoudnessData) {
                        Long time = (calendar.get(Calendar.YEAR) * 100000000L) + (calendar.get(Calendar.MONTH) * 1000000L) + (calendar.get(Calendar.DAY_OF_MONTH) * 10000L) + (calendar.get(Calendar.HOUR_OF_DAY) * 100L) + calendar.get(Calendar.MINUTE);
                        if (loudnessValues != null && loudnessValues.size() != 0) {
                            Long[] timeArray = new Long[loudnessValues.size()];
                            for (int j = 0; j < loudnessValues.size(); j++) {
                                timeArray[j] = loudnessValues.keyAt(j);
                            }
                            int index = Arrays.binarySearch(timeArray, time);
                            if (index < 0) {
                                index = (index * -1) - 1;
                            }
                            if (index == timeArray.length) {
                                index--;
                            }
                            selectedLoudnessTime = timeArray[index];
                        } else {
                            hasLoudnessData = false;
                            redrawRequested = false;
                            invalidate();
                        }
                    }//END if loudness set
                }
            }
            // Position and calendar advance together by one event interval per column, matching
            // the event draw loop step for step.
            calendar.add(Calendar.MINUTE, (int) eventIntervalMinutes);
            lastBarPosition += eventColumnWidth;
        }

        // time axis labels
        calendar.setTimeInMillis(creationTime);
        float posX;
        // Steps one minute per timeStepWidth and runs until one step past graphRight.
        for (posX = graphLeft; posX - graphRight <= timeStepWidth; posX += timeStepWidth) {
            // The paint is reset on every step because drawing a tick below changes its color.
            textPaint.setTextSize(textSize);
            textPaint.setColor(LIGHT_GREY);
            textPaint.setStyle(Paint.Style.FILL);

            // drawText treats this y as the text baseline, so the labels sit one text size below
            // the axis.
            float lineHeight = y + textSize;
            // Only whole hours get a label and a tick.
            if (calendar.get(Calendar.MINUTE) == 0) {
                float lastPosX = posX + textSize;
                if (lastPosX > rightInset + textSize + 15f) {
                    textPaint.setColor(LIGHT_GREY);
                    // The fixed UK locale keeps the label text the same whatever the device
                    // language is. posX + 8 offsets the label from the tick drawn at posX.
                    canvas.drawText(hourFormat.format(calendar.getTime()).toLowerCase(), posX + 8, lineHeight, textPaint);
                    //paint tick marker
                    textPaint.setColor(DARK_GREY);
                    canvas.drawLine(posX, y, posX, y + tickHeight, textPaint);
                }
            }
            // Labels step one minute per timeStepWidth. Because timeStepWidth divides the plot by
            // eventIntervalMinutes * 50, the label axis spans about the same time as the 50 column
            // widths.
            calendar.add(Calendar.MINUTE, 1);
        }

        Bitmap bm;
        Canvas bmCanvas;
        // Bitmap.createBitmap throws unless both width and (int) y are positive, so a draw needs a
        // view more than 20px wide and tall enough for y to reach at least 1.
        if (!showingLoudness) {
            // The bitmap covers everything above the x axis. Bars are drawn into it and composited
            // at (0,0), so bitmap and canvas coordinates match.
            bm = Bitmap.createBitmap(width, (int) y, Bitmap.Config.ARGB_8888);
            bmCanvas = new Canvas(bm);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(textSize);
            textPaint.setStyle(Paint.Style.FILL);

            canvas.save();
            // Rotating -90 degrees around this point writes the axis title upward along the left
            // edge.
            canvas.rotate(-90.0f, graphLeft - 5, y - textSize - 20f);
            canvas.drawText(getResources().getString(R.string.text_number_of_events), 15.0f, y - textSize - 20f, textPaint);
            canvas.restore();
            textPaint.setColor(Color.WHITE);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(labelTextSize);
            calendar.setTimeInMillis(creationTime);
            if (hasEventData) {
                // The maximum is recomputed on every draw from the current counts, before any bar
                // height reads maxEventCount.
                computeMaxValues(events);
                lastBarPosition = graphLeft;
                // Repeats the hit test's column walk from creationTime, so column i here has the
                // same key that a touch on it resolved to.
                for (int i = 0; i <= 50; i++) {
                    textPaint.setColor(DARK_GREY);
                    textPaint.setStyle(Paint.Style.STROKE);
                    textPaint.setStrokeWidth(strokeWidth);
                    float barLeft = lastBarPosition + 2;

                    // continue skips the position and calendar advance, but events stays null for
                    // the whole loop, so no later column would draw anyway.
                    if (events == null) {
                        continue;
                    }//END if null

                    long time = (calendar.get(Calendar.YEAR) * 100000000L) + (calendar.get(Calendar.MONTH) * 1000000L) + (calendar.get(Calendar.DAY_OF_MONTH) * 10000L) + (calendar.get(Calendar.HOUR_OF_DAY) * 100L) + calendar.get(Calendar.MINUTE);
                    // A missing key yields -1, and the value >= 0 test then leaves that column
                    // empty.
                    double value = events.get(time, -1);
                    if (value >= 0) {
                        textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setColor(RED);

                        float barHeight = 0.0f;
                        // The largest count fills the full plot height, and other counts scale
                        // linearly. For example, max 8 and height 200 give 50px for a count of 2.
                        // This branch also covers a max of 0, where dividing would fail.
                        if (value == maxEventCount) {
                            barHeight = y - graphTop;
                        } else {
                            barHeight = (float) (value * ((y - graphTop) / maxEventCount));
                        }
                        // Equality holds for the column whose key the hit test stored in this same
                        // draw, because both loops build their keys from the same calendar steps.
                        if (time == selectedEventTime) {
                            textPaint.setColor(getResources().getColor(R.color.snoring_selected));
                            float tempValue = lastBarPosition + (i * loudnessColumnWidth);
                            if (tempValue >= graphLeft) {
                                // The highlight band is width/10 wide, centred on the bar and
                                // clamped to the plot. width/20 uses integer division, so a width
                                // of 700 gives 35px on each side.
                                float maxLeft = barLeft + loudnessColumnWidth * 0.5f - (width / 20);
                                float barLeftVal = maxLeft >= graphLeft ? maxLeft : graphLeft;
                                float maxRight = barLeft + loudnessColumnWidth * 0.5f + (width / 20);
                                float barRightVal = maxRight < graphRight ? maxRight : graphRight;
                                // The band goes straight onto the canvas. The bars' bitmap is
                                // drawn afterwards, so bars appear on top of it.
                                canvas.drawRect(barLeftVal, graphTop, barRightVal, y, textPaint);
                                textPaint.setColor(Color.WHITE);
                                // Two circles at the bar's apex, 10px white and then 7px in the
                                // list foreground color, form a ring that marks the selected
                                // value.
                                canvas.drawCircle(barLeft + (loudnessColumnWidth * 0.5f), (y) - barHeight, 10, textPaint);
                                textPaint.setColor(getResources().getColor(R.color.list_item_foreground_light));
                                canvas.drawCircle(barLeft + (loudnessColumnWidth * 0.5f), (y) - barHeight, 7, textPaint);
                                // When the highlight is drawn, the paint ends in the accent color,
                                // so the selected bar below is filled with that color instead of
                                // red.
                                textPaint.setColor(getResources().getColor(R.color.app_accent));
                            }
                            // tapListener must be set before a bar can be selected. The flag
                            // limits notification to once per tap or release.
                            if (!eventNotified && !showingLoudness) {
                                tapListener.onTapChanged(selectedEventTime, false);
                            }
                            eventNotified = true;
                        }
                        //draw the bar
                        Path p = new Path();
                        p.moveTo(barLeft + 1, y);
                        final float halfWidth = loudnessColumnWidth * 0.5f;
                        p.lineTo(barLeft + halfWidth, (y) - barHeight);
                        p.lineTo(barLeft + loudnessColumnWidth - 1, y);
                        p.close();
                        bmCanvas.drawPath(p, textPaint);
                    }//END if value
                    calendar.add(Calendar.MINUTE, (int) eventIntervalMinutes);
                    lastBarPosition += eventColumnWidth;
                }//END for records
            }//END if hasEventData

            // With no event data, only the axes, the hour labels and the title are drawn, and the
            // bitmap is discarded.
            if (hasEventData)
                canvas.drawBitmap(bm, 0f, 0f, textPaint);
        }//END if !showingLoudness

        if (showingLoudness) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(textSize);
            textPaint.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.rotate(-90.0f, graphLeft - 5, y - textSize - 20f);
            canvas.drawText(getResources().getString(R.string.text_loudness), 15.0f, y - textSize - 20f, textPaint);
            canvas.restore();
            calendar.setTimeInMillis(creationTime);

            // Unlike the event branch, this branch allocates its bitmap only when there is data.
            // The same size rule for createBitmap applies.
            if (hasLoudnessData) {
                bm = Bitmap.createBitmap(width, (int) y, Bitmap.Config.ARGB_8888);
                bmCanvas = new Canvas(bm);
                textPaint.setColor(Color.WHITE);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(labelTextSize);
                calendar.setTimeInMillis(creationTime);

                lastBarPosition = graphLeft;
                for (int i = 0; i <= 50; i++) {
                    float barLeft = lastBarPosition + 2;
                    if (loudness == null) {
                        continue;
                    }//END if null

                    long time = (calendar.get(Calendar.YEAR) * 100000000L) + (calendar.get(Calendar.MONTH) * 1000000L) + (calendar.get(Calendar.DAY_OF_MONTH) * 10000L) + (calendar.get(Calendar.HOUR_OF_DAY) * 100L) + calendar.get(Calendar.MINUTE);
                    // -1.0 marks a missing key. A stored negative value is treated the same way
                    // and leaves its column empty.
                    double value = loudness.get(time, -1.0);
                    if (value >= 0.0) {
                        textPaint.setColor(getResources().getColor(R.color.app_accent));
                        textPaint.setStyle(Paint.Style.FILL);
                        float barHeight = 0.0f;
                        // Values at or above maxLoudness are capped at full plot height.
                        if (value >= maxLoudness) {
                            // If maxLoudness is 0, every non-negative value lands here, so the
                            // division below never sees zero.
                            barHeight = y - graphTop;
                        } else {
                            // For example, maxLoudness 80 and a 200px plot give a 100px bar for a
                            // value of 40.
                            barHeight = (float) (value * ((y - graphTop) / maxLoudness));
                        }
                        if (time == selectedLoudnessTime) {
                            textPaint.setColor(getResources().getColor(R.color.snoring_selected));
                            float tempValue = lastBarPosition + (i * loudnessColumnWidth);
                            if (tempValue >= graphLeft) {
                                float maxLeft = barLeft + loudnessColumnWidth * 0.5f - (width / 20);
                                float barLeftVal = maxLeft >= graphLeft ? maxLeft : graphLeft;
                                float maxRight = barLeft + loudnessColumnWidth * 0.5f + (width / 20);
                                float barRightVal = maxRight < graphRight ? maxRight : graphRight;
                                canvas.drawRect(barLeftVal, graphTop, barRightVal, y, textPaint);
                                textPaint.setColor(Color.WHITE);
                                canvas.drawCircle(barLeft + (loudnessColumnWidth * 0.5f), (y) - barHeight, 10, textPaint);
                                textPaint.setColor(getResources().getColor(R.color.list_item_foreground_light));
                                canvas.drawCircle(barLeft + (loudnessColumnWidth * 0.5f), (y) - barHeight, 7, textPaint);
                            }
                            // Follows the same once-per-selection rule as the event bars.
                            if (!loudnessNotified && showingLoudness) {
                                tapListener.onTapChanged(selectedLoudnessTime, true);
                            }
                            loudnessNotified = true;
                            // The selected loudness bar is drawn in cyan.
                            textPaint.setColor(Color.CYAN);
                        }
                        // Columns starting left of the y axis are not drawn.
                        if ((barLeft) >= graphLeft) {
                            //draw the bar
                            Path p = new Path();
                            p.moveTo(barLeft + 1, y);
                            float halfPoint = loudnessColumnWidth * 0.5f;
                            p.lineTo(barLeft + halfPoint, (y) - barHeight);
                            p.lineTo(barLeft + loudnessColumnWidth - 1, y);
                            p.close();
                            bmCanvas.drawPath(p, textPaint);
                        }//END if barLeft
                    }//END if value
                    // Steps by loudnessIntervalMinutes, whereas the hit test above stepped by
                    // eventIntervalMinutes.
                    calendar.add(Calendar.MINUTE, (int) loudnessIntervalMinutes);
                    lastBarPosition += loudnessColumnWidth;
                }//END for records
                canvas.drawBitmap(bm, 0f, 0f, textPaint);
            }//END if hasLoudnessData
        }//END if showingLoudness

    }//END onDraw

    /**
     * A tap stores the touch x for the active series and clears both selections, so the next draw
     * resolves the touched key and notifies again.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (hasEventData || hasLoudnessData) {
            // Only the shown series takes the touch x. If that series has no data, nothing is
            // stored, but the notify flags are still reset and a redraw is requested.
            if (showingLoudness && hasLoudnessData) {
                eventTouchX = -1;
                selectedLoudnessTime = -1l;
                selectedEventTime = -1;
                loudnessTouchX = e.getX();
            } else if (!showingLoudness && hasEventData) {
                eventTouchX = e.getX();
                loudnessTouchX = -1;
                selectedLoudnessTime = -1l;
                selectedEventTime = -1;
            }

            loudnessNotified = false;
            eventNotified = false;
            redrawRequested = true;
            invalidate();
        }
        // Whatever the superclass returns becomes the gesture detector's result for this release.
        // If that result is true, the touch listener returns early and its ACTION_UP handling,
        // including onScrollEnded, does not run.
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        pressCount = 0;
        invalidate();
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (hasLoudnessData || hasEventData) {
            // scrollingListener must be set before any drag while data is present. onScrollStarted
            // fires on every scroll step, not once.
            scrollingListener.onScrollStarted();
            // e2 is the current move event, so the stored x follows the finger, and the next
            // draw's hit test picks the column under it.
            if (showingLoudness && hasLoudnessData) {
                loudnessScrolling = true;
                eventTouchX = -1;
                // A drag clears only the other series' selection and leaves the notify flags
                // alone. A listener already told of a selection is therefore not told again until
                // the release handler resets the flags.
                selectedEventTime = -1l;
                loudnessTouchX = e2.getX();
            } else if (!showingLoudness && hasEventData) {
                loudnessTouchX = -1;
                selectedLoudnessTime = -1l;
                eventScrolling = true;
                eventTouchX = e2.getX();
            }
            redrawRequested = true;
            invalidate();
        }
        // Always consumes the scroll, even when there is no data.
        return true;
    }

    /**
     * Finds the largest event count, used to scale the event bars
     */
    public void computeMaxValues(LongSparseArray<Integer> events)
    {
        if( events != null ) {
            // The counts are copied out so they can be sorted. Collections.sort on boxed values
            // throws if any stored count is null.
            List<Integer> eventList = new ArrayList<Integer>();
            for(int i = 0; i < events.size(); i++) {
                // events.get(events.keyAt(i)) is the count stored at index i.
                eventList.add(i, events.get(events.keyAt(i)));
            }
            Collections.sort(eventList);
            // After sorting, the last element is the largest. An empty, non-null array makes
            // get(size - 1) throw. A null array leaves the previous maximum in place.
            maxEventCount = eventList.get(eventList.size() - 1);
        }//END if events

        barScaleFactor = 1.0f;
        graphScaleFactor = 3.0f;
    }//END computeMaxValues

    /**
     * Switches the shown series without clearing the selection or touch state.
     */
    public void setCurrentSet( boolean loudness ) {
        // The next draw hit-tests the newly shown series with the touch x it last stored, and
        // reports the match if that series' notify flag is clear.
        showingLoudness = loudness;
        invalidate();
    }
}//END class
