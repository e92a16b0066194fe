/*
 * Shows the Settings screen: it binds its views, records a screen view and wires logout, then
 * fills in the version line once the activity exists. Each settings row is routed by view id to a
 * fragment pushed over main_container with a back stack entry. Unlike the More screen, the static
 * tracker is set in onCreateView, which must run before any tap is tracked.
 */
package com.mivolia.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivolia.ActivityLogin;
import com.mivolia.DoISnoreOrGrind;
import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FragmentSettings extends BaseFragment {
	@BindView(R.id.button_logout) protected TextView mButtonLogout;
	@BindView(R.id.text_version) protected TextView mTextVersion;
	private static Tracker tracker;

	public static FragmentSettings newInstance() {
		Bundle args = new Bundle();

		FragmentSettings fragment = new FragmentSettings();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		ButterKnife.bind(this, view);

		// Set before any click can reach trackButtonPress; being static, it is shared across
		// instances.
		tracker = ((DoISnoreOrGrind)getActivity().getApplication()).getTracker();
		tracker.setScreenName("SettingsViewController");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		mButtonLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout overwrites the stored logged-in mail, opens the login screen with
				// CLEAR_TOP so activities above an existing login activity are closed, and
				// finishes this activity so Back cannot return to it.
				AppSettings.getInstance(getActivity()).setMailLoggedIn("");
				Intent loginIntent = new Intent(getActivity(), ActivityLogin.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
				getActivity().finish();
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String version = "";
		try {
			// Both values come from the installed package; the text is the text_app_version string
			// followed by versionName and versionCode in parentheses.
			String curVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			String curVersionCode = Integer.toString(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
			version = getActivity().getResources().getString(R.string.text_app_version) +
					curVersion + " (" + curVersionCode + ")";

		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the version line is left blank.
			e.printStackTrace();
		}
		mTextVersion.setText(version);
	}

	@OnClick
	public void onClick(View view) {
		BaseFragment fragment = null;
		switch (view.getId()) {
			case R.id.setting_personal:
				fragment = FragmentSettingsPersonal.newInstance();
				break;
			case R.id.setting_memory:
				fragment = FragmentSettingsMemoryManagement.newInstance();
				break;
			case R.id.setting_recording:
				trackButtonPress("Recording");
				fragment = FragmentSettingsRecordings.newInstance();
				break;
			case R.id.setting_biofeedback:
				fragment =  FragmentSettingsBiofeedback.newInstance();
				break;
			case R.id.setting_grinding_sensitivity:
				// Both sensitivity rows report the same "Sensitivity" label, so analytics cannot
				// tell them apart.
				trackButtonPress("Sensitivity");
				fragment =  SensitivityGrindingFragment.newInstance();
				break;
			case R.id.setting_snoring_sensitivity:
				trackButtonPress("Sensitivity");
				fragment =  SensitivitySnoringFragment.newInstance();
				break;
			case R.id.setting_share:
				trackButtonPress("ShareRecordings");
				fragment =  FragmentSettingsSharing.newInstance();
				break;
		}

		// The chosen fragment is added on top of main_container with slide animations and a back
		// stack entry, so Back returns to this screen.
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.fragment_animation_from_right,
						R.anim.fragment_animation_from_right,
						R.anim.fragment_animation_to_right,
						R.anim.fragment_animation_to_right)
				.addToBackStack(null)
				.add(R.id.main_container, fragment, "fragment_on_top")
				.commit();
	}

	public void trackButtonPress(String buttonName){
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("Settings")
				.setAction("Button Press")
				.setLabel(buttonName)
				.build());
	}
}
