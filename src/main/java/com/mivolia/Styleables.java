/*
 * Re-exports generated styleable arrays through nested holder classes under the names the widgets
 * use. Each field refers to the generated array itself, so the order of attributes is set by the
 * generated code alone.
 */
package com.mivolia;

/**
 * The styleable arrays the widgets pass to obtainStyledAttributes, as aapt makes them from the
 * declare-styleables in res/values/attrs.xml. The widgets read the result by position, so each
 * position is the one the widget expects:
 * ViewPagerIndicator 0 border colour, 1 border size, 2 radius, 3 solid colour, 4 spacing;
 * SlidingSwitch 0 text size, 1 text style, 2 text colour, 3 text, 4 min width, 5 thumb drawable;
 * CustomPreference 0 checkbox visible, 1 summary, 2 title;
 * AudioWaveView 0 text size, 1 text style, 2 text colour, 3 empty text;
 * EditTextPreferenceEx 0 summary from text.
 */
public final class Styleables {

    private Styleables() {
    }

    public static final class Attributes {
        /**
         * The arrays stay mutable despite final; writing into one changes it for every widget that
         * reads it.
         */
        public static final int[] ViewPagerIndicator = R.styleable.ViewPagerIndicator;
    }

    public static final class StyleableAttrs {
        public static final int[] SlidingSwitch = R.styleable.SlidingSwitch;
        /**
         * Refers to Styleable's field, so both names give the very same array.
         */
        public static final int[] CustomPreference = Styleable.CustomPreference;
    }

    public static final class Styleable {
        public static final int[] CustomPreference = R.styleable.CustomPreference;
        public static final int[] AudioWaveView = R.styleable.AudioWaveView;
        public static final int[] EditTextPreferenceEx = R.styleable.EditTextPreferenceEx;
    }
}
