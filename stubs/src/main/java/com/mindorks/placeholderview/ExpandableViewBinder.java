// Stand-in for PlaceHolderView's ExpandableViewBinder (com.mindorks:placeholderview): base of the
// generated "<Card>$ExpandableViewBinder" classes; keeps the expanded state and runs the expand /
// collapse hooks. No view of this app shows expandable cards.
package com.mindorks.placeholderview;

import android.view.View;

public abstract class ExpandableViewBinder<T, V extends View> extends ViewBinder<T, V> {
    private boolean mExpanded;

    public ExpandableViewBinder(T resolver, int layoutId, boolean nullable, boolean isParent,
                                boolean isSingleCollapse) {
        // isParent and isSingleCollapse are ignored in this stub, unlike PlaceHolderView, which
        // keeps them for parent and single-collapse handling.
        super(resolver, layoutId, nullable);
    }

    protected boolean isExpanded() {
        return mExpanded;
    }

    protected void expand() {
        mExpanded = true;
        bindExpand(getResolver());
    }

    protected void collapse() {
        mExpanded = false;
        bindCollapse(getResolver());
    }

    protected abstract void bindExpand(T resolver);

    protected abstract void bindCollapse(T resolver);

    protected abstract void bindToggle(T resolver, V itemView);

    protected abstract void bindParentPosition(int position);

    protected abstract void bindChildPosition(int position);

    protected abstract void bindAnimation(int deviceWidth, int deviceHeight, View view);
}
