/*
 * Image view that paints a state-aware border drawable across its whole area, then draws the image
 * clipped to a rectangle inset from that border. drawableStateChanged keeps the border's state in
 * step with the view's pressed or focused state, and onSizeChanged keeps its bounds equal to the
 * view size.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixrerel.DisplayUtil;

public final class DrawableImageView extends ImageView {

	Drawable overlay;
	final int inset;

	public DrawableImageView(Context context) {
		super(context);
		// The inset is 3 density-independent pixels, e.g. 6 px at density 2.0.
		inset = (int)(3.f * DisplayUtil.getDensity(context));

		setBackgroundDrawable(null);
		overlay = getResources().getDrawable(R.drawable.button_border_draw);
	}

	@Override
	protected final void drawableStateChanged() {
		super.drawableStateChanged();
		if (overlay != null) {
			overlay.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// draw background image
		overlay.draw(canvas);

		// The clip is saved and restored so the image stays inside the border, and later drawing
		// on this canvas is not clipped.
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(inset, inset, getWidth() - inset, getHeight() - inset);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		overlay.setBounds(new Rect(0, 0, w, h));
	}
}
