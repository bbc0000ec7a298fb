/*
 * Forwards a click on the view it is attached to into the picker's selection listener, passing the
 * picker itself, and does nothing while no listener is set.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class FontSwitchClickListener implements View.OnClickListener {
	final FontPickerPanel picker;

	FontSwitchClickListener(FontPickerPanel picker) {
		this.picker = picker;
	}

	@Override
	public final void onClick(View v) {
		// Reports position -1, which no list row uses, so listeners can tell it apart.
		if (picker.listener != null)
			picker.listener.onSelect(picker, -1);
	}
}
