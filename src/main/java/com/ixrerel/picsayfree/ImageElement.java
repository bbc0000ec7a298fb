/*
 * Shows a bitmap or a recorded picture as a rotatable element: x and y hold the source width and
 * height, and matrix maps source pixels to view coordinates. setBitmap and setPicture rebuild
 * matrix from the corner points, while place, scaleTo and readFields recompute points and winding
 * from matrix. When the element is selected and is FrameManager's current element, draw uses the
 * cell bitmap that select prepared. In stateFlags, 0x0020 marks the picture kind and 0x0002 a
 * generated placeholder.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.FloatMath;

import com.ixrerel.DisplayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ImageElement extends RotatableShape {
	/* package */ int stateFlags;
	/* package */ Picture picture;
	/* package */ Bitmap bitmap;
	/* package */ Paint paint;
	/* package */ ColorMatrix colorMatrix;
	String text;

	public ImageElement() {
		// Mode 2 uses the ellipse handle placement in layoutFor; other modes defer to
		// RotatableShape.
		mode = 2;
	}


	// LifeCycle
	@Override
	public final void select(final int layer) {
		// A picture-backed element that is not yet current looks up its FrameManager cell and
		// passes the picture to drawPictureInto for it; a negative index skips that step. The
		// current element only refreshes handleIndex.
		if (this != FrameManager.currentElement) {
			if (picture != null) {
				handleIndex = FrameManager.cellIndexOf(this);
				if (handleIndex >= 0)
					drawPictureInto(handleIndex, picture);
			}
		} else {
			handleIndex = FrameManager.cellIndexOf(this);
		}
		super.select(layer);
	}


	// Source
	public final void setBitmap(Bitmap b) {
		bitmap = b;
		x = b.getWidth();
		y = b.getHeight();
		resetPoints();
		// After resetPoints for the new size, matrix is solved as the map from originalPoints to
		// points.
		matrix.setPolyToPoly(originalPoints, 0, points, 0, 4);

		// With 0x0020 and the picture cleared, draw and hitTestBitmap take the bitmap path; the
		// paint is reused if one exists and gets the current colour filter.
		stateFlags &= ~0x0020;
		picture = null;
		Paint q = paint;
		if (q == null)
			q = paint = new Paint();
		if (colorMatrix != null)
			q.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		q.setFilterBitmap(true);
		q.setAntiAlias(false);

		if (this == FrameManager.currentElement)
			FrameManager.updateCurrentElement();
	}

	@Override
	public final void draw(Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		// The cached cell is drawn from cellBounds into pictureBounds under matrix, so handleIndex
		// must be valid while this element is selected and current.
		if (selected && this == FrameManager.currentElement)
			canvas.drawBitmap(FrameManager.bitmaps[handleIndex], cellBounds, pictureBounds, FrameManager.bitmapPaint);
		else if (picture != null)
			picture.draw(canvas);
		else if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
	}

	@Override
	public final void drawPreview(Canvas canvas, Context context) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		float sx = w/x;
		float sy = h/y;
		// Fits the whole image: a 200x200 image on a 100x50 canvas gets s=0.25, is drawn at 50x50
		// and is shifted 25 to the right.
		float s = sx < sy ? sx : sy;
		canvas.save();
		canvas.translate((w - x*s)/2f, (h - y*s)/2f);
		canvas.scale(s, s);
		if (picture != null)
			canvas.drawPicture(picture);
		else if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
	}

	@Override
	public final void applyColorMatrix(ColorMatrix matrix) {
		// With no matrix yet, the argument object itself is kept, so later calls postConcat onto
		// that same object.
		if (colorMatrix != null)
			colorMatrix.postConcat(matrix);
		else
			colorMatrix = matrix;
		if (paint != null)
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		picture = null;
	}

	public final void setPicture(Picture p) {
		picture = p;
		x = p.getWidth();
		y = p.getHeight();
		resetPoints();
		matrix.setPolyToPoly(originalPoints, 0, points, 0, 4);

		// colorMatrix is kept, but with the paint dropped, draw does not apply it to the picture.
		stateFlags |= 0x0020;
		bitmap = null;
		paint = null;
		if (this == FrameManager.currentElement)
			FrameManager.updateCurrentElement();
	}

	/**
	 * This is a shallow copy: picture, bitmap, paint and color matrix objects are shared with source.
	 */
	public final void copyFrom(final ImageElement source) {
		// Size, matrix and points are not copied; scaleTo sets x and y and rebuilds the transform
		// itself.
		text = source.text;
		stateFlags = source.stateFlags;
		picture = source.picture;
		bitmap = source.bitmap;
		paint = source.paint;
		colorMatrix = source.colorMatrix;
	}


	// Serialization
	@Override
	public final void readFields(DataInput r, int version) {
		try {
			super.readFields(r, version);

			// After the base fields comes an int byte count, then either exactly 80 bytes of 20
			// floats or a 4-byte section id and its data. A tagged 84-byte 'mtrx' block leaves
			// remain at 0; an unknown 12-byte section reads its id and skips 8.
			int remain = r.readInt();
			int section = 0;

			if (remain == 0x50 /* 80 */) {
				// A bare size of 80 is an untagged color matrix.
				section = 0x6d747278;  // 'mtrx'
			} else if (remain >= 4) {
				section = r.readInt() /* section_id */;
				remain -= 4;
			}

			if (section == 0x6d747278 /* 'mtrx' */) {
				float[] m = new float[20];
				for (int i = 0; i < m.length; i++)
					m[i] = r.readFloat();
				remain -= 0x50;
				colorMatrix = new ColorMatrix(m);
			}
			if (remain > 0)
				r.skipBytes(remain);

			resetPoints();
			float[] a = points;
			float[] b = originalPoints;
			matrix.mapPoints(a, 0, b, 0, 4);
			winding = computeWinding();

			text = r.readUTF();

			// Non-empty text marks the picture kind; otherwise 0x0008 is set, and the nameless
			// image is the random colour row's plain square, painted by its colour matrix.
			if (text != null && text.length() > 0)
				stateFlags |= 0x0020;
			else {
				stateFlags |= 0x0008;
				setBitmap(plainSquare());
			}

			// createPlaceholder returns at once if a bitmap or picture is held, as it is after the
			// plain square above.
			if ((stateFlags & 0x0002) != 0)
				createPlaceholder();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public final void writeFields(DataOutput r) {
		try {
			super.writeFields(r);

			if (colorMatrix != null) {
				// Written in the untagged form, a count of 80 then 20 floats; a count of 0 means
				// no block.
				r.writeInt(0x50 /* 80 */);
				float[] m = colorMatrix.getArray();
				for (int i = 0; i < m.length; i++)
					r.writeFloat(m[i]);
			} else
				r.writeInt(0);

			r.writeUTF(text);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}


	// Methods for interacting with it as an element
	@Override
	public final boolean hitTestBitmap(final float sx, final float sy, final float s, final Canvas canvas, final Bitmap scratch) {
		if (super.hitTestBitmap(sx, sy, s, canvas, scratch)) {
			if (picture != null) {
				canvas.save();
				canvas.concat(matrix);
				picture.draw(canvas);
				canvas.restore();
				// The caller's canvas sets which touch point lands on pixel (0,0) of scratch; any
				// nonzero alpha there counts as a hit.
				return (scratch.getPixel(0, 0) & 0xFF000000) != 0;
			} else if (bitmap != null) {
				Matrix m = sMatrix;
				matrix.invert(m);

				// Test the center, then the four corners of the touch area.
				float ex = s, ey = s;
				// The inverse matrix maps touch points back into source pixels; with s=10 the
				// probes are the centre and (sx±10, sy±10). With s of 0 or less, only the centre
				// is tested.
				float[] a = {sx, sy, sx - ex, sy - ey, sx + ex, sy - ey, sx - ex, sy + ey, sx + ex, sy + ey};
				m.mapPoints(a);

				float w = x, h = y;

				int count = 2;
				if (s > 0)
					count = a.length;
				for (int i = 0; i < count; i += 2) {
					if (a[i] < 0 || a[i+1] < 0)
						continue;
					if (a[i] >= w || a[i+1] >= h)
						continue;
					try {
						if ((bitmap.getPixel((int)a[i], (int)a[i+1]) & 0xFF000000) != 0)
							return true;
					} catch (Exception ignored) {}
				}
			}
		}
		return false;
	}

	// Places the handle for the canvas size; sets handleX/handleY and anchorX/anchorY
	@Override
	public final void layoutFor(float ex, float ey) {
		if (mode == 2) {
			float[] a = new float[2];

			// Center of the image in view coordinates.
			a[0] = 0.5f * x;
			a[1] = 0.5f * y;
			matrix.mapPoints(a);

			float ox = a[0];
			float oy = a[1];

			ex *= 0.5f;
			float hy = ey * 0.5f;

			// The handle aims at the canvas centre. When the image centre lies within sqrt(2) of
			// it, the bottom middle of the canvas is used instead, since the canvas centre would
			// give an almost zero direction.
			float dx = ex - ox;
			float dy = hy - oy;
			float distance = dx*dx + dy*dy;
			a[0] = ex;
			if (distance >= 2)
				a[1] = hy;
			else
				a[1] = ey;

			// Project the point onto the ellipse inscribed in the image bounds.
			Matrix m = sMatrix;
			matrix.invert(m);
			m.mapPoints(a);
			// In normalised source coordinates the target is pushed onto the radius-0.5 ellipse
			// around (0.5,0.5): an offset of (0.25,0) scales by 2 to the right edge (1,0.5).
			float nx = a[0]/x, ny = a[1]/y;
			nx -= 0.5f;
			ny -= 0.5f;
			float scale = 0.5f/FloatMath.sqrt(nx*nx + ny*ny);
			nx = 0.5f + nx*scale;
			ny = 0.5f + ny*scale;
			a[0] = nx*x;
			a[1] = ny*y;
			matrix.mapPoints(a);

			dx = a[0] - ox;
			dy = a[1] - oy;
			distance = FloatMath.sqrt(dx*dx + dy*dy);

			float oldDistance = distance;
			// The handle sits handleOffset/1.5 beyond that edge point, along the ray from the
			// image centre.
			distance += handleOffset/1.5f;
			float s = distance /oldDistance;
			handleX = ox + dx * s;
			handleY = oy + dy * s;
			float[] b = getCenter();
			anchorX = b[0];
			anchorY = b[1];
		} else {
			super.layoutFor(ex, ey);
		}
	}

	public final void place(final float x, final float y, final float z) {
		if (picture != null) {
			this.x = picture.getWidth();
			this.y = picture.getHeight();
			stateFlags |= 0x0020;
		} else if (bitmap != null) {
			this.x = bitmap.getWidth();
			this.y = bitmap.getHeight();
			// ARGB_4444 bitmaps (thumbnails of .prp pictures, which newer platforms decode as
			// ARGB_8888, so the name tells too) are flagged as the picture kind, and no paint is
			// created for them.
			if (Bitmap.Config.ARGB_4444.equals(bitmap.getConfig()) || "prp".equalsIgnoreCase(DisplayUtil.getExtension(text))) {
				stateFlags |= 0x0020;
			} else if (paint == null) {
				Paint paint = new Paint();
				this.paint = paint;
				paint.setFilterBitmap(true);
				paint.setAntiAlias(false);
				if (colorMatrix != null)
					paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			}
		}
		Matrix m = matrix;
		// Centres the source on (x,y) at scale z: a 200x100 image with z=0.5 placed at (300,400)
		// spans (250,375) to (350,425).
		m.setTranslate(0.5f * -this.x, 0.5f * -this.y);
		m.postScale(z, z);
		m.postRotate(0.0f);
		m.postTranslate(x, y);

		// Recompute the points and winding from the new matrix.
		//
		resetPoints();
		float[] a = points;
		float[] b = originalPoints;
		matrix.mapPoints(a, 0, b, 0, 4);
		winding = computeWinding();
	}

	public final void scaleTo(final ImageElement source) {
		float ex = 0.5f * x;
		float ey = 0.5f * y;

		final Matrix m = matrix;
		// When winding is negative, matrix is first flipped horizontally about the old centre; the
		// origin then moves to that centre.
		if (winding < 0)
			m.preScale(-1.0f, 1.0f, ex, ey);
		m.preTranslate(ex, ey);

		copyFrom(source);

		// Keeps the on-screen area: replacing a 200x100 source with a 100x50 one gives ratio 2,
		// and the new source is centred where the old one was.
		float ratio = FloatMath.sqrt((x*y)/ (source.x * source.y));
		x = source.x;
		y = source.y;

		m.preScale(ratio, ratio);
		m.preTranslate(0.5f * -x, 0.5f * -y);

		resetPoints();
		float[] a = points;
		float[] b = originalPoints;
		matrix.mapPoints(a, 0, b, 0, 4);
		winding = computeWinding();

		if (this == FrameManager.currentElement)
			FrameManager.updateCurrentElement();
	}

	@Override
	public final void reset() {
		super.reset();

		if (picture != null) {
			bitmap = null;
			paint = null;
		}
	}

	@Override
	public final int getType() {
		return 0x70726f70;  /* 'prop' */
	}

	@Override
	public final void onRelease() {
		return;
	}


	// Other image-specific stuff
	public final void createPlaceholder() {
		// Only an element with neither source gets a placeholder, sized by the ceiling of x and y.
		if (picture != null || bitmap != null)
			return;

		stateFlags |= 0x00000002;
		int w = (int)FloatMath.ceil(x);
		int h = (int)FloatMath.ceil(y);

		// Placeholder: a rounded rectangle with a question mark
		Picture p = new Picture();
		Canvas gfx = p.beginRecording(w, h);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLUE);

		final float margin = 3;

		w -= 2*margin;
		h -= 2*margin;

		// The 6-pixel white stroke is centred on the edge inset by 3, so it reaches out to the
		// picture border.
		paint.setStrokeWidth(2*margin);

		float side = (w < h) ? w : h;
		float r = 0.2f*side;
		RectF b = new RectF(margin, margin, margin + w, margin + h);
		gfx.drawRoundRect (b, r, r, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		gfx.drawRoundRect(b, r, r, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Text size equals the inner height; since ascent is negative, the baseline centres the
		// span from ascent to descent vertically.
		paint.setTextSize(h);
		paint.setTextAlign(Paint.Align.CENTER);
		float scale = paint.ascent();
		float x = margin + 0.5f*w;
		float y = margin + (0.5f*(h - (-scale + paint.descent())) - scale);
		gfx.drawText("?", x, y, paint);

		p.endRecording();

		picture = p;

		if (this == FrameManager.currentElement)
			FrameManager.updateCurrentElement();
	}
	
	public final boolean isPicture() {
		// True when 0x0020 marks the picture kind but no Picture is held.
		return picture == null && (stateFlags & 0x0020) != 0;
	}
	
	public final boolean isBitmap() {
		return bitmap == null && (stateFlags & 0x0020) == 0;
	}

	/** The white square a plain colour image draws through its colour matrix. */
	static Bitmap plainSquare() {
		// A white 64x64 bitmap, so the colour matrix on the paint sets the drawn colour.
		Bitmap square = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.WHITE);
		return square;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
