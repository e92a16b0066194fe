/*
 * Shows the recording settings screen. Two drop-down spinners set how long to wait before
 * recording starts and the longest a recording may run, and a seek bar sets the speed sensor
 * sensitivity. The titles the user sees and the values that get stored come from paired
 * string-array resources matched by index, so the n-th title stands for the n-th value.
 * onViewCreated loads those lists, then builds the adapters, wires the listeners and restores the
 * saved selections, in that order. Spinner choices are written to AppSettings at once and reported
 * as analytics events; seek bar moves are only stored.
 */
package com.mivolia.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivolia.DoISnoreOrGrind;
import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.mivolia.widgets.SeekBarView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.Arrays;
import java.util.List;

public class FragmentSettingsRecordings extends BaseFragment {
    /**
     * The title and value lists must keep the same length and order. A selected position from a
     * title list indexes the matching value list directly, so a value array shorter than its title
     * array would throw IndexOutOfBoundsException.
     */
    List<String> durationTitles;
    List<String> durationValues;
    List<String> startAfterTitles;
    List<String> startAfterValues;

    @BindView(R.id.start_after_spinner)
    protected MaterialBetterSpinner mStartAfterSpinner;
    @BindView(R.id.max_duration_spinner)
    protected MaterialBetterSpinner mMaxDurationSpinner;
    @BindView(R.id.start_after_advice)
    protected TextView mMinimalTimeAdvice;
    @BindView(R.id.seek_bar_speed)
    protected SeekBarView mSeekBarView;

    protected AppSettings settings;
    /**
     * Static, so every instance of this fragment shares it; it is set again in each onViewCreated.
     * trackEvent needs it set first.
     */
    private static Tracker tracker;

    public static FragmentSettingsRecordings newInstance() {
        Bundle args = new Bundle();
        FragmentSettingsRecordings fragment = new FragmentSettingsRecordings();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_settings_recordings, container, false);
        // Fills the @BindView fields through the generated FragmentSettingsRecordings_ViewBinding;
        // those fields stay null until this runs.
        ButterKnife.bind(this, fragmentView);
        return fragmentView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // Tracking options
        DoISnoreOrGrind application = (DoISnoreOrGrind) getActivity().getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("SettingsViewController");
        // Must be set before the listeners below can fire, because each of them writes through it.
        settings = AppSettings.getInstance(getActivity());

        // Each value is a whole number of minutes as a string, which the handlers parse with
        // Integer.parseInt.
        durationTitles = Arrays.asList(getResources().getStringArray(R.array.recording_duration_titles));
        durationValues = Arrays.asList(getResources().getStringArray(R.array.recording_duration_values));
        startAfterTitles = Arrays.asList(getResources().getStringArray(R.array.start_recording_after_titles));
        startAfterValues = Arrays.asList(getResources().getStringArray(R.array.start_recording_after_values));

        mSeekBarView.addSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores every reported progress value, whatever fromUser says.
                settings.setSpeedSensorSensitivity(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Adapters come first so the spinners have items before clicks are handled.
        // restoreSelections needs the four lists loaded above to map stored values back to titles.
        setupAdapters();
        setupListeners();
        restoreSelections();
    }

    public void setupAdapters() {
        // Duration
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, durationTitles);
        // Both adapters show the title lists, so the positions they report line up with the value
        // lists.
        mMaxDurationSpinner.setAdapter(durationAdapter);

        // Start After
        ArrayAdapter<String> startAfterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, startAfterTitles);
        mStartAfterSpinner.setAdapter(startAfterAdapter);

    }

    public void setupListeners() {
        // The position is an index into the title list, and each handler uses it to read the value
        // at the same index.
        mStartAfterSpinner.setOnItemClickListener((parent, view, position, id) -> onStartAfterItemSelected(parent, view, position, id));
        mMaxDurationSpinner.setOnItemClickListener((parent, view, position, id) -> onDurationItemSelected(parent, view, position, id));
    }

    private void onStartAfterItemSelected(AdapterView parent, View view, int position, long id) {
        String value = startAfterValues.get(position);

        // Start delays under 30 minutes show an HTML advice text; 30 or more hides it again.
        if ((Integer.parseInt(value) < 30)) {
            mMinimalTimeAdvice.setText(Html.fromHtml(getString(R.string.html_text_advice_recording_after_min_30_minutes)));
            mMinimalTimeAdvice.setVisibility(View.VISIBLE);
        } else {
            mMinimalTimeAdvice.setVisibility(View.GONE);
        }

        // Worked example: "90" gives 90 / 60 = 1 and 90 % 60 = 30, so the label is
        // RecordingStartRecording<<1Hr30Min>>. "120" gives <<2Hr>>, and "15" stays in minutes as
        // <<15Min>>.
        if (Integer.parseInt(value) >= 60) {
            int min = Integer.parseInt(value);
            if (min % 60 != 0) {
                trackEvent("RecordingStartRecording<<" + Integer.toString(Integer.parseInt(value) / 60) + "Hr" + Integer.toString(Integer.parseInt(value) % 60) + "Min>>");
            } else {
                trackEvent("RecordingStartRecording<<" + Integer.toString(Integer.parseInt(value) / 60) + "Hr" + ">>");
            }
        } else {
            trackEvent("RecordingStartRecording<<" + value + "Min>>");
        }

        // Stores the raw minute string. restoreSelections reads the setting back as milliseconds
        // and divides by a minute to rebuild this string.
        settings.setRecordingStartAfter(value);
    }

    private void onDurationItemSelected(AdapterView parent, View view, int position, long id) {
        // Reports whole hours only, because of integer division: a value of "90" would be labelled
        // <<1Hr>>.
        trackEvent("RecordingStopRecording<<" + Integer.toString(Integer.parseInt(durationValues.get(position)) / 60) + "Hr>>");
        String value = durationValues.get(position);
        settings.setMaxRecordingDuration(value);
    }

    public void restoreSelections() {
        // Turns stored milliseconds back into whole minutes as a string so they can be matched
        // against the value arrays. For example, 1,800,000 ms becomes "30".
        String recordingStartAfterMin = Long.toString(settings.getRecordingStartAfter() / DateUtils.MINUTE_IN_MILLIS);
        String recordingMaxDurationMin = Long.toString(settings.getMaxRecordingDuration() / DateUtils.MINUTE_IN_MILLIS);

        if (!recordingMaxDurationMin.equals("")) {
            // indexOf finds the value's position, and the title at that same position is shown. A
            // stored value with no matching entry leaves the spinner text as it was.
            if (durationValues != null && durationTitles != null && durationValues.contains(recordingMaxDurationMin))
                mMaxDurationSpinner.setText(durationTitles.get(durationValues.indexOf(recordingMaxDurationMin)));
        }

        if (!recordingStartAfterMin.equals("") && startAfterTitles != null && startAfterValues != null && startAfterValues.contains(recordingStartAfterMin))
            mStartAfterSpinner.setText(startAfterTitles.get(startAfterValues.indexOf(recordingStartAfterMin)));

        // Moves the seek bar to the saved sensitivity, the same number the listener above stores.
        mSeekBarView.setProgress(settings.getSpeedSensorSensitivity());
    }

    /**
     * Every event uses category Settings and action Button Press, and only the label changes. This
     * needs tracker to be set by onViewCreated first.
     */
    public void trackEvent(String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("Button Press")
                .setLabel(label)
                .build());
    }
}
