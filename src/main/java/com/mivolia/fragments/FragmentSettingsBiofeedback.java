/*
 * Edits the vibration and notification-sound feedback settings and lets the user try them out.
 * onCreateView inflates and binds the views. onViewCreated then gets the AppSettings singleton,
 * loads the parallel key and value arrays, and runs setupAdapters, setupListeners and updateViews
 * in that order. Checkbox and spinner changes are written to AppSettings at once, while the
 * ringtone comes from the system picker and is stored in UserSettings by onActivityResult. The
 * test button replays vibration and sound from whatever is stored at that moment, and
 * setupListeners must record the spinners' dropdown heights before updateViews can set them to
 * zero.
 */
package com.mivolia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.mivolia.core.UserSettings;
import com.mivolia.widgets.CheckBoxCustomView;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.Arrays;
import java.util.List;

public class FragmentSettingsBiofeedback extends BaseFragment {

    @BindView(R.id.duration_vibration_spinner)
    protected MaterialBetterSpinner mDurationSpinner;

    @BindView(R.id.number_vibrations_spinner)
    protected MaterialBetterSpinner mNumberSpinner;

    @BindView(R.id.check_box_activate_vibration)
    protected CheckBoxCustomView mCheckBoxActivateVibration;

    @BindView(R.id.check_box_activate_sound)
    protected CheckBoxCustomView mCheckBoxActivateSound;

    @BindView(R.id.check_box_use_threshold)
    protected CheckBoxCustomView mCheckBoxUseThreshold;

    @BindView(R.id.check_box_sound_choose)
    protected CheckBoxCustomView mCheckBoxSoundChoose;

    @BindView(R.id.test_biofeedback)
    protected ConstraintLayout mTestBiofeedbackButton;


    /**
     * Assigned in onViewCreated; every listener and updateViews write through this instance, so
     * none of them may run before the view is created.
     */
    protected AppSettings settings;

    /**
     * Parallel lists: the adapter shows the keys, and the value at the same index is what gets
     * stored, so both arrays must keep the same length and order.
     */
    List<String> durationKeys;
    List<String> durationValues;
    List<String> numberKeys;
    List<String> numberValues;

    /**
     * Dropdown heights as laid out, saved in setupListeners so setSpinnerState can restore them
     * after a disabled spinner was shrunk to zero.
     */
    private int durationDropDownHeight;
    private int numberDropDownHeight;


    /**
     * Returns a fragment with an empty argument Bundle; all state is read from the settings
     * singletons instead.
     */
    public static FragmentSettingsBiofeedback newInstance() {
        Bundle args = new Bundle();
        FragmentSettingsBiofeedback fragment = new FragmentSettingsBiofeedback();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings_biofeedback, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);

        // Must come before setupListeners and updateViews, which both dereference settings.
        settings = AppSettings.getInstance(getActivity());

        durationKeys = Arrays.asList(getResources().getStringArray(R.array.keys_length_of_vibrations));
        durationValues = Arrays.asList(getResources().getStringArray(R.array.values_length_of_vibrations));

        // The number of vibrations uses the same array for displayed keys and stored values
        numberKeys = Arrays.asList(getResources().getStringArray(R.array.number_of_vibrations_keys));
        numberValues = Arrays.asList(getResources().getStringArray(R.array.number_of_vibrations_keys));

        setupAdapters();
        setupListeners();
        updateViews();

    }

    public void setupAdapters() {
        // The adapter lists durationKeys, so a click position indexes the same slot in
        // durationValues.
        ArrayAdapter<String> adapterDuration = new ArrayAdapter<>(
                this.getActivity(),
                android.R.layout.simple_dropdown_item_1line, durationKeys);
        mDurationSpinner.setAdapter(adapterDuration);

        ArrayAdapter<String> adapterNumbers = new ArrayAdapter<>(
                this.getActivity(),
                android.R.layout.simple_dropdown_item_1line, numberKeys);
        mNumberSpinner.setAdapter(adapterNumbers);
    }

    public void setupListeners() {
        mDurationSpinner.setOnItemClickListener((parent, view, position, id) -> {
            this.onDurationSelected(parent, view, position, id);
        });

        mNumberSpinner.setOnItemClickListener((parent, view, position, id) -> {
            this.onNumberSelected(parent, view, position, id);
        });

        // Reads the settings again at click time, so the test reflects the latest toggles and
        // spinner choices.
        mTestBiofeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getInstance(getActivity()).isVibrationEnabled()) {

                    // Android vibration patterns alternate off and on times, starting with a wait,
                    // so 2 × count entries all set to the length give count pulses; for count 3
                    // and length 200 the array is six 200s: wait 200, buzz 200, three times.
                    long[] pattern = new long[2 * AppSettings.getInstance(getActivity()).getVibrationCountPhone()];
                    Arrays.fill(pattern, AppSettings.getInstance(getActivity()).getVibrationLengthPhone());

                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    // A repeat index of -1 plays the pattern once.
                    vibrator.vibrate(pattern, -1);
                }

                // Notification sound
                if (AppSettings.getInstance(getActivity()).isNotificationSoundEnabled()) {
                    Toast.makeText(getContext(), getString(R.string.text_biofeedback_advice), Toast.LENGTH_LONG).show();
                    // Any exception while parsing, looking up or playing the ringtone is printed
                    // and dropped, so the click handler does not bring down the screen; the
                    // vibration has already started by then.
                    try {

                        String notificationRingtone = UserSettings.getInstance(getActivity()).getNotificationRingtone();

                        Uri uri;
                        // An empty stored ringtone falls back to the system default notification
                        // sound; updateViews uses the same rule.
                        if (TextUtils.isEmpty(notificationRingtone)) {
                            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            uri = Uri.parse(notificationRingtone);
                        }
                        Ringtone r = RingtoneManager.getRingtone(getActivity(), uri);
                        r.play();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

            }
        });

        mCheckBoxActivateSound.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setNotificationSoundEnabled(isChecked);

                // The choose-sound row is emphasized only while the sound is enabled.
                mCheckBoxSoundChoose.setEmphasized(isChecked);
            }
        });

        mCheckBoxUseThreshold.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setThresholdBiofeedbackEnabled(isChecked);
            }
        });

        mCheckBoxActivateVibration.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning vibration off disables both spinners and collapses their dropdowns;
                // turning it on restores the heights saved at the end of this method.
                settings.setVibrationEnabled(isChecked);
                setSpinnerState(mDurationSpinner, isChecked, durationDropDownHeight);
                setSpinnerState(mNumberSpinner, isChecked, numberDropDownHeight);
            }
        });

        // Opens the ringtone picker on every toggle, whether the box turned on or off.
        mCheckBoxSoundChoose.addOnCheckedChangeListener((buttonView, isChecked) -> {
           this.onSoundChooseToggled(buttonView, isChecked);
        });

        // Captured here, before updateViews runs; if a spinner were disabled first, the saved
        // height would be zero and re-enabling vibration would leave an empty dropdown.
        durationDropDownHeight = mDurationSpinner.getDropDownHeight();
        numberDropDownHeight = mNumberSpinner.getDropDownHeight();
    }

    /**
     * Maps the clicked position to the stored value: picking the third displayed duration stores
     * durationValues.get(2).
     */
    private void onDurationSelected(AdapterView parent, View view, int position, long id) {

        String value = durationValues.get(position);
        settings.setVibrationLengthPhone(value);

    }

    private void onNumberSelected(AdapterView parent, View view, int position, long id) {
        // numberKeys and numberValues come from the same array, so the key read here is also the
        // stored value.
        String value = numberKeys.get(position);
        settings.setVibrationCountPhone(value);
    }

    private void onSoundChooseToggled(CompoundButton buttonView, boolean isChecked) {
        // onActivityResult checks for request code 0; the picker lists notification sounds plus
        // default and silent entries.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        startActivityForResult(intent, 0);
    }

    /**
     * Syncs every control with the stored settings. Stored numbers are turned into strings and
     * searched in the value lists; a hit shows the key at the same index, and a miss leaves the
     * spinner text as it was. For example, a stored length of 500 becomes "500", and if that sits
     * at index 2 of durationValues the spinner shows durationKeys.get(2).
     */
    public void updateViews() {
        String numberValue = Integer.toString(settings.getVibrationCountPhone());
        String durationValue = Integer.toString(settings.getVibrationLengthPhone());
        String notificationRingtone = UserSettings.getInstance(getActivity()).getNotificationRingtone();

        Uri uri;
        if (TextUtils.isEmpty(notificationRingtone)) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            uri = Uri.parse(notificationRingtone);
        }
        // Both a null URI and a null Ringtone leave the summary untouched.
        if (uri != null) {
            Ringtone r = RingtoneManager.getRingtone(getActivity(), uri);
            if (r != null) {
                mCheckBoxSoundChoose.setSummary(r.getTitle(getActivity()));
            }
        }


        boolean notificationSoundEnabled = settings.isNotificationSoundEnabled();
        boolean vibrationEnabled = settings.isVibrationEnabled();
        boolean biofeedbackThresholdEnabled = settings.isThresholdBiofeedbackEnabled();

        if (!numberValue.equals("") && numberValues != null && numberKeys != null) {


            if (numberValues.contains(numberValue)) {
                mNumberSpinner.setText(numberKeys.get(numberValues.indexOf(numberValue)));

            }
        }

        if (!durationValue.equals("") && durationKeys != null) {

            if (durationValues != null) {
                if (durationValues.contains(durationValue))
                    mDurationSpinner.setText(durationKeys.get(durationValues.indexOf(durationValue)));
            }

        }

        mCheckBoxActivateSound.setChecked(notificationSoundEnabled);
        mCheckBoxActivateVibration.setChecked(vibrationEnabled);
        mCheckBoxUseThreshold.setChecked(biofeedbackThresholdEnabled);

        // Spinner state follows the stored vibration flag, using the heights saved in
        // setupListeners.
        setSpinnerState(mDurationSpinner, vibrationEnabled, durationDropDownHeight);
        setSpinnerState(mNumberSpinner, vibrationEnabled, numberDropDownHeight);


        // Applies the same emphasis rule as the sound checkbox listener.
        mCheckBoxSoundChoose.setEmphasized(notificationSoundEnabled);
    }


    /**
     * Handles only the picker started with request code 0 and only a confirmed result; a cancel or
     * a null URI leaves the stored ringtone and the summary unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {

                    // Stored as a URI string, which updateViews and the test button turn back into
                    // a Uri with Uri.parse.
                    UserSettings.getInstance(getActivity()).setNotificationRingtone(uri.toString());

                    Ringtone r = RingtoneManager.getRingtone(getActivity(), uri);

                    if (r != null) {
                        mCheckBoxSoundChoose.setSummary(r.getTitle(getActivity()));
                    }
                }
            }
        }
    }

    /**
     * A disabled spinner also gets a dropdown height of zero so no list appears; enabling restores
     * the height passed in, which callers take from the values saved in setupListeners.
     */
    public void setSpinnerState(MaterialBetterSpinner spinner, boolean isEnabled, int dropDownHeight) {
        spinner.setEnabled(isEnabled);

        if (isEnabled) spinner.setDropDownHeight(dropDownHeight);
        else spinner.setDropDownHeight(0);
    }
}
