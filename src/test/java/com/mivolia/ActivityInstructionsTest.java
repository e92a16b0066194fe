package com.mivolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.mivolia.fragments.RecordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J6: the record page's info icon opens the seven instruction pages; Next, then "I've got it". */
@RunWith(RobolectricTestRunner.class)
public class ActivityInstructionsTest {

    /**
     * Finds the page fragment whose user-visible hint is set, which the pager sets on the current
     * page, and returns that page's info text; throws when no fragment is marked visible.
     */
    private static String shownText(ActivityInstructions activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getUserVisibleHint())
                return ((TextView) f.getView().findViewById(R.id.text_info)).getText().toString();
        throw new AssertionError("no page shown");
    }

    @Test
    public void pagesAdvanceAndTheLastButtonCloses() {
        MainActivity main = MainScreen.open();
        MainScreen.page(main, RecordFragment.class).getView().findViewById(R.id.image_info).performClick();
        // Pops the intent the icon click asked to start; Robolectric records it instead of
        // starting it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityInstructions.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromRecord", false));

        ActivityInstructions instructions = Robolectric.buildActivity(ActivityInstructions.class, next).setup().get();
        ViewPager pager = instructions.findViewById(R.id.pager);
        Button button = instructions.findViewById(R.id.button_finish);
        // Seven pages, so six presses move from page 0 to page 6 and the last press closes.
        assertEquals(7, pager.getAdapter().getCount());
        for (int page = 0; page < 6; page++) {
            assertEquals(instructions.getString(R.string.next), button.getText().toString());
            button.performClick();
            // Runs the posted page change before the current item is read.
            shadowOf(getMainLooper()).idle();
            assertEquals(page + 1, pager.getCurrentItem());
            assertFalse(instructions.isFinishing());
        }
        assertEquals(instructions.getString(R.string.text_ive_got_it), button.getText().toString());
        // The last page shown carries the seventh tutorial text.
        assertEquals(instructions.getString(R.string.text_tutorial_screen7), shownText(instructions));
        button.performClick();
        assertTrue(instructions.isFinishing());
    }
}
