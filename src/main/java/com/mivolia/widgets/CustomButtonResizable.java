/*
 * Shrinks the button to 90% around its center when pressed and grows it back when released or
 * cancelled, each over 200 ms, while leaving touch handling and its result to the button itself.
 */
package com.mivolia.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class CustomButtonResizable extends AppCompatButton {


    public CustomButtonResizable( Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent( final MotionEvent event) {

        // Called first so clicks and the pressed state work as usual; its result is returned
        // unchanged.
        boolean retVal = super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Animation anim = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Keeps the scaled size after the animation ends, so the button stays shrunk until the
            // release animation runs.
            anim.setFillAfter(true);
            anim.setDuration(200);
            this.startAnimation(anim);
        }
        // The action is compared without masking, so pointer-indexed multi-touch actions don't
        // match here.
        if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE
                || event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            Animation anim = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setFillAfter(true);
            anim.setDuration(200);
            this.startAnimation(anim);
        }

        return retVal;
    }
}
