/*
 * Starts the app as a user would: gets the launch intent from the package manager, builds that
 * activity and idles the main looper for 1500 ms. It then builds whichever activity was started
 * next and prints its simple name and every visible, non-empty text in its view tree.
 */
package com.mivolia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test: surefire runs it only when named, see README). Android here is
 * Robolectric: it creates the application, starts the manifest's launcher activity, lets the splash
 * wait pass, follows the activity it opens and prints that activity's name and the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded from the intent's component name, so the launcher activity comes
		// from the manifest rather than a fixed class.
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// 1500 ms covers the splash wait, which the splash test places after 1400 ms and by 1500
		// ms.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

		// If the splash started nothing, this is null and the next line fails with a
		// NullPointerException.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Opened " + opened.getClass().getSimpleName());
		printTexts(opened.getWindow().getDecorView());
	}

	private static void printTexts(View view)
	{
		// A view that is not visible hides its whole subtree, so the recursion stops here.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// The walk is depth-first, so texts print in layout order, each indented by two spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
