/*
 * Connects a VerificationCard to a plain swipe stack. It inflates list_item_verification_swipe,
 * copies seven child views into the card's fields, and calls onResolved to fill them. A finished
 * swipe in calls the card's onSwipeIn and a swipe out calls onSwipedOut, and each of these passes
 * the card's index to its listener. The in, out and cancel state callbacks go to the card's
 * matching hooks, while the head, view, click, long-click and position callbacks are empty.
 */
package com.mivolia.widgets;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.R;
import com.mindorks.placeholderview.SwipePlaceHolderView;
import com.mindorks.placeholderview.annotations.Keep;
import com.mindorks.placeholderview.SwipeDecor;
import com.mindorks.placeholderview.SwipeViewBinder;

@Keep
public class VerificationCard$SwipeViewBinder
        extends SwipeViewBinder<VerificationCard, SwipePlaceHolderView.FrameView, SwipePlaceHolderView.SwipeOption, SwipeDecor> {
    public VerificationCard$SwipeViewBinder(VerificationCard resolver) {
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
        // Nothing is cleared unless a card is attached and isNullable() returns true; in that case
        // the seven view fields are set to null and the card and animation resolver are detached.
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
        // The fields are assigned here before resolveView uses them. onResolved reads every one of
        // them, so each id must be present in the layout and must match the type it is cast to.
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
        // Unlike bindSwipeIn and bindSwipeOut, these callbacks get the card from the binder
        // itself, so they act on the card attached at that moment.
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
