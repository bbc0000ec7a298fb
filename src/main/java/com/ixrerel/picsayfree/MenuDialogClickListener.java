/*
 * Replays a dialog choice as an options-menu selection in group 900, with item id 900 plus the
 * Editor.toolModes entry at the chosen position; for example a mode of 3 gives id 903.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;

final class MenuDialogClickListener implements android.content.DialogInterface.OnClickListener
{
	final Editor editor;
	
	MenuDialogClickListener(Editor _editor)
	{
		editor = _editor;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		editor.pendingMenuGroup = 900;
		int itemId = 900 + Editor.toolModes[which];
		editor.onOptionsItemSelected(new StubMenuItem(900, itemId));
	}
}
