/*
 * Walks the settings page: each row must open its screen and back must clear it, and log out must
 * clear the stored mail and start the login activity. A second test fills the personal screen and
 * checks that the profile is stored under the logged-in mail, including gender and language chosen
 * through the spinners' item listeners.
 */
package com.mivolia.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.mivolia.ActivityLogin;
import com.mivolia.MainActivity;
import com.mivolia.MainScreen;
import com.mivolia.R;
import com.mivolia.core.AppSettings;
import com.mivolia.core.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** J21 settings page and personal screen, J5 log out. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSettingsTest {

    @Test
    public void rowsOpenTheirScreensAndLogOutReturnsToLogin() {
        MainActivity main = MainScreen.open();
        FragmentSettings page = MainScreen.page(main, R.id.navigation_settings, FragmentSettings.class);
        // Rows and screens are paired by index; tapping rows[i] must open an instance of
        // screens[i].
        int[] rows = {R.id.setting_personal, R.id.setting_memory, R.id.setting_recording, R.id.setting_biofeedback,
                R.id.setting_grinding_sensitivity, R.id.setting_snoring_sensitivity, R.id.setting_share};
        Class<?>[] screens = {FragmentSettingsPersonal.class, FragmentSettingsMemoryManagement.class,
                FragmentSettingsRecordings.class, FragmentSettingsBiofeedback.class, SensitivityGrindingFragment.class,
                SensitivitySnoringFragment.class, FragmentSettingsSharing.class};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(screens[i].isInstance(MainScreen.tap(main, page, rows[i])));
            // Back pops the opened screen; after idling no fragment tagged fragment_on_top
            // remains, so the next row starts from the page.
            main.onBackPressed();
            shadowOf(getMainLooper()).idle();
            assertNull(main.getSupportFragmentManager().findFragmentByTag("fragment_on_top"));
        }
        assertTrue(((TextView) page.getView().findViewById(R.id.text_version)).getText().toString()
                .startsWith(main.getString(R.string.text_app_version)));

        page.getView().findViewById(R.id.button_logout).performClick();
        // Log out stores an empty logged-in mail, starts ActivityLogin and finishes the main
        // activity.
        assertEquals("", AppSettings.getInstance(main).getMailLoggedIn());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void personalScreenStoresTheProfileOfTheLoggedInMail() {
        // The default Locale is saved and restored in finally, so a language change made here does
        // not carry into other tests.
        Locale before = Locale.getDefault();
        try {
            MainActivity main = MainScreen.open();
            FragmentSettingsPersonal personal = (FragmentSettingsPersonal) MainScreen.tap(main,
                    MainScreen.page(main, R.id.navigation_settings, FragmentSettings.class), R.id.setting_personal);
            int[] fields = {R.id.setting_personal_name_edit, R.id.setting_personal_age_edit,
                    R.id.setting_personal_height_edit, R.id.setting_personal_weight_edit};
            String[] values = {"Ann", "41", "170", "65"};
            for (int i = 0; i < fields.length; i++) {
                EditText field = personal.getView().findViewById(fields[i]);
                // Each field is focused, filled, then left by focusing the next one (wrapping to
                // the first), so each value is stored on focus loss, as the profile asserts rely
                // on.
                field.requestFocus();
                field.setText(values[i]);
                personal.getView().findViewById(fields[(i + 1) % fields.length]).requestFocus();
            }
            // Calls the gender spinner's item listener directly with position 1 and no views; the
            // stored gender is genderValues at that index.
            personal.mGenderSpinner.getOnItemClickListener().onItemClick(null, null, 1, 1);

            AppSettings settings = AppSettings.getInstance(main);
            Profile profile = settings.loadProfile();
            assertEquals("Ann", profile.getName());
            assertEquals("41", profile.getAge());
            assertEquals("170", profile.getHeight());
            assertEquals("65", profile.getWeight());
            assertEquals(personal.genderValues.get(1), profile.getGender());

            // Picks the position of "en" in languageKeys, so the test does not depend on the list
            // order.
            int english = personal.languageKeys.indexOf("en");
            personal.mLanguageSpinner.getOnItemClickListener().onItemClick(null, null, english, english);
            assertEquals("en", settings.getProfileLanguage());

            // Another mail has its own profile.
            settings.setMailLoggedIn("other@example.com");
            // Profiles are kept per logged-in mail, so a mail with no stored profile reads an
            // empty name.
            assertEquals("", settings.loadProfile().getName());
        } finally {
            Locale.setDefault(before);
        }
    }
}
