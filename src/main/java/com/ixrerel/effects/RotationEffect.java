/*
 * Rotates image hue by a slider angle from -180 to 180 degrees using color matrices. setActive
 * builds a fixed hueMatrix from two rotations and a shear, plus inverseMatrix that undoes it.
 * applyToMatrix places a rotation by the slider angle between the two. Because the fixed pair is
 * built only in setActive, setActive must run before applyToMatrix.
 */
package com.ixrerel.effects;

import android.graphics.ColorMatrix;
import android.util.FloatMath;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.R;

public class RotationEffect extends ColorMatrixEffect {

	ColorMatrix hueMatrix = new ColorMatrix();
	ColorMatrix inverseMatrix = new ColorMatrix();

	
	public RotationEffect() {
		super(1668246642);
	}

	public RotationEffect(byte unused) {
		super(1752524064);
	}


	protected final void buildMatrices() {
		// Uses the inherited colorMatrix as scratch and overwrites its contents. ColorMatrix rows
		// hold 5 floats each, so index = row × 5 + column.
		ColorMatrix scratchMatrix = colorMatrix;
		
		scratchMatrix.reset();
		float[] m = scratchMatrix.getArray();
		
		final float angle45 = (float) (Math.PI / 4f); // 45 degrees
		final float cos45 = FloatMath.cos(angle45);
		final float sin45 = FloatMath.sin(angle45);
		
		// Indices 6, 7, 11 and 12 form the green-blue block, so this is a 45 degree rotation in
		// that plane, with cos45 = sin45 ≈ 0.7071.
		m[6] = cos45;
		m[7] = -sin45;
		m[11] = sin45;
		m[12] = cos45;
		
		hueMatrix.set(scratchMatrix);
		
		final float tiltAngle = 0.61547970867038737535497299278266f;		
		scratchMatrix.reset();		
		m = scratchMatrix.getArray();
		final float cosTilt = FloatMath.cos(tiltAngle);
		final float sinTilt = FloatMath.sin(tiltAngle);
		// Indices 0, 2, 10 and 12 form the red-blue block, giving a rotation by tiltAngle that is
		// appended after the 45 degree one.
		m[0] = cosTilt;
		m[2] = -sinTilt;		
		m[10] = sinTilt;		
		m[12] = cosTilt;
		
		hueMatrix.postConcat(scratchMatrix);
		
		// --------
		
		scratchMatrix.reset();		
		m = scratchMatrix.getArray();
		// The same two rotations with their sine signs flipped and in reverse order, so
		// inverseMatrix undoes hueMatrix.
		m[0] = cosTilt;
		m[2] = sinTilt;		
		m[10] = -sinTilt;		
		m[12] = cosTilt;
		
		inverseMatrix.set(scratchMatrix);


		scratchMatrix.reset();
		m = scratchMatrix.getArray();
		m[6] = cos45;
		m[7] = sin45;
		m[11] = -sin45;
		m[12] = cos45;
		
		inverseMatrix.postConcat(scratchMatrix);
	}

	@Override
	protected void applyToMatrix(ColorMatrix matrix, float angle) {
		matrix.reset();
		float[] m = matrix.getArray();

		float sinTheta, cosTheta;

		// Converts degrees to radians, e.g. 90 gives π/2, so cos is 0 and sin is 1.
		final float radAngle = (angle * (float)Math.PI / 180f);
		
		cosTheta = FloatMath.cos(radAngle);
		sinTheta = FloatMath.sin(radAngle);
		
		// Indices 0, 1, 5 and 6 form the red-green block, so the slider turn is a rotation about
		// the blue axis.
		m[0] = m[6] = cosTheta;
		m[1] = -sinTheta;
		m[5] = sinTheta;
		
		// The result is inverse × rotation × hue, so a color goes through hueMatrix first and
		// inverseMatrix last.
		matrix.preConcat(hueMatrix);
		matrix.postConcat(inverseMatrix);
	}
	
	@Override
	public void setActive(boolean active) {
		// Rebuilds both matrices from identity on each call, so activating repeatedly does not
		// stack shears.
		buildMatrices();
		
		ColorMatrix scratchMatrix = colorMatrix;
		
		float[] m = hueMatrix.getArray();

		final float kLuminanceR = 0.3086f;
		final float kLuminanceG = 0.6094f;
		final float kLuminanceB = 0.0820f;

		// Compute luminance weight of each primary color component.
		final float r = (m[0] * kLuminanceR + m[1] * kLuminanceG + m[2] * kLuminanceB);
		final float g = (m[5] * kLuminanceR + m[6] * kLuminanceG + m[7] * kLuminanceB);
		final float b = (m[10] * kLuminanceR + m[11] * kLuminanceG + m[12] * kLuminanceB);
		// These ratios define a shear that adds r/b of red and g/b of green into blue; the shear
		// is appended to hueMatrix.
		final float rb = r / b;
		final float gb = g / b;
	
		scratchMatrix.reset();		
		m = scratchMatrix.getArray();
		m[10] = rb;
		m[11] = gb;
		
		hueMatrix.postConcat(scratchMatrix);

		// Writes through m into scratchMatrix itself, turning the shear into its exact inverse,
		// which is then prepended to inverseMatrix.
		m[10] = -rb;
		m[11] = -gb;

		inverseMatrix.preConcat(scratchMatrix);
	}
	@Override
	public int getLabelResId() {
		return R.string.effect_hue;
	}

	@Override
	public float getMaxValue() {
		return 180f;
	}
	
	@Override
	public float getMinValue() {
		return -180f;
	}

	@Override
	public String getLabel() {
		// Rounds the value and adds a sign and degree mark, e.g. 29.6 gives "+30°", -15 gives
		// "-15°", and 0 gives an empty label.
		int degrees = DisplayUtil.round(value);
		String label = "";
		if (degrees > 0) {
			label = new StringBuilder(8).append('+').append(degrees).append('\u00b0').toString();
		} else if (degrees < 0) {
			label = new StringBuilder(8).append(degrees).append('\u00b0').toString();
		}
		return label;
	}
	
	/**
	 * -1 is 0xFFFFFFFF, opaque white as an Android color int, replacing the base default of 0.
	 */
	@Override public int getLabelColor() { return -1; }
}
