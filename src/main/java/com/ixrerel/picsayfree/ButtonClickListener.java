/*
 * Starts the system content chooser from the PicSay activity; nothing comes back here, as the pick
 * arrives later through the activity result.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;
import android.view.View;

/**
 * The main button: lets the user pick a picture. The result comes back to
 * PicSay.onActivityResult as request 1, which opens it in the editor.
 */
final class ButtonClickListener implements View.OnClickListener {

	ButtonClickListener(PicSay picSay) {
		this.picSay = picSay;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Accepts any image subtype.
		intent.setType("image/*");
		picSay.startActivityForResult(intent, 1);
	}

	final PicSay picSay;
}
