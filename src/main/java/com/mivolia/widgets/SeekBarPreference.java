/*
 * Stores an integer preference that is set with a seek bar and shows a word for its level. The
 * value arrives through onSetInitialValue or a user drag, and both go through setValue. setValue
 * persists it and, when it differs from the held progress, calls notifyChanged so the row is
 * rebound. onBindView then picks the summary word from the bands and moves the bar to the held
 * progress.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivolia.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int       upperLimit;
    private int       minStep;
    private int       lowThreshold;
    private int       moderateThreshold;
    private int       maxValue;
    private SeekBar   seekBar;
    private int       progress;
    private TextView  summaryText;

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.upperLimit = 800;
        this.minStep = 20;
        this.lowThreshold = 150;
        this.moderateThreshold = 400;
        this.maxValue = 780;
        setLayoutResource(R.layout.preference_seekbar);
    }

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onBindView(View view) {

        super.onBindView(view);

        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        summaryText = (TextView) view.findViewById(R.id.seekbar_summary);
        seekBar.setOnSeekBarChangeListener(this);

        // write correct summary according to progress
        if (progress == 0) {
            summaryText.setText(R.string.off);
        } else if (progress <= this.lowThreshold) {
            // Each band includes its upper bound: 150 reads low and 151 moderate, 400 is still
            // moderate, 401 to 779 is high and exactly 780 is max; any value above 780 matches no
            // branch and the text is left as it was.
            summaryText.setText(R.string.low);
        } else if (progress <= this.moderateThreshold) {
            summaryText.setText(R.string.moderate);
        } else if (progress < this.maxValue) {
            summaryText.setText(R.string.high);
        } else if (progress == this.maxValue) {
            summaryText.setText(R.string.max);
        }

        // Setting the position here fires onProgressChanged with fromUser false, which returns at
        // once, so binding never writes the value back.
        seekBar.setProgress(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (!fromUser)
            return;

        setValue(progress);


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {

        // On restore, the held progress (0 before any set) is the fallback when nothing is stored;
        // otherwise defaultValue is unboxed and must not be null.
        setValue(restore ? getPersistedInt(progress) : (Integer) defaultValue);

    }

    public void setValue(int value) {

        // The value is persisted even when it equals the held progress, but only a real change
        // triggers notifyChanged and a rebind.
        if (shouldPersist()) {
            persistInt(value);
        }

        if (value != progress) {
            progress = value;
            notifyChanged();
        }

    }

    /* make sure value used from xml is converted to int
     *
     */
    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        // A missing default attribute reads as 0, which shows the off word.
        return (ta.getInt(index, 0));
    }

}
