package com.ixrerel.effects;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Draws the bitmap through a color filter built from matrix2.
 */
public abstract class ColorMatrixEffect extends BaseEffect {
	ColorMatrix matrix2 = new ColorMatrix();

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
		// modifies value in matrix 2
		applyToMatrix(matrix2, value);
		// A new filter is built on each change so the paint picks up the current matrix2 values.
		paint.setColorFilter(new ColorMatrixColorFilter(matrix2));
	}
	

	@Override
	public final ColorMatrix getColorMatrix() {
		return matrix2;
	}
}
