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
		// Does nothing when no image is loaded; otherwise opens the editor on that image's URI.
		Uri imageUri = FrameManager.getRecentUri();
		if (imageUri != null) {
			Intent intent = new Intent(
					"ixrerel.intent.action.OPEN", imageUri,
					picSay, Editor.class);
			picSay.startActivity(intent);
		}
	}

	final PicSay picSay;
}
