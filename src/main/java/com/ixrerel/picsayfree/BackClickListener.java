/*
 * Turns a click into command 0 with no parameter on its screen, which hides the keyboard and
 * reports to the Editor.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class BackClickListener implements View.OnClickListener {

	BackClickListener(BaseScreen baseScreen) {
		this.screen = baseScreen;
	}

	@Override
	public final void onClick(View v) {
		screen.postCommand(0, null);
	}

	final BaseScreen screen;
}
