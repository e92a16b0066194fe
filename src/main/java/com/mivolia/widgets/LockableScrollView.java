/*
 * A scroll view whose scrolling can be switched off at run time through setScrollingEnabled; it
 * starts enabled.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {
    private boolean scrollingEnabled;

    public LockableScrollView( Context context, AttributeSet attrs ) {
        super(context, attrs);
        scrollingEnabled = true;
    }

    public void setScrollingEnabled( boolean enabled ) {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isActionDown = ev.getAction() == MotionEvent.ACTION_DOWN;
        if( isActionDown ) {
            // When locked, a down event returns false, so this view does not claim the gesture.
            return scrollingEnabled ? super.onTouchEvent(ev) : scrollingEnabled;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if( scrollingEnabled ) {
            // While locked, touches are never intercepted, so child views keep receiving them.
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }
}//END class
