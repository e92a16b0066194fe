package com.mivolia.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivolia.R;
import com.mivolia.core.AppSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GraphViewSingleNight extends BaseGraphView {

    // number of bars drawn across the graph
    private static final int SAMPLES_PER_INTERVAL = 50;

    private final TextPaint unusedPaint = new TextPaint();
    /**
     * Used only from the draw methods; SimpleDateFormat itself is not thread-safe.
     */
    private final SimpleDateFormat hourFormat = new SimpleDateFormat("ha", Locale.UK);

    private float sampleSpacing;
    private float tickSpacing;
    private float lineStrokeWidth;
    private float leftPadding;
    private float unusedPadding;
    private float tickLength;
    private float smallPadding;
    private int viewHeight; // full view height

    private LongSparseArray<Pair<Integer, Boolean>> eventData;
    private LongSparseArray<Pair<Double, Boolean>> snoreData;

    // points of the movement line graph
    private List<Double> movementData;
    private float movementScale;
    private float movementStep; // horizontal distance between movement points

    private double movementMaxValue;

    private float graphBottom; // y-position of baseline for all graphs
    private float graphTop; // y-position of max actual data displayed
    private float graphLeft;
    private float graphRight;

    private long startTimeMillis; // start time for labels etc.
    private long rangeMillis;   // width of graph in milliseconds
    private long rangeStartMillis = 0;   // start of range to display to look for data
    private long rangeEndMillis = Long.MAX_VALUE;


    private final TextPaint textPaint = new TextPaint();
    private TapChangedListener tapListener = null;

    private OnScrollingListener scrollListener;

    // first and second tap X position
    private float snoreTapX = -1;
    private float eventTapX = -1;

    private long scrollOffset = 0;
    /**
     * -1 means nothing selected.
     */
    private long snoreSelectedKey = -1;
    private long eventSelectedKey = -1;

    private boolean hasSnoreData = false;
    private boolean hasEventData = false;
    /**
     * selectedSet picks which bar graph is drawn; currentSet picks whose selection is reported to
     * tapListener.
     */
    boolean selectedSet = true; //boolean to tell the class which graph should be shown on the top and in the details window


    // minutes per bar for the grinding and snoring graphs
    private long eventInterval = 1;
    private long snoreInterval = 1;
    private long visibleInterval = 1; // visible intervals


    /**
     * Each view keeps its own scales, so setting data on one graph leaves the others' scaling.
     */
    private double maxEventScale;
    private double maxMovementScale;
    private double lowLevelCutoff;
    private double storedLevel = 0; //store max level value for scaling purposes
    private double movementCutoff;
    private double highLevelCutoff;
    private double lowLevelScale;

    boolean snoreNotified = false;
    boolean eventNotified = false;

    private double storedThreshold = 0; //store max level value passed with the snore data

    public int vibrationThreshold = 0; //store wearable vibration threshold

    private float titleTextSize;
    private float labelTextSize;
    private float subtitleTextSize;
    private boolean snoreScrolled = false;
    private boolean eventScrolled = false;

    boolean currentSet; //true when the snoring selection is the current one, false for grinding

    private void initPaints() {

        labelTextSize = spToPx(10);
        subtitleTextSize = spToPx(15);
        titleTextSize = spToPx(40);
        lineStrokeWidth = dpToPx(1);
        // 5 dp less 10 px.
        leftPadding = dpToPx(5) - 10;
        unusedPadding = dpToPx(4);
        tickLength = dpToPx(10);
        smallPadding = dpToPx(5);

        startTimeMillis = System.currentTimeMillis();
        snoreTapX = -1;
        eventTapX = -1;

        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // set on touch listener to catch user interaction
        this.setOnTouchListener(new OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let the GestureDetector interpret this event
                boolean result = getGestureDetector().onTouchEvent(event);
                if (result) {
                    return true;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        // On release after a scroll, the scrolled graph's highlight is dropped and
                        // that graph becomes the current set.
                        if (hasEventData || hasSnoreData) {
                            //draw selected features to normal position
                            if (snoreScrolled && hasSnoreData) {
                                snoreScrolled = false;
                                eventTapX = -1;  //so that this point isn't highlighted
                                snoreSelectedKey = -1; //remove highlight from previously selected sleep measure
                                currentSet = true;
                            }
                            if (eventScrolled && hasEventData) {
                                eventScrolled = false;
                                snoreTapX = -1;  //so that this point isn't highlighted
                                eventSelectedKey = -1; //remove highlight from previously selected sleep measure
                                currentSet = false;
                            }

                            snoreNotified = false;
                            eventNotified = false;
                            invalidate();
                        }
                        // notify the listener since touch has ended
                        if (scrollListener != null) {
                            scrollListener.onScrollEnd();
                        }
                    }
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /* set up scaling parameters */
        super.onDraw(canvas);
        graphRight = getWidth() - 20 - leftPadding;
        graphLeft = labelTextSize + leftPadding + 15;
        sampleSpacing = (graphRight - graphLeft - leftPadding) / (SAMPLES_PER_INTERVAL);
        // Width of one minute, since each of the 50 bars covers visibleInterval minutes. For
        // example, 500 px with a 5-minute interval gives 2 px per minute.
        tickSpacing = (graphRight - graphLeft) / (visibleInterval * SAMPLES_PER_INTERVAL);

        viewHeight = getHeight();

        // Leaves 2.5 label heights below the baseline for hour labels and tick marks.
        graphBottom = viewHeight - 2.5f * labelTextSize;

        // Leaves room above the plot for the legends drawn 30 to 45 px above graphTop.
        graphTop = subtitleTextSize + 15 + 70;

        //draw axis and labels
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(getResources().getColor(R.color.app_text_emphasize));
        textPaint.setStyle(Paint.Style.FILL);


        canvas.save();
        canvas.rotate(-90, graphLeft - 5, graphBottom - labelTextSize);
        canvas.drawText(getResources().getString(R.string.text_deep_sleep), 15, graphBottom - labelTextSize, textPaint);
        canvas.restore();

        canvas.save();
        canvas.rotate(-90, graphLeft - 5, graphBottom / 2 + 30);
        canvas.drawText(getResources().getString(R.string.text_light_sleep), 15, graphBottom / 2 + 30, textPaint);
        canvas.restore();

        canvas.save();
        canvas.rotate(-90, graphLeft - 5, graphTop);
        canvas.drawText(getResources().getString(R.string.text_awake), 15, graphTop, textPaint);
        canvas.restore();

        //graph legend comes here
        textPaint.setColor(getResources().getColor(R.color.wearable_vibrated));
        canvas.drawLine(graphRight / 2, graphTop - 45, graphRight / 2 + 60, graphTop - 45, textPaint);


        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(subtitleTextSize);
        textPaint.setColor(getResources().getColor(R.color.app_text_emphasize));
        canvas.drawText(getResources().getString(R.string.text_vibration_events), graphRight / 2 + 75, graphTop - 30, textPaint);

        //draw second legend
        textPaint.setColor(getResources().getColor(R.color.color_movement_line));
        canvas.drawLine(graphRight / 6 - 30, graphTop - 45, graphRight / 6 + 30, graphTop - 45, textPaint);


        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(subtitleTextSize);
        textPaint.setColor(getResources().getColor(R.color.app_text_emphasize));
        canvas.drawText(getContext().getString(R.string.text_sleep_cycles), graphRight / 6 + 35, graphTop - 30, textPaint);





        // Pixels per movement unit; a point equal to movementMaxValue lands at graphTop + 2.
        movementScale = (graphBottom - graphTop) / (float) movementMaxValue;

        //draw the axes
        textPaint.setColor(DARK_GREY);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(lineStrokeWidth);

        //vertical line
        canvas.drawLine(graphLeft, graphBottom, graphLeft, graphTop, textPaint);
        //horizontal line
        canvas.drawLine(graphLeft, graphBottom, graphRight, graphBottom, textPaint);


        // Only one bar graph is drawn per frame, and the movement line is drawn over either one.
        if (selectedSet) {
            drawSnoringGraph(canvas);
        } else {
            drawGrindingGraph(canvas);
        }

        if (movementData != null) {
            //work out the horizontal step between equally spaced points used to draw the line plot
            movementStep = (graphRight - graphLeft) / ((float) movementData.size());

            //we use frame of reference where a higher value corresponds to a lower y coordinate
            float currentPointX = graphLeft;

            /* build the line plot as a single path */
            Path pathOfGraph = new Path();
            //do this so we know if we're at the first point in the chart
            boolean gotFirstPoint = false;
            for (double levelValue : movementData) {
                if (!gotFirstPoint) {
                    //add the first point of the path
                    pathOfGraph.moveTo(currentPointX, (graphBottom + 2.0f) - movementScale * ((float) levelValue));

                    gotFirstPoint = true;

                } else if (gotFirstPoint) {
                    //add to the end of the path
                    pathOfGraph.lineTo(currentPointX, (graphBottom + 2.0f) - movementScale * ((float) levelValue));
                }
                //shift currentPointX to the right in readiness for next point
                currentPointX += movementStep;

            }
            textPaint.setStrokeWidth(2);
            textPaint.setColor(getResources().getColor(R.color.color_movement_line));

            textPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(pathOfGraph, textPaint);
        }

    }

    protected void drawGrindingGraph(Canvas canvas) {

        float leftColBarPos = graphLeft;
        float barCentre;

        //set background with the word grinding
        textPaint.setColor(DARK_GREY);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(titleTextSize);
        textPaint.setAlpha(50);
        canvas.drawText(getResources().getString(R.string.grinding).toUpperCase(), graphRight / 4, graphBottom / 2 + 30, textPaint);
        textPaint.setAlpha(100);

        final LongSparseArray<Pair<Integer, Boolean>> sortedEventData = eventData;

        // find the data key for the tapped bar
            Calendar eventMark = Calendar.getInstance();
            eventMark.setTimeInMillis(startTimeMillis);
            // Runs SAMPLES_PER_INTERVAL + 1 times, stepping eventInterval minutes per bar, the
            // same walk as the drawing loop, so tap keys line up with drawn bars.
            for(int x = 0; x <= SAMPLES_PER_INTERVAL; x++){
                final float leftCheck = leftColBarPos+2;
                final float rightCheck = leftColBarPos+sampleSpacing-2;
                // identify key selected for tap
                if ((eventTapX >= leftCheck - 2) && (eventTapX < rightCheck + 2) && hasEventData) {
                    // Packs the bar's local time into one decimal key: year × 100000000,
                    // zero-based month × 1000000, day × 10000, hour × 100, plus minute. Each field
                    // stays below the next field's multiplier, so numeric order matches time
                    // order. For example, day 7 at 22:30 contributes 70000 + 2200 + 30 = 72230.
                    // Keys in eventData must use the same layout, or no bar matches.
                    final long key = eventMark.get(Calendar.YEAR) * 100000000L + eventMark.get(Calendar.MONTH) * 1000000L + eventMark.get(Calendar.DAY_OF_MONTH) * 10000L + eventMark.get(Calendar.HOUR_OF_DAY) * 100L + (eventMark.get(Calendar.MINUTE));

                    if (sortedEventData != null && sortedEventData.size() != 0) {

                        Long keysArray[] = new Long[sortedEventData.size()];
                        for (int i = 0; i < sortedEventData.size(); i++) {
                            keysArray[i] = sortedEventData.keyAt(i);
                        }
                        // Binary search is valid here because LongSparseArray keeps its keys in
                        // ascending order. A tap between two data minutes resolves to the next
                        // later key, and a tap after the last key resolves to the last key. For
                        // example, with keys ending 2200 and 2210, a tap at 2205 gives -2, which
                        // becomes index 1 and selects the 2210 key.
                        int index = Arrays.binarySearch(keysArray, key);

                        if (index < 0) {
                            index = (index * -1) - 1;
                        }
                        if (index == keysArray.length) {
                            index = index - 1;
                        }

                        eventSelectedKey = keysArray[index];

                    } else {
                        // A tap while eventData is null or empty switches the grinding graph off
                        // until setEventData supplies a non-empty array.
                        hasEventData = false;
                        invalidate();

                    }
                }
                eventMark.add(Calendar.MINUTE, (int) eventInterval);
                leftColBarPos += sampleSpacing;
            }

        //set up a bitmap to enable opacity
        Bitmap myBitmap = Bitmap.createBitmap((int)graphRight, (int)graphBottom, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(myBitmap);

        leftColBarPos = graphLeft;
        float rightColBarPos;
        Calendar timeCounter = Calendar.getInstance();
        timeCounter.setTimeInMillis(startTimeMillis);

        if (hasEventData){

            // maxEventScale is recomputed from the data on every draw.
            updateEventMax(sortedEventData);

            // draw data bars
            for (int x = 0; x <= SAMPLES_PER_INTERVAL; x++) {

                textPaint.setColor(DARK_GREY);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(lineStrokeWidth);

                float barLeft = leftColBarPos + 2; //draw blocks 2 px front of baseline
                rightColBarPos = leftColBarPos + sampleSpacing - 2; //leave 2 px gap between bars
                barCentre = barLeft + sampleSpacing * 0.5f; // horizontal centre of the bar

                /* Set value to time represented by bar, and color accordingly */
                if (sortedEventData != null) {

                    final long key = timeCounter.get(Calendar.YEAR) * 100000000L + timeCounter.get(Calendar.MONTH) * 1000000L + timeCounter.get(Calendar.DAY_OF_MONTH) * 10000L + timeCounter.get(Calendar.HOUR_OF_DAY) * 100L + (timeCounter.get(Calendar.MINUTE));

                    int newData = -1;
                    boolean hasVibrated = false;

                    // Minutes with no entry get level -1 and draw nothing; a level of 0 still
                    // draws a flat triangle.
                    Pair<Integer, Boolean> current = sortedEventData.get(key, new Pair<>(-1, false));

                    newData = current.first;
                    hasVibrated = current.second;

                    // if valid value set bar height
                    if ((newData >= 0)) {
                        textPaint.setStyle(Paint.Style.FILL);
                        textPaint.setColor(RED);

                        float fillValue;

                        //set bar height by scaling values between the top of the graph and the baseline
                        if (maxEventScale <= lowLevelCutoff) {
                            if (newData == maxEventScale) {
                                fillValue = graphBottom - viewHeight / 4 * 3;
                            } else {
                                fillValue = (float) (newData * (graphBottom - viewHeight / 4 * 3 / maxEventScale));

                            }
                        } else {
                            if (newData == maxEventScale) {
                                fillValue = graphBottom - graphTop;
                            } else {
                                fillValue = (float) (newData * ((graphBottom - graphTop) / maxEventScale));
                            }

                        }

                        //highlight the blob that the user has touched
                        if (key == eventSelectedKey) {
                            textPaint.setColor(getResources().getColor(R.color.snoring_selected));
                            if ((leftColBarPos + (x * sampleSpacing)) >= graphLeft) { //do not highlight points outside the range
                                //draw column
                                textPaint.setAlpha(200);
                                canvas.drawRect(Math.max(barCentre - graphRight / 20, graphLeft), graphBottom, Math.min(barCentre + graphRight / 20, graphRight), graphTop, textPaint);
                                //draw dot
                                textPaint.setColor(Color.WHITE);
                                canvas.drawCircle(barCentre, graphBottom - fillValue, 10, textPaint);
                                textPaint.setColor(getResources().getColor(R.color.list_item_foreground_light));
                                canvas.drawCircle(barCentre, graphBottom - fillValue, 7, textPaint);
                                textPaint.setColor(getResources().getColor(R.color.app_accent));

                            }

                            // tapListener hears about a tap only once, and only while grinding is
                            // the current set. A new tap or a touch release clears the flag again.
                            if (!eventNotified) {
                                if (!currentSet) {
                                    tapListener.onSelectionChanged(eventSelectedKey, false);
                                }
                            }
                            eventNotified = true;
                        }

                        // Triangle with its base from barLeft + 2 to barLeft + sampleSpacing - 2
                        // and its apex over the bar centre. For example, leftColBarPos 100 and
                        // spacing 20 give a base from 104 to 120 and the apex at x 112.
                        Path path = new Path();
                        path.moveTo(barLeft + 2, graphBottom);
                        path.lineTo(barCentre, graphBottom - fillValue);
                        path.lineTo(barLeft + sampleSpacing - 2, graphBottom);
                        path.close();
                        tempCanvas.drawPath(path, textPaint);

                        //draw vertical line if vibrated and change paint back to list colour
                        if (hasVibrated) {
                            textPaint.setColor(getResources().getColor(R.color.wearable_vibrated));
                            // The vibration marker is a full-height line at the bar's right edge.
                            tempCanvas.drawLine(rightColBarPos , graphBottom , rightColBarPos , graphTop  , textPaint);
                            textPaint.setColor(getResources().getColor(R.color.list_item_foreground_light));

                        }


                    }
                }

                timeCounter.add(Calendar.MINUTE, (int) eventInterval);
                leftColBarPos += sampleSpacing;
            }
        }

        // set baseline counter to beginning of time scale
        timeCounter.setTimeInMillis(startTimeMillis);
        float graphPos = graphLeft;
        // Steps one minute per tickSpacing and stops about one minute past graphRight. Only
        // minutes on the hour get a label and a tick.
        while (graphPos - graphRight <= tickSpacing) {
            textPaint.setTextSize(labelTextSize);
            textPaint.setColor(LIGHT_GREY);
            textPaint.setStyle(Paint.Style.FILL);

            float textY = graphBottom + labelTextSize;
            if (timeCounter.get(Calendar.MINUTE) == 0) {
                if (graphPos + labelTextSize > (leftPadding + labelTextSize + 15)) {

                    textPaint.setColor(LIGHT_GREY);
                    // "ha" with Locale.UK, lowercased, gives labels such as "11pm".
                    canvas.drawText(hourFormat.format(timeCounter.getTime()).toLowerCase(), graphPos + 8, textY, textPaint);

                    // draw time tick mark
                    textPaint.setColor(DARK_GREY);
                    canvas.drawLine(graphPos, graphBottom, graphPos, graphBottom + tickLength, textPaint);
                }
            }

            timeCounter.add(Calendar.MINUTE, 1); //this is to iterate over minutes, not over ticks...
            graphPos += tickSpacing;
        }

        canvas.drawBitmap(myBitmap,0,0,textPaint);
    }

    public void drawSnoringGraph(Canvas canvas){
        float leftColBarPos = graphLeft;
        float barCentre;


        //set background with the word snoring
        textPaint.setColor(DARK_GREY);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(titleTextSize);
        textPaint.setAlpha(50);
        canvas.drawText(getResources().getString(R.string.snoring).toUpperCase(), graphRight / 4, graphBottom / 2 + 30, textPaint);
        textPaint.setAlpha(100);


        final LongSparseArray<Pair<Double, Boolean>> sortedSnoreData = snoreData;

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(LIGHT_GREY);
        textPaint.setStyle(Paint.Style.FILL);

        // find the data key for the tapped bar
        Calendar snoreMark = Calendar.getInstance();
        snoreMark.setTimeInMillis(startTimeMillis);
        for(int x = 0; x <= SAMPLES_PER_INTERVAL; x++,leftColBarPos += sampleSpacing) {
            final float leftCheck = leftColBarPos+2;
            final float rightCheck = leftColBarPos+sampleSpacing-2;
            if ((snoreTapX >= leftCheck - 2) && (snoreTapX < rightCheck + 2) && hasSnoreData) {
                final long key = snoreMark.get(Calendar.YEAR) * 100000000L + snoreMark.get(Calendar.MONTH) * 1000000L + snoreMark.get(Calendar.DAY_OF_MONTH) * 10000L + snoreMark.get(Calendar.HOUR_OF_DAY) * 100L + (snoreMark.get(Calendar.MINUTE));

                if (sortedSnoreData != null && sortedSnoreData.size() != 0) {

                    Long keysArray[] = new Long[sortedSnoreData.size()];
                    for (int i = 0; i < sortedSnoreData.size(); i++) {
                        keysArray[i] = sortedSnoreData.keyAt(i);
                    }
                    // Same lookup as the grinding graph: a miss becomes the insertion point,
                    // clamped to the last key.
                    int index = Arrays.binarySearch(keysArray, key);

                    if (index < 0) {
                        index = (index * -1) - 1;
                    }
                    if (index == keysArray.length) {
                        index = index - 1;
                    }

                    snoreSelectedKey = keysArray[index];

                } else {
                    hasSnoreData = false;
                    invalidate();

                }
            }
            snoreMark.add(Calendar.MINUTE, (int) snoreInterval);
        }

        // draw time line divisions and labels
        // set baseline counter to beginning of time scale
        snoreMark.setTimeInMillis(startTimeMillis);
        float graphPos = graphLeft;
        while (graphPos - graphRight <= tickSpacing) {
            textPaint.setTextSize(labelTextSize);
            textPaint.setColor(LIGHT_GREY);
            textPaint.setStyle(Paint.Style.FILL);

            float textY = graphBottom + labelTextSize;
            if (snoreMark.get(Calendar.MINUTE) == 0) {
                if (graphPos + labelTextSize > (leftPadding + labelTextSize + 15)) {

                    textPaint.setColor(LIGHT_GREY);
                    canvas.drawText(hourFormat.format(snoreMark.getTime()).toLowerCase(), graphPos + 8, textY, textPaint);

                    // draw time tick mark
                    textPaint.setColor(DARK_GREY);
                    canvas.drawLine(graphPos, graphBottom, graphPos, graphBottom + tickLength, textPaint);
                }
            }

            snoreMark.add(Calendar.MINUTE, 1); //this is to iterate over minutes, not over ticks...
            graphPos += tickSpacing;
        }



        //draw bitmap with opacity
        leftColBarPos = graphLeft;
        float rightColBarPos;

        Bitmap myBitmap = Bitmap.createBitmap((int)graphRight, (int)graphBottom, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(myBitmap);

        if(hasSnoreData) {
            snoreMark.setTimeInMillis(startTimeMillis);
            for (int x = 0; x <= SAMPLES_PER_INTERVAL; x++) {

                float barLeft = leftColBarPos + 2; //draw blocks 2 px front of baseline
                rightColBarPos = leftColBarPos + sampleSpacing - 2; //leave 2 px gap between bars
                barCentre = barLeft + sampleSpacing * 0.5f; // horizontal centre of the bar

                /* Set value to time represented by bar, and color accordingly */
                if (sortedSnoreData != null) {
                    double newData = -1.0;
                    boolean hasVibrated = false;
                    final long key = snoreMark.get(Calendar.YEAR) * 100000000L + snoreMark.get(Calendar.MONTH) * 1000000L + snoreMark.get(Calendar.DAY_OF_MONTH) * 10000L + snoreMark.get(Calendar.HOUR_OF_DAY) * 100L + (snoreMark.get(Calendar.MINUTE));
                    if(sortedSnoreData.get(key) != null){
                        newData = sortedSnoreData.get(key).first;
                        hasVibrated = sortedSnoreData.get(key).second;
                    }

                    // if valid value set bar height
                    if ((newData >= 0)) {
                        textPaint.setColor(getResources().getColor(R.color.app_accent));

                        textPaint.setStyle(Paint.Style.FILL);
                        float barHeight;
                        // Levels at or above maxMovementScale clamp to full height; lower levels
                        // scale linearly. For example, with a maximum of 10 and a 300 px graph,
                        // level 4 gives 120 px.
                        if (newData >= maxMovementScale) {
                            barHeight = graphBottom - graphTop;
                        } else {
                            //Need to use float arithmetic prevent integer division before multiplying
                            barHeight = (float) (newData * ((graphBottom - graphTop) / maxMovementScale));
                        }


                        //highlight the blob that the user has touched
                        if (key == snoreSelectedKey) {
                            textPaint.setColor(getResources().getColor(R.color.snoring_selected));
                            if ((leftColBarPos + (x * sampleSpacing)) >= graphLeft) { //do not highlight points outside the range
                                //draw column
                                textPaint.setAlpha(200);
                                canvas.drawRect(Math.max(barCentre - graphRight / 20, graphLeft), graphBottom, Math.min(barCentre + graphRight / 20, graphRight), graphTop, textPaint);
                                //draw dot
                                textPaint.setColor(Color.WHITE);
                                canvas.drawCircle(barCentre, graphBottom - barHeight, 10, textPaint);
                                textPaint.setColor(getResources().getColor(R.color.list_item_foreground_light));
                                canvas.drawCircle(barCentre, graphBottom - barHeight, 7, textPaint);

                            }

                            if (!snoreNotified) {
                                if (currentSet) {
                                    tapListener.onSelectionChanged(snoreSelectedKey, true);
                                }
                            }
                            snoreNotified = true;
                            textPaint.setColor(Color.CYAN);

                        }


                        // Bars whose left edge falls before graphLeft are skipped.
                        if (barLeft >= graphLeft) {
                            Path path = new Path();
                            path.moveTo(barLeft + 2, graphBottom);
                            path.lineTo(barCentre, graphBottom - barHeight);
                            path.lineTo(barLeft + sampleSpacing - 2, graphBottom);
                            path.close();
                            tempCanvas.drawPath(path, textPaint);

                            //draw vertical line if vibrated and change paint back to list colour
                            if (hasVibrated) {
                                textPaint.setColor(getResources().getColor(R.color.wearable_vibrated));

                                tempCanvas.drawLine(rightColBarPos , graphBottom , rightColBarPos , graphTop  , textPaint);
                                textPaint.setColor(getResources().getColor(R.color.list_item_foreground_light));
                            }
                        }
                    }

                }
                snoreMark.add(Calendar.MINUTE, (int) snoreInterval);
                leftColBarPos += sampleSpacing;
            }


            //Draw label and horizontal line at the vibration threshold height
                textPaint.setTextSize(labelTextSize);
                textPaint.setColor(DARK_GREY);
                textPaint.setStrokeWidth(lineStrokeWidth);
                textPaint.setTextAlign(Paint.Align.LEFT);


            int thresholdValue = AppSettings.getInstance(getContext()).getWearableVibrationSettings()[6];
            // Zero or below draws no threshold line.
            if (thresholdValue > 0) {

                int level = AppSettings.getInstance(getContext()).getWearableVibrationSettings()[6];

                float movementThreshold = 0;

                // The line sits at half of thresholdValue in data units. For example, threshold 6,
                // maxMovementScale 10 and a 300 px graph give 3 × 30 = 90 px above graphBottom.
                movementThreshold = graphBottom - (float) (thresholdValue * 50.0f / 100.0f * ((graphBottom - graphTop) / maxMovementScale));

                // keep the line inside the graph
                if(movementThreshold < graphTop){movementThreshold = graphTop;}

                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                Path path = new Path();
                path.moveTo(graphLeft, movementThreshold);
                path.lineTo(graphRight - 4, movementThreshold);


                PathEffect dashPathEffect = new DashPathEffect(new float[]{10, 20}, 0);
                paint.setPathEffect(dashPathEffect);
                paint.setColor(Color.RED);

                textPaint.setColor(Color.RED);
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setTextSize(22);


                // The label goes above the line in the lower half and below it in the upper half,
                // so it stays inside the plot.
                if (movementThreshold > (graphBottom / 2)) {
                    tempCanvas.drawText(getResources().getString(R.string.text_vibration_threshold), graphRight - 200, movementThreshold - 10, textPaint);
                } else {
                    tempCanvas.drawText(getResources().getString(R.string.text_vibration_threshold), graphRight - 200, movementThreshold + 20, textPaint);
                }
                tempCanvas.drawPath(path, paint);
            }


        }
        canvas.drawBitmap(myBitmap,0,0,textPaint);



    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap only stores the x position; the key is resolved on the next draw.
        if (hasEventData || hasSnoreData) {
            if(selectedSet && hasSnoreData){
                //draw snoring graph in the details window
                eventTapX = -1;
                snoreSelectedKey = -1;
                eventSelectedKey = -1;
                snoreTapX = e.getX();
                currentSet = true;
            }
            else if(!selectedSet && hasEventData){
                //draw grinding graph in the details window
                eventTapX = e.getX();
                snoreTapX = -1;
                snoreSelectedKey = -1;
                eventSelectedKey = -1;
                currentSet = false;
            }
            snoreNotified = false;
            eventNotified = false;
            invalidate();
        }
        return super.onSingleTapUp(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch starts with no scroll offset.
        scrollOffset = 0;
        invalidate();
        return super.onDown(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (hasSnoreData || hasEventData) {
            // call method to alert scrolling is occurring
            scrollListener.onScrollStart();
            // While dragging, the tap position follows the finger, so the selection is re-resolved
            // each frame.
            if(selectedSet && hasSnoreData){
                snoreScrolled = true;
                eventTapX = -1;
                eventSelectedKey = -1;
                snoreTapX = e2.getX();
            }
            //scrolling the grinding graph
            else if(!selectedSet && hasEventData){
                snoreTapX = -1;
                snoreSelectedKey = -1;
                eventScrolled = true;
                eventTapX = e2.getX();
            }

            invalidate();

        }

        // Always consumes the scroll, even when neither graph has data.
        return true;
    }

    // define start and end of largest possible range of data in this case the first and last points in each night
    public void setTimeRange(long startTimeInMillis, long endTimeInMillis) {
        // A reversed range is ignored, and an unchanged one skips the redraw. The range start also
        // becomes startTimeMillis, the time of the first bar and label.
        if (startTimeInMillis > endTimeInMillis){
            return;
        }
        if ((rangeStartMillis == startTimeInMillis) && (rangeEndMillis == endTimeInMillis)){
            return;
        }
        startTimeMillis = startTimeInMillis;
        rangeStartMillis = startTimeInMillis;
        rangeEndMillis = endTimeInMillis;
        rangeMillis = rangeEndMillis-rangeStartMillis;
        invalidate();
    }

    public synchronized void setEventData(LongSparseArray<Pair<Integer, Boolean>> intervals, double maxLevel) {
        boolean repaint = false;

        // Compared by reference, so editing entries of the array already set does not by itself
        // cause a repaint here.
        if (eventData != intervals) {
            eventData = intervals;
            repaint = true;

        }
        if (storedLevel != maxLevel) {
            storedLevel = maxLevel;
            repaint = true;
        }
        if (repaint) {
            invalidate();
        }
        // Null or empty input clears the flag, so the grinding graph is not drawn from it.
        hasEventData = (intervals != null) && (intervals.size() != 0);
    }

    public synchronized void setSnoreData(LongSparseArray<Pair<Double, Boolean>> snoreBlobs, double maxLevel, int vibrationThreshold, double maxMovement) {
        // Unlike setEventData, this always invalidates.
        if (snoreData != snoreBlobs) {
            snoreData = snoreBlobs;
        }
        if (storedThreshold != maxLevel) {
            storedThreshold = maxLevel;
        }
        if (this.vibrationThreshold != vibrationThreshold) {
            this.vibrationThreshold = vibrationThreshold;
        }
        if ((snoreBlobs != null) && (snoreBlobs.size() != 0)) {
            hasSnoreData = true;
        }
        if(maxMovementScale != maxMovement){
            maxMovementScale = maxMovement;
        }
        invalidate();
    }

    // maximum level value used to scale the grinding graph
    public void updateEventMax(LongSparseArray<Pair<Integer, Boolean>> intervals) {
        // A non-null array must be non-empty, or get(size - 1) throws IndexOutOfBoundsException;
        // null leaves maxEventScale unchanged. For example, levels {3, 1, 5} give 5.
        if (intervals != null) {
            List<Integer> sortedIntervals = new ArrayList<>();

            for (int x = 0; x < intervals.size(); x++ ){
                sortedIntervals.add(x, intervals.get(intervals.keyAt(x)).first);
            }

            Collections.sort(sortedIntervals);

            int maxLevelInDay = sortedIntervals.get(sortedIntervals.size() - 1);

                maxEventScale = maxLevelInDay;
        }

        // Reset on every call, whatever the input.
        lowLevelCutoff =  1;
        lowLevelScale = 3;
    }

    /*
    Touch events from the graph click handler for both graphs on the home screen and the one in details view
     */
    public void setSelectedKey(long selectedKey, boolean useSnoreScale) {
        // The key applies only to a graph that has data. Whether the other graph's key is cleared
        // depends on currentSet.
        if ((useSnoreScale) && (hasSnoreData)) {
            snoreSelectedKey = selectedKey;
            snoreTapX = -1;
            if (currentSet) {
                eventSelectedKey = -1;
            }
        } else if (!useSnoreScale && hasEventData) {
            eventSelectedKey = selectedKey;
            eventTapX = -1;
            if (!currentSet) {
                snoreSelectedKey = -1;
            }
        }
        // -2 clears both selections regardless of the branches above.
        if (selectedKey == -2){
            snoreSelectedKey = -1;
            eventSelectedKey = -1;
        }
        invalidate();
    }




    public void setMovementArrayFromFile(ArrayList<Double> arrayOfPointValues){
      // Entry 1 is the maximum and points start at entry 2; entry 0 is not read. Exactly two
      // entries give an empty point list. subList is a view backed by the passed list.
      if(arrayOfPointValues != null && arrayOfPointValues.size() > 1) {
          this.movementMaxValue = arrayOfPointValues.get(1);
          this.movementData = arrayOfPointValues.subList(2, arrayOfPointValues.size());
          invalidate();
      }
    }

    public void setMovementArrayFromDB(String stringOfPointValues){
        // Comma-separated values: the first is the maximum and the rest are points. A non-numeric
        // piece throws NumberFormatException before any field changes. A single value leaves the
        // graph unchanged.
        String[] movementRawArray = stringOfPointValues.split(",");
        //convert String[] to doubleArrayList
        ArrayList<Double> arrayOfPointValues = new ArrayList<>();

        for (String str : movementRawArray)
        {
            arrayOfPointValues.add(Double.parseDouble(str));
        }
        if(arrayOfPointValues.size() > 1) {
            this.movementMaxValue = arrayOfPointValues.get(0);
            this.movementData = arrayOfPointValues.subList(1, arrayOfPointValues.size());
            invalidate();
        }
    }

    public void setCurrentSet(boolean currentSet) {
        this.currentSet = currentSet;
        invalidate();

    }

    public void setSelectedSet(boolean selectedSet) {
        this.selectedSet = selectedSet;
        visibleInterval = selectedSet ? snoreInterval : eventInterval;
        invalidate();
    }


    // interval used for drawing graph, in minutes
    public void setInterval(long interval, boolean snoreSet) {
        // Non-positive intervals become 1.
        if(snoreSet){
            snoreInterval = interval > 0 ? interval : 1;
        }

        else if(!snoreSet){
            eventInterval = interval > 0 ? interval : 1;
        }



        // Only the shown graph's interval sets the tick spacing.
        if (snoreSet == selectedSet) visibleInterval = interval > 0 ? interval : 1;
    }


    /**
     * Both graphs report SAMPLES_PER_INTERVAL.
     */
    public int getMaxSamples(boolean snoreSet) {
        if(snoreSet){
            return SAMPLES_PER_INTERVAL;
        }
        else if(!snoreSet){
            return SAMPLES_PER_INTERVAL;
        }
        return 0;
    }

    public GraphViewSingleNight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tapListener = null;
        initPaints();
    }

    public GraphViewSingleNight(Context context, AttributeSet attrs) {
        // Delegates with defStyle 0, so initPaints runs exactly once.
        this(context, attrs, 0);
        tapListener = null;
    }
    public void setTapChangedListener(TapChangedListener tapChangedListener) {
        tapListener = tapChangedListener;
    }
    public void setOnScrollingListener(OnScrollingListener scrollingListener) {
        scrollListener = scrollingListener;
    }





    public interface TapChangedListener {
        void onSelectionChanged(long selectedKey, boolean snoreGraph);
    }
    public interface OnScrollingListener {
        void onScrollStart();
        void onScrollEnd();
    }


}
