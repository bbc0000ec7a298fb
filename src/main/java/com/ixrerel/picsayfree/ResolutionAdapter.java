/*
 * Supplies one list row for each width/height pair in the owning dialog's sizes array. Each row
 * shows a title and a note taken from string arrays by row index, plus the formatted size. The
 * title and note arrays need at least as many entries as there are pairs.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ResolutionAdapter extends BaseAdapter {
	
	public ResolutionAdapter(ResolutionDialog owner, Context context) {
		this.owner = owner;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		Resources res = context.getResources();
		this.titles = res.getStringArray(R.array.res_titles);
		this.descriptions = res.getStringArray(R.array.res_descriptions);
		this.resources = res;
	}

	@Override
	public final int getCount() {
		// Each row uses two ints, so a six-entry array gives three rows.
		return owner.sizes.length >> 1;
	}

	@Override
	public final Object getItem(int position) {
		return Integer.valueOf(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View reuse, ViewGroup group) {
		if (reuse == null) {
			reuse = inflater.inflate(R.layout.resize_option, group, false);
		}
		
		ImageView v = (ImageView) reuse.findViewById(R.id.thumbnail);
		// The row layout's thumbnail view is always hidden here.
		v.setVisibility(View.GONE);

		// For example, row 1 reads its width and height from sizes[2] and sizes[3].
		int offset = position << 1;

		TextView tv = (TextView) reuse.findViewById(R.id.title);
		tv.setText(titles[position]);
		tv = (TextView) reuse.findViewById(R.id.desc);
		// Every row but the first shows the same notice text; the first row hides it.
		if (position > 0) {
			tv.setText(resources.getString(R.string.res_desc_notice));
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
		tv = (TextView) reuse.findViewById(R.id.size);
		tv.setText(resources.getString(R.string.res_size_format, owner.sizes[offset], owner.sizes[offset + 1]));
		tv = (TextView) reuse.findViewById(R.id.note);
		tv.setText(descriptions[position]);
	
		return reuse;
	}

	private final ResolutionDialog owner;
	private final LayoutInflater inflater;
	private final String[] titles;
	private final String[] descriptions;
	private final Resources resources;
}
