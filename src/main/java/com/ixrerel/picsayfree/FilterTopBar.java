/*
 * Custom top bar that positions its child buttons itself and paints a bold white title, an
 * optional accent-coloured second text and a one-pixel black line along its bottom.
 * onFinishInflate caches the ok button, and the ActionBarControl setters change the texts, the
 * enabled state of the cancel, apply and toggle buttons and the ok button's drawable. onLayout
 * puts the last child at the left edge and the first child at the right edge, then centres the
 * title together with either the spinner from setSpinnerListener or one to three middle buttons.
 * It stores the text positions and baseline that onDraw reads. setTitleColor needs accentPaint,
 * which clear creates.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixrerel.DisplayUtil;
import com.ixrerel.ui.BarButton;

public class FilterTopBar extends LinearLayout implements ActionBarControl {
	/**
	 * Left x of the title and of the accent text, set by onLayout.
	 */
	float primaryTextX;
	float secondaryTextX;
	String primaryText;
	String secondaryText;
	/**
	 * Text baseline. It is recomputed only when a title or an accent paint exists.
	 */
	public float baselineY;
	/**
	 * Text size is 16 dp scaled by density, for example 24 px at density 1.5.
	 */
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	/**
	 * Null until clear copies textPaint. Without it the accent text is not drawn, and some layout
	 * cases change.
	 */
	public Paint accentPaint;
	Paint dividerPaint;
	/**
	 * Set by setSpinnerListener. When it is non-null, onLayout places the spinner instead of
	 * middle buttons.
	 */
	View spinner;
	private BarButton actionButton;
	
	public FilterTopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(DisplayUtil.getDensity(getContext()) * 16);
		dividerPaint = new Paint();
		dividerPaint.setColor(Color.BLACK);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every touch keeps events on the bar from being passed back up to the parent.
		return true;   // eat event
	}
	

	@Override
	public final void setTitle(String title) {
		// Only stores the text. Its position is worked out in the next onLayout.
		this.primaryText = title;
	}

	@Override
	public final void setTitleColor(String title, int color) {
		this.secondaryText = title;
		// accentPaint must already exist, from clear or direct assignment.
		accentPaint.setColor(color);
		invalidate();
	}
	
	@Override
	public final void setHighlighted(boolean highlighted) {
		View cancelButton = findViewById(R.id.cancelButton);
		if (cancelButton != null) {
			cancelButton.setEnabled(highlighted);
		}
	}
	
	@Override
	public final void setAnimated(boolean animated) {
		View applyButton = findViewById(R.id.applyButton);
		if (applyButton != null) {
			applyButton.setEnabled(animated);
		}
	}
	
	@Override
	public final void setVisible(boolean visible) {
		BarButton view = (BarButton) findViewById(R.id.toggle);
		if (view != null) {
			if (view.isEnabled()) {
				// An enabled toggle animates to 0° when visible or -180° when not. A disabled
				// toggle is only re-enabled, with no rotation.
				view.setTargetRotation(visible? 0.0f : -180.0f, true);
			} else {
				view.setEnabled(true);
			}
			view.refreshDrawableState();
		}
		// The ok button shows drawable 0 when visible and 1 otherwise, animated.
		actionButton.selectDrawable(visible? 0 : 1, true, 0L);
	}
	
	@Override
	public final void setEnabledState(boolean visible, boolean buttonEnabled) {
		BarButton view = (BarButton) findViewById(R.id.toggle);
		if (view != null) {
			view.setEnabled(buttonEnabled);
			if (buttonEnabled && !visible) {
				// Rotation is set without animation, and only when the toggle is enabled and the
				// state is not visible.
				view.setTargetRotation(-180.0f, false);
			}
			view.refreshDrawableState();
		}
		actionButton.selectDrawable(visible? 0 : 1, false, 0L);
	}
	
	@Override
	protected void onFinishInflate() {
		// setVisible and setEnabledState use this cached button, so the inflated layout must
		// contain R.id.ok.
		actionButton = (BarButton) findViewById(R.id.ok);
	}

	@Override
    protected void onDraw(Canvas canvas) {
		if (primaryText != null) {
			canvas.drawText(primaryText, primaryTextX, baselineY, textPaint);
			if (accentPaint != null) {
				// The accent text is drawn only together with a title.
				canvas.drawText(secondaryText, secondaryTextX, baselineY, accentPaint);
			}
		}
		int h = getHeight();
		canvas.drawRect(0, h -1, getWidth(), h, dividerPaint);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int left = getLeft();
    	int top = getTop();
    	int right = getRight();
    	int bottom = getBottom();
		int width  = right - left - getPaddingLeft() - getPaddingRight();
		int height = bottom - top - getPaddingBottom();
		int count = getChildCount();
		int p;
		int leftEnd;
		{	// set button1 position
			// The last child sits at x = 1, centred vertically. Its padding is cleared because the
			// pass at the end of this method sets padding on children.
			View child = getChildAt(count -1);
			child.setPadding(0, 0, 0, 0);
			int h = child.getMeasuredHeight();
			int w = child.getMeasuredWidth();
			// Vertical centring: for height 48 and child height 40, the top is 4.
			int pos = (height - h) / 2;
			p = 1;
			child.layout(p, pos, p + w, pos + h);
			leftEnd = p + w;
		}
		int min = width;		
		{	// set button2 position
			View child = getChildAt(0);
			child.setPadding(0, 0, 0, 0);
			int h = child.getMeasuredHeight();
			int w = child.getMeasuredWidth();
			int pos = (height - h) / 2;
			// The first child is right-aligned. p keeps its left edge, which the five-child case
			// uses as the right limit.
			p = min - 1 -w;
			child.layout(p, pos, p + w, pos + h);
		}
		// Only the two edge buttons are placed here. The text positions and baseline keep their
		// previous values.
		if (primaryText == null && accentPaint == null) {
			// single button title bar
		} else {
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			int margin = Math.round(textPaint.measureText(" "));
			// Centres the font's line box. For height 48, ascent -15, descent 4 and leading 0, the
			// baseline is 48 - 14.5 - 4 = 29.5.
			baselineY = height - 
			(height - (-fm.ascent + fm.descent + fm.leading)) * 0.5f - fm.descent;
			float textWidth = primaryText != null? textPaint.measureText(primaryText) : 0.0f;
			// set spinner position
			View view = spinner;
			if (view != null) {
				int h = view.getMeasuredHeight();
				int w = view.getMeasuredWidth();
				float total = textWidth + margin + w + margin;
				float textWidthEX = textPaint.measureText("+100");
				// Title, spinner and the width of "+100" for the accent text are centred as one
				// group. For width 320, text 60, margin 4, spinner 115 and "+100" 36, primaryTextX
				// is 50.5, the accent text starts at 233.5 and the spinner at 114.
				primaryTextX = (width - (total + textWidthEX)) * 0.5f;
				secondaryTextX = primaryTextX + total;
				int pos = (int) (textWidth + primaryTextX + margin);
				int baseline = view.getBaseline();
				// Matches the spinner's baseline to the text baseline when it reports one, and
				// otherwise centres it vertically.
				if (baseline >= 0 ) {
					h = (int) baselineY - baseline;
				} else {
					h = (height - h) / 2;
				}
				p = pos;
				view.layout(p, h, p + w, h + view.getMeasuredHeight());
			} else {
				secondaryTextX = textWidth + margin;
				// The title is centred, and the accent text starts one space after it.
				primaryTextX = (width - textWidth) * 0.5f;
				secondaryTextX += primaryTextX;
				if (count > 2) {
					if (count == 3) { 
						// set button3 position
						int p1;
						View child = getChildAt(1);
						int h = child.getMeasuredHeight();
						int w = child.getMeasuredWidth();
						// With no title, textWidth is 0, so the button is centred on width / 2.
						// With a title, it ends where the title starts if accentPaint exists, and
						// otherwise starts after the title.
						if (primaryText == null) {
							p1 = ((int) primaryTextX) - (w >> 1);
						} else {
							if (accentPaint != null) {
								p1 = ((int) primaryTextX) - w;
							} else {
								p1 = (int) secondaryTextX;
							}
						}
						int pos = (height - h) / 2;
						child.layout(p1, pos, p1 + w, pos + h);
					} else if (count == 4) {	// 2 middle buttons
						// set button3 position
						secondaryTextX = textWidth + margin;
						if (accentPaint != null) {
							// The group width includes room for "100%" so that title and accent
							// text are centred together. Child 1 follows the group, and child 2
							// ends where the title starts.
							textWidth += margin + textPaint.measureText("100%");  // total display length
						}
						primaryTextX = (width - textWidth) * 0.5f;
						secondaryTextX += primaryTextX;
						int p1;
						View child = getChildAt(1);
						int h = child.getMeasuredHeight();
						int w = child.getMeasuredWidth();
						p1 = (int) (primaryTextX + textWidth);   // position button after text
						int pos = (height - h) / 2;
						child.layout(p1, pos, p1 + w, pos + h);
						// set button4 position
						child = getChildAt(2);
						h = child.getMeasuredHeight();
						w = child.getMeasuredWidth();
						p1 = (int) primaryTextX;
						pos = (height - h) / 2;
						child.layout(p1 - w, pos, p1, pos + h);
					} else if (count == 5) {	// 3 middle buttons
						if (primaryText != null) {
							int p1;
							// set button4 position
							View child = getChildAt(3);
							int h = child.getMeasuredHeight();
							int w = child.getMeasuredWidth();
							// Child 3 sits one margin right of the left button. The title, child 2
							// and child 1 are then centred in the gap up to the right button.
							p1 = leftEnd + margin;   // position button after button1
							int pos = (height - h) / 2;
							child.layout(p1, pos, p1 + w, pos + h);
							p1 += w;
							// width of the text together with button 3 and 5
							View button3 = getChildAt(2);
							View button5 = getChildAt(1);
							float total = (textWidth + margin)
									+ (margin + button3.getMeasuredWidth() + button5.getMeasuredWidth());
							// For p = 280, p1 = 60 and total = 150, start is 70, so the title
							// begins at 95.
							float start = (p - p1) - total;
							primaryTextX = p1 + start * 0.5f;
							// set button3 position
							child = getChildAt(2);
							h = child.getMeasuredHeight();
							w = child.getMeasuredWidth();
							p1 = (int) (primaryTextX + textWidth + margin);
							pos = (height - h) / 2;
							child.layout(p1, pos, p1 + w, pos + h);
							p1 += w;
							// set button5 position
							child = getChildAt(1);
							h = child.getMeasuredHeight();
							w = child.getMeasuredWidth();
							p1 += margin;
							pos = (height - h) / 2;
							child.layout(p1, pos, p1 + w, pos + h);
						} else {
							// set button3 position
							View child = getChildAt(2);
							int h = child.getMeasuredHeight();
							int w = child.getMeasuredWidth();
							// Centres child 2 between the left and right buttons. For leftEnd 50,
							// p 270 and width 40, it spans 140 to 180. Child 1 goes to its right
							// and child 3 to its left, each one margin apart.
							int p1 = (leftEnd + p - w) / 2;
							int pos = (height - h) / 2;
							child.layout(p1, pos, p1 + w, pos + h);
							int start = p1;
							p1 += w;
							// set button5 position
							child = getChildAt(1);
							h = child.getMeasuredHeight();
							w = child.getMeasuredWidth();
							p1 += margin;
							pos = (height - h) / 2;
							child.layout(p1, pos, p1 + w, pos + h);
							// set button4 position
							child = getChildAt(3);
							h = child.getMeasuredHeight();
							w = child.getMeasuredWidth();
							p1 = start - margin;
							p1 -= w;
							pos = (height - h) / 2;
							child.layout(p1, pos, p1 + w, pos + h);
						}
					}
				}
				// Enlarges each child's touch area from index 0 upward. The right limit starts at
				// width. The left limit is the midpoint between this child's left edge and the
				// next child's right edge, or 0 for the last child. Each side gets at most 20 px
				// of padding, and the bounds grow by the same amount, so the content stays in
				// place.
				View nextView = null, view1 = getChildAt(0);
				int prevRight, right2 = width;
				for (int i = 1; i <= count; ++i) {
					int left1 = view1.getLeft();
					int right1 = view1.getRight();
					// space up to the right boundary, at most 20
					int space2 = right2 - right1;
					if (space2 > 20)
						space2 = 20;
					if (i == count) {
						prevRight = 0;
					} else {
						nextView = getChildAt(i);
						prevRight = (left1 + nextView.getRight()) / 2;
					}
					// space up to the next control, at most 20
					int space1 = left1 - prevRight;
					if (space1 > 20)
						space1 = 20;
					view1.setPadding(space1, 0, space2, 0);
					view1.layout(left1 - space1, view1.getTop(), right1 + space2, view1.getBottom());
					// This child's left limit becomes the next child's right limit.
					right2 = prevRight;
					view1 = nextView;
				}

			}
			if (primaryText != null && primaryText.length() == 0) {
				// An empty title centres the accent text on the bar. The CENTER alignment stays on
				// accentPaint until clear replaces it.
				secondaryTextX = width * 0.5f;
				if (accentPaint != null) {
					accentPaint.setTextAlign(Paint.Align.CENTER);
				}
			}
		}
	}
	
	@Override
	public final BarButton addBarButton(BarButton button, int id, 
	Drawable drawable, int gravity) {
		button.setDrawable(drawable);
		button.setId(id);
		LayoutParams params = new LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		params.gravity = gravity;
		// Appended as the last child, so the most recently added button becomes the left-edge
		// button. It fills the bar's height.
		addView(button, getChildCount(), params);
		return button;
	}

	
	@Override
	public final void clear() {
		// The copy takes textPaint's bold face, size and colour. This also drops any CENTER
		// alignment set by onLayout.
		accentPaint = new Paint(textPaint);
	}

	@Override
	public final void setSpinnerListener(int id, int initialValue,
	AdapterView.OnItemSelectedListener listener) {
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
		getContext(), android.R.layout.simple_spinner_item, getResources()
		.getStringArray(id));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = new Spinner(getContext());
		spinner.setBackgroundResource(R.drawable.topbar_bg);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(listener);
		spinner.setSelection(initialValue);
		// The spinner is 115 dp wide. Its items come from the string-array resource id.
		LayoutParams params = new LayoutParams(Math.round(115 * DisplayUtil.getDensity(getContext())), 
		LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// Index 1 keeps child 0 as the right-edge button.
		addView(spinner, 1, params);
		this.spinner = spinner;
	}

	@Override
	public final float getTextBaseline() {
		// Returns the baseline from the last layout.
		return baselineY;
	}

	@Override
	public final Paint getPaint() {
		// Null until clear has run.
		return accentPaint;
	}
}
