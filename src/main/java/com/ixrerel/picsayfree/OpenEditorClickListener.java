package com.ixrerel.picsayfree;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenEditorClickListener implements View.OnClickListener {

	OpenEditorClickListener(PicSay picSay) {
		this.picSay = picSay;
	}

	@Override
	public final void onClick(View v) {
		// Does nothing when there is no recent session; otherwise opens the editor on its URI.
		Uri recentUri = FrameManager.getRecentUri();
		if (recentUri != null) {
			Intent intent = new Intent(
					"ixrerel.intent.action.OPEN", recentUri,
					picSay, Editor.class);
			picSay.startActivity(intent);
		}
	}

	final PicSay picSay;
}
