package com.ixrerel.effects;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Draws the bitmap through a color filter built from colorMatrix.
 */
public abstract class ColorMatrixEffect extends BaseEffect {
	ColorMatrix colorMatrix = new ColorMatrix();

	ColorMatrixEffect(int effectId) {
		super(effectId, 32);
	}


	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
	}

	protected abstract void applyToMatrix(ColorMatrix matrix, float value);

	@Override
	public final void applyEffect() {
		// modifies value in colorMatrix
		applyToMatrix(colorMatrix, value);
		// A new filter is built on each change so the paint picks up the current colorMatrix values.
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	}
	

	@Override
	public final ColorMatrix getColorMatrix() {
		return colorMatrix;
	}
}
