/*
 * Keeps the same stored integer preference as the plain seek bar version, but its layout pairs the
 * bar with a graph view that is given the progress instead of a text label. Binding hands the held
 * progress to both the graph and the bar. A user drag stores the value through setValue and also
 * hands it straight to the graph.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.mivolia.R;

public class SeekBarWithImagePreference extends Preference implements SeekBar.OnSeekBarChangeListener{


    private       int                upperLimit;
    private       int                minStep;
    private       int                lowThreshold;
    private       int                moderateThreshold;
    private       int                maxValue;
    private       SeekBar            seekBar;
    private       int                progress;
    private GraphViewForSeekBar graphView;

    public SeekBarWithImagePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.upperLimit = 800;
        this.minStep = 20;
        this.lowThreshold = 150;
        this.moderateThreshold = 400;
        this.maxValue = 780;
        setLayoutResource(R.layout.custom_seekbar_with_image);
    }

    public SeekBarWithImagePreference(Context context) {
        this(context, null);
    }

    public SeekBarWithImagePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onBindView(View view) {

        super.onBindView(view);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        graphView = (GraphViewForSeekBar)view.findViewById(R.id.graph_seekBar);
        // The graph gets the held value on every bind, including the rebind that notifyChanged
        // triggers.
        graphView.setProgress(this.progress);

        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        // A programmatic setProgress calls back with fromUser false, so binding does not persist
        // the value again.
        seekBar.setProgress(this.progress);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (!fromUser)
        {
            return;
        }

        setValue(progress);

        // The graph is updated directly, even when setValue sees no change and skips
        // notifyChanged.
        graphView.setProgress(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {

        // Falls back to the held progress (0 at first) when nothing is stored; the non-restore
        // path needs a non-null default because it is unboxed.
        setValue(restore ? getPersistedInt(this.progress) : (Integer) defaultValue);

    }

    public void setValue(int value) {

        if (shouldPersist())
        {
            persistInt(value);
        }

        if (value != this.progress) {
            this.progress = value;
            notifyChanged();
        }

    }

    /* make sure value used from xml is converted to int
     *
     */
    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        // An absent default attribute reads as 0.
        return (ta.getInt(index, 0));
    }



}
