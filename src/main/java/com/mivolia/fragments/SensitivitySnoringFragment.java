/*
 * Settings screen with a three-position seek bar for snoring sensitivity. When the view is
 * created, the stored sensitivity is mapped to a bar position. Each change maps the position back,
 * stores it and sends an analytics event. The mapping runs in reverse: position 0, 1, 2 stores 5,
 * 4, 3.
 */
package com.mivolia.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.mivolia.DoISnoreOrGrind;
import com.mivolia.R;
import com.mivolia.core.AppSettings;

public class SensitivitySnoringFragment extends BaseFragment {

    private SeekBar sensitivitySeekBar;
    private AppSettings settings;

    public static SensitivitySnoringFragment newInstance() {
        Bundle arguments = new Bundle();

        SensitivitySnoringFragment fragment = new SensitivitySnoringFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_settings_sentivity_snoring, container, false);
        sensitivitySeekBar = (SeekBar) parent.findViewById(R.id.sensitivity_seekbar);
        // Stored in a static field, so trackButtonPress uses the tracker set by the latest view
        // creation.
        tracker = ((DoISnoreOrGrind) getActivity().getApplication()).getTracker();
        tracker.setScreenName("SettingsViewController");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        return parent;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        settings = AppSettings.getInstance(getActivity());
        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // fromUser is ignored, so a setProgress call that changes the position also stores a
            // value and sends an event. A position outside 0–2 stores 3 and sends no event.
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                int sensitivity = 3;
                switch (position) {
                    case 0:
                        trackButtonPress("SnoringSensitivityLow");
                        sensitivity = 5;
                        break;
                    case 1:
                        trackButtonPress("SnoringSensitivityMedium");
                        sensitivity = 4;
                        break;
                    case 2:
                        trackButtonPress("SnoringSensitivityHigh");
                        sensitivity = 3;
                        break;
                }
                settings.setSnoringSensitivity(sensitivity);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // Inverse of the listener's mapping. An unknown stored value, for example 2, gives
        // position 0. When the bar is already at 0, setProgress does not change it, so no callback
        // runs and 2 stays stored.
        int sensitivity = settings.getSnoringSensitivity();
        int position = 0;
        switch (sensitivity) {
            case 5:
                position = 0;
                break;
            case 4:
                position = 1;
                break;
            case 3:
                position = 2;
                break;
            default:
                position = 0;
        }
        sensitivitySeekBar.setProgress(position);

    }
    private static com.google.android.gms.analytics.Tracker tracker;
    public void trackButtonPress(String buttonName) {
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("Button Press")
                .setLabel(buttonName)
                .build());
    }
}
