/*
 * Holds a text label at fixed x and y coordinates; only the enabled flag, true by default, can
 * change.
 */
package com.mivolia.core;

public class LabelPosition {

    public final String label;
    public final float positionX, positionY;
    public boolean enabled = true;

    public LabelPosition(String text, float x, float y) {
        this.label = text;
        this.positionX = x;
        this.positionY = y;
    }

}
