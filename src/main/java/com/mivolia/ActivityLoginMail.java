package com.mivolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mivolia.core.AppSettings;

/**
 * Log-in with an e-mail address: a valid address becomes the logged-in mail, which brings back the
 * profile stored under it, and the app restarts.
 */
public class ActivityLoginMail extends DialogActivity {
	private EditText mailEdit;

	public static void start(Context context) {
		context.startActivity(new Intent(context, ActivityLoginMail.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_mail);
		mailEdit = findViewById(R.id.edit_mail);
		findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mail = mailEdit.getText().toString().trim();
				if (!isValidEmail(mail)) {
					showAlert(getString(R.string.title_invalid_mail), getString(R.string.msg_invalid_mail));
					return;
				}
				AppSettings.getInstance(ActivityLoginMail.this).setMailLoggedIn(mail);
				restartApp();
			}
		});
	}
}
