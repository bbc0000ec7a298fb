/*
 * Gives an out-of-focus look by drawing the bitmap and then a half-transparent copy shifted
 * diagonally. setActive sizes the scale from the bitmap before the base activation runs, and
 * applyEffect turns the slider value into a pixel offset. draw composes both layers on screen, and
 * commit writes only the shifted copy into the result.
 */
package com.ixrerel.effects;

import android.graphics.Canvas;

import com.ixrerel.picsayfree.R;

public final class OutOfFocusEffect extends BaseEffect {

	/**
	 * scale turns slider units into pixels; offset is the current shift in pixels, the same on
	 * both axes.
	 */
	float scale, offset;
	int width, height;


	public OutOfFocusEffect() {
		super(1868984163, 0x20);
	}	

	@Override
	public final void draw(Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(bitmap, 0, 0, overlayPaint);
		// The clip is applied after concat, so it is in bitmap coordinates. The shifted copy is
		// cut at the bitmap edges.
		canvas.clipRect(0, 0, width, height);
		// Drawn after the unshifted bitmap, so SRC_ATOP blends it only over the pixels that bitmap
		// left.
		canvas.drawBitmap(bitmap, offset, offset, paint);
		canvas.restore();
	}

	@Override
	public final void setActive(boolean active) {
		// Reads the bitmap size, so bitmap must already be set when the effect is activated.
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		
		// Scale is the shorter side / 320. For example, 640x480 gives 1.5, so the ±30 range
		// offsets by up to ±45 px.
		if (width < height) {
			scale = ((float) width) / 320.0f;
		} else {
			scale = ((float) height) / 320.0f;
		}

		super.setActive(active);
	}

	@Override
	public final void setBlendMode(boolean active) {
		android.graphics.Paint paint = this.paint;

		// SRC_ATOP at half alpha draws the shifted copy only where the frame already has pixels.
		paint.setAlpha(128);
		paint.setXfermode(new android.graphics.PorterDuffXfermode(
				android.graphics.PorterDuff.Mode.SRC_ATOP));
	}

	@Override
	public final int getLabelResId() {
		return R.string.effect_ofoc;
	}

	@Override
	public final void applyEffect() {
		// For example, value 10 with scale 1.5 shifts the copy 15 px right and down; negative
		// values shift it up and left.
		offset = value * scale;
	}

	@Override
	public final float getMaxValue() {
		return 30;
	}
	
	@Override
	public final float getMinValue() {
		return -30f;
	}
	
	@Override
	public final void commit() {
		// Unlike the base commit, this allows clearing and disables blending, and writes only the
		// shifted copy.
		beginDraw(false, true, true).drawBitmap(bitmap, offset, offset, paint);
		recycle();
	}
}
