// Stand-in for PlaceHolderView's SwipeViewBinder (com.mindorks:placeholderview): base of the
// generated "<Card>$SwipeViewBinder" classes that SwipePlaceHolderView finds by name; adds the
// swipe hooks (card on top, swiped in / out, dragged into the in / out / cancel state).
package com.mindorks.placeholderview;

public abstract class SwipeViewBinder<T, V extends SwipePlaceHolderView.FrameView,
        P extends SwipePlaceHolderView.SwipeOption, Q extends SwipeDecor> extends ViewBinder<T, V> {
    /** The card's frame while the card is in a SwipePlaceHolderView. */
    V mLayoutView;

    public SwipeViewBinder(T resolver, int layoutId, boolean nullable) {
        super(resolver, layoutId, nullable);
    }

    protected abstract void bindSwipeView(V layoutView);

    protected abstract void bindSwipeHead(T resolver);

    protected abstract void bindSwipeIn(T resolver);

    protected abstract void bindSwipeOut(T resolver);

    protected abstract void bindSwipeInState();

    protected abstract void bindSwipeOutState();

    protected abstract void bindSwipeCancelState();
}
