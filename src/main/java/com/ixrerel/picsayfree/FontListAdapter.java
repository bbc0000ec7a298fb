/*
 * Adapter for a font picker list: optional extra font ids first, then one header row, then system
 * fonts from Element.sFontManager. Row type 1 is the header and is disabled. Type 0 rows show each
 * font's name in its own typeface, or an add-font label when the entry is null.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class FontListAdapter extends BaseAdapter {

	protected final Context context;
	protected final LayoutInflater inflater;

	final int[] extraIds;
	public final boolean showExtras;

	boolean limited = false;

	public FontListAdapter(Context context, boolean showExtras, boolean limited) {
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.limited = limited;
		this.showExtras = showExtras;
		this.extraIds = showExtras ? Element.sFontManager.getExtraFontIds() : null;
	}

	@Override
	public final int getCount() {
		int count = Element.sFontManager.getSystemFontCount();
		// limited caps the system fonts at five; e.g. 8 system fonts with no extras give 5 + 1 = 6
		// rows.
		if (limited && count > 5) count = 5;
		if (showExtras && (extraIds != null))
			count += extraIds.length;
		return count + 1; // one extra for the header row
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		if ((position < 0) || (position >= getCount()))
			return -1;
		int id = position;
		// Extra positions return the extra id itself; later positions drop the extras and the
		// header, e.g. without extras position 3 maps to font id 2.
		if (showExtras && (extraIds != null)) {
			if (id < extraIds.length)
				return extraIds[id];
			else
				id -= extraIds.length;
		}
		return id - 1; // skip the header row
	}

	@Override
	public final int getItemViewType(int position) {
		if ((position < 0) || (position >= getCount()))
			return -1;
		int id = position;
		if (showExtras && (extraIds != null))
			id -= extraIds.length;
		// The header sits right after the extras, at position extraIds.length, or at 0 without
		// extras.
		return (id == 0) ? 1 : 0;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final boolean isEnabled(int position) {
		return (getItemViewType(position) == 0);
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View view = convertView;
		// Type 0 inflates grid_item and type 1 inflates list_item; a recycled view is reused as
		// is, which relies on the two types declared by getViewTypeCount.
		if (view == null) {
			if (type == 0)
				view = inflater.inflate(R.layout.grid_item, parent, false);
			else if (type == 1)
				view = inflater.inflate(R.layout.list_item, parent, false);
		}

		final int[] extras = this.extraIds;

		final TextView item = (TextView) view.findViewById(R.id.title);
		if (type == 1) {
			item.setTextColor(Color.BLACK);
			item.setBackgroundResource(R.drawable.border_read);
			item.setText(((position == 0) && (extras != null)) ?
					R.string.font_builtin_header : R.string.font_custom_header);
		} else {
			final int id = (int) getItemId(position);
			int start = 0;
			// Limited mode shows the last five system fonts: with 8 fonts start is 3, so ids 0..4
			// read entries 3..7.
			if (limited) {
				start = Element.sFontManager.getSystemFontCount() - 5;
				if (start < 0) start = 0;
			}
			final FontEntry info = Element.sFontManager.getFontEntry(id + start);
			final String text = (info != null) ? info.name : null;
			if (info != null)
				item.setTypeface(info.typeface);
			else
				item.setTypeface(Typeface.DEFAULT);
			if (text != null)
				item.setText(text);
			else
				item.setText(R.string.font_add);

			if (!limited)
				item.setTextSize(26f);
		}
		return view;
	}
}
