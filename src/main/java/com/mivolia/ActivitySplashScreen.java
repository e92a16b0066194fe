/*
 * Shows a splash screen with a layered glow background, then after 1.5 seconds sends the user to
 * MainActivity when a login mail is stored, or to ActivityLogin otherwise, clearing the task in
 * both cases. Tapping the screen can cancel that timer and open a debug menu instead. While the
 * splash is up, a Branch deep-link session is started; a clicked link carrying a valid patient
 * code stores it in AppSettings and turns dentist sharing on.
 */
package com.mivolia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.view.View;

import com.mivolia.core.AppSettings;
import com.mivolia.core.Constants;
import com.mivolia.core.DebugMenu;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

public class ActivitySplashScreen extends Activity
{
	/**
	 * Posts startRunnable on the main thread; the same handler is used to cancel it from the tap
	 * listener and from finish.
	 */
	private final Handler handler = new Handler();
	private final Runnable startRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Skips routing when the activity is already closing.
			if (isFinishing())
				return;

			AppSettings appSettings = AppSettings.getInstance(ActivitySplashScreen.this);
			AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();

			// Both login flags also require a non-empty stored mail, so in effect the branch below
			// is chosen by that mail alone.
			boolean loggedInFacebook = !appSettings.getMailLoggedIn().equals("") && fbAccessToken != null && !fbAccessToken.isExpired();

			GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(ActivitySplashScreen.this);
			boolean loggedInGoogle = !appSettings.getMailLoggedIn().equals("") && googleSignInAccount != null;

			// Login with Facebook or has done an anonymous login, go to main
			if (loggedInFacebook || loggedInGoogle || !appSettings.getMailLoggedIn().equals(""))
			{
				Intent intent = new Intent(ActivitySplashScreen.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// finishAffinity closes this activity and the others below it in the task before
				// the target starts, so back does not return to the splash.
				finishAffinity();
				startActivity(intent);
			} else
			{
				// Clears any leftover Facebook session before showing the login screen.
				LoginManager.getInstance().logOut();

				Intent intent = new Intent(ActivitySplashScreen.this, ActivityLogin.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finishAffinity();
				startActivity(intent);
			}
		}
	};

	private final View.OnClickListener rootClickListener = new View.OnClickListener()
	{
		// Created on the first tap and reused afterwards; it stays null if DebugMenu offers none.
		private PopupMenu popupMenu;

		@Override
		public void onClick(View v)
		{
			if (popupMenu == null)
				popupMenu = DebugMenu.createDebugMenu(ActivitySplashScreen.this, findViewById(R.id.text_logo));

			if (popupMenu != null)
			{
				// Cancels the delayed start so routing waits on the menu; with no menu the start
				// runs at once.
				handler.removeCallbacks(startRunnable);
				popupMenu.show();
			} else
			{
				startRunnable.run();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Five layers: the primary color, then four radial glows drawn over it in order, with
		// later layers on top.
		LayerDrawable backgroundDrawable = new LayerDrawable(new Drawable[]
				{
						new ColorDrawable(getResources().getColor(R.color.app_primary)), BackgroundGlow.TopLeftGlow.createDrawable(),
						BackgroundGlow.TopRightGlow.createDrawable(), BackgroundGlow.BottomRightGlow.createDrawable(),
						BackgroundGlow.BottomLeftGlow.createDrawable()
				});

		getWindow().setBackgroundDrawable(backgroundDrawable);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		findViewById(R.id.root).setOnClickListener(rootClickListener);
		// Routing runs after 1500 ms unless a tap cancels it or runs it early.
		handler.postDelayed(startRunnable, 1500);
	}

	@Override
	public void onStart() {
		super.onStart();

		Branch branch = Branch.getInstance(getApplicationContext());

		branch.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error)
			{
				try
				{
					// Only a clicked Branch link is handled; if the flag is missing, getBoolean
					// throws a JSONException, which is caught and printed.
					if (error == null && Boolean.valueOf(referringParams.getBoolean("+clicked_branch_link")))
					{
						String patientCode = referringParams.optString("patient_code");

						// Same format as the dentist code setting, for example 12345A_67890b;
						// optString returns an empty string when the key is absent, and that fails
						// the match.
						if (patientCode != null && Pattern.matches("[0-9]{5}[A-Z]_[0-9]{5}[a-z]", patientCode))
						{
							AppSettings appSettings = AppSettings.getInstance(ActivitySplashScreen.this);
							appSettings.setDentistCode(patientCode);
							appSettings.setShareWithDentist(true);

							// Records that the dentist settings came from a link.
							appSettings.setInitFromDeepLink(true);

							if (referringParams.has("dentist_name"))
							{
								appSettings.setDentistName(referringParams.getString("dentist_name"));
							}
							else
							{
								// Clears any dentist name left from an earlier link.
								appSettings.setDentistName(null);
							}


						}
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

		}, this.getIntent().getData(), this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replaces the stored intent so a later onStart passes the new link's data to initSession.
		this.setIntent(intent);
	}

	@Override
	public void finish()
	{
		// Cancels the pending start so it cannot fire after finishing; the isFinishing check in
		// the runnable covers the same case.
		handler.removeCallbacks(startRunnable);
		super.finish();
	}

	private enum BackgroundGlow
	{
		/**
		 * Each glow gives its center as a fraction of width and height, its radius as a fraction
		 * of width, and an opaque color.
		 */
		TopLeftGlow(0.000f, 0.000f, 0.7625f, Color.rgb(22, 41, 58)), TopRightGlow(1.000f, 0.000f, 0.6375f, Color.rgb(51, 25, 44)), BottomRightGlow(
				1.000f, 1.000f, 0.70f, Color.rgb(29, 45, 45)), BottomLeftGlow(0.000f, 0.910f, 0.6375f, Color.rgb(38, 39, 40));

		public final float relativeX;
		public final float relativeY;

		public final float relativeRadius;
		public final int color;

		BackgroundGlow(float relativeX, float relativeY, float relativeRadius, int color)
		{
			this.relativeX = relativeX;
			this.relativeY = relativeY;
			this.relativeRadius = relativeRadius;
			this.color = color;
		}

		public Drawable createDrawable()
		{
			ShapeDrawable drawable = new ShapeDrawable(new RectShape());
			drawable.setShaderFactory(new ShapeDrawable.ShaderFactory()
			{
				@Override
				public Shader resize(int width, int height)
				{
					// Rebuilt on every resize. For TopLeftGlow on a 1080 by 1920 area, the center
					// is 0,0 and the radius is 1080 × 0.7625 = 823.5 px, fading from its color to
					// Constants.BACKGROUND_COLOR and clamped beyond that. The radius is kept at
					// least 1 because RadialGradient rejects a radius of zero, which a width of 0
					// would otherwise give.
					return new RadialGradient(relativeX * width, relativeY * height, Math.max(1.0f, width * relativeRadius),
							color, Constants.BACKGROUND_COLOR, Shader.TileMode.CLAMP);
				}
			});

			return drawable;
		}
	}
}
