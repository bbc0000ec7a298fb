package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.view.View;

final class ShowMenuClickListener implements View.OnClickListener {

	ShowMenuClickListener(BaseScreen baseScreen) {
		this.screen = baseScreen;
	}

	@Override
	public final void onClick(View v) {
		// Shows a list dialog whose choice is handled by TextSourceClickListener. The screen's
		// context must be an Editor.
		AlertDialog.Builder builder = new AlertDialog.Builder(screen.context);
		builder.setTitle(R.string.menu_more);
		builder.setItems(R.array.textMenuItems, new TextSourceClickListener(this));
		((Editor) screen.context).showDialog(builder.create());
	}

	final BaseScreen screen;
}
