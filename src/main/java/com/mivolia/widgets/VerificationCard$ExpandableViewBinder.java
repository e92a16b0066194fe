/*
 * Binds a VerificationCard into an expandable list. It inflates list_item_verification_swipe,
 * copies the same seven child views into the card's fields, and calls the card's onResolved to
 * fill them. Tapping anywhere on the item's root view flips it between expanded and collapsed. The
 * expand and collapse hooks are empty, so that change alters no card content, and unbind is empty,
 * so the card keeps its view references.
 */
package com.mivolia.widgets;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.R;
import com.mindorks.placeholderview.annotations.Keep;
import com.mindorks.placeholderview.ExpandableViewBinder;

@Keep
public class VerificationCard$ExpandableViewBinder
        extends ExpandableViewBinder<VerificationCard, View> {
    public VerificationCard$ExpandableViewBinder(VerificationCard resolver) {
        super(resolver, R.layout.list_item_verification_swipe, false, false, false);
    }

    @Override
    protected void resolveView(VerificationCard resolver) {
        resolver.onResolved();
    }

    @Override
    protected void recycleView() {
        VerificationCard resolver = getResolver();

    }

    @Deprecated
    @Override
    protected void unbind() {
    }

    @Override
    protected void bindViews(VerificationCard resolver,
                             View holder) {
        // onResolved reads all seven of these fields, so each id must exist in the layout with the
        // widget type it is cast to.
        resolver.imageFavorite = (ImageView) holder.findViewById(R.id.image_favourite_command_soundbar);
        resolver.imageMenu = (ImageView) holder.findViewById(R.id.image_right_command_soundbar);
        resolver.nameSampleText = (TextView) holder.findViewById(R.id.text_name_soundbar);
        resolver.timeText = (TextView) holder.findViewById(R.id.text_time_soundbar);
        resolver.durationText = (TextView) holder.findViewById(R.id.text_duration_soundbar);
        resolver.buttonCorrect = (Button) holder.findViewById(R.id.button_correct);
        resolver.buttonNotCorrect = (Button) holder.findViewById(R.id.button_not_correct);
    }

    @Override
    protected void bindExpand(VerificationCard resolver) {

    }

    @Override
    protected void bindCollapse(VerificationCard resolver) {

    }

    @Override
    protected void bindToggle(final VerificationCard resolver,
                              View holder) {
        // This listener replaces any click listener already on the root view. It checks
        // isExpanded() at click time, so each tap flips the current state: a collapsed item calls
        // expand() and an expanded one calls collapse().
        holder.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (isExpanded()) {
                        collapse();
                    } else {
                        expand();
                    }
            }
        });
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
    protected void bindParentPosition(int position) {

    }

    @Override
    protected void bindChildPosition(int position) {

    }

    @Override
    protected void bindViewPosition(VerificationCard resolver, int position) {

    }

    @Deprecated
    @Override
    protected void bindAnimation(int dx, int dy, View v) {

    }
}
