/*
 * Robolectric tests of the preference activity. One test checks the header list. The others open a
 * single preference fragment through the EXTRA_SHOW_FRAGMENT intent extra, drive its preferences
 * and read the result back from the AppSettings singleton. Before each test that singleton is
 * cleared by reflection, so values stored by an earlier test cannot leak in. open builds the
 * activity, runs it to resumed and searches its fragment manager for the fragment of the requested
 * class.
 */
package com.mivolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.mivolia.core.AppSettings;
import com.mivolia.widgets.ListPreferenceEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** J22: the preference screens list their headers, load and store. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsV11Test {

    /**
     * Nulls the static instance field so the next getInstance builds settings against this test's
     * fresh application instead of reusing one bound to an earlier test's context.
     */
    @Before
    public void freshSettings() throws Exception {
        Field field = AppSettings.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * PreferenceActivity reads EXTRA_SHOW_FRAGMENT and adds that fragment in place of the header
     * list. setup() drives create, start and resume, so the fragment is attached before the
     * search.
     */
    private static PreferenceFragment open(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettings_v11.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        ActivitySettings_v11 activity = Robolectric.buildActivity(ActivitySettings_v11.class, intent).setup().get();
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (fragment.isInstance(f)) return (PreferenceFragment) f;
        // Reached when the activity added no fragment of the requested class, failing the test
        // with its name.
        throw new AssertionError("not shown: " + fragment.getName());
    }

    @Test
    public void listsTheSevenHeaders() {
        ActivitySettings_v11 activity = Robolectric.buildActivity(ActivitySettings_v11.class).setup().get();
        // The adapter holds seven headers and the last, at index 6, must carry the memory title,
        // so adding or reordering headers breaks both asserts.
        assertEquals(7, activity.getListAdapter().getCount());
        assertEquals(activity.getString(R.string.title_settings_memory),
                ((PreferenceActivity.Header) activity.getListAdapter().getItem(6)).getTitle(activity.getResources()));
    }

    @Test
    public void recordingStartAfterIsStored() {
        PreferenceFragment f = open(ActivitySettings_v11.PreferenceFragmentRecording.class);
        ListPreferenceEx startAfter = (ListPreferenceEx) f.findPreference(f.getString(R.string.pkey_recording_start_recording_after));
        // The default value is the string 15, in minutes, as the 60000 factor below shows.
        assertEquals("15", startAfter.getValue());
        assertTrue(startAfter.getSummaryProvider().formatHint(startAfter).length() > 0); // under 30 minutes: advice
        startAfter.setValue("45");
        // At 45 the hint is null, so the advice shown at 15 depends on the chosen value.
        assertEquals(null, startAfter.getSummaryProvider().formatHint(startAfter));
        // Stored in milliseconds: 45 times 60000 gives 2700000.
        assertEquals(45 * 60000L, AppSettings.getInstance(f.getActivity()).getRecordingStartAfter());
    }

    @Test
    public void dentistCodeIsCheckedBeforeItIsStored() {
        PreferenceFragment f = open(ActivitySettings_v11.PreferenceFragmentShare.class);
        EditTextPreference code = (EditTextPreference) f.findPreference(f.getString(R.string.dentist_code_preference));
        CheckBoxPreference share = (CheckBoxPreference) f.findPreference(f.getString(R.string.share_with_dentist_preference));
        AppSettings settings = AppSettings.getInstance(f.getActivity());

        // Calling the change listener directly tests the check without the edit dialog. A false
        // return rejects the value, so five digits alone leave sharing off.
        assertFalse(code.getOnPreferenceChangeListener().onPreferenceChange(code, "12345"));
        assertFalse(settings.isShareWithDentist());
        // An accepted code returns true and has side effects: the share checkbox becomes checked,
        // and AppSettings holds both the flag and the code.
        assertTrue(code.getOnPreferenceChangeListener().onPreferenceChange(code, "12345A_67890b"));
        assertTrue(share.isChecked());
        assertTrue(settings.isShareWithDentist());
        assertEquals("12345A_67890b", settings.getDentistCode());
    }
}
