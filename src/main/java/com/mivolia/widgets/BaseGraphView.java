/*
 * Adds nothing but a constructor that passes its three arguments to ThemedView, so every graph
 * view shares ThemedView's setup.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of the graph views: a ThemedView, so graphs get the palette and the gesture callbacks.
 */
public class BaseGraphView extends ThemedView {

    public BaseGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
