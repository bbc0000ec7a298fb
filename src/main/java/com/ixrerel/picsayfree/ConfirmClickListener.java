/*
 * Dialog button callback that reports request code 100 with an OK result to
 * MainApp.handleActivityResult for the stored activity, whichever button fired.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final Activity activity;
	ConfirmClickListener(Activity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		MainApp.handleActivityResult(activity, 100, Activity.RESULT_OK);
	}
}
