/*
 * Validates the address typed on tap, alerting and staying open when isValidEmail rejects it,
 * otherwise storing it through AppSettings before restarting the app. Subclasses set layoutId and
 * buttonId in their constructor, since onCreate reads both fields.
 */
package com.mivolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mivolia.core.AppSettings;

/**
 * Sign-up with an e-mail address: a valid address becomes the logged-in mail and the app restarts.
 * Log-in (ActivityLoginMail) is the same screen with its own layout and button.
 */
public class ActivityRegisterMail extends DialogActivity {
	protected int layoutId = R.layout.activity_register_mail;
	protected int buttonId = R.id.button_register;
	private EditText mailEdit;

	public static void start(Context context) {
		context.startActivity(new Intent(context, ActivityRegisterMail.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		mailEdit = findViewById(R.id.edit_mail);
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so spaces around a pasted address neither fail validation nor end
				// up stored.
				String mail = mailEdit.getText().toString().trim();
				if (!isValidEmail(mail)) {
					showAlert(getString(R.string.title_invalid_mail), getString(R.string.msg_invalid_mail));
					return;
				}
				AppSettings.getInstance(ActivityRegisterMail.this).setMailLoggedIn(mail);
				restartApp();
			}
		});
	}
}
