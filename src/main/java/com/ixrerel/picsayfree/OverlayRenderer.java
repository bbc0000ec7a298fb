/*
 * Contract for something that receives its size through setSize and then paints itself onto a
 * canvas at a given alpha.
 */
package com.ixrerel.picsayfree;

import android.graphics.Canvas;

public interface OverlayRenderer {
	void setSize(int width, int height);
	void drawOverlay(Canvas canvas, int alpha);
}
