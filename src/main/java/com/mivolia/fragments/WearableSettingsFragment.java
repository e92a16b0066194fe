package com.mivolia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.mivolia.core.DeviceManager;
import com.mivolia.core.StateListener;
import com.mivolia.widgets.GraphViewForSeekBar;

import java.util.Locale;

/**
 * Edits the wearable vibration settings, which are kept as one int array. Index 0 is length, 1
 * interval, 2 times, 6 threshold, 7 the light-sleep flag (1 or 0), and 8 the app mode. Indices 3
 * to 5 are carried through unchanged. The controls are enabled only while the device is connected.
 */
public class WearableSettingsFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener,
        StateListener {

    private EditText lengthEditText;
    private EditText intervalEditText;
    private EditText timesEditText;
    private Button vibrateButton;
    private Button stopVibrationButton;
    private Button batteryTutorialButton;
    private Button buyAswButton;
    private RelativeLayout appModeGroup;
    private TextView appModeView;
    private CheckBox lightSleepCheckBox;
    private SeekBar thresholdSeekBar;
    private Button[] vibrateButtons;
    private EditText[] editTexts;
    private TextView statusView;
    private ImageView infoImage;
    private TextView connectingAdviceView;
    private AppSettings wearableSettings;
    private GraphViewForSeekBar graphView;
    private DeviceManager wearableConnection;
    /**
     * Set by onFocusChange when a field is empty or outside its range, cleared when a value is
     * accepted; while set, canLeave answers false.
     */
    private boolean invalidInput = false;
    /**
     * Position i is the label for app mode value i, which is stored at index 8.
     */
    String[] modeLabels = new String[3];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_wearable, container, false);

        // the following gets text views/ buttons from the view layout
        lengthEditText = (EditText) view.findViewById(R.id.editText_length);
        intervalEditText = (EditText) view.findViewById(R.id.editText_interval);
        timesEditText = (EditText) view.findViewById(R.id.editText_times);
        buyAswButton = (Button) view.findViewById(R.id.button_buy_asw);
        vibrateButton = (Button) view.findViewById(R.id.button_vibrate);
        stopVibrationButton = (Button) view.findViewById(R.id.button_stop_vibration);
        batteryTutorialButton = (Button) view.findViewById(R.id.button_battery_tutorial);
        lightSleepCheckBox = (CheckBox) view.findViewById(R.id.checkBoxLightSleep);
        // These arrays group the controls so that setControlsEnabled switches them together.
        vibrateButtons = new Button[] { vibrateButton, stopVibrationButton };
        editTexts = new EditText[] { lengthEditText, intervalEditText, timesEditText };
        statusView = (TextView) view.findViewById(R.id.text_status);
        appModeView = (TextView) view.findViewById(R.id.text_app_mode);
        connectingAdviceView = (TextView) view.findViewById(R.id.textConnectingAdvice);
        appModeGroup = (RelativeLayout) view.findViewById(R.id.relative_group_app_mode);
        thresholdSeekBar = (SeekBar) view.findViewById(R.id.threshold_seekbar);
        graphView = (GraphViewForSeekBar) view.findViewById(R.id.graph_seekBar);
        infoImage = (ImageView) view.findViewById(R.id.image_info);

        // get an instance of the DeviceManager and set its listener to be this class
        wearableConnection = DeviceManager.getInstance(getActivity(), this);
        wearableSettings = AppSettings.getInstance(getContext());

        // checks if the device is connected and sets up the UI accordingly
        if (!wearableConnection.isConnected()) {
            wearableConnection.connect();
            statusView.setText(R.string.text_not_connected);
            setControlsEnabled(false);
        } else {
            statusView.setText(getResources().getString(R.string.text_connected));
            setControlsEnabled(true);
        }

        // wearableSettings must be assigned before this call, because isBuyAvailable reads it.
        if (isBuyAvailable()) {
            buyAswButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //Descriptions for app mode
        modeLabels[0] = getResources().getString(R.string.grinding);
        modeLabels[1] = getResources().getString(R.string.snoring);
        modeLabels[2] = getResources().getString(R.string.snoring_and_grinding);

        vibrateButton.setOnClickListener(this);
        stopVibrationButton.setOnClickListener(this);
        batteryTutorialButton.setOnClickListener(this);
        lengthEditText.setOnFocusChangeListener(this);
        intervalEditText.setOnFocusChangeListener(this);
        timesEditText.setOnFocusChangeListener(this);

        //Info image button
        infoImage.setOnClickListener(this);

        // the following sets the text in each editText from the settings files, also converts it to string as
        // it is returned as an int [] array
        int[] values = wearableSettings.getWearableVibrationSettings();
        lengthEditText.setText(String.format("%d", values[0]));
        intervalEditText.setText(String.format("%d", values[1]));
        timesEditText.setText(String.format("%d", values[2]));

        //Mode of app (sound profile) initialization
        appModeView.setText(modeLabels[values[8]]);

        //Seek bar initialization
        //The seek bar progress is the vibration threshold minus one.
        thresholdSeekBar.setProgress(values[6] - 1);

        //The graph is drawn inverted: 100 minus the threshold.
        graphView.setProgress(100 - values[6]);

        //Light sleep sound check box initialization
        lightSleepCheckBox.setChecked(values[7] == 1);

        //Listeners for different UI elements like checked box , sound profile, and seek bar threshold
        lightSleepCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The array is re-read on each change rather than reusing the array from
            // onViewCreated, so values written since then are kept.
            int[] storedValues = wearableSettings.getWearableVibrationSettings();
            storedValues[7] = (isChecked) ? 1 : 0;
            wearableSettings.setWearableVibrationSettings(storedValues);
        });

        appModeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                alertDialog.setTitle(getResources().getString(R.string.text_select_mode_of_app));
                // The array is read when the dialog opens and written back with only index 8
                // replaced.
                int[] values = wearableSettings.getWearableVibrationSettings();
                int appModeIndex = values[8];
                alertDialog.setCancelable(true);
                alertDialog.setSingleChoiceItems(modeLabels, appModeIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        appModeView.setText(modeLabels[i]);
                        values[8] = i;
                        wearableSettings.setWearableVibrationSettings(values);
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.show();
            }
        });

        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                int[] values = wearableSettings.getWearableVibrationSettings();     //load old values

                // Progress i means a threshold of i + 1, and the graph shows 100 minus that
                // threshold. For example, progress 49 stores 50 and draws 50, matching the initial
                // setup above.
                graphView.setProgress((100 - 1 - i));
                values[6] = i + 1;

                //Return seek bar values back to setting
                wearableSettings.setWearableVibrationSettings(values);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        /* Buy button */
        buyAswButton.setOnClickListener(view1 -> openBuyPage(view1));
    }

    private void openBuyPage(View view) {
        Intent browserIntent = null;
        String url = "";
        // This is reached only from the buy button, which is shown only when isBuyAvailable found
        // "us", "uk" or "gb".
        if (getSimCountry(getContext()).equals("us")) {
            url = "https://www.amazon.com/Snoring-Science-Solution-Mouthpiece-Breathing/dp/B07D9S68K3/ref=sr_1_2_sspa?s=hpc&ie=UTF8&qid=1529077651&sr=1-2-spons&keywords=sleep+science&psc=1";
        } else if (getSimCountry(getContext()).equals("uk") || getSimCountry(getContext()).equals("gb")) {
            url = "https://www.amazon.co.uk/dp/B07FB59WBJ";
        }
        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onClick(View v) {
        // the three following lines clear the focus on all editTexts, to ensure the values are checked, and saved
        intervalEditText.clearFocus();
        lengthEditText.clearFocus();
        timesEditText.clearFocus();
        switch (v.getId()) {
            case R.id.button_vibrate:
                // by value -1 all values are left unchanged, and vibrate with the present settings are sent
                wearableConnection.sendVibration(false, false, false, "-1");
                break;
            case R.id.button_stop_vibration:
                wearableConnection.stopVibrating();
                break;
            case R.id.button_battery_tutorial:
                // directs users to the battery tutorial video, if the youtube package is installed it will
                // launch the app, otherwise it will open in the browser

                PackageManager packageManager = getContext().getPackageManager();
                Intent i = packageManager.getLaunchIntentForPackage("com.youtube.youtube");
                if (i != null) {
                    startActivity(i);
                } else {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/Y0GQMct1y2s"));
                    startActivity(i);
                }
                break;
            case R.id.image_info:
                /*
                 *AlertDialog about vibration threshold
                 */
                AlertDialog alertDialogAboutVibrationThreshold = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setTitle(getString(R.string.text_about_vibration_threshold_title))
                        .setMessage(getString(R.string.text_about_vibration_threshold_exp))
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .show();
                // The dialog's views exist only after show(), so this lookup has to follow it.
                TextView message = (TextView) alertDialogAboutVibrationThreshold.findViewById(android.R.id.message);
                message.setGravity(Gravity.CENTER);
                message.setTextSize(15.0F);

                //Get the title of the AlertDialog
                int titleId = getContext().getResources().getIdentifier("alertTitle", "id", "android");
                TextView title = (TextView) alertDialogAboutVibrationThreshold.findViewById(titleId);
                if (title != null) {
                    title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    title.setTextSize(18.0F); //Set Text Size
                    title.setTextColor(Color.BLACK);
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // One handler serves all three fields. Only losing focus triggers validation.
        EditText editText = (EditText) v;
        int paramIndex = -1;
        int min = 0;
        int max = 0;
        int errorId = 0;
        if (!hasFocus) {
            if (v.getId() == lengthEditText.getId()) {
                paramIndex = 0;
                errorId = R.string.text_vibrate_length;
                // Ranges are inclusive: length 100–5000, interval 100–2000, times 1–15.
                min = 100;
                max = 5000;
            } else if (v.getId() == intervalEditText.getId()) {
                paramIndex = 1;
                errorId = R.string.text_vibrate_interval;
                min = 100;
                max = 2000;
            } else if (v.getId() == timesEditText.getId()) {
                paramIndex = 2;
                errorId = R.string.text_vibrate_times;
                min = 1;
                max = 15;
            }
            // checks the field against its range and updates the settings
            try {
                // Empty text is rejected like an out-of-range value. The field is reset from the
                // stored setting.
                if (!editText.getText().toString().equals("")) {
                    int value = Integer.parseInt(editText.getText().toString());
                    if (!(value < min || value > max)) {
                        invalidInput = false;
                        int[] storedValues = wearableSettings.getWearableVibrationSettings();
                        // All three fields are parsed again, not only the one being checked, so a
                        // non-numeric value elsewhere throws into the catch below. The array must
                        // keep all nine entries, with 3 to 8 copied from storage.
                        int[] values = new int[] {
                                Integer.parseInt(lengthEditText.getText().toString()),
                                Integer.parseInt(intervalEditText.getText().toString()),
                                Integer.parseInt(timesEditText.getText().toString()),
                                // Save the following values toward their previous values (ie. as they have not been changed by this menu)
                                storedValues[3], storedValues[4], storedValues[5], storedValues[6],
                                storedValues[7], storedValues[8]
                        };
                        wearableSettings.setWearableVibrationSettings(values);
                    } else {
                        // The toast names the field and its bounds, and the field reverts to the
                        // stored value at paramIndex.
                        invalidInput = true;
                        Toast.makeText(getContext(),
                                getString(R.string.ptext_incorrect_wearable_settings, getString(errorId), min, max),
                                Toast.LENGTH_LONG).show();
                        editText.setText(Integer.toString(wearableSettings.getWearableVibrationSettings()
                                [paramIndex]));
                    }
                } else {
                    invalidInput = true;
                    Toast.makeText(getContext(),
                            getString(R.string.ptext_incorrect_wearable_settings, getString(errorId), min, max),
                            Toast.LENGTH_LONG).show();
                    editText.setText(Integer.toString(wearableSettings.getWearableVibrationSettings()
                            [paramIndex]));
                }
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(),
                        getString(R.string.ptext_incorrect_wearable_settings, getString(errorId), min, max),
                        Toast.LENGTH_LONG).show();
                editText.setText(Integer.toString(wearableSettings.getWearableVibrationSettings()
                        [paramIndex]));
            }
        }
    }

    // the following stops any vibration, and clears focus on the editTexts, prompting all of them to check
    // their values (via the onFocusChange() method) and invalidInput will be true if one fails
    // the test, and invalidates the request to leave the fragment
    @Override
    public boolean canLeave() {
        // Fields are checked in order, as they are now. Length and times are cleared only if the
        // previous field passed, so a failure stops the chain with invalidInput true and the user stays.
        wearableConnection.stopVibrating();
        invalidInput = false;
        intervalEditText.clearFocus();
        if (!invalidInput) {
            lengthEditText.clearFocus();
        }
        if (!invalidInput) {
            timesEditText.clearFocus();
        }
        return !invalidInput;
    }

    // the following sets all buttons in the wearable settings fragment to enabled/ disabled accordingly
    public void setControlsEnabled(boolean enabled) {
        // Called from connection callbacks that can come in while the fragment is not added, when
        // its resources are unavailable.
        if (isAdded()) {
            for (Button button : vibrateButtons) {
                button.setEnabled(enabled);
            }
            for (EditText editText : editTexts) {
                editText.setEnabled(enabled);
            }
            thresholdSeekBar.setEnabled(enabled);
            infoImage.setEnabled(enabled);
            lightSleepCheckBox.setEnabled(enabled);
        }
    }

    // the following are from the StateListener interface and are used to monitor and display the
    // devices connections status, they also prevent the user from attempting to vibrate the
    // device when it is not connected
    @Override
    public void onStateConnected() {
        setControlsEnabled(true);
        if (isAdded()) {
            statusView.setText(getResources().getString(R.string.text_connected));
            // Hide the connecting advice
            connectingAdviceView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStateDisconnected() {
        // On disconnect the advice is hidden, the same as on connect; only the connecting state
        // shows it.
        setControlsEnabled(false);
        if (isAdded()) {
            statusView.setText(getResources().getString(R.string.text_not_connected));
            // Hide the connecting advice
            connectingAdviceView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStateConnecting() {
        // Connecting changes only the status text and advice; the controls keep their current
        // enabled state.
        if (isAdded()) {
            statusView.setText(getResources().getString(R.string.text_connecting));
            // Show the connecting advice
            connectingAdviceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the manager from calling back into this destroyed fragment.
        wearableConnection.removeListener(this);
    }

    // Returns the lowercase two-letter country code from the SIM or the network, or null
    public static String getSimCountry(Context context) {
        // Any exception, including a missing telephony service, ends with a null return.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = manager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) // SIM country code is available
            {
                // Locale.US keeps lower-casing independent of the device language, so "GB" always
                // becomes "gb".
                return simCountry.toLowerCase(Locale.US);
            } else if (manager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_CDMA) // not a CDMA phone
            {
                // The network country is consulted only when the SIM gives no two-letter code and
                // the phone is not CDMA.
                String networkCountry = manager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) // network country code is available
                {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Both "uk" and "gb" count as the UK. The button is also hidden once a wearable is recorded as
     * connected.
     */
    public boolean isBuyAvailable() {
        //Show Buy button if it is in US or UK location and no wearable is connected
        return ((getSimCountry(getContext()) != null &&
                (getSimCountry(getContext()).equals("us")
                        || getSimCountry(getContext()).equals("uk")
                        || getSimCountry(getContext()).equals("gb")))
                && !(wearableSettings.isWearableConnected()));
    }
}
