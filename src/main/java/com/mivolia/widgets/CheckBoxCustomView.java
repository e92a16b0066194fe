/*
 * Shows a title, a summary and an optional checkbox from an inflated layout, and makes the whole
 * row toggle the checkbox when clicked. Checkbox changes are passed to every listener added
 * through addOnCheckedChangeListener, in the order they were added. setEmphasized switches the
 * summary color and turns both the row's toggling and this forwarding on or off.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolia.R;
import com.mivolia.Styleables;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom view to allow for changing the text of the summary of the checkbox.
 */
public class CheckBoxCustomView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private TextView titleView;

    private TextView summaryView;

    private CheckBox checkBox;

    /**
     * Duplicates are kept, so a listener added twice is called twice for each change.
     */
    private List<CompoundButton.OnCheckedChangeListener> listeners;

    public CheckBoxCustomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckBoxCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Inflates into this layout first so findViewById can reach the child views. Attribute index 2
     * gives the title, 1 the summary, and 0 the checkbox visibility, which defaults to shown.
     */
    public void init(Context context, AttributeSet attrs) {
        // Inflate the layout for the checkbox
        inflate(context, R.layout.preference_checkbox, this);

        // Pull out XML options
        TypedArray a = context.obtainStyledAttributes(attrs,
                Styleables.Styleable.CustomPreference,0, 0);

        // Get references to sub-views
        checkBox = (CheckBox)findViewById(R.id.checkbox);
        summaryView = (TextView)findViewById(android.R.id.summary);
        titleView = (TextView)findViewById(android.R.id.title);

        listeners = new ArrayList<CompoundButton.OnCheckedChangeListener>();

        // Set the attributes from the XML: 0 checkbox shown, 1 summary, 2 title
        titleView.setText(a.getString(2));
        summaryView.setText(a.getString(1));
        final int checkboxVisibility = a.getBoolean(0, true) ? View.VISIBLE : View.GONE;
        checkBox.setVisibility(checkboxVisibility);
        a.recycle();

        // Routes checkbox changes through this view so that the registered listeners hear them.
        checkBox.setOnCheckedChangeListener(this);
        setOnClickListener(v -> CheckBoxCustomView.this.toggleOnClick(v));
    }

    private void toggleOnClick(View view) {
        // Flipping the checkbox also reaches onCheckedChanged while this view is attached as its
        // listener.
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void addOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Must not be called before init, which creates the list.
        listeners.add(listener);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        for(CompoundButton.OnCheckedChangeListener listener : listeners) {
            listener.onCheckedChanged(buttonView, isChecked);
        }
    }

    /**
     * Listeners hear this only when the state actually changes, since CompoundButton calls its
     * listener only then, and only while this view is attached as the checkbox's listener.
     */
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public void setSummary(String summary) {
        summaryView.setText(summary);
    }

    /**
     * Passing false stops listeners from hearing checkbox changes and makes row clicks do nothing;
     * true restores both.
     */
    public void setEmphasized(boolean emphasized) {
        if (emphasized) {
            summaryView.setTextColor(getResources().getColor(R.color.app_text_emphasize));

            checkBox.setOnCheckedChangeListener(this);
            setOnClickListener(v -> CheckBoxCustomView.this.toggleCheckedOnClick(v));
        } else {
            summaryView.setTextColor(getResources().getColor(R.color.app_text_disabled));

            checkBox.setOnCheckedChangeListener(null);
            setOnClickListener(null);
        }
    }

    private void toggleCheckedOnClick(View view) {
        checkBox.setChecked(!checkBox.isChecked());
    }
}
