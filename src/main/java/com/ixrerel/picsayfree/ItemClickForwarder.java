/*
 * Turns item clicks into selections: each click on an adapter view is passed unchanged to the
 * wrapped listener's onItemSelected.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickForwarder implements AdapterView.OnItemClickListener {
	
	final FilterActionBar bar;
	final AdapterView.OnItemSelectedListener listener;

	ItemClickForwarder(FilterActionBar bar, AdapterView.OnItemSelectedListener listener) {
		this.bar = bar;
		this.listener = listener;
	}

	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		listener.onItemSelected(parent, view, position, id);
	}

}
