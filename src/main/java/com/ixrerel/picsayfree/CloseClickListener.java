/*
 * Turns a click into the screen's onCancel call, which is empty unless a subclass overrides it.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

	CloseClickListener(BaseScreen baseScreen) {
		this.screen = baseScreen;
	}

	@Override
	public final void onClick(View v) {
		screen.onCancel();
	}

	final BaseScreen screen;
}
