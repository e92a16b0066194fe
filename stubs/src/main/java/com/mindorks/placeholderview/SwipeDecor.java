// Stand-in for PlaceHolderView's SwipeDecor (com.mindorks:placeholderview): how a
// SwipePlaceHolderView stacks its cards (offset and shrink per card below the top one) and which
// message layouts it shows over the top card while it is dragged in or out.
package com.mindorks.placeholderview;

public class SwipeDecor {
    int mPaddingTop;
    float mRelativeScale;
    int mSwipeInMsgLayoutId;
    int mSwipeOutMsgLayoutId;

    /** Pixels each card lies below the card above it. */
    public SwipeDecor setPaddingTop(int paddingTop) {
        mPaddingTop = paddingTop;
        return this;
    }

    /** Fraction each card is smaller than the card above it. */
    public SwipeDecor setRelativeScale(float relativeScale) {
        mRelativeScale = relativeScale;
        return this;
    }

    public SwipeDecor setSwipeInMsgLayoutId(int layoutId) {
        mSwipeInMsgLayoutId = layoutId;
        return this;
    }

    public SwipeDecor setSwipeOutMsgLayoutId(int layoutId) {
        mSwipeOutMsgLayoutId = layoutId;
        return this;
    }
}
