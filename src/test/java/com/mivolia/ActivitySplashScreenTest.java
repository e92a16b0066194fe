/*
 * Robolectric tests of the launcher splash. It waits before opening login or the main screen, and
 * a tap on its root skips the wait. A deep link with a patient code fills the dentist settings,
 * which the main screen then announces in a dialog once. setUp clears the settings singletons and
 * marks the first run as done through MainScreen.prepare, then keeps the fresh AppSettings for the
 * asserts. launch builds the splash from a main intent carrying the optional link, and opened
 * reads the next activity the splash started.
 */
package com.mivolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;

import com.mivolia.core.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

/** J1 and J2: the launcher's wait, where it leads, and the dentist deep link. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashScreenTest
{
	private AppSettings settings;

	@Before
	public void setUp()
	{
		MainScreen.prepare();
		settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	private static ActivitySplashScreen launch(Uri link)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).setData(link);
		return Robolectric.buildActivity(ActivitySplashScreen.class, intent).setup().get();
	}

	private static String opened(ActivitySplashScreen splash)
	{
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Returns null when nothing has been started yet, so a test can assert that the wait has
		// not ended.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void waitLeadsToLoginOrMainAndLogoTapSkipsIt()
	{
		// System.err is swapped for a buffer during the plain start so the test can prove nothing
		// was printed. The finally block restores it even if an assert fails.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed));
		ActivitySplashScreen splash;
		try
		{
			splash = launch(null);
			// At 1400 ms nothing has opened, and after another 100 ms something has, so the wait
			// ends after 1400 ms and by 1500 ms.
			shadowOf(getMainLooper()).idleFor(1400, TimeUnit.MILLISECONDS);
			assertNull(opened(splash));
			shadowOf(getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		}
		finally
		{
			System.setErr(err);
		}
		// No mail is logged in yet, so the wait leads to login.
		assertEquals(ActivityLogin.class.getName(), opened(splash));
		// a plain start (no link) prints no stack trace
		assertEquals("", printed.toString());

		// Android signs every installed package; this one's certificate is not on the debug list.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("3082")};
		// With a mail logged in, a click on the root view opens the main activity at once, without
		// idling the looper.
		settings.setMailLoggedIn("me@example.com");
		splash = launch(null);
		splash.findViewById(R.id.root).performClick();
		assertEquals(MainActivity.class.getName(), opened(splash));
	}

	@Test
	public void dentistLinkIsStoredAndAnnouncedOnce()
	{
		settings.setMailLoggedIn("me@example.com");
		launch(Uri.parse("mivolia://open?patient_code=12345A_67890b&dentist_name=Dr%20Smile"));
		// The link is handled through the main looper, so the looper is idled before the code, the
		// name and the share flag are read. The name arrives URL-decoded.
		shadowOf(getMainLooper()).idle();
		assertEquals("12345A_67890b", settings.getDentistCode());
		assertEquals("Dr Smile", settings.getDentistName());
		assertTrue(settings.isShareWithDentist());

		// The main screen shows the share dialog on its first start after the link.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.get().getString(R.string.share_with_dentist_title), shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
		// Pausing and resuming after the dismissal shows no new dialog, so the announcement
		// appears only once.
		main.pause().resume();
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void malformedPatientCodeStoresNothing()
	{
		// This code has four digits before the letter, one fewer than the accepted code above, so
		// nothing is stored: sharing stays off and the name stays null.
		launch(Uri.parse("mivolia://open?patient_code=1234A_67890b&dentist_name=Dr%20Smile"));
		shadowOf(getMainLooper()).idle();
		assertFalse(settings.isShareWithDentist());
		assertNull(settings.getDentistName());
	}
}
