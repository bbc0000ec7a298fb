/*
 * Click handler that closes the activity's dialog with id 5 and then launches the stored intent
 * for a result with request code 100.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class DismissAndStartListener implements View.OnClickListener {
	final Activity activity;
	final Intent intent;
	final int dismissId;
	DismissAndStartListener(Activity activity, Intent intent) {
		this.activity = activity;
		this.dismissId = 5;
		this.intent = intent;
	}
	@Override
	public final void onClick(View v) {
		activity.dismissDialog(dismissId);
		activity.startActivityForResult(intent, 100);
	}
}
