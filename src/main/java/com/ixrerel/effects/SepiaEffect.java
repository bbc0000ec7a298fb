/*
 * Rebuilds the colour matrix for the sepia effect on every value change, reusing one tone matrix
 * instance between calls.
 */
package com.ixrerel.effects;

import android.graphics.ColorMatrix;

import com.ixrerel.picsayfree.R;

/**
 * Sepia tone. The colours are first turned to luminance grey and then tinted; the value blends
 * from the original colours (0) to the full tone (100). Negative values tint cool instead of warm.
 */
public final class SepiaEffect extends ColorMatrixEffect {

	/**
	 * Scratch matrix that every applyToMatrix call overwrites in full, so nothing carries over
	 * from the previous value.
	 */
	ColorMatrix toneMatrix = new ColorMatrix();

	public SepiaEffect() {
		super(1936746849);
	}

	@Override
	protected final void applyToMatrix(ColorMatrix matrix, float value) {
		final float kLuminanceR = 0.3086f;
		final float kLuminanceG = 0.6094f;
		final float kLuminanceB = 0.0820f;

		// Warm brown for positive values, a cold blue for negative ones. For example, mid grey
		// 128 becomes (154, 123, 92) at +100.
		float amount = 0.01f * value;
		float r, g, b;
		if (amount >= 0) {
			r = 1.2f;
			g = 0.96f;
			b = 0.72f;
		} else {
			amount = -amount;
			r = 0.8f;
			g = 0.94f;
			b = 1.16f;
		}
		// Clamps the weight, so values beyond ±100 give the full tone rather than overshooting it.
		if (amount > 1) {
			amount = 1;
		}

		// Each output channel is its tint times the luminance of the input.
		ColorMatrix tone = toneMatrix;
		tone.set(new float[] {
				r * kLuminanceR, r * kLuminanceG, r * kLuminanceB, 0, 0,
				g * kLuminanceR, g * kLuminanceG, g * kLuminanceB, 0, 0,
				b * kLuminanceR, b * kLuminanceG, b * kLuminanceB, 0, 0,
				0, 0, 0, 1, 0
		});

		// Linear blend between the identity and the tone matrix.
		matrix.reset();
		// The reset leaves the identity here, so each entry is blended from the identity and the
		// tone and then written back with set.
		float[] m = matrix.getArray();
		float[] t = tone.getArray();
		float keep = 1 - amount;
		for (int i = 0; i < 20; i++) {
			// At value 50, amount is 0.5: a diagonal entry becomes 0.5 + 0.5 times the tone entry,
			// and an off-diagonal one is half the tone entry.
			m[i] = keep * m[i] + amount * t[i];
		}
		matrix.set(m);
	}

	@Override
	public final int getLabelResId() {
		return R.string.effect_spia;
	}
}
