/*
 * Hue effect that tints an image by lightness. Each pixel's lightness, the midpoint of its
 * smallest and largest channel, indexes a 256-entry colour table built in the constructor, and the
 * pixel's alpha is kept. setBlendMode filters a FrameManager shared buffer in place and holds its
 * slot until reset releases it. draw shows that buffer while needsRedraw is set, and otherwise
 * draws the effect bitmap with overlayPaint. setActive stores reference values from hueMatrix that
 * applyToMatrix reads, and commit writes the tinted image into cachedBitmap and draws it on the
 * beginDraw canvas.
 */
package com.ixrerel.effects;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.util.FloatMath;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.FrameManager;
import com.ixrerel.picsayfree.R;

/**
 * Colorize effect. Preview draws a shared bitmap, and commit tints the image through colorLut.
 */
public final class ColorizeEffect extends RotationEffect {

	/**
	 * Set by the constructor, restoreValue, an accepted setValue and commitState(true), and
	 * cleared only by resetValue. It decides what draw shows, is what isReady returns, and makes
	 * getLabel show the degrees.
	 */
	boolean needsRedraw;
	/**
	 * Index of the FrameManager slot held since setBlendMode, or -1 when no slot is held.
	 */
	int bufferIndex = -1;
	/**
	 * The rotation angle, the squared length and the third-row entry of hueMatrix's first column.
	 * setActive stores them, and applyToMatrix measures against them.
	 */
	double baseAngle;
	float scaleSq, offsetY2;

	/**
	 * RGB by lightness 0..255. The entries carry no alpha bits, so the source alpha is ORed in for
	 * each pixel.
	 */
	final int[] colorLut = new int[256];

	// ------------------------------------------------------------------------

	public ColorizeEffect() {
		flags &= ~0x20;
		needsRedraw = true;
		int i;
		// Lower half maps i to (1.5i, i/2, i/2) and upper half to (i/2+192, 1.5i+65, same). Index
		// 0 is black, 127 is (190,63,63), 128 is (192,65,65) and 255 is white.
		for (i = 0; i < 128; i++) {
			int r = (i * 3) >> 1;
			int g = i >> 1;
			// For i = 127, r2 is 63 + 192 = 255 and g2 is 190 + 65 = 255, so no entry exceeds 8
			// bits in any channel.
			int r2 = g + 0xc0;
			int g2 = r + 0x41;
			colorLut[i] = (r << 0x10) | (g << 8) | g;
			colorLut[i + 0x80] = (r2 << 0x10) | (g2 << 8) | g2;
		}
	}

	// ------------------------------------------------------------------------

	private static void colorizeByLightness(Bitmap alphaSource, Bitmap colorSource, Bitmap target,
			Rect srcRect, int[] colorLut) {
		// Works in 32x32 tiles so the buffers stay small. The last tiles are clipped; for example,
		// width 70 gives 32, 32 and 6.
		int fullWidth = srcRect.width();
		int fullHeight = srcRect.height();

		int offsetX = srcRect.left;
		int offsetY = srcRect.top;

		int tileSize = 0x20;
		// One tile buffer is reused for every tile. When alpha and colour come from the same
		// bitmap, alphaPixels is the very same array.
		int[] pixels = new int[tileSize * tileSize];
		// separate buffer for the alpha source when it differs from the color source
		int[] alphaPixels = (colorSource == alphaSource) ? pixels : new int[tileSize * tileSize];

		int r, g, b2;
		int tmp, y, x;

		for (y = 0; y < fullHeight; y += tileSize) {
			int tileHeight;
			tmp = y + tileSize;
			// tileHeight is the tile's end, clamped to fullHeight, minus its start. For fullHeight
			// 40, the second row of tiles starts at 32 and gets height 8.
			tileHeight = (tmp > fullHeight) ? fullHeight : tmp;
			tileHeight -= y;
			for (x = 0; x < fullWidth; x += tileSize) {
				int tileWidth;
				tmp = x + tileSize;
				tileWidth = (tmp > fullWidth) ? fullWidth : tmp;
				tileWidth -= x;

				if (colorSource != alphaSource) {
					// Stride equals tileWidth, so each tile is packed. Alpha comes from alphaSource and
					// RGB from colorSource.
					alphaSource.getPixels(alphaPixels, 0, tileWidth, x + offsetX, y + offsetY,
						tileWidth, tileHeight);
				}
				// Coordinates are offset by srcRect's corner, so only that rectangle of each
				// bitmap is read and written.
				colorSource.getPixels(pixels, 0, tileWidth, x + offsetX, y + offsetY,
					tileWidth, tileHeight);
				int size = tileWidth * tileHeight;
				for (int i = 0; i < size; i++) {
					int pixel = pixels[i];
					r = 0xff & (pixel >> 0x10);
					g = 0xff & (pixel >> 0x8);
					b2 = 0xff & pixel;
					int l, h;
					// Finds min and max of the three channels. Their midpoint indexes colorLut;
					// for example, (200,100,50) gives 125.
					if (g > r) {
						l = r;
						h = g;
					} else {
						h = r;
						l = g;
					}
					if (b2 > h) {
						h = b2;
					} else if (b2 < l) {
						l = b2;
					}
					b2 = (l + h) >> 1;
					// The alpha is read before pixels[i] is overwritten, which matters when
					// alphaPixels aliases pixels. For example, lightness 125 takes colorLut[125] =
					// (187,62,62) together with the source alpha.
					b2 = (alphaPixels[i] & 0xff000000) | colorLut[b2];
					pixels[i] = b2;
				}
				// target may be the same bitmap as the sources, as in setBlendMode, since each
				// tile is read completely before it is written back.
				target.setPixels(pixels, 0, tileWidth, x + offsetX, y + offsetY,
					tileWidth, tileHeight);
			}
		}
	}

	@Override
	protected final void restoreValue(int i) {
		super.restoreValue(i);
		needsRedraw = true;
	}

	@Override
	public final void loadSettings(SharedPreferences settings) {
		// A missing key loads 0 degrees. The value is stored directly rather than through
		// setValue, so needsRedraw is left as it is.
		value = settings.getFloat("filter_colr_value", 0f);
	}

	@Override
	public final void saveSettings(SharedPreferences settings) {
		SharedPreferences.Editor ed = settings.edit();
		ed.putFloat("filter_colr_value", value);
		// Editor.commit writes the preferences synchronously on the calling thread.
		ed.commit();
	}

	@Override
	public final void draw(Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		if (needsRedraw) {
			// bufferIndex must have been set by setBlendMode whenever needsRedraw is true.
			int i = bufferIndex;
			Bitmap tmp = FrameManager.bitmaps[i];
			// The scale is concatenated after matrix, so it acts in the matrix's coordinates, and
			// the save and restore around it undo both.
			canvas.scale(offsetX, offsetY);
			canvas.drawBitmap(tmp, FrameManager.rects[i], srcRect, paint);
		} else {
			canvas.drawBitmap(bitmap, 0, 0, overlayPaint);
		}
		canvas.restore();
	}
	@Override
	protected final void applyToMatrix(ColorMatrix cm1, float value) {
		final float c1 = 1;

		// value is hue in degrees. value/60 picks one of six segments; for example, 90° gives
		// factor 1.5, which is (0.5, 1, 0).
		float factor = (value) / 60.0f;
		float r = 0;
		float g = 0;
		float b = 0;
		
		// The six branches run red to yellow, yellow to green, green to cyan, cyan to blue, blue
		// to magenta, and magenta back to red. A negative value takes the first branch with a
		// negative g.
		if (factor <= 1) {
			r = c1;
			g = factor;
		} else if (factor <= 2) {
			r = 2.0f - factor;
			g = c1;
		} else if (factor <= 3) {
			g = c1;
			b = factor - 2.0f;
		} else if (factor <= 4) {
			g = 4.0f - factor;
			b = c1;
		} else if (factor <= 5) {
			r = factor - 4.0f;
			b = c1;
		} else if (factor <= 6) {
			r = c1;
			b = 6.0f - factor;
		} else {
			// Factors above 6 fall back to red, the same as 0°.
			r = c1;
		}

		float[] matrix2 = hueMatrix.getArray();

		// The target colour is passed through the first three columns of hueMatrix.
		float r2 = r * matrix2[0 ] + g * matrix2[1 ] + b * matrix2[2 ];
		float g2 = r * matrix2[0+5] + g * matrix2[1+5] + b * matrix2[2+5];
		float b2 = r * matrix2[0+10] + g * matrix2[1+10] + b * matrix2[2+10];

		// angle is the direction change of the first two components, measured from the red
		// reference stored by setActive. scale is the square root of the ratio of their squared
		// lengths, so a length twice the reference gives 2. grayDist is the third component's
		// offset from the reference, divided by r2.
		float angle = (float) (Math.atan2(g2, r2) - baseAngle);
		float scale = FloatMath.sqrt((r2 * r2 + g2 * g2) / scaleSq);
		float grayDist = (b2 - offsetY2) / r2;

		ColorMatrix cm2 = cm1;
		// cm1 is rewritten in place: reset makes it the identity before its entries are set.
		cm2.reset();
		final float cos = FloatMath.cos(angle);
		final float sin = FloatMath.sin(angle);
		matrix2 = cm2.getArray();
		matrix2[0] = matrix2[6] = scale * cos;
		// Rotation by angle, scaled by scale, in the first two rows.
		matrix2[1] = -(matrix2[5] = scale * sin);
			// Runs after entries 0 and 1 are set, so the third row receives the first row's scaled
			// rotation terms multiplied by grayDist.
			matrix2[10] = matrix2[0] * grayDist;
			matrix2[11] = matrix2[1] * grayDist;
		// hueMatrix is applied to colors first and inverseMatrix last.
		cm2.preConcat(hueMatrix);
		cm2.postConcat(inverseMatrix);
	}

	@Override
	public final void setActive(boolean resetState) {
		// buildMatrices must run before hueMatrix is read. baseAngle, scaleSq and offsetY2 come
		// from red's image, so 0° gives angle 0, scale 1 and grayDist 0.
		buildMatrices();
		float[] matrix2 = hueMatrix.getArray();
		float m0 = matrix2[0];
		float m5 = matrix2[5];
		offsetY2 = matrix2[10];
		double rot = Math.atan2(m5, m0);
		baseAngle = rot;
		scaleSq = m0 * m0 + m5 * m5;
		// applyEffect and commitState(true) run only once the reference values are in place, and
		// commitState(true) also sets needsRedraw.
		applyEffect();
		commitState(true);
	}

	@Override
	public final void setBlendMode(boolean enabled) {
		// The shared slot is filtered in place and stays held until reset releases it.
		bufferIndex = FrameManager.obtainBuffer(true);
		Bitmap bmp = FrameManager.bitmaps[bufferIndex];
		Rect rect = FrameManager.rects[bufferIndex];
		// The same bitmap is passed as alpha source, colour source and target, so the slot's
		// rectangle is tinted in place.
		colorizeByLightness(bmp, bmp, bmp, rect, colorLut);
	}

	@Override
	public final boolean setValue(float value) {
		// needsRedraw is set only when the superclass accepts the new value, so a rejected value
		// leaves the preview as it was.
		boolean result = super.setValue(value);
		if (result) {
			needsRedraw = true;
		}
		return result;
	}

	@Override
	public final boolean isReady() {
		// Uses needsRedraw rather than value, so 0° still counts as set.
		return needsRedraw;
	}
	

	@Override
	public final int getLabelResId() {
		return R.string.effect_hues;
	}

	@Override
	protected final void commitState(boolean reset) {
		if (reset) {
			needsRedraw = true;
		}
		super.commitState(reset);
	}

	@Override
	public final boolean needsUpdate() {
		// Returns true regardless of value or needsRedraw, unlike isReady.
		return true;
	}

	@Override
	protected final void resetValue() {
		// Keeps value. Clearing only turns the preview off.
		needsRedraw = false;
	}
	
	@Override
	public final void reset() {
		int i = bufferIndex;
		// Releases the slot once. -1 marks that none is held.
		if (i >= 0) {
			FrameManager.releaseBuffer(i);
			bufferIndex = -1;
		}
	}
	@Override
	public final void commit() {
		// Tints all of bitmap into cachedBitmap, draws the result with paint on the canvas from
		// beginDraw, and calls recycle only after that drawing has used cachedBitmap.
		Canvas canvas = beginDraw(true, false, true);
		int width = cachedBitmap.getWidth();
		int height = cachedBitmap.getHeight();
		// The rectangle starts at 0,0 and takes cachedBitmap's size, so bitmap must be at least
		// that large, or getPixels throws IllegalArgumentException.
		Rect rect = new Rect(0, 0, width, height);
		colorizeByLightness(bitmap, bitmap, cachedBitmap, rect, colorLut);
		canvas.drawBitmap(cachedBitmap, 0, 0, paint);
		recycle();
	}
	

	// ------------------------------------------------------------------------

	@Override
	public final float getMaxValue() {
		// The 0 to 360 degree range matches the six 60-degree segments in applyToMatrix and
		// getLabelColor.
		return 360;
	}
	@Override
	public final float getMinValue() {
		return 0;
	}

	@Override
	public final String getLabel() {
		if (needsRedraw) {
			// Shows whole degrees, so 89.6 appears as 90°. The label is empty while needsRedraw is
			// clear.
			return new StringBuilder(8).append(DisplayUtil.round(value)).append('°').toString();
		}
		return "";
	}

	@Override
	public final int getLabelColor() {
		// 360°  = 1530 levels
		// 360/6 = 255 levels per component, minimum 0
		final int tmp = DisplayUtil.round(value * 4.25f); // * 255 / 60
		int r = 0;
		int g = 0;
		int b = 0;
		// As a worked case, 90° gives 382.5, which rounds up to tmp 383 in the second band, so r =
		// 510 - 383 = 127 and g = 255. The 0xff000000 ORed in at the end makes the result opaque.
		if (tmp <= 0xff) {
			r = 0xff;
			g = tmp;
		} else if (tmp <= 0x1fe) {
			r = 0x1fe - tmp;
			g = 0xff;
		} else if (tmp <= 0x2fd) {
			g = 0xff;
			b = tmp - 0x1fe;
		} else if (tmp <= 0x3fc) {
			g = 0x3fc - tmp;
			b = 0xff;
		} else if (tmp <= 0x4fb) {
			r = tmp - 0x3fc;
			b = 0xff;
		} else if (tmp <= 0x5fa) {
			r = 0xff;
			b = 0x5fa - tmp;
		} else {
			r = 0xff;
		}
		return 0xff000000 | (r << 0x10) | (g << 8) | b;
	}
}
