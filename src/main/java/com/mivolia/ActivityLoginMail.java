/*
 * Reuses the sign-up screen's whole flow: the constructor only swaps the layout and button ids
 * that ActivityRegisterMail.onCreate reads, and constructors run before onCreate.
 */
package com.mivolia;

import android.content.Context;
import android.content.Intent;

/**
 * Log-in with an e-mail address: a valid address becomes the logged-in mail, which brings back the
 * profile stored under it, and the app restarts.
 */
public class ActivityLoginMail extends ActivityRegisterMail {
	public ActivityLoginMail() {
		layoutId = R.layout.activity_login_mail;
		buttonId = R.id.button_login;
	}

	public static void start(Context context) {
		context.startActivity(new Intent(context, ActivityLoginMail.class));
	}
}
