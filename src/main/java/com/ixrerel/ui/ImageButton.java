/*
 * Button that draws a bitmap center-cropped into its padded content area, with a ShapeDrawable
 * background tinted by press and focus state. onSizeChanged fixes the destination rectangle and
 * setBitmap stores the image; both clear srcRect so the next onDraw recomputes the crop.
 */
package com.ixrerel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ImageButton extends Button {
	Bitmap bitmap;
	/**
	 * Crop of the bitmap in bitmap pixels; null means onDraw must compute it before drawing.
	 */
	Rect srcRect;
	Rect destRect;

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void setBitmap(final Bitmap bitmap) {
		this.bitmap = bitmap;
		srcRect = null;
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		final Drawable d = getBackground();
		if (d != null && d instanceof ShapeDrawable) {
			int fillColor = 0xFFFFFFFF;
			final int[] states = getDrawableState();
			// Pressed breaks out of the loop, so it wins over focused whatever their order; with
			// neither state the fill stays white.
			for (int i = 0, c = states.length; i < c; i++) {
				if (states[i] == android.R.attr.state_focused) {
					fillColor = 0xFFFF6600;
				} else if (states[i] == android.R.attr.state_pressed) {
					fillColor = 0xFFFFA800;
					break;
				}
			}
			ShapeDrawable sd = (ShapeDrawable) d;
			sd.getPaint().setColor(fillColor);
			sd.invalidateSelf();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final Bitmap bitmap = this.bitmap;
		if (bitmap != null && !bitmap.isRecycled()) {
			// destRect is set only in onSizeChanged, so this path relies on a size change having
			// happened before the first draw.
			if (srcRect == null) {
				final Rect srcRect = this.srcRect = new Rect();
				
				final int bmpW = bitmap.getWidth();
				final int bmpH = bitmap.getHeight();
				
				final int imgW = destRect.width();
				final int imgH = destRect.height();
				
				// center-crop the bitmap to the aspect ratio of the destination
				final float scale = (imgH * bmpW > imgW * bmpH) ? ((float) bmpH) / imgH : ((float) bmpW) / imgW;
				// Example: a 400x300 bitmap into 200x200 gives 80000 > 60000 and scale 1.5, so the
				// crop is 300x300 with left 50, top 0, right 350, bottom 300.
				srcRect.right = (int) (imgW * scale); srcRect.right += srcRect.left = (bmpW - srcRect.right) / 2;
				srcRect.bottom = (int) (imgH * scale); srcRect.bottom += srcRect.top = (bmpH - srcRect.bottom) / 2;
			}
			canvas.drawBitmap(bitmap, srcRect, destRect, null);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		final Rect dest = destRect != null ? destRect : (destRect = new Rect());
		
		dest.left = getPaddingLeft();
		dest.top = getPaddingTop();
		dest.right = w - getPaddingRight();
		dest.bottom = h - getPaddingBottom();
		// The crop depends on the destination's shape, so onDraw computes it again.
		srcRect = null;
	}
}
