/*
 * Lets the user set up the alarm: its on/off state, the time of day, the ringtone, the snooze
 * duration, the smart wake-up window and the alarm mode, all stored in UserSettings. onCreateView
 * finds the views, and onViewCreated sends a screen-view hit and attaches one shared click
 * listener. onActivityCreated then copies the stored settings into those views. The ringtone and
 * the dialog choices are saved as soon as they are picked, while the time and the switch state are
 * saved in both onPause and onDestroy. onDestroy also reports RESULT_OK to the target fragment.
 */
package com.mivolia.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivolia.DoISnoreOrGrind;
import com.mivolia.R;
import com.mivolia.core.TimeFormatter;
import com.mivolia.core.UserSettings;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;

/**
 * Use the {@link AlarmSetupFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AlarmSetupFragment extends BaseFragment {

    /**
     * Assigned only in onActivityCreated, so every later callback (onPause, onDestroy,
     * onActivityResult, the click listener) relies on that callback having run first.
     */
    private UserSettings alarmSettings;
    private TimePicker timePicker;
    private CompoundButton alarmSwitch;
    private TextView snoozeDurationView;
    private TextView alarmModeView;
    private TextView wakeWindowView;
    /**
     * Index into alarmModeLabels, so it must stay within 0..2. It is loaded from the stored alarm
     * mode in onActivityCreated and assigned when a choice is made in the alarm mode dialog.
     */
    private int alarmModeIndex;
    private TextView soundNameView;
    /**
     * Static, so all instances share it. It is set in onViewCreated, and trackButtonPress uses it
     * without a null check.
     */
    private static Tracker tracker;

    public static AlarmSetupFragment newInstance() {
        Bundle args = new Bundle();
        AlarmSetupFragment fragment = new AlarmSetupFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public AlarmSetupFragment() {
    }

    /**
     * Filled in onActivityCreated. Position i must match the integer stored by setAlarmMode,
     * because the dialog's chosen index is saved as the mode unchanged.
     */
    String[] alarmModeLabels = new String[3];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alarm_setup, container, false);
        // Needed for onCreateOptionsMenu to be called. onDestroy turns it off again.
        setHasOptionsMenu(true);
        timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        alarmSwitch = (CompoundButton) view.findViewById(R.id.switch_alarm);
        snoozeDurationView = (TextView) view.findViewById(R.id.text_snooze_duration);
        alarmModeView = (TextView) view.findViewById(R.id.text_alarm_mode);
        wakeWindowView = (TextView) view.findViewById(R.id.text_alarm_wake_up_window);
        soundNameView = (TextView) view.findViewById(R.id.text_sound_name);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
         // The cast requires the application object to be a DoISnoreOrGrind.
         tracker = ((DoISnoreOrGrind) getActivity().getApplication()).getTracker();
         tracker.setScreenName("SmartAlarmViewController");
         tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // In 24-hour view the hour runs 0..23, which is the value onPause multiplies into
        // milliseconds.
        timePicker.setIs24HourView(true);
        getActivity().setTitle(R.string.alarm);

        int[] clickableViewIds = {
                R.id.view_group_wake_up_window,
                R.id.view_group_sound,
                R.id.view_group_snooze_duration,
                R.id.view_group_alarm_mode,
                R.id.image_current_time,
                R.id.view_group_window
        };

        // Every id in the array must exist in fragment_alarm_setup. Otherwise findViewById returns
        // null and setOnClickListener throws.
        for (int id : clickableViewIds) {
            view.findViewById(id).setOnClickListener(clickListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        alarmSettings = UserSettings.getInstance(getActivity());



        alarmSwitch.setChecked(alarmSettings.isAlarmEnabled());
        // The picker is only moved to the stored time when the alarm is enabled. Worked example:
        // timeInDay 27,000,000 gives startHour 7 (25,200,000 ms), and the remaining 1,800,000 ms
        // gives 30 minutes, so the picker shows 07:30.
        if (alarmSwitch.isChecked()) {
            long timeInDay = alarmSettings.getAlarmStartTimeInDay();
            int startHour = (int) (timeInDay / DateUtils.HOUR_IN_MILLIS);
            int startMinutes = (int) ((timeInDay - startHour * DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
            timePicker.setCurrentHour(startHour);
            timePicker.setCurrentMinute(startMinutes);

        }

        // If nothing is stored, or the URI no longer resolves to a Ringtone, soundNameView keeps
        // whatever text the layout gave it.
        Uri ringtoneUri = alarmSettings.getAlarmRingtone();
        if (ringtoneUri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
            if (ringtone != null) {
                String name = ringtone.getTitle(getActivity());
                soundNameView.setText(name);
            }

        }

        long snoozeDuration = alarmSettings.getAlarmSnoozeDuration();
        snoozeDurationView.setText(TimeFormatter.formatDuration(getActivity(), snoozeDuration, false));

        long wakeUpDuration = alarmSettings.getAlarmSmartWindow();
        wakeWindowView.setText(TimeFormatter.formatDuration(getActivity(), wakeUpDuration, true));

        // Must run before the mode label is set below and before the mode dialog can open, because
        // both index into this array.
        alarmModeLabels[0] = getResources().getString(R.string.only_sound);
        alarmModeLabels[1] = getResources().getString(R.string.only_vibration);
        alarmModeLabels[2] = getResources().getString(R.string.vibration_and_sound);

        // The label shows the stored mode.
        alarmModeIndex = alarmSettings.getAlarmMode();
        alarmModeView.setText(alarmModeLabels[alarmModeIndex]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the startActivityForResult call in the sound case of the click
        // listener.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // Stored even when the URI is null, which the picker returns for the silent choice.
            // The label is only changed when the URI resolves to a ringtone.
            alarmSettings.setAlarmRingtone(uri);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                if (ringtone != null) {
                    String name = ringtone.getTitle(getActivity());
                    soundNameView.setText(name);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // The time is written only while the switch is on, so turning the alarm off leaves the
        // last stored time in place.
        if (alarmSwitch.isChecked()) {
            // HOUR_IN_MILLIS is a long, so the product is computed as a long. Worked example: 6:45
            // gives 21,600,000 + 2,700,000 = 24,300,000 ms.
            long startHour = timePicker.getCurrentHour() * DateUtils.HOUR_IN_MILLIS;
            long startMinutes = timePicker.getCurrentMinute() * DateUtils.MINUTE_IN_MILLIS;
            long timeInDay = startHour + startMinutes;
            alarmSettings.setAlarmStartTimeInDay(timeInDay);
        }
        alarmSettings.setAlarmEnabled(alarmSwitch.isChecked());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Repeats the save from onPause, so the stored values match the views when the target
        // fragment is notified on the next line.
        if (alarmSwitch.isChecked()) {
            long startHour = timePicker.getCurrentHour() * DateUtils.HOUR_IN_MILLIS;
            long startMinutes = timePicker.getCurrentMinute() * DateUtils.MINUTE_IN_MILLIS;
            long timeInDay = startHour + startMinutes;
            alarmSettings.setAlarmStartTimeInDay(timeInDay);
        }
        alarmSettings.setAlarmEnabled(alarmSwitch.isChecked());
        // The caller must have set a target fragment, or this throws. It receives RESULT_OK with
        // null data.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        setHasOptionsMenu(false);
        // Puts back the title of the record screen, which is shown again after this fragment goes
        // away.
        getActivity().setTitle(R.string.record);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragments_record, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaves through the activity's back handling. Nothing is saved here; the time and switch
        // state are written by onPause and onDestroy.
        if (item.getItemId() == R.id.action_ok) {
            getActivity().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                // Only moves the picker to the current hour and minute. The value is saved later,
                // in onPause, and only if the switch is on.
                case R.id.image_current_time:
                    Calendar now = Calendar.getInstance();
                    now.setTimeInMillis(System.currentTimeMillis());
                    timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
                    break;
                case R.id.view_group_alarm_mode:
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    alertDialog.setTitle(getResources().getString(R.string.text_alarm_mode));
                    alertDialog.setCancelable(true);
                    // Preselects alarmModeIndex. The chosen index i is saved as the mode, shown as
                    // the label and kept in alarmModeIndex, so reopening the dialog preselects it.
                    alertDialog.setSingleChoiceItems(alarmModeLabels, alarmModeIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alarmSettings.setAlarmMode(i);
                            alarmModeView.setText(alarmModeLabels[i]);
                            alarmModeIndex = i;
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.show();
                    break;
                case R.id.view_group_snooze_duration:
                    final long snoozeDurationMs = alarmSettings.getAlarmSnoozeDuration();
                    CharSequence[] items = new CharSequence[UserSettings.snoozeDurations.length];
                    // Defaults to 0, so the first entry is preselected when the stored duration
                    // matches none of snoozeDurations. If several entries match, the last one
                    // wins.
                    final int[] selectedSnoozeItem = {0};
                    for (int i = 0; i < items.length; i++) {
                        if (snoozeDurationMs == UserSettings.snoozeDurations[i]) {
                            selectedSnoozeItem[0] = i;
                        }
                        items[i] = TimeFormatter.formatDuration(getActivity(), UserSettings.snoozeDurations[i], false);
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.text_snooze_duration)
                            .setSingleChoiceItems(items, selectedSnoozeItem[0], new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Division binds tighter than concatenation, so the
                                    // millisecond value is first converted to whole minutes.
                                    // Worked example: 300,000 ms becomes 5, giving
                                    // "SmartAlarmSnoozeDuration5Min".
                                    String trackerEventVal = "SmartAlarmSnoozeDuration" + UserSettings.snoozeDurations[which]
                                            / DateUtils.MINUTE_IN_MILLIS + "Min";
                                    trackButtonPress(trackerEventVal);
                                    dialog.dismiss();
                                    // Saved at once, unlike the alarm time, which waits for
                                    // onPause.
                                    alarmSettings.setAlarmSnoozeDuration(UserSettings.snoozeDurations[which]);
                                    snoozeDurationView.setText(TimeFormatter.formatDuration(getActivity(),
                                            UserSettings.snoozeDurations[which], false));
                                }
                            })
                            .show();
                    break;
                case R.id.view_group_wake_up_window:
                    final long smartWindowDuration = alarmSettings.getAlarmSmartWindow();
                    CharSequence[] smartWindowItems = new CharSequence[UserSettings.smartWindowDurations.length];
                    // Same as the snooze case: index 0 is the fallback when no entry of
                    // smartWindowDurations equals the stored window.
                    final int[] selectedSmartWindowItem = {0};
                    for (int i = 0; i < smartWindowItems.length; i++) {
                        if (smartWindowDuration == UserSettings.smartWindowDurations[i]) {
                            selectedSmartWindowItem[0] = i;
                        }
                        smartWindowItems[i] = TimeFormatter.formatDuration(getActivity(), UserSettings.smartWindowDurations[i], true);
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.text_alarm_wake_up_window)
                            .setSingleChoiceItems(smartWindowItems, selectedSmartWindowItem[0], new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Worked example: a window of 1,800,000 ms becomes 30, giving
                                    // "SmartAlarmWakeWindow30Min".
                                    String trackerEventVal = "SmartAlarmWakeWindow" + UserSettings.smartWindowDurations[which]
                                            / DateUtils.MINUTE_IN_MILLIS + "Min";
                                    trackButtonPress(trackerEventVal);
                                    dialog.dismiss();
                                    alarmSettings.setAlarmSmartWindow(UserSettings.smartWindowDurations[which]);
                                    wakeWindowView.setText(TimeFormatter.formatDuration(getActivity(),
                                            UserSettings.smartWindowDurations[which], true));
                                }
                            }).show();
                    break;
                case R.id.view_group_sound:
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                    // Lets the picker highlight the currently stored sound.
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmSettings.getAlarmRingtone());
                    // Request code 0 is the value onActivityResult checks for.
                    startActivityForResult(intent, 0);
                    break;
                case R.id.view_group_window:
                    // Only flips the switch here. The new state is saved in onPause.
                    alarmSwitch.toggle();
                default:
                    break;
            }
        }
    };

    /**
     * Sends an event with category "Record", the given name as the action and the label "Button
     * Press", through the static tracker set in onViewCreated.
     */
    public void trackButtonPress(String buttonName) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Record")
                .setAction(buttonName)
                .setLabel("Button Press")
                .build());
    }
}
