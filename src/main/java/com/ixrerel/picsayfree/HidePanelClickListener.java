/*
 * Hides the editor's overlay when clicked, but only while the filter panel is visible; in any
 * other state the click does nothing.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class HidePanelClickListener implements android.view.View.OnClickListener
{
	final Editor editor;
	
	HidePanelClickListener(Editor _editor)
	{
		editor = _editor;
	}
	
	@Override
	public final void onClick(View v) {
		View filterPanel = editor.findViewById(R.id.filter_panel);
		if (filterPanel.getVisibility() == View.VISIBLE)
			editor.setOverlayVisible(false);
	}
}
