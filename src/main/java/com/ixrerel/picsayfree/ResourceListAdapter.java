/*
 * Adapter that shows one string resource per entry of ids, with each row id equal to its position.
 * A negative entry marks a group start: its row shows the built-in group header, and its label
 * comes from the negated id.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class ResourceListAdapter extends BaseAdapter {

	protected final Context context;
	protected final LayoutInflater inflater;

	/**
	 * Entries are string resource ids; the sign only decides whether the header shows.
	 */
	int[] ids;

	public ResourceListAdapter(Context context, int[] ids) {
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.ids = ids;
	}

	@Override
	public final int getCount() {
		return ids.length;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) 
			view = inflater.inflate(R.layout.filter_item, parent, false);

		final Resources res = context.getResources();
		final int id = ids[position];
		final TextView rowHeaderText = (TextView) view.findViewById(R.id.header);
		final int labelId;
		if (id < 0) {
			rowHeaderText.setText(R.string.filter_group_builtin);
			rowHeaderText.setVisibility(View.VISIBLE);
			labelId = -id;
		} else {
			// The header is hidden explicitly because a recycled view may still have it visible
			// from a negative row.
			rowHeaderText.setVisibility(View.GONE);
			labelId = id;
		}
		final TextView rowLabelText = (TextView) view.findViewById(R.id.title);
		rowLabelText.setText(res.getString(labelId));

		return view;
	}
}
