/*
 * Handles colour-picker results for a BrushTool. Command -1 carries an Integer colour that becomes
 * the brush colour and is shown on the picker's button. Any other non-zero command is ignored, and
 * every call ends by hiding the editor overlay.
 */
package com.ixrerel.effects;

import com.ixrerel.picsayfree.CommandListener;
import com.ixrerel.picsayfree.PhotoEditorView;
import com.ixrerel.picsayfree.R;
import com.ixrerel.ui.BarButton;
import com.ixrerel.ui.ColorButton;

final class ColorChangeListener implements CommandListener {
	final BrushTool owner;
	
	ColorChangeListener(BrushTool owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onCommand(int command, Object argument) {
		if (command != 0) {
			int new_color = (Integer)argument;
			BarButton colorButton = (BarButton)owner.view.findViewById(R.id.menu_toggle_colorpicker);
			switch (command) {
			case -1:
				owner.setBrushColor(new_color);
				((ColorButton)colorButton).setColor(new_color);
				colorButton.selectDrawable(0, true, 250);
				break;
			default:
				break;
			}
		}
		((PhotoEditorView)owner.view).hideOverlay(true);
	}
	
}
