/*
 * Draws an ImageElement's picture or bitmap, scaled down, inside a drawable with fixed intrinsic
 * size. The image is centred in whatever bounds the drawable gets. The constructor captures the
 * content and the colour filter once. onBoundsChange computes the centring offsets, and draw
 * applies them before it scales.
 */
package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class ElementDrawable extends Drawable {
	Paint paint;
	int scaledWidth, scaledHeight;
	int intrinsicWidth, intrinsicHeight;
	int offsetX, offsetY;
	float scale;

	private Picture picture;
	private Bitmap bitmap;

	public ElementDrawable(ImageElement element, final int w, final int h) {
		intrinsicWidth = w;
		intrinsicHeight = h;

		// Fit the element into w x h, keeping its aspect ratio.
		float bw = element.x;
		float bh = element.y;
		// Only the longer side sets the scale: a 200x100 element with w=h=50 gives s=0.25 and a
		// 50x25 image.
		float s = (bw > bh) ? (w/bw) : (h/bh);
		scale = s;

		scaledWidth = (int)(bw * s);
		scaledHeight = (int)(bh * s);

		picture = element.picture;
		bitmap = element.bitmap;
		// Only an element with a colour matrix gets a paint here; otherwise the bitmap is drawn
		// with a null paint unless setFilterBitmap creates one.
		if (element.colorMatrix != null) {
			paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(element.colorMatrix));
		}
	}

	@Override
	public final void draw(Canvas canvas) {
		canvas.save();
		canvas.translate(offsetX, offsetY);
		canvas.scale(scale, scale);

		if (picture != null)
			canvas.drawPicture(picture);
		else if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
	}

	public final void setAlpha(int alpha) {}
	public final void setColorFilter(ColorFilter cf) {}
	public final int getOpacity() { return PixelFormat.TRANSLUCENT; }
	public final void setDither(boolean dither) {}

	public final void setFilterBitmap(boolean filter) {
		// Filtering only affects the bitmap path, so a drawable with a picture, or with no bitmap,
		// ignores it.
		if (picture != null || bitmap == null)
			return;
		if (filter) {
			if (paint == null)
				paint = new Paint();
			paint.setFilterBitmap(true);
		} else if (paint != null)
			paint.setFilterBitmap(false);
	}

	@Override
	public final int getIntrinsicHeight() {
		return intrinsicHeight;
	}
	@Override
	public final int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	protected final void onBoundsChange(Rect rect) {
		super.onBoundsChange(rect);
		// Centres the scaled image: 50x25 content in 50x50 bounds gives offsets 0 and 12 after
		// integer division.
		offsetX = (rect.width() - scaledWidth) / 2;
		offsetY = (rect.height() - scaledHeight) / 2;
	}
}
