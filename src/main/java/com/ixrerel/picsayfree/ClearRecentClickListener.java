/*
 * Dialog button handler that clears the recent list through PicSay, whichever button index it
 * gets.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class ClearRecentClickListener implements OnClickListener {

	ClearRecentClickListener(PicSay picSay) {
		this.picSay = picSay;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		picSay.clearRecent();
	}

	final PicSay picSay;
}
