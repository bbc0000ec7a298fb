/*
 * Dialog button callback that reports request code 100 as canceled to MainApp.handleActivityResult
 * for the stored activity, whichever button was pressed.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final Activity activity;
	DismissClickListener(Activity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainApp.handleActivityResult(activity, 100, Activity.RESULT_CANCELED);
	}
}
