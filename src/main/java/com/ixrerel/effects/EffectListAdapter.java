/*
 * Feeds the effects menu list. Each position maps through the given row array to a row of
 * EffectRegistry's table. That row's ID becomes the item ID, and its label and icon fill the
 * inflated row view. Row indexes above 16 are drawn 48dp high with icon and label hidden, and the
 * help row shows an extra line of text.
 */
package com.ixrerel.effects;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrerel.picsayfree.R;

public final class EffectListAdapter extends BaseAdapter {

	protected final LayoutInflater inflater;
	protected final View parentView;
	/**
	 * Row indexes into EffectRegistry.EFFECT_TABLE, such as ALL_ROWS or SPECIAL_ROWS; the array is
	 * kept by reference.
	 */
	protected int[] rows;
	
	public EffectListAdapter(View view, int[] rows) {
		this.parentView = view;
		this.inflater = (LayoutInflater) view.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.rows = rows;
	}

	@Override
	public int getCount() {
		return rows.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is only its position; callers that want the effect use getItemId.
		return Integer.valueOf(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions or row indexes out of range give -1 instead of throwing. For example, position
		// 3 of SPECIAL_ROWS is row 5, which gives ID 1668247156.
		if (position >= 0 && position < rows.length) {
			int index = rows[position];
			if (index >= 0 && index < EffectRegistry.EFFECT_TABLE.length) {
				return EffectRegistry.EFFECT_TABLE[index][0];
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled views come back with the previous row's state, so every branch below sets
		// visibility explicitly.
		if (view == null) {
			view = inflater.inflate(R.layout.effect_list_item, parent, false);
		}

		final int index = rows[position];

		// Compute minimum height in pixels
		int minHeight = (index > 16) ? 48 : 56;

		// Converts dp to pixels using the display density, e.g. 56dp at density 1.5 becomes 84
		// pixels.
		minHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			minHeight, parentView.getContext().getResources().getDisplayMetrics()));

		// Set minimum layout height
		((LinearLayout) view).setMinimumHeight(minHeight);

		final TextView textView = ((TextView) view.findViewById(R.id.menu_label));
		textView.setText(EffectRegistry.EFFECT_TABLE[index][1]);

		final ImageView imageView = ((ImageView) view.findViewById(R.id.menu_icon));
		imageView.setScaleType(ScaleType.CENTER);
		
		// Rows above 16 keep whatever icon the reused view held, but it is hidden.
		if (index > 16) {
			imageView.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
		} else {
			imageView.setImageResource(EffectRegistry.EFFECT_TABLE[index][2]);
			imageView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
		}

		// menu_extra may be absent from the layout. It is shown only for the row labelled
		// R.string.effect_help, with row 17's label text.
		final TextView extraView = ((TextView) view.findViewById(R.id.menu_extra));
		
		if (extraView != null) {
			final int id = EffectRegistry.EFFECT_TABLE[index][1];
			
			if (id == R.string.effect_help) {
				extraView.setVisibility(View.VISIBLE);
				extraView.setText(R.string.effect_help_extra);
			} else {
				extraView.setVisibility(View.GONE);
			}
		}

		return view;
	}

}
