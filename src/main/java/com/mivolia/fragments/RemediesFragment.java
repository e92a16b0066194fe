/*
 * Loads a remedies report through a CursorLoader and feeds one label per row, each with a grinding
 * and a snoring score, to an influence graph. A radio group picks the time frame: changing it
 * restarts the loader, and onCreateLoader reads the checked button to choose the report's start
 * time. Two checkboxes toggle the graph's grinding and snoring series. The fragment keeps the last
 * delivered cursor and closes the previous one on each new load and on destroy.
 */
package com.mivolia.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.mivolia.R;
import com.mivolia.core.Constants;
import com.mivolia.core.LabelPosition;
import com.mivolia.providers.recordings.RecordingsRemediesContract;
import com.mivolia.widgets.GraphViewForInfluence;

import java.util.ArrayList;
import java.util.List;

/**
 * The raw LoaderCallbacks type is why onLoadFinished receives an Object and casts it to Cursor.
 */
@SuppressWarnings("unchecked")
public class RemediesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
    public RelativeLayout remediesLayout;
    public GraphViewForInfluence influenceGraph;
    private View minimumNightsView;
    private Cursor cursor;
    private final int loaderId = Constants.nextId();
    private RadioGroup timeFrameGroup;
    /**
     * Restarting rather than initializing discards the current loader, so onCreateLoader runs
     * again with the newly checked time frame.
     */
    private final RadioGroup.OnCheckedChangeListener timeFrameListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            getLoaderManager().restartLoader(RemediesFragment.this.loaderId, null, RemediesFragment.this);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics_remedies, container, false);

        timeFrameGroup = (RadioGroup) view.findViewById(R.id.radio_group_time_frames);
        this.influenceGraph = (GraphViewForInfluence) view.findViewById(R.id.graph_for_influences);
        this.influenceGraph.harmfulMode = false;

        this.minimumNightsView = view.findViewById(R.id.textView_minimum_3_nights_remedies);
        this.remediesLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_remedies);

        CheckBox checkGrinding = ((CheckBox) view.findViewById(R.id.checkbox_grinding));
        CheckBox checkSnoring = ((CheckBox) view.findViewById(R.id.checkbox_snoring));

        // One listener serves both checkboxes and dispatches on the view id; any other id is
        // ignored.
        CompoundButton.OnCheckedChangeListener influenceSeriesListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.checkbox_grinding:
                        influenceGraph.setShowGrinding(isChecked);
                        break;
                    case R.id.checkbox_snoring:
                        influenceGraph.setShowSnoring(isChecked);
                        break;
                }
            }
        };
        checkGrinding.setOnCheckedChangeListener(influenceSeriesListener);
        checkSnoring.setOnCheckedChangeListener(influenceSeriesListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Attached here, after onCreateView has bound the radio group.
        this.timeFrameGroup.setOnCheckedChangeListener(timeFrameListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists with this id, so a re-created activity
        // gets the loaded cursor instead of a fresh query.
        getLoaderManager().initLoader(this.loaderId, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.cursor != null) {
            this.cursor.close();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == this.loaderId) {
            long sinceTime = 0;
            // "Last month" means four weeks back: now minus 4 × 604,800,000 ms, that is
            // 2,419,200,000 ms; any other choice passes 0.
            if (this.timeFrameGroup.getCheckedRadioButtonId() == R.id.radio_button_last_month) {
                sinceTime = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS * 4;
            }
            return new CursorLoader(
                    getActivity(),
                    RecordingsRemediesContract.getReportUri(getActivity(),
                            sinceTime),
                    null, null, null, null);
        }
        // Ids other than loaderId fall back to a report with a start time of 0.
        return new CursorLoader(
                getActivity(),
                RecordingsRemediesContract.getReportUri(getActivity(),
                        0),
                null, null, null, null);
    }

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == this.loaderId) {
            List<LabelPosition> coefficients = null;
            // The previous cursor is closed before the new one is stored, so only the latest
            // result stays open.
            if (this.cursor != null) {
                this.cursor.close();
            }

            this.cursor = cursor;
            // moveToFirst returns false for an empty cursor, so an empty result and a null cursor
            // both take the else branch.
            if (this.cursor != null && this.cursor.moveToFirst()) {
                coefficients = new ArrayList<LabelPosition>();

                do {
                    int remedyId = this.cursor.getInt(this.cursor.getColumnIndex("remedy_id"));
                    String remedyName;
                    // Ids up to the predefined array's length are used 1-based to pick a localized
                    // name. Other rows use the stored "remedy" text.
                    int length = (getActivity()
                            .getResources().getStringArray(R.array.predefined_remedies)).length;
                    // Example: with 5 predefined names, id 3 reads array index 2, while id 6 reads
                    // the stored "remedy" text.
                    if (remedyId <= length)
                        remedyName = (getActivity()
                                .getResources().getStringArray(R.array.predefined_remedies))[remedyId - 1];
                    else
                        remedyName = this.cursor.getString(this.cursor.getColumnIndex("remedy"));
                    int snoringX = this.cursor.getInt(this.cursor.getColumnIndex("x_remedy_snoring_score"));
                    int grindingX = this.cursor.getInt(this.cursor.getColumnIndex("x_remedy_grinding_score"));
                    // Scores are read snoring first but passed to LabelPosition grinding first,
                    // following its argument order.
                    coefficients.add(new LabelPosition(remedyName, grindingX, snoringX));
                } while (this.cursor.moveToNext());

                // The report layout is shown, and the minimum-nights notice hidden, only once at
                // least one row was read; otherwise visibility stays as it was.
                if (coefficients.size() > 0) {
                    this.remediesLayout.setVisibility(View.VISIBLE);
                    this.minimumNightsView.setVisibility(View.GONE);
                    this.influenceGraph.setListInfluences(coefficients);
                }
            } else {
                // Here coefficients is still null, so the graph receives null rather than an empty
                // list.
                this.influenceGraph.setListInfluences(coefficients);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        bindCursor(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only the cursor of this fragment's own loader is closed.
        if (loader.getId() == this.loaderId && this.cursor != null) {
            this.cursor.close();
        }
    }

    /**
     * Sets an empty argument bundle.
     */
    public static RemediesFragment newInstance() {
        Bundle args = new Bundle();
        RemediesFragment fragment = new RemediesFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
