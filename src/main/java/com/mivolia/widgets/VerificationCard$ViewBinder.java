/*
 * Binds a VerificationCard as a plain list item that does not swipe. It inflates
 * list_item_verification_swipe, fills the card's seven view fields from it, and calls onResolved
 * so the card writes its sample into them and installs its listeners. unbind reverses this by
 * clearing those fields and the resolver. The click, long-click and position hooks are empty, so
 * all interaction comes from the listeners the card sets itself.
 */
package com.mivolia.widgets;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.R;
import com.mindorks.placeholderview.annotations.Keep;
import com.mindorks.placeholderview.ViewBinder;

@Keep
public class VerificationCard$ViewBinder extends ViewBinder<VerificationCard, View> {
    public VerificationCard$ViewBinder(VerificationCard resolver) {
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
        // Nothing is cleared unless a card is attached and isNullable() returns true.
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
                             View holder) {
        // findViewById searches only the inflated item; a missing id gives a null field, and a
        // view of another type fails the cast.
        resolver.imageFavorite = (ImageView) holder.findViewById(R.id.image_favourite_command_soundbar);
        resolver.imageMenu = (ImageView) holder.findViewById(R.id.image_right_command_soundbar);
        resolver.nameSampleText = (TextView) holder.findViewById(R.id.text_name_soundbar);
        resolver.timeText = (TextView) holder.findViewById(R.id.text_time_soundbar);
        resolver.durationText = (TextView) holder.findViewById(R.id.text_duration_soundbar);
        resolver.buttonCorrect = (Button) holder.findViewById(R.id.button_correct);
        resolver.buttonNotCorrect = (Button) holder.findViewById(R.id.button_not_correct);
    }

    @Override
    protected void bindClick(VerificationCard resolver,
                             View holder) {

    }

    @Override
    protected void bindLongClick(VerificationCard resolver,
                                 View holder) {

    }

    @Override
    protected void bindViewPosition(VerificationCard resolver, int position) {

    }
}
