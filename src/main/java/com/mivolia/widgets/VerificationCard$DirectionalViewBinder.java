/*
 * Connects a VerificationCard to a directional swipe stack. It inflates
 * list_item_verification_swipe, copies seven child views into the card's fields, and turns swipe
 * events into calls on the card. bindViews fills the fields that the card's onResolved then writes
 * into, so those fields must be set before resolveView runs. A swipe in goes to onSwipeIn and a
 * swipe out goes to onSwipedOut, and each of these reports the card's index to its listener. The
 * three state callbacks go to the card's matching hooks, while the direction, touch, click and
 * position callbacks are empty.
 */
package com.mivolia.widgets;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.R;
import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.annotations.Keep;
import com.mindorks.placeholderview.SwipeDecor;
import com.mindorks.placeholderview.SwipeDirection;
import com.mindorks.placeholderview.SwipeDirectionalView;
import com.mindorks.placeholderview.SwipeDirectionalViewBinder;

@Keep
public class VerificationCard$DirectionalViewBinder
        extends SwipeDirectionalViewBinder<VerificationCard, SwipePlaceHolderView.FrameView, SwipeDirectionalView.SwipeDirectionalOption, SwipeDecor> {
    public VerificationCard$DirectionalViewBinder(VerificationCard resolver) {
        super(resolver, R.layout.list_item_verification_swipe, false);
    }

    @Override
    protected void resolveView(VerificationCard resolver) {
        resolver.onResolved();
    }

    @Override
    protected void recycleView() {
        VerificationCard resolver = getResolver();

    }

    @Override
    protected void unbind() {
        VerificationCard resolver = getResolver();
        boolean nullable = isNullable();
        // The card's view references are cleared and the card is detached only when a card is
        // attached and isNullable() is true; otherwise the fields and the resolver stay as they
        // are.
        if (resolver != null && nullable) {
            resolver.imageFavorite = null;
            resolver.imageMenu = null;
            resolver.nameSampleText = null;
            resolver.timeText = null;
            resolver.durationText = null;
            resolver.buttonCorrect = null;
            resolver.buttonNotCorrect = null;
            setResolver(null);
            setAnimationResolver(null);
        }
    }

    @Override
    protected void bindViews(VerificationCard resolver,
                             SwipePlaceHolderView.FrameView holder) {
        // Each lookup is cast to the widget type of its field, so an id that names another widget
        // type fails the cast, and an id that is absent from the inflated item leaves that field
        // null.
        resolver.imageFavorite = (ImageView) holder.findViewById(R.id.image_favourite_command_soundbar);
        resolver.imageMenu = (ImageView) holder.findViewById(R.id.image_right_command_soundbar);
        resolver.nameSampleText = (TextView) holder.findViewById(R.id.text_name_soundbar);
        resolver.timeText = (TextView) holder.findViewById(R.id.text_time_soundbar);
        resolver.durationText = (TextView) holder.findViewById(R.id.text_duration_soundbar);
        resolver.buttonCorrect = (Button) holder.findViewById(R.id.button_correct);
        resolver.buttonNotCorrect = (Button) holder.findViewById(R.id.button_not_correct);
    }

    @Override
    protected void bindSwipeHead(VerificationCard resolver) {

    }

    @Override
    protected void bindSwipeView(SwipePlaceHolderView.FrameView holder) {

    }

    /**
     * Raw touch coordinates and deltas are ignored, so only whole swipe-in and swipe-out events
     * reach the card.
     */
    @Override
    protected void bindSwipeTouch(float px, float py, float dx, float dy) {

    }

    @Override
    protected void bindSwipingDirection(SwipeDirection swipeDirection) {

    }

    @Override
    protected void bindSwipeInDirectional(SwipeDirection swipingDirection) {

    }

    @Override
    protected void bindSwipeOutDirectional(SwipeDirection swipeDirection) {

    }

    @Override
    protected void bindSwipeIn(VerificationCard resolver) {
        resolver.onSwipeIn();
    }

    @Override
    protected void bindSwipeOut(VerificationCard resolver) {
        resolver.onSwipedOut();
    }

    @Override
    protected void bindSwipeInState() {
        // The state callbacks read the card from getResolver() instead of taking it as a
        // parameter, so they act on whichever card is attached when they run.
        getResolver().onSwipeInState();
    }

    @Override
    protected void bindSwipeOutState() {
        getResolver().onSwipeOutState();
    }

    @Override
    protected void bindSwipeCancelState() {
        getResolver().onSwipeCancelState();
    }

    @Override
    protected void bindClick(VerificationCard resolver,
                             SwipePlaceHolderView.FrameView holder) {

    }

    @Override
    protected void bindLongClick(VerificationCard resolver,
                                 SwipePlaceHolderView.FrameView holder) {

    }

    @Override
    protected void bindViewPosition(VerificationCard resolver, int position) {

    }

}
