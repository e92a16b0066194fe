/*
 * Exercises the login screen's e-mail screens and its Google and Facebook sign-ins. An in-process
 * HTTP server answers the account registration endpoint with fixed tokens and records each
 * request's JSON. AccountRepository is pointed at the server through a system property set before
 * the login activity is built. Test sign-in accounts on GoogleSignIn and LoginManager decide
 * whether a sign-in succeeds and are cleared after each test. After each action the main looper is
 * idled, and a poll waits for work done off the main thread.
 */
package com.mivolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.mivolia.Remote.AccountRepository;
import com.mivolia.core.AppSettings;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J3 sign-up / log-in with e-mail, J4 Facebook / Google sign-in registered with the account server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    private HttpServer server;
    /**
     * Copy-on-write because the server's handler thread adds requests while the test thread reads
     * them.
     */
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private ActivityLogin login;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below when the base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/account/register-external", exchange -> {
            try {
                // Keeps each posted body as JSON so the test can check provider and token later; a
                // parse failure is rethrown unchecked.
                requests.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Fixed answer: access and refresh tokens, a lifetime of 3600 seconds and a user id.
            byte[] body = ("{\"result\":{\"accessToken\":\"access-1\",\"refreshToken\":\"refresh-1\","
                    + "\"expiresIn\":3600,\"userId\":\"user-7\"}}").getBytes(StandardCharsets.UTF_8);
            // The response length must be given before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base URL ends with a slash so paths such as account/register-external are joined
        // onto it.
        System.setProperty(AccountRepository.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        MainScreen.reset();
        // Built only after the property is set, so the screen talks to this server.
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clears the server, the property and both test accounts so the next test starts signed
        // out.
        server.stop(0);
        System.clearProperty(AccountRepository.BASE_URL_PROPERTY);
        GoogleSignIn.signInTestAccount(null, null);
        LoginManager.signInTestAccount(null, null);
    }

    /**
     * Clicks, then idles the main looper so work the click posted runs before the next check.
     */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the class name of the next started activity, or null when none was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void mailScreensRefuseAnInvalidAddressAndLogInAValidOne() {
        // Each row pairs the login screen button that opens a mail screen with that screen's
        // submit button, in the order of types below.
        int[][] screens = {{R.id.button_login_email, R.id.button_register}, {R.id.text_login_button, R.id.button_login}};
        Class<?>[] types = {ActivityRegisterMail.class, ActivityLoginMail.class};
        for (int i = 0; i < 2; i++) {
            click(login, screens[i][0]);
            Intent next = shadowOf(login).getNextStartedActivity();
            assertEquals(types[i].getName(), next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(types[i].asSubclass(Activity.class), next).setup().get();
            AppSettings settings = AppSettings.getInstance(screen);
            // Starts each screen from an empty stored mail so the checks below see only this
            // round's change.
            settings.setMailLoggedIn("");

            ((EditText) screen.findViewById(R.id.edit_mail)).setText("not an address");
            click(screen, screens[i][1]);
            // An invalid address opens an alert dialog, stores no mail and starts nothing.
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals("", settings.getMailLoggedIn());
            assertNull(started(screen));

            ((EditText) screen.findViewById(R.id.edit_mail)).setText("ann" + i + "@example.com");
            click(screen, screens[i][1]);
            assertEquals("ann" + i + "@example.com", settings.getMailLoggedIn());
            assertEquals(MainActivity.class.getName(), started(screen));
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * Checks one completed registration: request fields sent to the server, tokens, user id,
     * expiry and mail stored, and the restart into MainActivity.
     */
    private void assertRegistered(String provider, String token, String mail) throws Exception {
        AppSettings settings = AppSettings.getInstance(login);
        long before = System.currentTimeMillis();
        // The app restarts only once the registration has stored the tokens.
        MainScreen.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("access-1", settings.getString("ACCESS_TOKEN", ""));
        // The first request recorded by the server carries provider and token inside its "data"
        // object.
        JSONObject data = requests.get(0).getJSONObject("data");
        assertEquals(provider, data.getString("provider"));
        assertEquals(token, data.getString("token"));
        assertEquals("refresh-1", settings.getString("REFRESH_TOKEN", ""));
        assertEquals("user-7", settings.getUserId());
        long expiry = settings.getLong("REFRESH_TOKEN_EXPIRE", 0);
        // The expiry is stored in ms as now + 3600 s * 1000 = now + 3600000; the bounds allow one
        // second of slack before the wait and end at the current time.
        assertTrue(expiry >= before + 3600000L - 1000 && expiry <= System.currentTimeMillis() + 3600000L);
        assertEquals(mail, settings.getMailLoggedIn());
        assertEquals(MainActivity.class.getName(), started(login));
    }

    @Test
    public void googleAccountIsRegisteredAndTheAppRestarts() throws Exception {
        // Signed out: the sign-in ends in ApiException and nothing happens.
        click(login, R.id.button_login_google);
        Intent signIn = shadowOf(login).getNextStartedActivity();
        // A cancelled result, fed back with the sign-in intent as its data, must start nothing and
        // store no mail.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, signIn);
        assertNull(started(login));
        assertEquals("", AppSettings.getInstance(login).getMailLoggedIn());

        // With a test account set, the same flow now returns an id token and a mail.
        GoogleSignIn.signInTestAccount("google-id-token", "ann@gmail.com");
        click(login, R.id.button_login_google);
        signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
        assertRegistered(login.getString(R.string.login_provider_google), "google-id-token", "ann@gmail.com");
    }

    @Test
    public void facebookAccountIsRegisteredAndTheAppRestarts() throws Exception {
        click(login, R.id.button_login_facebook);
        // With no Facebook test account the click starts nothing.
        assertNull(started(login));

        LoginManager.signInTestAccount("fb-token", "ann@facebook.com");
        click(login, R.id.button_login_facebook);
        assertRegistered(login.getString(R.string.login_provider_facebook), "fb-token", "ann@facebook.com");
    }

    @Test
    public void failedProfileOrRegistrationKeepsTheLoginScreen() {
        // The profile request fails (here on an expired token): nothing happens.
        AccessToken.setCurrentAccessToken(new AccessToken("old", "ann@facebook.com", List.of("email"), 0));
        login.onActivityResult(64206, Activity.RESULT_OK, null); // the Facebook log-in's answer
        shadowOf(getMainLooper()).idle();
        assertNull(started(login));

        // The account server can't be reached: the user is told and stays logged out.
        System.setProperty(AccountRepository.BASE_URL_PROPERTY, "http://127.0.0.1:1/");
        LoginManager.signInTestAccount("fb-token", "ann@facebook.com");
        click(login, R.id.button_login_facebook);
        // Checked both before and after the toast appears, so the screen never moves on even once
        // the failure is reported.
        assertNull(started(login));
        MainScreen.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertNull(started(login));
        assertEquals("", AppSettings.getInstance(login).getMailLoggedIn());
    }
}
