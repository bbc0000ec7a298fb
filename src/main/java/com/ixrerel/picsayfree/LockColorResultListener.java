/*
 * Receives the picker's single result. It unhooks itself, applies the Integer colour of any
 * nonzero command to the lock button reached through owner.owner, and dismisses the dialog.
 */
package com.ixrerel.picsayfree;

import android.app.Dialog;

final class LockColorResultListener implements CommandListener {

	final LockButtonClickListener owner;
	final ColorPicker dialogContent;
	final Dialog dialog;

	LockColorResultListener(LockButtonClickListener owner,
			ColorPicker dialogContent, Dialog dialog) {
		this.owner = owner;
		this.dialogContent = dialogContent;
		this.dialog = dialog;
	}

	@Override
	public final void onCommand(int command, Object data) {

		// Detaching first stops any later commands from the picker being handled.
		dialogContent.setListener(null);
		// Command 0 changes nothing. Any other command must carry an Integer colour.
		if (command != 0) {
			// A null or non-Integer data throws here, before the dismiss below runs.
			int color = (Integer) data;
			// owner.owner is the ResizeDialogBuilder whose button opened the picker.
			owner.owner.lockButton.setColor(color);
		}
		// The dialog is dismissed whatever the command.
		dialog.dismiss();
	}
}
