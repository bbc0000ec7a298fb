/*
 * Inverts image colors through a color-matrix filter on the effect's paint, and draws the bitmap
 * under the effect's transform. setActive builds the matrix and filter. toggleOriginal then adds
 * or removes that filter according to the inherited enabled flag.
 */
package com.ixrerel.effects;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.ixrerel.picsayfree.R;

public class InvertEffect extends ToggleEffect {

	public InvertEffect() {
		this(1768846964, 0x20);
	}

	public InvertEffect(int id, int flags) {
		// Bit 0x20 is always added, so isInteractive is true for every instance.
		super(id, flags | 0x20);
	}


	@Override
	public final void toggleOriginal() {
		super.toggleOriginal();
		paint.setColorFilter(enabled ? invertFilter : null);
	}

	@Override
	public final void draw(Canvas canvas) {
		canvas.save();
		// The matrix applies only between save and restore, so the caller's canvas transform is
		// left unchanged.
		canvas.concat(matrix);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
	}

	ColorMatrix invertMatrix = new ColorMatrix();
	ColorMatrixColorFilter invertFilter;

	public void buildInvertMatrix(ColorMatrix matrix) {
		// Each RGB channel becomes 255 minus itself and alpha is kept, e.g. red 200 becomes 55.
		float[] m = new float[] {
				 -1.0f,  0.0f,  0.0f, 0.0f, 255f,
				  0.0f, -1.0f,  0.0f, 0.0f, 255f,
				  0.0f,  0.0f, -1.0f, 0.0f, 255f,
				  0.0f,  0.0f,  0.0f, 1.0f, 0.0f
		};
		matrix.set(m);
	}
	
	@Override
	public final void setActive(boolean active) {
		buildInvertMatrix(invertMatrix);

		// invertFilter stays null until this runs, so toggleOriginal sets no filter before the first
		// setActive.
		paint.setColorFilter(invertFilter = new ColorMatrixColorFilter(invertMatrix));

		super.setActive(active);
	}

	@Override
	public int getLabelResId() {
		return R.string.effect_invt;
	}

	@Override
	public final ColorMatrix getColorMatrix() {
		// Returns the same instance that setActive refills; it is the identity matrix until then.
		return invertMatrix;
	}
}
