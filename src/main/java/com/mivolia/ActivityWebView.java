/*
 * Builds its WebView in code and loads one of two bundled privacy pages through asset file URLs.
 * createIntent sets no extra, so the general page is shown unless a caller adds the flag.
 */
package com.mivolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the privacy page shipped in the assets; the boolean extra "usa" picks the US one.
 */
public class ActivityWebView extends NonRootActivity
{
    public static Intent createIntent(Context context)
    {
        return new Intent(context, ActivityWebView.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_privacy_policy);

        WebView webView = new WebView(this);
        setupContentView(webView);
        // A missing extra reads as false.
        boolean usa = getIntent().getBooleanExtra("usa", false);
        webView.loadUrl(usa ? "file:///android_asset/privacy/privacy_policy_usa.html"
                : "file:///android_asset/privacy/privacy_policy.html");
    }
}
