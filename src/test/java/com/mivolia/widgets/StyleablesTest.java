/*
 * Inflates a CheckBoxCustomView from a hand-built AttributeSet and checks that the title, the
 * summary and the checkbox visibility each land where expected.
 */
package com.mivolia.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mivolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The widgets read their XML attributes by position in the Styleables arrays. */
@RunWith(RobolectricTestRunner.class)
public class StyleablesTest {

    @Test
    public void checkBoxCustomViewReadsTitleSummaryAndCheckboxFlagFromTheirPositions() {
        // A set-up Activity gives the view a themed context to inflate its layout in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each attribute gets a distinct value, so reading one from another's position would show
        // up as the wrong text or visibility.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.checkboxVisible, "false")
                .addAttribute(R.attr.summaryText, "Shared every night")
                .addAttribute(R.attr.titleText, "Share with dentist")
                .build();

        CheckBoxCustomView view = new CheckBoxCustomView(activity, attrs);

        assertEquals("Share with dentist", ((TextView) view.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Shared every night", ((TextView) view.findViewById(android.R.id.summary)).getText().toString());
        // checkboxVisible=false must hide the checkbox with GONE, not INVISIBLE.
        assertEquals(View.GONE, view.findViewById(R.id.checkbox).getVisibility());
    }
}
