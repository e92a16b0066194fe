/*
 * Extends ViewPager with a mode that leaves touches to its child views. With forwarding off, it
 * behaves as a normal ViewPager. With forwarding on, a gesture is not intercepted from its down
 * event until its up or cancel event, and a down event more than edgeSlop away from both side
 * edges is passed on at once. onTouchEvent catches any Throwable thrown by the ViewPager's
 * handling and reports the event as not handled.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mivolia.core.DimensionUtil;

public class ViewPagerEx extends ViewPager {
    private static final String TAG = "com.mivolia.widgets.ViewPagerEx";

    private boolean intercepting = false;
    private boolean forwardTouchesToChildren = false;
    /**
     * This is computed when the fields are initialised, by calling getResources(), which is
     * available because the superclass constructor has already finished.
     */
    private float edgeSlop = DimensionUtil.dpToPx(getResources(), 30.0F);

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!forwardTouchesToChildren) {
            return super.onInterceptTouchEvent(ev);
        }

        switch (android.support.v4.view.MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                intercepting = true;
                if (forwardTouchesToChildren) {
                    float x = ev.getX();
                    if (x > edgeSlop && (x + edgeSlop) < getWidth()) {
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // We do not intercept touch.
                intercepting = false;
                break;
        }
        if (intercepting && forwardTouchesToChildren) {
            return false;
        }
        if (intercepting) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //noinspection EmptyCatchBlock
        try {
            return super.onTouchEvent(event);
        } catch (Throwable t) {
        }
        return false;
    }

    public void setForwardTouchesToChildren(boolean forward) {
        forwardTouchesToChildren = forward;
    }
}
