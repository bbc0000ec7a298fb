/*
 * Closes the editor's panel on click, whichever view was pressed.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class ClosePanelClickListener implements android.view.View.OnClickListener
{
	final Editor editor;
	
	ClosePanelClickListener(Editor _editor)
	{
		editor = _editor;
	}
	
	@Override
	public final void onClick(View v) {
		// Same closePanel call as StickerEffectClickListener, but passes true instead of false.
		editor.closePanel(1, true);
	}
}
