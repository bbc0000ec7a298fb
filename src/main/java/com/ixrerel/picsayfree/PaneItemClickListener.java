/*
 * Routes item clicks on the action bar's pane list to the active pane's PickerState. It records
 * the chosen position and name, redraws the bar, and closes the editor's panel when an overlay is
 * open.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;

final class PaneItemClickListener implements AdapterView.OnItemClickListener {
	final ActionBar actionBar;
	PaneItemClickListener(ActionBar panel) { actionBar = panel; }
	
	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
		// An activePane below 0 means no pane is active, so only the overlay check below runs.
		if (actionBar.activePane >= 0) {
			final Object state = actionBar.paneStates[actionBar.activePane];
			if ((state instanceof PickerState) == true) {
				final PickerState picker = (PickerState) state;
				// The pane's own listener runs before selectedIndex changes, so inside that call
				// it still sees the previous index.
				picker.clickListener.onItemClick(parent, v, position, id);

				picker.selectedIndex = position;

				// Keep the pane's selected name in sync, if it has one
				if (actionBar.selectedNames[actionBar.activePane] != null)
					actionBar.selectedNames[actionBar.activePane] = picker.names[position]; 
			}
			// The redraw happens for any active pane, whether or not it is a picker.
			actionBar.invalidate();
		}
		// The ActionBar's context must be an Editor, or this cast throws.
		final Editor e = (Editor)(actionBar.getContext());
		// With an overlay open, any item click also closes the panel at once.
		if (e.overlayView != null)
			e.closePanel(0, true);
	}
}
