/*
 * Tests an activity that hosts one fragment, named by class in its intent, under a title in its
 * action bar. HostedFragment counts back presses and answers from its arguments: keep says it
 * consumed the press, and leave says whether the activity may close. start packs both flags into
 * the arguments passed through createIntent. The tests check that back finishes the activity only
 * when the fragment neither consumes the press nor refuses to leave.
 */
package com.mivolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mivolia.fragments.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityWithOneFragmentTest {

    /**
     * Public, static and with the implicit no-argument constructor, as Android requires for a
     * fragment created from its class name.
     */
    public static class HostedFragment extends BaseFragment {
        int backPresses;

        @Override
        public boolean onBackPressed() {
            backPresses++;
            // Returning true tells the host the press was handled, so the activity stays open.
            return getArguments().getBoolean("keep");
        }

        @Override
        public boolean canLeave() {
            return getArguments().getBoolean("leave");
        }
    }

    private ActivityController<ActivityWithOneFragment> start(boolean keep, boolean leave) {
        Bundle args = new Bundle();
        args.putBoolean("keep", keep);
        args.putBoolean("leave", leave);
        Intent intent = ActivityWithOneFragment.createIntent(RuntimeEnvironment.getApplication(), "Alarm",
                HostedFragment.class.getName(), args);
        return Robolectric.buildActivity(ActivityWithOneFragment.class, intent).setup();
    }

    @Test
    public void hostsTheNamedFragmentUnderItsTitle() {
        ActivityWithOneFragment activity = start(false, true).get();
        HostedFragment fragment = (HostedFragment) activity.getFragment();
        assertTrue(fragment.isAdded());
        assertTrue(fragment.getArguments().getBoolean("leave"));
        assertEquals("Alarm", ((TextView) activity.findViewById(R.id.action_bar_text_title)).getText().toString());

        // Back reaches the fragment first. Because it declines the press and may leave, the
        // activity finishes.
        activity.onBackPressed();
        assertEquals(1, fragment.backPresses);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStaysWhenTheFragmentHandlesItOrCannotLeave() {
        ActivityWithOneFragment handled = start(true, true).get();
        // The action bar's back image takes the same path as the system back press.
        handled.findViewById(R.id.action_bar_image_back).performClick();
        assertEquals(1, ((HostedFragment) handled.getFragment()).backPresses);
        assertFalse(handled.isFinishing());

        // Here the fragment declines the press but canLeave returns false, which also keeps the
        // activity open.
        ActivityWithOneFragment blocked = start(false, false).get();
        blocked.onBackPressed();
        assertFalse(blocked.isFinishing());
    }
}
