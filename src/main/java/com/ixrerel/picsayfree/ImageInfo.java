/*
 * Holds per-image data: byte length, optional latitude and longitude, decode options, raw bytes, a
 * cache flag and the source URI.
 */
package com.ixrerel.picsayfree;

import android.graphics.BitmapFactory;
import android.net.Uri;

public final class ImageInfo {
	public long length = 0;
	public boolean hasLocation = false;
	public BitmapFactory.Options options;
	public double latitude = 0.0;
	public double longitude = 0.0;
	byte[] rawData = null;
	boolean cached = false;
	Uri uri;
}
