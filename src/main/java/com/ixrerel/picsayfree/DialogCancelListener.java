package com.ixrerel.picsayfree;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class DialogCancelListener implements OnClickListener {

	DialogCancelListener(PicSay picSay) {
		this.picSay = picSay;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		picSay.clearRecent();
	}

	final PicSay picSay;
}
