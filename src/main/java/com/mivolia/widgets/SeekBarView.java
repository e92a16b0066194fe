/*
 * Inflates the seek bar layout into itself as a standalone row, labels it from styled attributes
 * and shows a level word beside the bar. Every progress change, whether from a drag or through
 * setProgress, first updates that word. It then passes the event on to the listeners registered
 * with addSeekBarListener, in the order they were added.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.Styleables;

import java.util.ArrayList;
import java.util.List;

public class SeekBarView extends LinearLayout implements SeekBar.OnSeekBarChangeListener{
    private int lowThreshold = 150;
    private int moderateThreshold = 400;
    private int maxValue = 780;
    private SeekBar              seekBar;
    private TextView             summaryView;
    private TextView             titleView;
    private TextView             seekBarSummary;
    private List<SeekBar.OnSeekBarChangeListener> listeners;

    public SeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {

        inflate(context, R.layout.preference_seekbar, this);

        // Styleable indices 2 and 1 give the title and summary; the array is recycled once both
        // are read.
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.StyleableAttrs.CustomPreference, 0, 0);

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        summaryView = (TextView) findViewById(android.R.id.summary);
        seekBarSummary = (TextView) findViewById(R.id.seekbar_summary);
        titleView = (TextView) findViewById(android.R.id.title);
        // The list is created before this view becomes the bar's listener, so no change can reach
        // a null list.
        listeners = new ArrayList<>();
        titleView.setText(a.getString(2));
        summaryView.setText(a.getString(1));
        a.recycle();
        seekBar.setOnSeekBarChangeListener(this);

    }

    public void addSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * There is no fromUser filter here, so programmatic changes also refresh the word and reach
     * the listeners. For example, progress 500 is above 400 and below 780, so it reads high; any
     * value above 780 leaves the word unchanged.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // write correct summary according to progress
        if (progress == 0) {
            seekBarSummary.setText(R.string.off);
        } else if (progress <= this.lowThreshold) {
            seekBarSummary.setText(R.string.low);
        } else if (progress <= this.moderateThreshold) {
            seekBarSummary.setText(R.string.moderate);
        } else if (progress < this.maxValue) {
            seekBarSummary.setText(R.string.high);
        } else if (progress == this.maxValue) {
            seekBarSummary.setText(R.string.max);
        }

        this.seekBar.setProgress(progress);

        // Listeners get the bar passed to this callback and the original fromUser flag, after the
        // word has been updated.
        for(SeekBar.OnSeekBarChangeListener listener : listeners)
        {
            listener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Goes through the bar's own setProgress, so the word and the listeners update via
     * onProgressChanged.
     */
    public void setProgress(int progress)
    {
        seekBar.setProgress(progress);
    }

}
