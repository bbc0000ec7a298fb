/*
 * Holds one history slot's circle center, radius and angle.
 */
package com.ixrerel.effects;

final class HandleState {
	float radius;
	float angle;
	float x;
	float y;
}
