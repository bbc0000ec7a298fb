/*
 * Shifts red, green and blue together by value, through the offset entries at indexes 4, 9 and 14
 * of the 4x5 color matrix.
 */
package com.ixrerel.effects;

import android.graphics.ColorMatrix;

import com.ixrerel.picsayfree.R;

public final class BrightnessEffect extends ContrastEffect {

	@Override
	protected final void applyToMatrix(ColorMatrix matrix, float value) {
		float[] m = this.values;
		m[4] = value;
		m[9] = value;
		m[14] = value;
		matrix.set(m);
	}
	
    @Override
    public final int getLabelResId() {
        return R.string.effect_brta;
    }

}
