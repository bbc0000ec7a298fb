package com.ixrerel.picsayfree;

public interface OnSelectListener {
	/**
	 * position is -1 when FontSwitchClickListener fires the callback.
	 */
	void onSelect(FontPickerPanel picker, int position);
}
