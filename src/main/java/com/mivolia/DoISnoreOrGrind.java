/*
 * Application object: the analytics tracker is made on first request and reused, and
 * registerDevice only sets a flag in UserSettings.
 */
package com.mivolia;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mivolia.core.UserSettings;

/**
 * The application: hands out the one analytics tracker and registers the device.
 */
public class DoISnoreOrGrind extends Application
{
    private Tracker tracker;

    /**
     * synchronized so two threads asking at once cannot each create a tracker.
     */
    public synchronized Tracker getTracker()
    {
        if (tracker == null)
        {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }

    public void registerDevice()
    {
        UserSettings.getInstance(this).setDeviceRegistered(true);
    }
}
