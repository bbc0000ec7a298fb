/*
 * Receives the chosen width and height, the source image and the caller's argument.
 */
package com.ixrerel.picsayfree;

public interface ResolutionCallback {
	public void onSizeChosen(int width, int height, ImageInfo source, Object callbackArg);
}
