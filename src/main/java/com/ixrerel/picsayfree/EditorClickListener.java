package com.ixrerel.picsayfree;

import android.view.View;

final class EditorClickListener implements android.view.View.OnClickListener
{
	final Editor editor;
	
	EditorClickListener(Editor _editor)
	{
		editor = _editor;
	}
	
	@Override
	public final void onClick(View v) {
		// Same panel action as EditorItemClickListener, but passes true instead of false.
		editor.onPanelAction(1, true);
	}
}
