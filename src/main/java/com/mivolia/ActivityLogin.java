/*
 * Welcome screen offering Facebook, Google and email sign-up, plus email login. On creation it
 * marks the device unregistered and asks the application to register it. Facebook and Google
 * sign-ins yield a provider token that registerWithProvider sends to the account repository. On
 * success the returned tokens, expiry and user id go into AppSettings and the app restarts. On
 * failure the stored email is cleared and a toast shown. Activity results go through the Facebook
 * CallbackManager, and the Google result is picked out by its request code. Button presses and
 * successes send analytics events.
 */
package com.mivolia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivolia.Remote.AccountCallbacks;
import com.mivolia.Remote.AccountRepository;
import com.mivolia.Remote.model.DataRequest;
import com.mivolia.Remote.model.ExternalLoginRequest;
import com.mivolia.Remote.model.RegisterExternalResponse;
import com.mivolia.core.AppSettings;
import com.mivolia.core.ToastUtil;
import com.mivolia.core.UserSettings;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends DialogActivity {
	private static Tracker tracker;
	/**
	 * Request code 0 tags the Google sign-in result so onActivityResult can pick it out.
	 */
	private int REQUEST_GOOGLE_SIGN_IN=0;
	GoogleSignInClient googleSignInClient;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		ButterKnife.bind(this);
		userPrefs = AppSettings.getInstance(this);
		UserSettings.getInstance(getApplicationContext()).setDeviceRegistered(false);

		DoISnoreOrGrind app = (DoISnoreOrGrind) getApplication();
		app.registerDevice();
		tracker = app.getTracker();
		tracker.setScreenName("WelcomeViewController");

		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		LoginButton loginButton = findViewById(R.id.button_login_facebook);
		loginButton.setReadPermissions("email");
		callbackManager = CallbackManager.Factory.create();
		// This LoginManager callback only logs; registration happens in the LoginButton callback
		// below.
		LoginManager.getInstance()
				.registerCallback(callbackManager, new FacebookCallback() {
					@Override
					public void onSuccess(Object o) {
						handleSuccess((LoginResult) o);
					}

					public void handleSuccess(LoginResult loginResult) {

						Log.i("Success", "Success");
					}

					@Override
					public void onCancel() {
						Log.i("Cancel", "Cancel");
					}

					@Override
					public void onError(FacebookException e) {
						Log.i("Error", "Error");
					}
				});


		loginButton.registerCallback(callbackManager, new FacebookCallback() {
			@Override
			public void onSuccess(Object o) {
				handleSuccess((LoginResult) o);
			}

			public void handleSuccess(LoginResult loginResult) {
				trackEvent("Onboarding", "FaceBook Signup Success", "Button Press");

				// The email arrives asynchronously. Registration starts only inside handleProfile,
				// and the app restarts once it succeeds.
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (jsonObject, response) ->  {
					handleProfile(loginResult, jsonObject, response);
				});

				Bundle parameters = new Bundle();
				parameters.putString("fields", "email");
				request.setParameters(parameters);
				request.executeAsync();

				Log.i("Success", "b");

			}

			private void handleProfile(LoginResult loginResult, final JSONObject jsonObject, final GraphResponse response) {
				Log.v("LoginActivity", response.toString());
				// A failed request hands no object: nothing is registered, as without an email.
				if (jsonObject == null) return;

				try {
					// Throws JSONException when the response has no email field, which lands in
					// the catch and skips registration.
					final String email = jsonObject.getString("email");
					Log.d("email", email);
					userPrefs.setMailLoggedIn(email);

					// The app restarts from the registration callback, once the tokens are stored.
					registerWithProvider(loginResult.getAccessToken().getToken(), getString(R.string.login_provider_facebook));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCancel() {
				Log.i("Cancel", "b");

			}

			@Override
			public void onError(FacebookException e) {
				Log.i("Err", e.toString() + " " + e.getMessage());
			}
		});

		// Requesting the ID token is what makes account.getIdToken() return a value later in
		// handleGoogleSignInResult.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
				.requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", false)
				.build();

		googleSignInClient = GoogleSignIn.getClient(this, gso);
	}

	@OnClick
	public void buttonClick(final View view) {
		switch (view.getId()) {

			// Only tracks the press, because the LoginButton itself runs the Facebook login.
			case R.id.button_login_facebook: {
				trackEvent("Onboarding", "Continue with FaceBook", "Button Press");
				break;
			}
			case R.id.button_login_email: {
				trackEvent("Onboarding", "Sign Up with Email", "Button Press");
				ActivityRegisterMail.start(this);
				break;
			}
			case R.id.button_login_google: {
				startGoogleSignIn();
				trackEvent("Onboarding", "Continue with Google", "Button Press");
				break;
			}
			case R.id.text_login_button: {

				ActivityLoginMail.start(this);
				break;
			}
		}
	}

	AppSettings userPrefs;

	CallbackManager callbackManager;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
			// Nested inside the callbackManager check, so it relies on onCreate having built the
			// manager; request code 0 marks the result of startGoogleSignIn.
			if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				handleGoogleSignInResult(task);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	private void registerWithProvider(String token, final String provider) {
		// Stays empty if the package lookup fails, and is otherwise built from the installed
		// versionName.
		String userAgent = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			userAgent = "Sleep.ai/" + version + " CFNetwork/808.2.16 Darwin/16.4.0";

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ExternalLoginRequest request = new ExternalLoginRequest(provider, token);
		DataRequest<ExternalLoginRequest> dataRequest = new DataRequest<>(request);

		AccountRepository.getInstance().registerExternal(userAgent, dataRequest, new AccountCallbacks.RegisterExternalCallback() {
			@Override
			public void onSuccess(RegisterExternalResponse response) {
				// Stores the access token, refresh token, expiry and user id before restartApp, so
				// they are already saved when it runs.
				AppSettings.getInstance(ActivityLogin.this).setAccessToken(response.getResult().getAccessToken());
				AppSettings.getInstance(ActivityLogin.this).setRefreshToken(response.getResult().getRefreshToken());
				AppSettings.getInstance(ActivityLogin.this).setRefreshTokenExpire(computeExpiryMillis(response.getResult().getExpiresIn()));
				AppSettings.getInstance(ActivityLogin.this).setUserId(response.getResult().getUserId());

				trackEvent("Onboarding", provider + " Registration Success", "Button Press");
				restartApp();
			}

			@Override
			public void onFailure() {
				// Not registered: the mail is not kept as logged in and the screen stays.
				userPrefs.setMailLoggedIn("");
				ToastUtil.showLong(ActivityLogin.this, R.string.msg_unknown_error_try_again);
			}
		});
	}

	/**
	 * Adds the lifetime to the current time and returns epoch milliseconds, e.g. 3600 gives now
	 * plus 3,600,000 ms.
	 */
	private long computeExpiryMillis(int expiresInSeconds) {

		final Calendar calendar = Calendar.getInstance(Locale.US);
		calendar.add(Calendar.SECOND, expiresInSeconds);
		return calendar.getTimeInMillis();
	}

	public void trackEvent(String category, String label, String action) {

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());

	}

	private void startGoogleSignIn() {
		// Clears the previously signed-in account first, so the sign-in picker is offered again
		// rather than reusing that account.
		googleSignInClient.signOut();
		Intent signInIntent = googleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
	}

	private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {


			// Throws ApiException when sign-in failed or was cancelled, which is logged below
			// without registering.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);

			if (account != null) {
				registerWithProvider(account.getIdToken(), getString(R.string.login_provider_google));
				trackEvent("Onboarding", "Google Signup Success", "Button Press");
				// Stored after the registration request is sent; that request's failure callback
				// resets it to an empty string.
				userPrefs.setMailLoggedIn(account.getEmail());
			}
		} catch (ApiException e) {
			Log.d("Google exception", e.getCause() + " " + e.toString() + e.getLocalizedMessage());
		}
	}

}
