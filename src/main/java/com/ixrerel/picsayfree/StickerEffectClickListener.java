/*
 * Item click listener that makes an effects-list row the editor's current operation. It acts only
 * while the editor has an overlay view. It then detaches itself when the source is a ListView,
 * closes panel 1 and installs the effect that EffectRegistry creates for the row id. A source that
 * is not a ListView keeps the listener, so later clicks there still reach it.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;

import com.ixrerel.effects.EffectRegistry;

/**
 * Item selection listener for editor operations
 */
final class StickerEffectClickListener implements AdapterView.OnItemClickListener
{
	final Editor editor;
	
	StickerEffectClickListener(Editor _editor)
	{
		editor = _editor;
	}
	
	public final void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		// Clicks are ignored while there is no overlay view.
		if (editor.overlayView == null)
			return;
		
		//
		// Detach the listener from the list so the click is handled once.
		//
		if (adapterView instanceof android.widget.ListView)
			((android.widget.ListView)adapterView).setOnItemClickListener(null);

		// closePanel runs before the new operation is set on the editor view.
		editor.closePanel(1, false);

		// The row id is narrowed to int and used as the effect type.
		editor.editorView.setOperation(EffectRegistry.createEffect((int)id), false);
	}
}
