/*
 * Abstract base for canvas elements: subclasses supply drawing, selection, hit testing, transforms
 * and colour changes, while the base keeps flags and an x, y pair. The static fields are shared by
 * every element: a paint, a font manager, a scratch matrix, the handle bitmaps and sizes, and the
 * handle and anchor positions that layoutFor writes for callers to read. readFields and
 * writeFields share one layout, an int of flags then two floats, which subclasses extend after
 * calling super.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class Element {
	public void reset() {}
	public abstract void onRelease();

	public abstract int getType();

	public abstract void draw(Canvas canvas);
	public abstract void drawSelection(final float scale, final float offsetX, final float offsetY, Canvas canvas, boolean pressed);
	public void layout(float top, float width, float bottom) {}

	public abstract void select(int layer);
	public abstract RectF getBounds(RectF bounds);
	public abstract boolean hitTestBitmap(final float x, final float y, final float s, final Canvas cvs, final Bitmap bmp);

	public abstract void transformBy(final float x, final float y, float[] m);
	public abstract void handleDrag(final int handle, final float dx, final float dy);
	public abstract void layoutFor(float dx, float dy);
	public abstract int hitTest(float x, float y);
	public abstract void onDeselected();

	public abstract void applyColorMatrix(ColorMatrix matrix);
	public abstract void applyMatrix(Matrix matrix);
	public abstract void fillTransform(final Element from, float[] values);

	public abstract void drawPreview(Canvas canvas, Context context);

	public static Paint sPaint;
	public static FontManager sFontManager;
	/**
	 * A scratch matrix shared by all elements; ImageElement overwrites it with an inverse
	 * transform in hitTestBitmap and layoutFor, so its contents do not last between calls.
	 */
	static Matrix sMatrix = new Matrix();
	/**
	 * Each half size is stored beside its full size: 20 for 40 and 30 for 60. handleOffset starts
	 * at 0.
	 */
	public static float handleSize = 40f, handleHalfSize = 20f, touchSize = 60f, touchHalfSize = 30f, handleOffset;

	int flags = 0;
	public static Bitmap handleMove, handleRotate, handleScale, handleDelete;
	static int anchorFlags;
	/**
	 * ImageElement.layoutFor writes handleX/handleY and sets the anchor to the element centre.
	 */
	static float anchorX, anchorY, handleX, handleY;
	
	// Read
	public void readFields(DataInput r, int version) throws IOException {
		// The stored low flags are added to those the constructor set.
		flags |= r.readInt();

		x = r.readFloat();
		y = r.readFloat();
	}

	public void writeFields(DataOutput r) throws IOException {
		try {
			// Bits above 0xFFFF stay in memory only and are never written.
			r.writeInt(flags & 0xFFFF);
			r.writeFloat(x);
			r.writeFloat(y);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	
	// Size
	float x = -1, y = -1;

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast a no-op, so the exception is thrown unchanged and unchecked; the
		// return type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
