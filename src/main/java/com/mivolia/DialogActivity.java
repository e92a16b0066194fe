/*
 * Shared helpers for activities built on AppCompatActivity. restartApp closes the activities of
 * this task affinity and opens MainActivity again, isValidEmail checks text against the platform
 * email pattern, and showAlert shows a dialog whose only button dismisses it.
 */
package com.mivolia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;

public class DialogActivity extends AppCompatActivity
{
    public void restartApp()
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // finishAffinity runs before startActivity, so the screens below this one are closed
        // before the new MainActivity opens.
        this.finishAffinity();
        startActivity(intent);
    }

    public boolean isValidEmail(CharSequence target)
    {
        // Null and empty text both return false without running the pattern.
        if (TextUtils.isEmpty(target))
        {
            return false;
        } else
        {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public void showAlert(String title, String message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(DialogActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.sb_ok),
                (DialogInterface dialog, int which) -> dialog.dismiss());
        alertDialog.show();
    }
}
