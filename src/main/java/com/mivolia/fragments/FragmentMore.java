/*
 * Shows the More screen: each tap is routed by view id to push another fragment, hand rating to
 * RateAppHelper, or open a product page in a browser. The product item is made visible only when
 * the device country code, taken from the SIM or else the network, is us, uk or gb. A static
 * tracker, set in onActivityCreated, records the screen view and button taps, so taps must not
 * arrive before that callback.
 */
package com.mivolia.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivolia.DoISnoreOrGrind;
import com.mivolia.R;
import com.mivolia.core.RateAppHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class FragmentMore extends BaseFragment {

	/**
	 * Static, so it is shared by all instances and replaced each time onActivityCreated runs.
	 */
	private static Tracker tracker;
	@BindView(R.id.more_buy_asw) protected ConstraintLayout buyASW;

	public static FragmentMore newInstance() {
		Bundle args = new Bundle();

		FragmentMore fragment = new FragmentMore();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_more, container, false);
		ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Visibility is only ever switched on here, so the layout's own default decides what other
		// countries see; e.g. a SIM code "GB" becomes "gb" and shows the item.
		if(getCountryCode(getContext()) != null && (getCountryCode(getContext()).equals("us") || getCountryCode(getContext()).equals("uk") || getCountryCode(getContext()).equals("gb")))
			buyASW.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tracker = ((DoISnoreOrGrind)getActivity().getApplication()).getTracker();
		tracker.setScreenName("MoreViewController");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	@OnClick
	public void onClick(View view) {
		BaseFragment fragment = null;
		switch (view.getId()) {
			case R.id.more_about_app:
				trackButtonPress("AboutApp");
				fragment = AboutAppFragment.newInstance();
				break;
			case R.id.more_about_grinding:
				trackButtonPress("AboutBruxism");
				fragment = AboutBruxismFragment.newInstance();
				break;
			case R.id.more_about_snoring:
				trackButtonPress("AboutSnoring");
				fragment = AboutSnoringFragment.newInstance();
				break;
			// This entry sends no tracking event, unlike the three above.
			case R.id.more_snoring_test:
				fragment = FragmentSnoringTest.newInstance();
				break;
			case R.id.more_rate_app:
				RateAppHelper.rateApp(getActivity());
				break;
			case R.id.more_buy_asw:
				String url = "";
				if(getCountryCode(getContext()).equals("us"))
					url = "https://www.amazon.com/Snoring-Science-Solution-Mouthpiece-Breathing/dp/B07D9S68K3/ref=sr_1_2_sspa?s=hpc&ie=UTF8&qid=1529077651&sr=1-2-spons&keywords=sleep+science&psc=1";
				else if (getCountryCode(getContext()).equals("uk") || getCountryCode(getContext()).equals("gb"))
					url = "https://www.amazon.co.uk/dp/B07FB59WBJ";

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				break;
		}

		// Rating and the product link leave fragment unset, so only the other choices push one; it
		// is added over main_container rather than replacing it, and the back stack entry lets
		// Back remove it.
		if (fragment != null) {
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
	}

	public static String getCountryCode(Context context) {
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = tm.getSimCountryIso();
			// An ISO code must be exactly two letters; it is lowercased with Locale.US so the
			// comparison does not depend on the device language.
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
				return simCountry.toLowerCase(Locale.US);
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
				// CDMA phones never reach this network fallback, so without a SIM code they get
				// null.
				String networkCountry = tm.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		}
		catch (Exception e) { }
		// Reached when no two-letter code was found or when any exception, such as a missing
		// telephony service, was swallowed.
		return null;
	}


	public void trackButtonPress(String buttonName){
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory("More")
				.setAction("Button Press")
				.setLabel(buttonName)
				.build());
	}

}
