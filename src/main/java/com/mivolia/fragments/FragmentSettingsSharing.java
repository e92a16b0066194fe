/*
 * Shows the sharing settings screen: three check boxes, for SleepAi, the dentist and Google Fit,
 * plus a field for the dentist patient code. The boxes and the code are restored from AppSettings
 * before any listener is attached, and each later change is written back there. The code is
 * checked against a fixed pattern when the field loses focus, when the keyboard's done, search or
 * Enter action fires, or on back press; a valid code turns dentist sharing on, and an invalid one
 * turns it off. Checking Google Fit builds a GoogleApiClient that reports back to this fragment,
 * and the first failed connection starts the Play services resolution flow.
 */
package com.mivolia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivolia.DoISnoreOrGrind;
import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.mivolia.widgets.CheckBoxCustomView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentSettingsSharing extends BaseFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    @BindView(R.id.check_box_share_sleep_ai)
    protected CheckBoxCustomView mCheckBoxShareSleepAi;
    @BindView(R.id.check_box_share_dentist)
    protected CheckBoxCustomView mCheckBoxShareDentist;
    @BindView(R.id.check_box_share_google_fit)
    protected CheckBoxCustomView mCheckBoxShareGoogle;
    @BindView(R.id.setting_patient_code_edit)
    protected EditText mPatientCodeEdit;
    @BindView(R.id.button_done_code)
    protected ImageView mDoneCode;

    /**
     * Passed to startResolutionForResult, so the resolution result comes back to the activity
     * under this request code.
     */
    private final int requestCode = 1;
    /**
     * Set to true when a resolution is started. While it is true, further connection failures are
     * only logged.
     */
    private boolean authInProgress = false;
    /**
     * Null until the Google Fit box is first checked, then replaced on each later check.
     */
    private GoogleApiClient apiClient = null;

    protected AppSettings settings;
    /**
     * Static and shared by every instance of this fragment. It is set in onActivityCreated, and
     * trackEvent relies on it.
     */
    private static Tracker tracker;

    public static FragmentSettingsSharing newInstance() {
        Bundle args = new Bundle();
        FragmentSettingsSharing fragment = new FragmentSettingsSharing();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_settings_sharing, container, false);
        ButterKnife.bind(this, fragmentView);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DoISnoreOrGrind application = (DoISnoreOrGrind) getActivity().getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("SettingsViewController");
        // Sends one screen view each time the hosting activity is created.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        settings = AppSettings.getInstance(getActivity());

        // Runs before any checked-change listener is attached below, so restoring the saved states
        // opens no consent dialog, starts no Google Fit connection and saves nothing.
        restoreCheckBoxes();

        // The done button starts hidden at zero scale and grows in when the code field gains
        // focus.
        mDoneCode.setScaleX(0);
        mDoneCode.setScaleY(0);

        mDoneCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing focus fires the focus listener below with hasFocus false, and that
                // listener validates the code.
                mPatientCodeEdit.clearFocus();
                hideKeyboard();
                mDoneCode.animate().setDuration(200).scaleX(0).scaleY(0).start();
            }
        });
        
        mPatientCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePatientCode();
                } else {
                    mDoneCode.animate().setDuration(200).scaleX(1).scaleY(1).start();
                }
            }
        });

        mPatientCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's done or search action, or a hardware Enter key-down.
                // Shift+Enter is passed on without validating.
                if ((actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        ((event != null && event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if (event == null || !event.isShiftPressed()) {
                        // the user is done typing.
                        validatePatientCode();
                        return true; // consume.
                    }
                }
                return false; // pass on to other listeners.
            }
        });

        mCheckBoxShareSleepAi.addOnCheckedChangeListener((button, checked) -> onSleepAiCheckedChanged(button, checked));
        mCheckBoxShareDentist.addOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // An empty code field blocks checking: a hint is shown and the box is unchecked
                // again.
                String code = mPatientCodeEdit.getText().toString();

                if (checked && (code == null || code.equals(""))) {
                    Toast.makeText(getActivity(), R.string.text_fill_in_a_code, Toast.LENGTH_SHORT).show();
                    mCheckBoxShareDentist.setChecked(false);
                } else if (checked) {
                    trackEvent("ShareRecordingsHealthProviderON");
                }
                // Saves the button's state as it is after the branch above, not the incoming
                // checked value.
                settings.setShareWithDentist(button.isChecked());
            }
        });
        mCheckBoxShareGoogle.addOnCheckedChangeListener((button, checked) -> onGoogleFitCheckedChanged(button, checked));
    }

    private void onSleepAiCheckedChanged(CompoundButton button, boolean checked) {
        // Checking asks for consent first and only Yes stores true. Answering No unchecks the
        // box, which re-enters this handler with checked false and stores false.
        if (checked) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            button.setChecked(true);
                            settings.setShareWithSleepAi(true);
                            trackEvent("ShareRecordingsSleepAi");
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            button.setChecked(false);
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Because the dialog cannot be dismissed, it ends only through Yes or No, so the box
            // never stays checked without an answer.
            builder.setCancelable(false);

            builder.setMessage(R.string.share_with_sleep_ai_legal_dialog).setPositiveButton(R.string.yes, dialogClickListener)
                    .setNegativeButton(R.string.no, dialogClickListener).show();
        } else {
            settings.setShareWithSleepAi(false);
        }
    }

    private void onGoogleFitCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            // The setting is stored at once, before the connection result is known. onConnected
            // checks the box again on success.
            connectGoogleFit();
        }
        settings.setShareWithGoogleFit(checked);
    }

    public void connectGoogleFit() {
        // A new client is built on each call, after the previous one is disconnected, and requests
        // the activity write scope. This fragment receives its success and failure callbacks.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(com.google.android.gms.fitness.Fitness.SESSIONS_API)
                .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // connect returns at once, and the result arrives later in onConnected or
        // onConnectionFailed.
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        // The client holds this fragment as its callback, so it ends with the screen.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    public void restoreCheckBoxes() {
        String dentistCode = settings.getDentistCode();

        boolean shareDentist = settings.isShareWithDentist();
        boolean shareGoogle = settings.isShareWithGoogleFit();
        boolean shareSleepAi = settings.isShareWithSleepAi();

        // Restores the saved states directly. The dentist box can come back checked whatever the
        // restored code is.
        mCheckBoxShareDentist.setChecked(shareDentist);
        mCheckBoxShareGoogle.setChecked(shareGoogle);
        mCheckBoxShareSleepAi.setChecked(shareSleepAi);

        mPatientCodeEdit.setText(dentistCode);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("GoogleFit", "Connection connected!");
        // Makes sure the box shows as checked once a connection succeeds, for example after a
        // resolution flow.
        mCheckBoxShareGoogle.setChecked(true);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("GoogleFit", "Connection suspended!");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("GoogleFit", "Connection failed!");

        // Only the first failure starts a resolution. It opens over the activity, using
        // requestCode.
        if (!authInProgress) {
            try {
                authInProgress = true;
                result.startResolutionForResult(getActivity(), requestCode);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            Log.e("GoogleFit", "authInProgress");
        }
    }

    /**
     * An empty field changes nothing. A valid example is "12345A_67890b": five digits, an
     * upper-case letter, an underscore, five digits and a lower-case letter. It saves the code and
     * turns sharing on. matches needs the whole text to fit, so "12345a_67890b" fails: it clears
     * the stored code, turns sharing off and empties the field.
     */
    public void validatePatientCode() {
        String code = mPatientCodeEdit.getText().toString();

        if (mPatientCodeEdit.getText().toString().equals("") == false) {
            Pattern pattern = Pattern.compile("[0-9]{5}[A-Z]_[0-9]{5}[a-z]");
            Matcher matcher = pattern.matcher(mPatientCodeEdit.getText().toString());
            if (matcher.matches()) {
                Toast.makeText(getActivity(), R.string.dentist_code_correct, Toast.LENGTH_SHORT).show();
                settings.setShareWithDentist(true);
                settings.setDentistCode(mPatientCodeEdit.getText().toString());
                if (mPatientCodeEdit.getText().toString().equals("") == false) {
                    mCheckBoxShareDentist.setChecked(true);
                    trackEvent("ShareRecordingsHealthProviderON");
                } else {
                    mCheckBoxShareDentist.setChecked(false);
                }
            } else {
                settings.setShareWithDentist(false);
                settings.setDentistCode("");
                Toast.makeText(getActivity(), R.string.dentist_code_incorrect, Toast.LENGTH_SHORT).show();
                // Emptying the field means a later validation, such as on back press, sees an
                // empty field and leaves the settings as they are.
                mPatientCodeEdit.setText("");
                mCheckBoxShareDentist.setChecked(false);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Validates whatever is in the field before the screen is left, so an edit that was never
        // confirmed is still checked and saved.
        validatePatientCode();
        return true;
    }

    public void hideKeyboard() {
        // Needs a focused view to get a window token; when nothing has focus, the keyboard is left
        // as it is.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Every event uses category Settings and action Button Press, and only the label changes. It
     * needs tracker to be set by onActivityCreated first.
     */
    public void trackEvent(String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Settings")
                .setAction("Button Press")
                .setLabel(label)
                .build());
    }
}
