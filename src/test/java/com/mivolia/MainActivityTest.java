/*
 * Tests of the main screen, opened through MainScreen as a logged-in user past the first run. One
 * test walks the five bottom-navigation items and checks that the view pager, the navigation and
 * the action bar title stay in step. Another resets the settings to see the first start open the
 * instructions and later starts count uses. The last stores a profile language before launch and
 * checks that the activity's resources use it.
 */
package com.mivolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.mivolia.core.AppSettings;
import com.mivolia.core.UserSettings;
import com.mivolia.fragments.FragmentMore;
import com.mivolia.fragments.FragmentSettings;
import com.mivolia.fragments.RecordFragment;
import com.mivolia.fragments.RecordingsFragment;
import com.mivolia.fragments.StatisticsFragment;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** J7: the main screen's five pages, its bottom navigation, back, first run and language. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the action bar title, which the tests use to see which page is current.
     */
    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.action_bar_text_title)).getText().toString();
    }

    @Test
    public void navigationSwitchesThePagesAndBackReturnsToRecord() {
        MainActivity main = MainScreen.open();
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        BottomNavigationViewEx navigation = main.findViewById(R.id.bottom_navigation);
        int[] items = {R.id.navigation_record, R.id.navigation_history, R.id.navigation_statistics,
                R.id.navigation_settings, R.id.navigation_more};
        Class<?>[] pages = {RecordFragment.class, RecordingsFragment.class, StatisticsFragment.class,
                FragmentSettings.class, FragmentMore.class};
        // Item i, page i and fragment i share one index. The fragment manager must list the five
        // pages in this same order, or the first assert fails.
        for (int i = 0; i < 5; i++) {
            assertTrue(pages[i].isInstance(main.getSupportFragmentManager().getFragments().get(i)));
            navigation.setSelectedItemId(items[i]);
            // Selecting an item posts work to the main looper, so the looper is idled before the
            // pager index is read.
            shadowOf(getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(i, navigation.getCurrentItem());
        }
        assertEquals(main.getString(R.string.text_more), title(main));

        // A swipe moves the navigation along with the pager.
        pager.setCurrentItem(2);
        // Setting the pager directly, with no idle, already moves the navigation and the title, so
        // they follow the pager synchronously.
        assertEquals(2, navigation.getCurrentItem());
        assertEquals(main.getString(R.string.statistics), title(main));

        // Back from the statistics page returns to the first page and its title instead of
        // finishing the activity.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(main.getString(R.string.record), title(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void firstRunShowsInstructionsSetsAnIdAndCountsUses() {
        // Calls only reset, not prepare, so the use count is not set to 1 and the launch counts as
        // a first run.
        MainScreen.reset();
        UserSettings settings = UserSettings.getInstance(RuntimeEnvironment.getApplication());
        MainActivity main = MainScreen.launch();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityInstructions.class.getName(), started.getComponent().getClassName());
        // The default passed here is true, so a missing fromRecord extra would fail the assert as
        // well as a true one.
        assertFalse(started.getBooleanExtra("fromRecord", true));
        String id = settings.getRandomId();
        // After the first run the stored random id must differ from the string -1.
        assertNotEquals("-1", id);
        assertFalse(settings.isFirstRun());
        int uses = settings.getUseOfApp();

        // A second launch without a reset opens nothing, keeps the same id and adds one to the use
        // count.
        MainActivity again = MainScreen.launch();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(id, settings.getRandomId());
        assertEquals(uses + 1, settings.getUseOfApp());
    }

    @Test
    public void storedProfileLanguageIsApplied() {
        // The default locale is saved and restored because applying the profile language may
        // change it for the whole JVM, which later tests share.
        Locale before = Locale.getDefault();
        try {
            MainScreen.reset();
            AppSettings.getInstance(RuntimeEnvironment.getApplication()).setProfileLanguage("de");
            MainActivity main = MainScreen.launch();
            assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
        } finally {
            Locale.setDefault(before);
        }
    }
}
