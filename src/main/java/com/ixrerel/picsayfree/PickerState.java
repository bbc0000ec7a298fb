/*
 * Holds a picker's selected index, array id, names and item-click listener.
 */
package com.ixrerel.picsayfree;

import android.widget.AdapterView;

public final class PickerState {
	public int selectedIndex;
	public int arrayId;
	public String[] names;
	AdapterView.OnItemClickListener clickListener;
}
