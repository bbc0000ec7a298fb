package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.Picture;

/**
 * Holds a pooled image: a bitmap or picture paired with a color matrix.
 */
public final class PooledImage {

	public String name;

	public ColorMatrix colorMatrix;

	public Picture picture;

	public Bitmap bitmap;

	public int contentFlags;

	int generation;

	/**
	 * Generation 0 marks the entry free, so ImagePool.obtain can hand it out again.
	 */
	public final void clear() {
		colorMatrix = null;
		generation = 0;
		picture = null;
		bitmap = null;
		contentFlags = 0;
		name = null;
	}
}
