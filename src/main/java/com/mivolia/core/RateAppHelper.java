/*
 * Opens the app's store listing with a VIEW intent on the store scheme, and when no installed app
 * resolves it, swaps in the web listing for a browser. rateApp is the Activity entry to the same
 * call.
 */
package com.mivolia.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the app's page in the store, or its web address when no store app answers.
 */
public class RateAppHelper
{
    public static void rateApp(Activity activity)
    {
        openStorePage(activity);
    }

    public static void openStorePage(Context context)
    {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity))
        {
            // Starting an activity from a non-Activity context needs NEW_TASK, or startActivity
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        context.startActivity(intent);
    }
}
