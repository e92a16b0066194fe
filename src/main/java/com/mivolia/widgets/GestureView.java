/*
 * Lets callers reach a view's GestureDetector and its event listener through one type.
 * getEventListener may return null, as BaseView's does.
 */
package com.mivolia.widgets;

import android.view.GestureDetector;

/**
 * A view that reads its own gestures through a GestureDetector and reports them to an event
 * listener. BaseView is the implementation the widgets extend.
 */
public interface GestureView {

    /**
     * Base type of the listeners the gesture views report to; each view's listener adds its own
     * callbacks.
     */
    interface GraphEventListener {
    }

    GestureDetector getGestureDetector();

    GraphEventListener getEventListener();
}
