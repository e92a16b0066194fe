/*
 * Single-fragment activity that hosts WearableSettingsFragment under the anti-snore wearable
 * title. When wearableState is -1 it shows a menu whose settings item opens another activity by
 * class name. Backing out while it is the task root starts MainActivity.
 */
package com.mivolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.mivolia.fragments.WearableSettingsFragment;

public class ActivityConnectWearable extends ActivityWithOneFragment {

	public static Intent createIntent(Context context) {
		return createIntent(context, ActivityConnectWearable.class, context.getString(R.string.text_anti_snore_wearable),
				WearableSettingsFragment.class.getName(), new Bundle());
	}

	public static void start(Context context) {
		context.startActivity(createIntent(context));
	}

	/**
	 * Static, so one value is shared by every instance; this class never assigns it and only reads
	 * it, where -1 enables the menu and its settings action.
	 */
	public static long wearableState;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed has already run, and a root activity leaves nothing beneath it in
		// the task, so MainActivity is started.
		if (isTaskRoot()) {
			MainActivity.start(this);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (wearableState == -1)
			getMenuInflater().inflate(R.menu.bluetooth_menu_list, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		// Any other item, or any item while the state is not -1, goes to the superclass's
		// onOptionsItemSelected.
		if (wearableState == -1 && item.getItemId() == R.id.action_settings) {
			Intent intent = new Intent();
			intent.setClassName(ActivityConnectWearable.this, "com.ai.sleep.sleepai.ActivityAntiSnoreBuddySettings");
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
