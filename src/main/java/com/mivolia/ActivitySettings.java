/*
 * Holds static preference helpers; configureRecordingPreference seeds a list preference from
 * AppSettings and attaches a summary provider that shows the chosen entry plus an optional hint.
 */
package com.mivolia;

import android.app.Activity;
import android.text.Html;
import android.text.format.DateUtils;

import com.mivolia.core.AppSettings;
import com.mivolia.widgets.ListPreferenceEx;

/**
 * Settings shared by the preference screens (ActivitySettings_v11).
 */
public class ActivitySettings
{
	/**
	 * Shows the stored start delay (minutes) in the "start recording after" list, and below it the
	 * advice line while the delay is under 30 minutes, as the recording settings screen does.
	 */
	public static void configureRecordingPreference(final Activity activity, AppSettings appSettings, ListPreferenceEx preference)
	{
		// The stored delay is divided by MINUTE_IN_MILLIS, truncating, so 1,800,000 gives "30" and
		// 90,000 gives "1".
		preference.setValue(Long.toString(appSettings.getRecordingStartAfter() / DateUtils.MINUTE_IN_MILLIS));
		preference.setSummaryProvider(new ListPreferenceEx.SummaryProvider()
		{
			@Override
			public CharSequence formatSummary(ListPreferenceEx listPreferenceEx)
			{
				return listPreferenceEx.getEntry();
			}

			@Override
			public CharSequence formatHint(ListPreferenceEx listPreferenceEx)
			{
				String value = listPreferenceEx.getValue();
				// parseInt throws on a non-numeric value, so entry values must be whole minutes;
				// "15" shows the hint, "30" does not.
				if (value != null && Integer.parseInt(value) < 30)
					return Html.fromHtml(activity.getString(R.string.html_text_advice_recording_after_min_30_minutes));
				return null;
			}
		});
	}
}
