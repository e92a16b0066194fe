// Stand-in for PlaceHolderView's SwipeViewBuilder (com.mindorks:placeholderview): the settings of
// a SwipePlaceHolderView, from its getBuilder().
package com.mindorks.placeholderview;

public class SwipeViewBuilder<S extends SwipePlaceHolderView> {
    private final S mSwipeView;

    SwipeViewBuilder(S swipeView) {
        mSwipeView = swipeView;
    }

    /** How many cards of the stack are shown at once. */
    public SwipeViewBuilder<S> setDisplayViewCount(int displayViewCount) {
        mSwipeView.setDisplayViewCount(displayViewCount);
        return this;
    }

    public SwipeViewBuilder<S> setSwipeDecor(SwipeDecor swipeDecor) {
        mSwipeView.setSwipeDecor(swipeDecor);
        return this;
    }
}
