/*
 * Builds a contrast matrix from a slider value. applyToMatrix writes the diagonal scale and the
 * offset column into the values array and copies the array into the target matrix. Entries it does
 * not write keep whatever the array holds, so a subclass can add its own terms.
 */
package com.ixrerel.effects;

import android.graphics.ColorMatrix;

import com.ixrerel.picsayfree.R;

/**
 * Contrast around mid grey. values is a 4x5 row-major colour matrix that starts as the identity;
 * subclasses (BrightnessEffect) write their own entries into it. The no-argument constructor
 * gives the 'brig' ID used by BrightnessEffect, the byte constructor the 'cont' ID.
 */
public class ContrastEffect extends ColorMatrixEffect {

	protected final float[] values = new ColorMatrix().getArray();

	ContrastEffect() {
		super(1651665255);
	}

	public ContrastEffect(byte unused) {
		super(1668247156);
	}

	@Override
	protected void applyToMatrix(ColorMatrix matrix, float value) {
		// RGB are scaled by 1 + value/100 about 127.5, so mid grey stays put. Value 50 gives 1.5
		// (200 becomes 236), value -100 gives 0, which is flat grey.
		float scale = 1.0f + 0.01f * value;
		// For value 50 the offset is 127.5 * (1 - 1.5) = -63.75, and 200 * 1.5 - 63.75 = 236.25.
		float offset = 127.5f * (1.0f - scale);
		float[] m = this.values;
		m[0] = scale;
		m[6] = scale;
		m[12] = scale;
		m[4] = offset;
		m[9] = offset;
		m[14] = offset;
		matrix.set(m);
	}

	@Override
	public int getLabelResId() {
		return R.string.effect_cont;
	}
}
