/*
 * Draws a centred label, with an optional coloured value after it, on top of up to three child
 * buttons, and lays those buttons out around the text. setTitle, onLayout and onSizeChanged share
 * labelX, valueX and textBaseline with dispatchDraw, which only reads them. init must run first,
 * because it aliases labelPaint to the inherited textPaint. Whether valuePaint is set changes both
 * drawing and button spacing. The methods that set button state look up buttons by id and do
 * nothing when that id is missing.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;

import com.ixrerel.DisplayUtil;
import com.ixrerel.ui.BarButton;

public class FilterActionBar extends ActionBar implements ActionBarControl {

	String labelText;
	public Paint valuePaint;
	private Paint labelPaint;
	Paint blackPaint;
	float labelX, valueX;
	String valueText;

	View centerView;
	public float textBaseline;

	public FilterActionBar(Context context) {
		super(context);
	}

	public FilterActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Buttons are appended in order, and onLayout places children by index, so the order in which
	 * they are added decides where each one ends up.
	 */
	@Override
	public final BarButton addBarButton(BarButton button, int id, Drawable drawable, int gravity) {
		button.setDrawable(drawable);
		button.setId(id);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.gravity = gravity;
		addView(button,getChildCount(), lp);

		return button;
	}
	
	@Override
	public final void clear() {
		// The new value paint copies the label paint, so any colour set earlier is lost. A
		// non-null valuePaint also removes the 12dp button gap and reserves room for the scale in
		// onLayout.
		valuePaint = new Paint(labelPaint);
	}

	@Override
	public final void setSpinnerListener(int arrayId, int selectedIndex, OnItemSelectedListener onItemSelectedListener) {
		PickerState pickerState = new PickerState();
		pickerState.selectedIndex = selectedIndex;
		pickerState.arrayId = arrayId;
		pickerState.clickListener = new ItemClickForwarder(this, onItemSelectedListener);

		String[] names = getResources().getStringArray(arrayId);
		pickerState.names = names;

		// selectedIndex must be a valid index into the string array, because that entry becomes
		// the picker's label.
		addPicker(0, names[selectedIndex],
				getResources().getDrawable(R.drawable.ic_bar_dropdown),
				pickerState, false);
	}

	@Override
	protected final void init(Context context) {
		super.init(context);

		// This copies a reference, not the object, so later changes to the parent's textPaint also
		// change the label.
		labelPaint = textPaint;
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
	}

	@Override
	public final void setTitle(String text) {
		this.labelText = text;

		int space = Math.round(labelPaint.measureText(" "));

		// Calculate left position for block
		float textWidth = 0;
		if (labelText != null) {
			textWidth = labelPaint.measureText(labelText);
		}

		// Text is displayed centered 
		labelX = Math.round((getWidth()-textWidth)/2);
		valueX = labelX + textWidth + space;
	}

	@Override
	public final void setTitleColor(String text, int color) {
		this.valueText = text;
		this.valuePaint.setColor(color);
		invalidate();
	}

	@Override
	public final void setVisible(boolean enabled) {
		// A hidden or visible change always leaves the toggle button in the pressed state; only
		// its text tells enabled from disabled.
		setEnabledState(enabled, true);
	}

	@Override
	public final void setEnabledState(boolean enabled, boolean buttonState) {
		int ndx = indexOfButton(R.id.toggle);
		if (ndx < 0) return;

		Resources res = getContext().getResources();
		String label;
		if (enabled) {
			label = res.getString(R.string.label_enabled);
		}
		else {
			label = res.getString(R.string.label_disabled);
		}
		super.setButtonText(ndx,label);
		super.setButtonState(ndx,buttonState);
	}

	@Override
	public final Paint getPaint() {
		return valuePaint;
	}

	@Override
	public final void setHighlighted(boolean highlighted) {
		int ndx = indexOfButton(R.id.highlight);
		if (ndx < 0) return;

		super.setButtonState(ndx,highlighted);
	}

	@Override
	public final float getTextBaseline() {
		return baseline;
	}

	@Override
	public final void setAnimated(boolean animated) {
		int ndx = indexOfButton(R.id.animate);
		if (ndx < 0) return;

		super.setButtonState(ndx,animated);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so the text paints over them.
		super.dispatchDraw(canvas);

		if (labelText != null) {
			canvas.drawText(labelText, labelX, textBaseline, labelPaint);
			
			if (valuePaint != null) {
				canvas.drawText(valueText, valueX, textBaseline, valuePaint);
			}
		}
	}

	protected void onLayout(boolean changed, int cl, int ct, int cr, int cb) {
		int width = getRight()-getLeft()-getPaddingLeft()-getPaddingRight();
		// The suggested minimum height is used instead of the measured height, so text and buttons
		// are centred within that band.
		int height = getSuggestedMinimumHeight();
		int buttonCount = getChildCount();
		float density = DisplayUtil.getDensity(getContext());

		int space = 0;
		if (valuePaint == null) {
			space = Math.round(12*density);
		}

		// Lay out only when there is a label or a value to show
		if (labelText != null || valuePaint != null) {
			Paint.FontMetrics fm = labelPaint.getFontMetrics();
			int spacing = Math.round(labelPaint.measureText(" "));

			// Calculate baseline for text
			textBaseline = height - 0.5f*(height - (-fm.ascent + fm.descent + fm.leading)) - fm.descent; 

			float textWidth = 0;
			if (labelText != null) {
				textWidth = labelPaint.measureText(labelText);
			}

			// With centered text between two buttons
			if (centerView != null) {
				int h = centerView.getMeasuredHeight();
				int w = centerView.getMeasuredWidth();
				float valueWidth = spacing + w + spacing;

				// Scale is on right edge, plus space for a 3 digit number
				labelX = (width - (textWidth + valueWidth + labelPaint.measureText("+100")))*0.5f;
				valueX = labelX + textWidth + valueWidth;

				// The centre view starts one space after the label. If it reports a baseline, it
				// is shifted so that baseline lines up with the text; otherwise it is centred
				// vertically.
				int bl = (int)(labelX + textWidth + spacing);
				int pad = centerView.getBaseline();
				int bt = pad>=0 ? ((int)textBaseline - pad) : (height-h)/2;
				centerView.layout(bl, bt, bl + w, bt + h);
			}
			else {
				valueX = spacing + textWidth;
				labelX = (width - textWidth)*0.5f;
				valueX = labelX + valueX;
				
				if (buttonCount > 0) {
					if (buttonCount == 1) {
						View v = getChildAt(0);
						int h = v.getMeasuredHeight();
						int w = v.getMeasuredWidth();
						// With no label, labelX is width/2, so the button is centred. With a label
						// but no value paint, the button sits after the text; otherwise it ends at
						// the label's left edge.
						int bl = labelText==null ? ((int) labelX - (w >> 1)) : (valuePaint==null ? (int)valueX : (int) labelX-w);
						int bt = (height - h)/2; 
						v.layout(bl, bt, bl + w, bt + h);
					}
					else if (buttonCount == 2) {
						// First child right of the text, second child left of it
						valueX = spacing + textWidth;

						// scale is on right edge if present
						if (valuePaint != null) {
							// Room for the scale text is added before centring, so the text and
							// the scale are centred together.
							textWidth += spacing + labelPaint.measureText("100%");
						}

						labelX = (width - textWidth)*0.5f;
						valueX = labelX + valueX;
						View v = getChildAt(0);
						int h = v.getMeasuredHeight();
						int w = v.getMeasuredWidth();
						int bl = space + (int)(textWidth + labelX);
						int bt = (height - h)/2; 
						v.layout(bl, bt, bl + w, bt + h);

						v = getChildAt(1);
						h = v.getMeasuredHeight();
						w = v.getMeasuredWidth();
						bl = (int)labelX-space;
						bt = (height - h)/2; 
						v.layout(bl-w, bt, bl, bt + h);
					}
					else if (buttonCount == 3) {
						// Second child centered, first child to its right, third child to its left
						View v = getChildAt(1);
						int h = v.getMeasuredHeight();
						int w = v.getMeasuredWidth();
						// In the three-button case the text is ignored. Its two neighbours are
						// placed one space-width away from the middle child.
						int bl = (width + 0 - w)/2;
						int bt = (height - h)/2; 
						int br = bl + w;
						v.layout(bl, bt, br, bt + h);

						v = getChildAt(0);
						h = v.getMeasuredHeight();
						w = v.getMeasuredWidth();
						int nextLeft = br + spacing;
						bt = (height - h)/2; 
						v.layout(nextLeft, bt, nextLeft + w, bt + h);

						v = getChildAt(2);
						h = v.getMeasuredHeight();
						w = v.getMeasuredWidth();
						br = bl - spacing; 
						bl = br - w;
						bt = (height - h)/2; 
						v.layout(bl, bt, br, bt + h);
					}
				}

				// 20 is a raw pixel cap and is not scaled by density.
				space = 20;

				// Widen each child's touch area towards its neighbours, at most 20px per side
				View v;
				int i = 1;
				View next = getChildAt(0);
				int l, r;
				int boundary = width;

				// This assumes each child lies to the left of the one before it, which all the
				// layouts above follow. The right limit starts at the full width and then becomes
				// the previous midpoint. Example: l=300, r=340, next right 250 gives mid 275, so
				// leftSpace is 25 capped to 20.
				while (i<=buttonCount) {
					v = next;
					l = v.getLeft();
					r = v.getRight();

					int rightSpace = boundary - r;
					if (rightSpace > space) rightSpace = space;

					int mid;
					if (i==buttonCount) {
						next = null;
						mid = 0;
					}
					else {
						next = getChildAt(i);
						mid = (l + next.getRight())/2;
					}

					int leftSpace = l - mid;
					if (leftSpace > space) leftSpace = space;

					// The padding equals the extension, so the drawn content stays where it was
					// while the touch bounds grow.
					v.setPadding(leftSpace, 0, rightSpace, 0);
					v.layout(l - leftSpace, v.getTop(), r + rightSpace, v.getBottom());

					boundary = mid;
					i++;
				}
			}
			
			// If text provided but zero-length, then center value horizontally
			if (labelText != null && labelText.length()==0) {
				valueX = width * 0.5f;
				if (valuePaint != null) {
					valuePaint.setTextAlign(Paint.Align.CENTER);
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// This copies the inherited baseline and recomputes the label positions for the new width.
		textBaseline = baseline;
		setTitle(labelText); // force this to recalculate
	}
}
