/*
 * A list preference whose summary follows its current selection and which can show an extra hint
 * line under it. The row layout is chosen by platform level at construction, the hint view is
 * looked up when the row view is created, and each bind refreshes that hint from the optional
 * SummaryProvider. Reading or writing the value also rewrites the summary, from the selected entry
 * when useEntryAsSummary is set, otherwise from the provider if one is attached.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivolia.R;

public class ListPreferenceEx extends ListPreference {
    /**
     * Builds both texts from the preference's current state: formatSummary fills the main summary
     * and formatHint fills the extra line, where a null or empty hint hides that line.
     */
    public interface SummaryProvider {
        CharSequence formatSummary(ListPreferenceEx listPreferenceEx);
        CharSequence formatHint(ListPreferenceEx listPreferenceEx);
    }

    private TextView hintView;
    /**
     * Starts true, so the selected entry is used as the summary ahead of any provider.
     */
    private boolean useEntryAsSummary = true;
    private SummaryProvider summaryProvider;

    public ListPreferenceEx(Context context) {
        super(context);
        updateLayoutResource();
    }

    public ListPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateLayoutResource();
    }

    public ListPreferenceEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        updateLayoutResource();
    }

    public ListPreferenceEx(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs);
        updateLayoutResource();
    }

    private final void updateLayoutResource() {
        if (Build.VERSION.SDK_INT < 11) {
            setLayoutResource(R.layout.custom_preference);
        } else {
            setLayoutResource(R.layout.custom_preference_v11);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // The hint view may be absent from the layout. updateHintView then does nothing.
        hintView = (TextView) view.findViewById(R.id.text_summary_2);
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        updateHintView();
    }

    /**
     * Reading the value also refreshes the summary as a side effect, so any read brings it in line
     * with the stored selection.
     */
    @Override
    public String getValue() {
        String superVal = super.getValue();
        if (useEntryAsSummary) {
            setSummary(getEntry());
        }
        else if (getSummaryProvider() != null) {
            setSummary(getSummaryProvider().formatSummary(this));
        }
        return superVal;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);

        if (useEntryAsSummary) {
            setSummary(getEntry());
        }
        else if (getSummaryProvider() != null) {
            setSummary(getSummaryProvider().formatSummary(this));
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // ListPreference passes its summary through String.format, so each percent sign is doubled
        // to print as itself; for example, "50%" is stored as "50%%" and shows as "50%".
        if (!TextUtils.isEmpty(summary)) summary = summary.toString().replace("%", "%%");
        super.setSummary(summary);
    }

    protected void updateHintView() {
        if (hintView == null) return;

        // With no provider the hint is null, which takes the GONE branch so the line takes no
        // space in the row.
        CharSequence hint = getSummaryProvider() == null ? null : getSummaryProvider().formatHint(this);
        if (TextUtils.isEmpty(hint)) {
            hintView.setVisibility(View.GONE);
        }
        else {
            hintView.setText(hint);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    public SummaryProvider getSummaryProvider() {
        return summaryProvider;
    }

    public void setSummaryProvider(SummaryProvider summaryProvider) {
        this.summaryProvider = summaryProvider;
    }
}
