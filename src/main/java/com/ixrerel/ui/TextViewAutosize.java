/*
 * TextView that, after each layout, shrinks its text size so the unwrapped text fits the width
 * between its compound paddings; text that already fits keeps its size.
 */
package com.ixrerel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.widget.TextView;

public class TextViewAutosize extends TextView {
	public TextViewAutosize(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewAutosize(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		int w = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (w > 0) {
			final CharSequence text = getText();
			if (text != null) {
				final float textWidth = getPaint().measureText(text.toString());
				if (textWidth > w) {
					// Scales by the ratio of room to text width and floors it: 100px of room for
					// text measuring 125px at size 20px gives 16px.
					setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)FloatMath.floor(getTextSize() * (w / textWidth)));
				}
			}
		}
	}
}
