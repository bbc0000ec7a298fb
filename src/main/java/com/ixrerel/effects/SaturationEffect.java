/*
 * Sets the ColorMatrix saturation to 1 + value/100, so value 0 leaves colors unchanged, -100 gives
 * grey and 50 gives 1.5.
 */
package com.ixrerel.effects;

import android.graphics.ColorMatrix;

import com.ixrerel.picsayfree.R;

public final class SaturationEffect extends ColorMatrixEffect {
	
	public SaturationEffect() {
		super(0x73617475);
	}


	@Override
	protected final void applyToMatrix(ColorMatrix matrix, float value) {
		matrix.setSaturation(1 + 0.01f * value);
	}
	
	@Override
	public final int getLabelResId() {
		return R.string.effect_saturation;
	}

}
