/*
 * Transparent, non-focusable RelativeLayout that shows one centered TextView and lets callers
 * style it through pass-through setters. The public index, mode, state and intent fields are held
 * for callers and read by nothing here. reset clears intent and state and returns the label to
 * white 14sp left-gravity text with no drawables, text or padding, so an instance can be reused.
 */
package com.ixrerel.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class LabelLayout extends RelativeLayout {

	public int index;
	public int mode;
	public int state;
	public Intent intent;
	
	TextView label;

	public LabelLayout(Context context) {
		super(context);
		
		setBackgroundColor(Color.TRANSPARENT);
		
		// label for displaying text.
		label = new TextView(context);
		{
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(label, lp);
		}
		label.setLinksClickable(false);
		label.setFocusable(false);
		
		setFocusable(false);
		setFocusableInTouchMode(false);
	}
	
	public final void reset() {
		intent = null;
		setBackgroundColor(Color.TRANSPARENT);
		final TextView label = this.label;
		{
			label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			label.setBackgroundDrawable(null);
			label.setText(null);
			label.setGravity(Gravity.LEFT);
			label.setTextColor(Color.WHITE);
			label.setLinkTextColor(Color.WHITE);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			label.setPadding(0, 0, 0, 0);
		}
		state = 0;
	}
	
	public final void setTextSize(final float size) {
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
	public final void setTextColor(final int color) {
		label.setTextColor(color);
	}
	/**
	 * Places the drawable on the label: as its background with drawablePadding on both sides when
	 * background is true or alignment is "c", otherwise as a compound drawable on the side named
	 * by "l", "t" or "b" (case ignored), with null meaning left and any other string right.
	 */
	public final void setDrawable(final Drawable drawable, final int drawablePadding, final String alignment, final boolean background) {
		final TextView label = this.label;
		if (background) {
			// Background mode drops the text so the drawable shows alone.
			label.setText(null);
		}
		Drawable left = null, right = null, top = null, bottom = null, mask = null;
		if (background || "c".equalsIgnoreCase(alignment)) {
			label.setPadding(drawablePadding, 0, drawablePadding, 0);
			mask = drawable;
		} else {
			if (alignment == null || "l".equalsIgnoreCase(alignment)) {
				left = drawable;
			} else if ("t".equalsIgnoreCase(alignment)) {
				top = drawable;
			} else if ("b".equalsIgnoreCase(alignment)) {
				bottom = drawable;
			} else {
				right = drawable;
			}
			label.setCompoundDrawablePadding(drawablePadding);
			label.setPadding(0, 0, 0, 0);
		}
		// Setting all four sides and the background on every call clears whatever an earlier call
		// placed.
		label.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		label.setBackgroundDrawable(mask);
	}
	public final void setText(final CharSequence text) {
		label.setText(text);
	}

	public final void setLinkTextColor(int color) {
		label.setLinkTextColor(color);
	}

	public final void setLabelGravity(int gravity) {
		label.setGravity(gravity);
	}

}
