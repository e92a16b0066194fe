/*
 * Supplies the touch plumbing and unit conversion that the widget views build on. The constructor
 * creates one GestureDetector with the view itself as the listener, and onTouchEvent hands every
 * event to it, so subclasses react to taps, scrolls and flings by overriding the callbacks instead
 * of reading raw events. dpToPx and spToPx convert through DimensionUtil using this view's
 * resources. getEventListener returns null, meaning no listener, until a subclass overrides it.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mivolia.core.DimensionUtil;

/**
 * View that is its own gesture listener: every touch event goes to a GestureDetector, which calls
 * back the gesture methods below. onDown accepts the gesture so the rest of it follows; the other
 * callbacks do nothing until a subclass overrides them.
 */
public class BaseView extends View implements GestureDetector.OnGestureListener, GestureView {

    private final GestureDetector gestureDetector;

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, this);
    }

    protected float dpToPx(float dp) {
        return DimensionUtil.dpToPx(getResources(), dp);
    }

    protected float spToPx(float sp) {
        return DimensionUtil.spToPx(getResources(), sp);
    }

    @Override
    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    @Override
    public GraphEventListener getEventListener() {
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns the detector's verdict. Since onDown returns true, the ACTION_DOWN is reported
        // as handled and the view keeps receiving the rest of the gesture.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // If this returned false, the gesture would be dropped after its first event and no tap,
        // scroll or fling callback would run.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
