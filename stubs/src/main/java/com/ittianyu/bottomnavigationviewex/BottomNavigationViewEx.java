// Stand-in for BottomNavigationViewEx (com.ittianyu:bottomnavigationviewex, not on Maven Central):
// a design BottomNavigationView whose extra switches map onto the design view's own settings
// (label visibility, horizontal item translation, icon size), plus the checked item's index.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;

public class BottomNavigationViewEx extends BottomNavigationView {
    private boolean shiftingMode = true;
    private boolean itemShiftingMode = false;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The items' sideways move when another item is selected. */
    public void enableAnimation(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /** Shifting navigation: with more than three items only the selected one has a label. */
    public void enableShiftingMode(boolean enable) {
        shiftingMode = enable;
        updateLabelVisibility();
    }

    /** Shifting items: only the selected item has a label, whatever the item count. */
    public void enableItemShiftingMode(boolean enable) {
        itemShiftingMode = enable;
        updateLabelVisibility();
    }

    private void updateLabelVisibility() {
        setLabelVisibilityMode(itemShiftingMode ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED
                : shiftingMode ? LabelVisibilityMode.LABEL_VISIBILITY_AUTO : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    /** Icon size in dp; the design view's icons are square, so the larger side is taken. */
    public void setIconSize(float width, float height) {
        setItemIconSize(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                Math.max(width, height), getResources().getDisplayMetrics())));
    }

    /** Index of the checked item, or -1. */
    public int getCurrentItem() {
        Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isChecked())
                return i;
        }
        return -1;
    }
}
