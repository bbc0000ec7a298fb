/*
 * When the dialog it is attached to is dismissed, saves the check box state to the default shared
 * preferences under pref_confirmdelete.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

final class ConfirmDeleteDismissListener implements OnDismissListener {

	ConfirmDeleteDismissListener(PicSay picSay, CheckBox checkBox) {
		this.picSay = picSay;
		this.confirmBox = checkBox;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		SharedPreferences.Editor config = PreferenceManager.getDefaultSharedPreferences(picSay.getApplicationContext()).edit();
		// The value is inverted: a checked box stores false, turning the confirmation off.
		config.putBoolean("pref_confirmdelete", !confirmBox.isChecked());
		config.commit();
	}

	final CheckBox confirmBox;
	final PicSay picSay;
}
