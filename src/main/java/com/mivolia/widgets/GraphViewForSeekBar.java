/*
 * Paints the graph_screen drawable across the whole view, then draws a red dashed horizontal line
 * at progress percent of the view height. setProgress moves the line and redraws it.
 * setMapSnoringScores replaces the score map by reference and redraws. onDown clears
 * scrollAccumulator before passing the event on to ThemedView.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mivolia.R;

import java.text.SimpleDateFormat;

public class GraphViewForSeekBar extends ThemedView {

    private final TextPaint paint;

    private final SimpleDateFormat dayFormat;
    private final SimpleDateFormat monthFormat;

    private long minTimeMillis;
    private long maxTimeMillis;
    private long scrollAccumulator;
    private SparseArrayCompat<Double> snoringScores;
    private long currentTimeMillis;
    private int progress;
    private GestureView.GraphEventListener eventListener;

    public GraphViewForSeekBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GraphViewForSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        paint = new TextPaint();
        dayFormat = new SimpleDateFormat("EE");
        monthFormat = new SimpleDateFormat("MMMM', 'yyyy");
        minTimeMillis = 0L;
        maxTimeMillis = Long.MAX_VALUE;
        scrollAccumulator = 0L;
        progress = 50;
        initialize();
    }

    private final void initialize() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = 0;
        int right = getWidth();
        int top = 0;
        int bottom = getHeight();
        // The drawable is loaded again on each draw and stretched to the full view bounds.
        Drawable d = getResources().getDrawable(R.drawable.graph_screen);
        d.setBounds(left, top, right, bottom);
        d.draw(canvas);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.f);

        final Path path = new Path();
        // Integer arithmetic: progress 50 and height 301 give 15050 / 100 = 150 px from the top.
        path.moveTo(0, (progress*bottom)/100);
        path.lineTo(right, (progress*bottom)/100);
        // Dashes of 10 px drawn with 20 px gaps.
        paint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));


        paint.setColor(Color.RED);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        scrollAccumulator = 0L;
        return super.onDown(e);
    }

    /**
     * Percent of the height, with 0 at the top and 100 at the bottom. The value is not clamped.
     */
    public void setProgress(int progress){
        this.progress = progress;
        invalidate();
    }

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    /**
     * Compares references only, so passing the same mutated map does not redraw.
     */
    public synchronized void setMapSnoringScores(final SparseArrayCompat<Double> snoringScores) {
        if (this.snoringScores != snoringScores) {
            this.snoringScores = snoringScores;
            invalidate();
        }
    }

    @Override
    public GestureView.GraphEventListener getEventListener() {
        return eventListener;
    }

}
