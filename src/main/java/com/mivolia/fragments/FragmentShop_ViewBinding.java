/*
 * Connects FragmentShop to its layout. The constructor looks up three required views and assigns
 * them to the target's fields, then routes debounced clicks on button_visit_shop to visitShop.
 * unbind reverses this exactly once, clearing the fields and removing the listener.
 */
package com.mivolia.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivolia.R;

public class FragmentShop_ViewBinding implements Unbinder {
    /**
     * Held until unbind; null marks that the bindings are already cleared.
     */
    private FragmentShop target;

    /**
     * Kept so that unbind can remove the click listener it installed.
     */
    private View visitShopButton;

    public FragmentShop_ViewBinding(FragmentShop target, View source) {
        this.target = target;

        View view;
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
        target.mShopTitle = Utils.findRequiredViewAsType(source, R.id.shop_title, "field 'mShopTitle'", TextView.class);
        target.mTextShopExp = Utils.findRequiredViewAsType(source, R.id.text_shop_exp, "field 'mTextShopExp'", TextView.class);

        view = Utils.findRequiredView(source, R.id.button_visit_shop, "method 'visitShop'");
        visitShopButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.visitShop();
            }
        });
    }
    @Override
    public void unbind() {
        FragmentShop target = this.target;
        // A second unbind fails loudly instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
        target.mShopTitle = null;
        target.mTextShopExp = null;

        visitShopButton.setOnClickListener(null);
        visitShopButton = null;
    }

}
