/*
 * Shows a snoring and grinding score for each sleep factor in an influence graph, loaded from the
 * recordings content provider through a cursor loader. onCreateView binds the views and wires two
 * checkboxes to switch the graph's grinding and snoring series on and off. onActivityCreated
 * starts the loader, and each change of the time-frame radio group restarts it. onCreateLoader
 * reads the checked radio button to choose the start time in the report URI. onLoadFinished hands
 * the cursor to populateInfluences, which keeps it as the fragment's one open cursor and turns
 * each row into a LabelPosition for the graph. The views must be bound before the loader is
 * created, because onCreateLoader reads timeFrameGroup.
 */
package com.mivolia.fragments;

import android.database.Cursor;
import android.net.Uri;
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
import com.mivolia.providers.recordings.RecordingsFactorsAuthority;
import com.mivolia.widgets.GraphViewForInfluence;

import java.util.ArrayList;
import java.util.List;

public class FactorsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {
  /**
   * Fixed for each instance when it is constructed; every loader callback compares against it
   * before acting.
   */
  private final int loaderId = Constants.nextId();

  private RadioGroup timeFrameGroup;
  public GraphViewForInfluence influenceGraph;
  /**
   * The last cursor the loader delivered; populateInfluences closes it when a new one arrives, and
   * onDestroy and onLoaderReset close it too.
   */
  private Cursor cursor;
  public RelativeLayout factorsLayout;
  private View minNightsText;

  public static FactorsFragment newInstance() {
    Bundle bundle = new Bundle();
    FactorsFragment fragment = new FactorsFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    View view = layoutInflater.inflate(R.layout.fragment_statistics_factors, viewGroup, false);
    this.timeFrameGroup = (RadioGroup) view.findViewById(R.id.radio_group_time_frames);
    this.influenceGraph = (GraphViewForInfluence) view.findViewById(R.id.graph_for_influences);
    this.influenceGraph.harmfulMode = true;

    this.minNightsText = view.findViewById(R.id.textView_minimum_3_nights_factors);
    this.factorsLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout_factors);

    final CheckBox grindingCheckBox = (CheckBox) view.findViewById(R.id.checkbox_grinding);
    final CheckBox snoringCheckBox = (CheckBox) view.findViewById(R.id.checkbox_snoring);

    // Snoring & Grinding.
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves both checkboxes and tells them apart by view id. Grinding drives
        // the grinding bars and snoring drives the snoring bars.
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

    // Set listener of Snoring & Grinding checkboxes.
    grindingCheckBox.setOnCheckedChangeListener(checkListener);
    snoringCheckBox.setOnCheckedChangeListener(checkListener);
    return view;
  }

  public void onViewCreated(View view, Bundle bundle) {
    timeFrameGroup.setOnCheckedChangeListener(this.timeFrameListener);
  }

  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    // initLoader reuses a loader already registered under this id, so the query is not run again
    // when the activity is recreated.
    getLoaderManager().initLoader(loaderId, null, this);
  }

  public void onDestroy() {
    super.onDestroy();
    if (cursor != null) cursor.close();
  }

  private final RadioGroup.OnCheckedChangeListener timeFrameListener = new RadioGroup.OnCheckedChangeListener() {
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      // Restarting rather than re-initialising the loader makes onCreateLoader run again, so the
      // newly checked time frame reaches the query.
      getLoaderManager().restartLoader(loaderId, null, FactorsFragment.this);
    }
  };

  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Ids from Constants.nextId keep this instance's loader apart from others.
    if(id == loaderId) {
      // Any choice other than last month keeps 0. Last month uses 28 days before now, that is the
      // current time minus 2,419,200,000 ms. DAY_IN_MILLIS is a long, so the product does not
      // overflow.
      long timeFrame = 0L;
      if(timeFrameGroup.getCheckedRadioButtonId() == R.id.radio_button_last_month) {
        timeFrame = System.currentTimeMillis() - 28 * DateUtils.DAY_IN_MILLIS;
      }
      Uri uri = RecordingsFactorsAuthority.buildReportUri(getActivity(), timeFrame);
      return new CursorLoader(getActivity(), uri, null, null, null, null);
    }
    // Any other id gets the same report with a time frame of 0.
    Uri uri = RecordingsFactorsAuthority.buildReportUri(getActivity(), 0L);
    return new CursorLoader(getActivity(), uri, null, null, null, null);
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    populateInfluences(loader, (Cursor) data);
  }

  public void populateInfluences(Loader<Cursor> loader, Cursor cursor) {
    // Results from loaders with other ids are ignored.
    if (loader.getId() != loaderId) return;
    if (this.cursor != null) this.cursor.close();
    this.cursor = cursor;

    // A null or empty result clears the graph but leaves the visibility of the layout and of the
    // minimum-nights text as it was.
    if(this.cursor == null || !this.cursor.moveToFirst()) {
      influenceGraph.setListInfluences(null);
      return;
    }

    List<LabelPosition> listInfluences = new ArrayList<LabelPosition>();
    do{
      int factorId = this.cursor.getInt(this.cursor.getColumnIndex("factor_id"));

      // Get factor name.
      String influenceName = "";
      String[] strPredefinedFactors = getActivity().getResources().getStringArray(R.array.predefined_factors);

      if (factorId <= strPredefinedFactors.length) {
        // Factor ids up to the array length are 1-based indexes into predefined_factors. All other
        // ids use the stored "factor" name. With 10 entries, id 3 reads element 2, and id 11 reads
        // the column.
        influenceName = strPredefinedFactors[factorId-1];
      } else {
        influenceName = this.cursor.getString(this.cursor.getColumnIndex("factor"));
      }

      // Both scores are read from columns that the report URI supplies for each factor row.
      int snoring = this.cursor.getInt(this.cursor.getColumnIndex("x_factor_snoring_score"));
      int grinding = this.cursor.getInt(this.cursor.getColumnIndex("x_factor_grinding_score"));
      // The LabelPosition constructor takes grinding before snoring.
      listInfluences.add(new LabelPosition(influenceName, grinding, snoring));

    } while(this.cursor.moveToNext());

    // This is the only place that shows the factors layout and hides the minimum-nights text.
    // Nothing in this class reverses that when a later load comes back empty.
    if(listInfluences.size() > 0) {
      factorsLayout.setVisibility(View.VISIBLE);
      minNightsText.setVisibility(View.GONE);

      influenceGraph.setListInfluences(listInfluences);
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
    if (loader.getId() != loaderId) return;
    // The cursor is closed but the field keeps its reference, so a later populateInfluences or
    // onDestroy can close it again.
    if (cursor != null) cursor.close();
  }
}
