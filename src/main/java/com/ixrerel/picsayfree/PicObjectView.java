package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Special {@link View} subclass that allows an {@link Element}
 * to be embedded in an Android layout. It will layout the given
 * <code>Element</code> when the view size changes.
 * <p>This view will also scale the given <code>Element</code> using
 * the <code>scale</code> attribute.</p>
 */
public class PicObjectView extends View {
	
	public float scale = 1.0f;
	
	public Element element;
	
	public PicObjectView(Context context) {
		super(context);
	}
	
	public PicObjectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	/**
	 * Converts view pixels to content units by dividing by scale. With scale 2 and a width of 480,
	 * the content is laid out 240 wide. Top padding is passed through, bottom padding is taken off
	 * the height, and left and right padding are not used. scale must not be zero.
	 */
	private void layoutContent(int w, int h) {
		if (element != null) {
			float s = scale;
			element.layout(getPaddingTop()/s, w/s, (h-getPaddingBottom())/s);
		}
	}
	
	/**
	 * Lays out the content again with the current view's size.
	 */
	public final void relayout() {
		layoutContent(getWidth(), getHeight());
	}


	@Override
	protected void onDraw(Canvas canvas) {
		if (element == null) return;

		float s = scale;
		
		// draw the content directly when it is not scaled
		if (s == 1.0f) {
			element.draw(canvas);
			return;
		}

		// The save and restore keep the scale from leaking into later drawing on this canvas.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(s, s);
		element.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutContent(w, h);
	}
}
