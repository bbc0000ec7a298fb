/*
 * Dialog cancel callback that reports request code 100 with a canceled result to
 * MainApp.handleActivityResult for the stored activity.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
	final Activity activity;
	CancelListener(Activity activity) {
		this.activity = activity;
	}
	@Override
	public final void onCancel(DialogInterface dialog) {
		MainApp.handleActivityResult(activity, 100, Activity.RESULT_CANCELED);
	}
}
