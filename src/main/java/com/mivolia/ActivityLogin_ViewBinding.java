/*
 * Binds an ActivityLogin's four login views, found inside the given source view, to one click
 * handler, and drops every reference on unbind. Construction must happen after the layout is
 * inflated, because findRequiredView throws when an id is absent; unbind may be called only once.
 */
package com.mivolia;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Sends clicks on the four login buttons to target.buttonClick. That method receives the clicked
 * view and tells the buttons apart by its id.
 */
public class ActivityLogin_ViewBinding implements Unbinder {
    private ActivityLogin target;

    /**
     * The button views are kept only so unbind can drop the references.
     */
    private View buttonLoginFacebook;
    private View buttonLoginEmail;
    private View buttonLoginGoogle;
    private View textLoginButton;

    public ActivityLogin_ViewBinding(final ActivityLogin target, View source) {
        this.target = target;

        // The last argument only names this binding in the exception thrown when the view is
        // missing.
        buttonLoginFacebook = Utils.findRequiredView(source, R.id.button_login_facebook, "method 'buttonClick'");
        // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double
        // tap calls buttonClick once.
        buttonLoginFacebook.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.buttonClick(v);
            }
        });
        buttonLoginEmail = Utils.findRequiredView(source, R.id.button_login_email, "method 'buttonClick'");
        buttonLoginEmail.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.buttonClick(v);
            }
        });
        buttonLoginGoogle = Utils.findRequiredView(source, R.id.button_login_google, "method 'buttonClick'");
        buttonLoginGoogle.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.buttonClick(v);
            }
        });
        // Though a text view, it is wired exactly like the three buttons.
        textLoginButton = Utils.findRequiredView(source, R.id.text_login_button, "method 'buttonClick'");
        textLoginButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.buttonClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        // A second call throws, because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        buttonLoginFacebook = null;
        buttonLoginEmail = null;
        buttonLoginGoogle = null;
        textLoginButton = null;
    }
}
