/*
 * Holds a fixed colour palette as packed ints built with Color.rgb, so every colour here is fully
 * opaque, and adds no drawing of its own; both constructors hand construction to BaseView.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class ThemedView extends BaseView {

    public ThemedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The public colours can be read from any class, while the protected ones below can be read
     * only by subclasses and by classes in this package.
     */
    public static final int GREEN = Color.rgb(59, 170, 70);
    public static final int YELLOW = Color.rgb(255, 225, 79);
    public static final int RED = Color.rgb(158, 0, 47);
    protected static final int DARK_GREY = Color.rgb(97, 98, 102);
    protected static final int LIGHT_GREY = Color.rgb(233, 222, 222);
    protected static final int DARK_GREEN = Color.rgb(8, 138, 8);
    protected static final int BLUE = Color.rgb(77, 121, 255);
    protected static final int MID_GREY = Color.rgb(166, 166, 166);
    protected static final int NAVY = Color.rgb(37, 44, 61);
    protected static final int TEAL = Color.rgb(1, 88, 115);
    protected static final int LIGHT_BLUE = Color.rgb(11, 177, 229);
}
