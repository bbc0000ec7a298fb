/*
 * Passes a save task's outcome to the Editor reached through the task's activity, setting the
 * result before confirmExit runs.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;

final class FinishWithResultRunnable implements Runnable
{
	final Intent resultIntent;
	final BitmapSaveTask task;
	
	FinishWithResultRunnable(BitmapSaveTask _task, Intent _resultIntent) {
		task = _task;
		resultIntent = _resultIntent;
	}
	
	/**
	 * A null intent reports RESULT_CANCELED, otherwise RESULT_OK with the scanned uri;
	 * confirmExit(false) runs in both cases.
	 */
	public final void run() {
		if (resultIntent != null)
			task.activity.editor.setResult(android.app.Activity.RESULT_OK, resultIntent);
		else
			task.activity.editor.setResult(android.app.Activity.RESULT_CANCELED);
		task.activity.editor.confirmExit(false);
	}
}
