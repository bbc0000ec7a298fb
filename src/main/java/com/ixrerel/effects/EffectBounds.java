/*
 * Holds a rectangle's edges, center, angle, scale and mode as plain mutable fields.
 */
package com.ixrerel.effects;

final class EffectBounds {
	int mode;
	float angle;
	float right;
	float bottom;
	float centerX;
	float centerY;
	float left;
	float top;
	float scale;

	EffectBounds() {
		this((byte)0);
	}

	private EffectBounds(byte unused) {}
}
