/*
 * Builds a header-based settings screen whose headers open one of seven preference fragments, each
 * loading its own XML and wiring listeners that write through AppSettings or UserSettings. The
 * activity replaces the action bar with a custom title view plus back button and keeps its text in
 * step with setTitle. The share fragment and the activity cooperate on Google Fit through static
 * state: the fragment builds the client and stores its checkbox, the client's failure path starts
 * a resolution with request code 1 on the activity, and the activity's onActivityResult later
 * updates that same checkbox. Biofeedback options toggle their dependent items, preview vibration
 * and sound, and pick a ringtone.
 */
package com.mivolia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.core.AppSettings;
import com.mivolia.core.Constants;
import com.mivolia.core.UserSettings;
import com.mivolia.widgets.ListPreferenceEx;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Marked for API 11, the level that brought the ActionBar and PreferenceFragment used throughout
 * this class.
 */
@TargetApi(11)
public class ActivitySettings_v11 extends PreferenceActivity
{
	/**
	 * Title text inside the custom action bar view; it stays null until setupActionBar has
	 * inflated that view, which is why setTitle checks it.
	 */
	private TextView titleView;

	/**
	 * Static so the activity's onActivityResult can see the client a share fragment built; it is
	 * null until the Google Fit checkbox is first ticked, and each new connection replaces it.
	 */
	private static GoogleApiClient fitClient = null;
	/**
	 * Allow-list consulted by isValidFragment; a fragment class added to the headers XML must also
	 * be added here, or the framework refuses to open it.
	 */
	private static final String[] fragmentNames =
	{
			PreferenceFragmentPersonal.class.getName(), PreferenceFragmentRecording.class.getName(),
			PreferenceFragmentShare.class.getName(), PreferenceFragmentAntiSnoreBuddy.class.getName(),
			PreferenceFragmentBiofeedback.class.getName(), PreferenceFragmentUploads.class.getName(),
			PreferenceFragmentMemory.class.getName()
	};
	/**
	 * Assigned in PreferenceFragmentShare.onCreate and read in onActivityResult, so the share
	 * screen must have been created before a result arrives.
	 */
	private static CheckBoxPreference shareWithGoogleFitPreference;
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Done after super.onCreate so the window and its action bar already exist.
		setupActionBar();
	}

	@Override
	public void onBuildHeaders(List<Header> target)
	{
		// Each header entry names a fragment class, which the framework checks through
		// isValidFragment before creating it.
		loadHeadersFromResource(R.xml.preferences_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		// Exact match against the fully qualified class names; any other name returns false.
		for (String name : fragmentNames)
		{
			if (name.equals(fragmentName))
				return true;
		}

		return false;
	}

	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		// Runs before titleView is touched because the custom view, and with it titleView, may not
		// exist yet.
		setupActionBar();

		if (titleView != null)
			titleView.setText(title);
	}

	@SuppressLint("InflateParams")
	private void setupActionBar()
	{
		ActionBar actionBar = getActionBar();

		// The custom-view check also ends the recursion: setTitle calls back into this method, and
		// by then setCustomView has already run.
		if (actionBar != null && actionBar.getCustomView() == null)
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			// Inflated with a null parent because the action bar, not a view hierarchy, takes
			// ownership; the InflateParams lint warning is suppressed for this.
			View view = getLayoutInflater().inflate(R.layout.action_bar_title_with_back_button, null, false);

			titleView = view.findViewById(R.id.text_title);

			View backButton = view.findViewById(R.id.image_back);
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The back arrow only finishes this activity; it does not step back through
					// headers first.
					finish();
				}
			});

			actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			// Pushes the current title into the new titleView; this does not loop, because
			// getCustomView is no longer null on re-entry.
			setTitle(getTitle());
		}
	}

	/**
	 * Raised when a Google Fit resolution is launched and cleared when its result with request
	 * code 1 arrives, so onConnectionFailed does not start a second resolution while one is
	 * pending.
	 */
	private static boolean authInProgress = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1 is the one PreferenceFragmentShare.onConnectionFailed passes to
		// startResolutionForResult; that call goes through the activity, so its result lands here
		// and not in the fragment.
		if (requestCode == 1)
		{
			authInProgress = false;
			if (resultCode == RESULT_OK)
			{
				// On success the box is ticked here only when the client is idle; if it is still
				// connecting or already connected, the tick is left to onConnected.
				if (!fitClient.isConnecting() && !fitClient.isConnected())
					shareWithGoogleFitPreference.setChecked(true);
			}
			else if (resultCode == RESULT_CANCELED)
			{
				shareWithGoogleFitPreference.setChecked(false);
			}
		}
		else
		{
			Log.e("GoogleFit","requestCode NOT request_oauth");
			// Any other request code reaching the activity also unticks Google Fit sharing.
			shareWithGoogleFitPreference.setChecked(false);
		}
	}

	public static class PreferenceFragmentPersonal extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_personal);

			// Every time the screen is built, the list shows the language of the current resource
			// configuration, not a separately stored value.
			ListPreferenceEx languagePreference = (ListPreferenceEx) getPreferenceScreen().findPreference(getString(R.string.pkey_profile_language));
			languagePreference.setValue(getActivity().getResources().getConfiguration().locale.getLanguage());
			languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					String languageCode = (String) newValue;

					// Changes both the default locale and this activity's resource configuration,
					// then recreates the activity so all strings reload in the new language.
					Locale myLocale = new Locale(languageCode);
					Locale.setDefault(myLocale);
					Configuration appConfig = new Configuration();
					appConfig.locale = myLocale;
					getActivity().getResources().updateConfiguration(appConfig, null);
					getActivity().recreate();
					// Returning true lets the list persist the chosen code.
					return true;
				}
			});
		}
	}

	public static class PreferenceFragmentRecording extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_recording);
			AppSettings appSettings = AppSettings.getInstance(getActivity());

			// Setup of the start-delay list is delegated to the shared helper in ActivitySettings.
			ActivitySettings.configureRecordingPreference(getActivity(), appSettings, (ListPreferenceEx) findPreference(getString(R.string.pkey_recording_start_recording_after)));
		}
	}

	public static class PreferenceFragmentShare extends PreferenceFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_share);

			final EditTextPreference dentistCodePreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.dentist_code_preference));
			final CheckBoxPreference shareWithSleepAiPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.share_with_sleep_ai_preference));
			final CheckBoxPreference shareWithDentistPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.share_with_dentist_preference));
			final AppSettings appSettings = AppSettings.getInstance(getActivity());
			// Stored in the static field so the activity's onActivityResult can reach this
			// checkbox later.
			shareWithGoogleFitPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.share_with_google_fit_preference));
			// Seeds the text box from AppSettings rather than from the preference's own saved
			// value.
			dentistCodePreference.setText(appSettings.getDentistCode());
			dentistCodePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					String text = (String) newValue;
					boolean match;

					// The code must be exactly five digits, an uppercase letter, an underscore,
					// five digits and a lowercase letter: 12345A_67890b matches, while
					// 12345a_67890b or an empty string does not. The splash screen checks
					// deep-link codes with the same pattern.
					match = Pattern.matches("[0-9]{5}[A-Z]_[0-9]{5}[a-z]", text);
					if (match)
					{
						Toast.makeText(getActivity(), R.string.dentist_code_correct, Toast.LENGTH_SHORT).show();
						// A valid code also switches dentist sharing on in AppSettings and ticks
						// the dentist box.
						appSettings.setShareWithDentist(true);
						appSettings.setDentistCode(text);
						if (!newValue.toString().equals(""))
							shareWithDentistPreference.setChecked(true);
						else
							shareWithDentistPreference.setChecked(false);
						// true lets the preference save the entered text.
						return true;
					}
					else
					{
						Toast.makeText(getActivity(), R.string.dentist_code_incorrect, Toast.LENGTH_SHORT).show();
						return false; // <- this ones not correct because doesn't match
					}
				}
			});

			shareWithSleepAiPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// This listener runs after the box has toggled, so isChecked is the new state;
					// only ticking shows the dialog, while unticking goes through without one.
					if (shareWithSleepAiPreference.isChecked())
					{
						DialogInterface.OnClickListener legalDialogListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										shareWithSleepAiPreference.setChecked(true);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										shareWithSleepAiPreference.setChecked(false);
										break;
								}
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						// Not cancelable, so the user must press Yes or No and the box always ends
						// in a decided state.
						builder.setCancelable(false);
						builder.setMessage(R.string.share_with_sleep_ai_legal_dialog).setPositiveButton(R.string.yes, legalDialogListener).setNegativeButton(R.string.no, legalDialogListener).show();
					}

					// false leaves the click unconsumed; the toggle itself has already happened.
					return false;
				}
			});
			shareWithDentistPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					String dentistCode = dentistCodePreference.getText();
					// Ticking is accepted only when a code has been saved; otherwise the box is
					// reverted at once.
					if ((dentistCode != null) && !dentistCode.equals(""))
					{
						return true;
					}
					Toast.makeText(getActivity(), R.string.text_fill_in_a_code, Toast.LENGTH_SHORT).show();
					shareWithDentistPreference.setChecked(false);
					return false;
				}
			});

			shareWithGoogleFitPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// Only ticking starts a connection; unticking leaves any existing client
					// untouched.
					if (shareWithGoogleFitPreference.isChecked())
						connectGoogleFit();
					return false;
				}
			});
		}

		public void connectGoogleFit()
		{
			// The previous client is disconnected before the static field is replaced, so it does
			// not stay connected alongside the new one.
			if (fitClient != null)
				fitClient.disconnect();
			// Requests the Sessions API with write access to fitness activity data, and registers
			// this fragment for both success and failure callbacks.
			fitClient = new GoogleApiClient.Builder(getActivity())
					.addApi(Fitness.SESSIONS_API)
					.addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
			// Asynchronous: the outcome arrives later in onConnected or onConnectionFailed.
			fitClient.connect();
		}

		@Override
		public void onDestroy()
		{
			// The client holds this fragment as its callback, so it ends with the screen.
			if (fitClient != null)
				fitClient.disconnect();
			super.onDestroy();
		}

		@Override
		public void onConnected(Bundle bundle)
		{
			Log.i("GoogleFit", "Connection connected!");
			// Looked up again rather than read from the static field, which points at the checkbox
			// of the most recently created share fragment.
			CheckBoxPreference checkBox = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.share_with_google_fit_preference));
			checkBox.setChecked(true);
		}

		@Override
		public void onConnectionSuspended(int i)
		{
			Log.i("GoogleFit", "Connection suspended!");
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult)
		{
			Log.i("GoogleFit", "Connection failed!");
			// Only one resolution at a time; the flag is cleared in
			// ActivitySettings_v11.onActivityResult.
			if (!authInProgress)
			{
				try
				{
					authInProgress = true;
					// The flag is raised before launching, so a failure callback arriving in the
					// meantime is only logged instead of starting another resolution.
					connectionResult.startResolutionForResult(getActivity(), 1);
				} catch (IntentSender.SendIntentException e)
				{
				}
			}
			else
			{
				Log.e("GoogleFit", "authInProgress");
			}
		}
	}

	/**
	 * Implements the change listener itself so both enable checkboxes share a single handler.
	 */
	public static class PreferenceFragmentBiofeedback extends PreferenceFragment implements Preference.OnPreferenceChangeListener
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_biofeedback);

			Preference testBiofeedbackPhonePreference = getPreferenceManager().findPreference(getString(R.string.pkey_test_biofeedback_phone));
			CheckBoxPreference enabledVibrationPhonePreference = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pkey_enabled_vibration));
			CheckBoxPreference enabledNotificationSoundPreference = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pkey_enabled_notification_sound));
			Preference choosePhoneSoundPreference = getPreferenceManager().findPreference(getString(R.string.pkey_choose_sound_phone));
			Preference lenghtOfVibrationPhonePreference = getPreferenceManager().findPreference(getString(R.string.pkey_length_of_vibrations_phone));
			Preference numberOfVibrationPhonePreference = getPreferenceManager().findPreference(getString(R.string.pkey_number_of_vibrations_phone));

			enabledVibrationPhonePreference.setOnPreferenceChangeListener(this);
			enabledNotificationSoundPreference.setOnPreferenceChangeListener(this);
			// Dependent items start enabled only when their controlling checkbox is ticked;
			// onPreferenceChange keeps this in step afterwards.
			choosePhoneSoundPreference.setEnabled(enabledNotificationSoundPreference.isChecked());
			lenghtOfVibrationPhonePreference.setEnabled(enabledVibrationPhonePreference.isChecked());
			numberOfVibrationPhonePreference.setEnabled(enabledVibrationPhonePreference.isChecked());


			String uri = UserSettings.getInstance(getActivity()).getNotificationRingtone();
			Uri notificationUri = null;

			// An empty stored URI means the system default notification sound is used.
			if (TextUtils.isEmpty(uri))
			{

				notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
			else
			{
				notificationUri = Uri.parse(uri);
			}

			if (notificationUri != null)
			{
				Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), notificationUri);
				// getRingtone can return null for a URI that no longer resolves; the summary then
				// keeps its text from the XML.
				if (ringtone != null)
				{
					choosePhoneSoundPreference.setSummary(ringtone.getTitle(getActivity()));
				}
			}

			testBiofeedbackPhonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					if (AppSettings.getInstance(getActivity()).isVibrationEnabled())
					{
						// Twice as many entries as vibrations, all of the same length, because the
						// pattern alternates off and on starting with a pause, and -1 turns off
						// repeating. With a count of 3 and a length of 400, the array holds six
						// values of 400, giving three 400 ms pulses separated by 400 ms gaps.
						long[] vibratePattern = new long[AppSettings.getInstance(getActivity()).getVibrationCountPhone() * 2];
						Arrays.fill(vibratePattern, AppSettings.getInstance(getActivity()).getVibrationLengthPhone());

						Vibrator vibrator;
						vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(vibratePattern, -1);
					}

					// The preview uses the same stored-or-default URI rule as the summary; any
					// failure, including a null Ringtone, is caught and printed.
					if (AppSettings.getInstance(getActivity()).isNotificationSoundEnabled())
					{
						Uri alert;

						try {

							String uri = UserSettings.getInstance(getActivity()).getNotificationRingtone();

							if (TextUtils.isEmpty(uri)) {

								alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							} else {

								alert = Uri.parse(uri);
							}
							Ringtone r = RingtoneManager.getRingtone(getActivity(), alert);

							r.play();

						} catch (Exception e) {
							e.printStackTrace();
						}

					}


					return false;
				}
			});

			choosePhoneSoundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					// The picker lists notification sounds and offers both a default and a silent
					// entry; request code 0 brings the choice back to this fragment's
					// onActivityResult.
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
					startActivityForResult(intent, 0);
					return false;
				}
			});

		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == 0 && resultCode == RESULT_OK) {

				// The picker returns a null URI for the silent entry; nothing is saved then, and
				// the previous sound stays.
				Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (ringtone != null)
				{
					UserSettings.getInstance(getActivity()).setNotificationRingtone(ringtone.toString());

					Preference choosePhoneSoundPreference = getPreferenceManager().findPreference(getString(R.string.pkey_choose_sound_phone));
					Ringtone ringtoneObject = RingtoneManager.getRingtone(getActivity(), ringtone);
					if (ringtoneObject != null)
					{
						choosePhoneSoundPreference.setSummary(ringtoneObject.getTitle(getActivity()));
					}
				}

			}
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{

			// This runs before the new value is applied, so isChecked still returns the old state:
			// a ticked box here is being turned off, which is why the checked branch logs the
			// deactivate event.
			if (preference.getKey().equals(getString(R.string.pkey_enabled_notification_sound)))
			{
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

				if(checkBoxPreference.isChecked())
				{
					AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
					io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance(getActivity());
					branch.userCompletedAction(Constants.keyDeactivateSoundNotifications);
					logger.logEvent(Constants.keyDeactivateSoundNotifications);
				}
				else
				{
					AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
					io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance(getActivity());
					branch.userCompletedAction(Constants.keyActivateSoundNotifications);
					logger.logEvent(Constants.keyActivateSoundNotifications);
				}
				// The handler flips the box itself and returns false below, so the framework does
				// not apply the change a second time.
				checkBoxPreference.setChecked(!checkBoxPreference.isChecked());

				Preference  choosePhoneSound = getPreferenceManager().findPreference(getString(R.string.pkey_choose_sound_phone));

				// The sound chooser's enabled state follows the value just set.
				choosePhoneSound.setEnabled(checkBoxPreference.isChecked());
			}

			if (preference.getKey().equals(getString(R.string.pkey_enabled_vibration)))
			{
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;

				if(checkBoxPreference.isChecked())
				{
					AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
					io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance(getActivity());
					branch.userCompletedAction(Constants.keyDeactivateVibrationNotification);
					logger.logEvent(Constants.keyDeactivateVibrationNotification);
				}
				else
				{
					AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
					io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance(getActivity());
					branch.userCompletedAction(Constants.keyActivateVibrationNotification);
					logger.logEvent(Constants.keyActivateVibrationNotification);
				}
				checkBoxPreference.setChecked(!checkBoxPreference.isChecked());

				Preference lenghtOfVibrationPhonePreference = getPreferenceManager().findPreference(getString(R.string.pkey_length_of_vibrations_phone));
				Preference numberOfVibrationPhonePreference = getPreferenceManager().findPreference(getString(R.string.pkey_number_of_vibrations_phone));

				lenghtOfVibrationPhonePreference.setEnabled(checkBoxPreference.isChecked());
				numberOfVibrationPhonePreference.setEnabled(checkBoxPreference.isChecked());

			}


			// false for every key, because both handled keys have already set their own value.
			return false;
		}
	}

	public static class PreferenceFragmentAntiSnoreBuddy extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_antisnorebuddy);
		}
	}

	public static class PreferenceFragmentUploads extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_uploads);
		}
	}

	public static class PreferenceFragmentMemory extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_memory);

			ListPreferenceEx storagePref = (ListPreferenceEx) getPreferenceManager().findPreference(getString(R.string.pkey_preferred_storage));
			// getExternalFilesDirs lists the primary storage first and then one entry per further
			// volume, so a length of 2 or more means a second volume exists.
			File[] storageOptions = ContextCompat.getExternalFilesDirs(getActivity().getApplicationContext(), "");

			// If there are no external options, disable the dropdown
			if (storageOptions.length < 2)
			{
				storagePref.setEnabled(false);
				// Overwrites the stored choice with "1" every time the screen opens without a
				// second volume.
				storagePref.setValue("1");
				Toast.makeText(getActivity(), R.string.text_no_external_available, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
