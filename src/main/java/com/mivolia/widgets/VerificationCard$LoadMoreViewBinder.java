/*
 * Adds an empty bindLoadMore hook to the plain VerificationCard binder and keeps that binder's
 * layout, view binding and callbacks.
 */
package com.mivolia.widgets;

import com.mindorks.placeholderview.annotations.Keep;

@Keep
public class VerificationCard$LoadMoreViewBinder
 extends VerificationCard$ViewBinder
{
    public VerificationCard$LoadMoreViewBinder(VerificationCard resolver)
    {
        super(resolver);
    }

    public void bindLoadMore(VerificationCard resolver)
    {
    }
}
