/*
 * Extends the edit-text preference so its summary follows the value. By default the summary is the
 * stored text; when an attribute turns that off, it is whatever a summary provider returns. Both
 * reading and writing the text refresh the summary, and every non-empty summary has its percent
 * signs doubled before it is set.
 */
package com.mivolia.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.mivolia.R;
import com.mivolia.Styleables;

public class EditTextPreferenceEx extends EditTextPreference {

    public static interface SummaryProvider {

        CharSequence provideSummary(EditTextPreferenceEx preference);
    }

    private SummaryProvider summaryProvider;
    /**
     * Set from attribute index 0, and stays true when no attributes are given.
     */
    private boolean summaryFromText = true;

    public EditTextPreferenceEx(Context context) {
        super(context);
        initAttributes(null);
    }

    public EditTextPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public EditTextPreferenceEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextPreferenceEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(attrs);
    }

    private final void initAttributes(AttributeSet attrs) {

        // Picks between two layouts at API level 11.
        if (Build.VERSION.SDK_INT < 11) {
            setLayoutResource(R.layout.custom_preference);
        } else {
            setLayoutResource(R.layout.custom_preference_v11);
        }

        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, Styleables.Styleable.EditTextPreferenceEx);

            // Index 0: whether the summary shows the text
            summaryFromText = a.getBoolean(0, true);

            a.recycle();
        }
    }

    @Override
    public String getText() {
        final String value = super.getText();

        // Reading the value also refreshes the summary. With summaryFromText off and no provider,
        // the summary is left as it was.
        if (summaryFromText) {
            setSummary(value);
        } else if (getSummaryProvider() != null) {
            setSummary(getSummaryProvider().provideSummary(this));
        }

        return value;
    }

    @Override
    public void setText(final String text) {
        super.setText(text);

        // A null text gives a null summary, which setSummary passes through unchanged.
        if (summaryFromText) {
            setSummary(text);
        } else if (getSummaryProvider() != null) {
            setSummary(getSummaryProvider().provideSummary(this));
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // For example, "50%" becomes "50%%"; null or empty summaries go on unchanged.
        if (!TextUtils.isEmpty(summary)) {
            summary = summary.toString().replace("%", "%%");
        }

        super.setSummary(summary);
    }

    public SummaryProvider getSummaryProvider() {
        return summaryProvider;
    }
}
