// Stand-in for PlaceHolderView's ViewBinder (com.mindorks:placeholderview, not on Maven Central):
// base of the generated "<Card>$ViewBinder" classes. It holds the card object (the resolver), the
// card's layout id and the hooks a view calls to bind the card's views.
package com.mindorks.placeholderview;

import android.view.View;

public abstract class ViewBinder<T, V extends View> {
    private T mResolver;
    private final int mLayoutId;
    private final boolean mNullable;

    public ViewBinder(T resolver, int layoutId, boolean nullable) {
        mResolver = resolver;
        mLayoutId = layoutId;
        mNullable = nullable;
    }

    int getLayoutId() {
        return mLayoutId;
    }

    protected T getResolver() {
        return mResolver;
    }

    protected void setResolver(T resolver) {
        mResolver = resolver;
    }

    protected void setAnimationResolver(T resolver) {
        // This stand-in runs no item animations, so there is no animation resolver to keep.
    }

    protected boolean isNullable() {
        return mNullable;
    }

    protected abstract void resolveView(T resolver);

    protected abstract void recycleView();

    protected abstract void unbind();

    protected abstract void bindViews(T resolver, V itemView);

    protected abstract void bindClick(T resolver, V itemView);

    protected abstract void bindLongClick(T resolver, V itemView);

    protected abstract void bindViewPosition(T resolver, int position);
}
