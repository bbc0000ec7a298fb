/*
 * Opens a color picker overlay on the photo editor when the mark effect's color button is tapped.
 * The picker starts at the current opaque brush color and reports the chosen color through the
 * effect's colorListener.
 */
package com.ixrerel.effects;

import android.view.View;

import com.ixrerel.picsayfree.ColorPicker;
import com.ixrerel.picsayfree.PhotoEditorView;

final class ColorMarkClickListener implements View.OnClickListener {
	
	final ColorMarkEffect parent;

	ColorMarkClickListener(ColorMarkEffect parent) {
		this.parent = parent;
	}

	
	@Override
	public final void onClick(View view) {
	    final PhotoEditorView editorView = (PhotoEditorView) parent.view;
	    // Does nothing while any overlay is already showing, so repeated taps never stack pickers.
	    if (!editorView.hasOverlay()) {
	        ColorPicker colorPicker = new ColorPicker(editorView.getContext());
	        colorPicker.setListener(parent.colorListener);
	        colorPicker.configure(1, parent.getBrushColor());
	        editorView.showOverlay(colorPicker);
	    }
	}
}
