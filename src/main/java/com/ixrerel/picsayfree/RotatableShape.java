/*
 * Base for shapes drawn as a four-corner quad, whose screen position comes from a Matrix applied
 * to an upright width-by-height rectangle. originalPoints holds that rectangle and points holds
 * its mapped corners. Transforms edit matrix and then remap points, except translate, which shifts
 * both in step. layoutFor places the drag handle and anchor, and hitTest reports the drag type
 * that handleDrag then applies. fillTransform and transformBy blend two shapes' states.
 */
package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.FloatMath;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class RotatableShape extends Element {

	static Paint strokePaint;
	static {
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(0);
		strokePaint.setColor(0xC0FF8000);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	Matrix matrix = new Matrix();

	/**
	 * Ten slots rather than eight because readFields and writeFields also use this array as the
	 * nine-value matrix buffer; corners sit as x,y pairs in slots 0..7.
	 */
	protected float[] originalPoints = new float[10];
	protected float[] points = new float[8];
	boolean selected = false;
	/**
	 * 0 means the handle scales along the shape's axes; any other value means it rotates and
	 * scales about the center.
	 */
	int mode = 0;
	int winding;

	/**
	 * These are static, so the frame cell index and the captured rotation are shared by every
	 * shape instance rather than kept per shape.
	 */
	static int handleIndex = -1;
	static float rotation;

// ------------------------------------------------------------
// Geometry
// ------------------------------------------------------------

	private double getAngleDegrees() {
		// Angle of the edge from corner 0 to corner 1, e.g. corners (0,0) and (10,10) give 45
		// degrees.
		double theta = Math.atan2(points[3] - points[1], points[2] - points[0]);
		return Math.toDegrees(theta);
	}

	@Override
	public final RectF getBounds(RectF out) {
		out.set(points[0], points[1], points[0], points[1]);
		out.union(points[2], points[3]);
		out.union(points[4], points[5]);
		out.union(points[6], points[7]);
		out.inset(-1, -1);
		return out;
	}

	/**
	 * Rebuilds the rectangle (0,0),(x,0),(x,y),(0,y) from the shape's width and height; this is
	 * needed after the array has been reused as a matrix buffer.
	 */
	protected final void resetPoints() {
		originalPoints[0] = 0;
		originalPoints[1] = 0;

		originalPoints[2] = x;
		originalPoints[3] = 0;

		originalPoints[4] = x;
		originalPoints[5] = y;

		originalPoints[6] = 0;
		originalPoints[7] = y;
	}

	public final void translate(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		final float[] points = this.points;
		for (int i = 0; i < 8; i += 2) {
			points[i] += dx;
			points[i+1] += dy;
		}
	}

	@Override
	public void select(int type) {
		// Type 3 starts rotation from 0; type 2 captures the current edge angle so that scale
		// drags work in the shape's own axes.
		if (type == 3)
			rotation = 0;
		else if (type == 2)
			rotation = (float) getAngleDegrees();
		selected = (handleIndex >= 0);
	}

	@Override
	public final void handleDrag(int type, float dx, float dy) {

		if (type == 1)
			translate(dx, dy);

		else if (type == 2) {
			// rotate touch points back into the shape's unrotated frame
			final float px = anchorX;
			final float py = anchorY;

			final Matrix matrix = sMatrix;
			final float x1 = handleX + dx;
			final float y1 = handleY + dy;

			final float[] pts = new float[4];
			pts[0] = handleX;
			pts[1] = handleY;
			pts[2] = x1;
			pts[3] = y1;

			matrix.setRotate(-rotation, px, py);
			matrix.mapPoints(pts);

			// Per-axis ratio of the new to the old handle offset from the anchor; e.g. anchor
			// (0,0), rotation 0 and handle (10,20) dragged by (5,0) give scale 1.5 in x and 1 in
			// y.
			final float a = pts[0] - px, c = pts[2] - px;
			final float b = pts[1] - py, d = pts[3] - py;

			handleX = x1;
			handleY = y1;

			// transform with matrix
			this.matrix.postRotate(-rotation, px, py);
			// Rotating back, scaling, then rotating forward scales along the shape's tilted axes
			// rather than the screen axes.
			this.matrix.postScale(c/a, d/b, anchorX, anchorY);
			this.matrix.postRotate(rotation, px, py);
			this.matrix.mapPoints(points, 0, originalPoints, 0, 4);

		} else if (type == 3) {

			float px = anchorX;
			float py = anchorY;

			float a = handleX - px;
			float c = handleX + dx - px;

			float b = handleY - py;
			float d = handleY + dy - py;

			final float r1 = FloatMath.sqrt(a*a + b*b);

			// A handle within one unit of the anchor is ignored and stays put, which avoids
			// dividing by a near-zero radius.
			if (r1 > 1) {
				handleX += dx;
				handleY += dy;

				final float r2 = FloatMath.sqrt(c*c + d*d);

				final double angle1 = Math.atan2(d, c);
				final double angle0 = Math.atan2(b, a);
				// normalize the angle difference to (-pi, pi]
				double delta;
				// E.g. a handle moving from 170 to -170 degrees yields delta -20 degrees, so
				// postRotate turns by +20 rather than -340.
				if (angle0 < angle1)
					delta = Math.PI + (angle0 - angle1);
				else
					delta = -(Math.PI - (angle0 - angle1));
				if (delta > 0)
					delta = -(Math.PI - delta);
				else
					delta = delta + Math.PI;
				final double angle = Math.toDegrees(delta);

				// transform with matrix
				final Matrix matrix = this.matrix;
				matrix.postTranslate(-px, -py);
				matrix.postScale(r2/r1, r2/r1);
				matrix.postRotate((float) -angle);
				matrix.postTranslate(px, py);
				matrix.mapPoints(points, 0, originalPoints, 0, 4);
			}
		}
	}

	@Override
	public final void applyMatrix(Matrix m) {
		matrix.postConcat(m);
		matrix.mapPoints(points, 0, originalPoints, 0, 4);
	}

	@Override
	public final void fillTransform(Element e, float[] out) {
		// Packs this shape into out[0..7] with its angle in out[9], and the other shape into
		// out[20..27] with its angle in out[10]; out needs at least 28 entries.
		final RotatableShape shape = (RotatableShape) e;
		final float[] pts1 = points;
		final float[] pts2 = shape.points;
		for (int i = 0; i < 8; i++) {
			out[i] = pts1[i];
			out[i + 20] = pts2[i];
		}
		out[9] = (float) getAngleDegrees();
		out[10] = (float) ((RotatableShape) e).getAngleDegrees();
		if (out[9] != 0) {
			float pc[] = new float[2];
			pc[0] = 0.5f * x;
			pc[1] = 0.5f * y;
			final Matrix matrix = sMatrix;
			matrix.set(this.matrix);
			matrix.mapPoints(pc);
			// Rotates the corners back about the mapped center so the stored ones are unrotated.
			// transformBy adds the blended angle back.
			matrix.postRotate(-out[9], pc[0], pc[1]);
			matrix.mapPoints(out, 0, originalPoints, 0, 4);
		}
		if (out[10] != 0) {
			final RotatableShape rs = (RotatableShape) e;
			float pc[] = new float[2];
			pc[0] = 0.5f * rs.x;
			pc[1] = 0.5f * rs.y;
			final Matrix matrix = sMatrix;
			matrix.set(rs.matrix);
			matrix.mapPoints(pc);
			matrix.postRotate(-out[10], pc[0], pc[1]);
			matrix.mapPoints(out, 20, rs.originalPoints, 0, 4);
		}
	}

	@Override
	public void readFields(DataInput in, int version)
			throws IOException {
		super.readFields(in, version);
		final float[] tmp = originalPoints;
		// After this the array holds matrix values, not corners, until resetPoints runs.
		for (int i = 0; i < 9; i++)
			tmp[i] = in.readFloat();
		matrix.setValues(tmp);
	}

	@Override
	public void writeFields(DataOutput out)
			throws IOException {
		super.writeFields(out);
		final float[] tmp = originalPoints;
		matrix.getValues(tmp);
		for (int i = 0; i < 9; i++)
			out.writeFloat(tmp[i]);
		// getValues overwrote the corner slots, so they are rebuilt before any further mapping.
		resetPoints();
	}

	public final void flip(boolean horizontal, boolean vertical) {
		// Mirrors about the local center (x/2, y/2) before the existing transform, so the shape
		// flips in place; winding is recomputed because mirroring reverses it.
		matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1, 0.5f * x, 0.5f * y);
		matrix.mapPoints(points, 0, originalPoints, 0, 4);
		winding = computeWinding();
	}

	@Override
	public boolean hitTestBitmap(float x, float y, float size, Canvas canvas, Bitmap texture) {
		final float[] points = this.points;
		float px0 = points[0];
		float px1 = px0;
		float py0 = points[1];
		float py1 = py0;

		for (int i = 2; i < 8; i++) {
			float px = points[i];
			if (px < px0)
				px0 = px;
			else if (px > px1)
				px1 = px;
			float py = points[++i];
			if (py < py0)
				py0 = py;
			else if (py > py1)
				py1 = py;
		}
		// True only when the square of half-width size around (x,y) lies fully inside the corners'
		// axis-aligned box.
		return ((x-size >= px0) && (x+size <= px1) && (y-size >= py0) && (y+size <= py1));
	}

	public final void scaleToFit() {
		float pc[] = getCenter();
		final float[] points = this.points;
		// Averages the horizontal scale (right-edge midpoint minus left-edge midpoint, over x) and
		// the vertical scale (bottom minus top midpoints, over y); e.g. a 100 by 100 shape
		// stretched to 200 by 100 gives 1.5, and the result is an upright square of 150 by 150
		// around the same center.
		final float scale = 0.5f * // average of two factors
				((float) Math.hypot(0.5f * (points[4] + points[2] - (points[6] + points[0])),
						0.5f * (points[5] + points[3] - (points[7] + points[1]))) / x +
						(float) Math.hypot(0.5f * (points[4] + points[6] - (points[2] + points[0])),
								0.5f * (points[5] + points[7] - (points[3] + points[1]))) / y);
		final Matrix matrix = this.matrix;
		matrix.setTranslate(0.5f * -x, 0.5f * -y);
		matrix.postScale(scale, scale);
		matrix.postTranslate(pc[0], pc[1]);
		matrix.mapPoints(points, 0, originalPoints, 0, 4);
		winding = computeWinding();
	}

	public final float[] getCenter() {
		float pc[] = new float[2];
		pc[0] = 0.5f * x;
		pc[1] = 0.5f * y;
		matrix.mapPoints(pc);
		return pc;
	}

// ------------------------------------------------------------
// Transformation
// ------------------------------------------------------------

	@Override
	public final void drawSelection(float scale, float tx, float ty,
			Canvas canvas, boolean pressed) {
		if (!pressed) {
			final Bitmap bitmap = (mode == 0) ? handleScale : handleRotate;
			canvas.drawBitmap(bitmap,
					tx + scale * handleX - handleHalfSize,
					ty + scale * handleY - handleHalfSize, sPaint);
		}
	}

	@Override
	public final void transformBy(float i, float j, float[] b) {
		final float[] points = this.points;
		// Weights j and i blend the two packed states; e.g. j 0.75, i 0.25 and angles 0 and 40
		// give 10 degrees, which is added back about the new center after the upright corners are
		// blended.
		float rotation = j * b[9] + i * b[10];

		for (int k = 0; k < 8; k++)
			points[k] = j * b[k] + i * b[k + 20];

		matrix.setPolyToPoly(originalPoints, 0, points, 0, 4);

		if (rotation != 0) {
			float pc[] = new float[2];
			pc[0] = 0.5f * x;
			pc[1] = 0.5f * y;
			matrix.mapPoints(pc);
			matrix.postRotate(rotation, pc[0], pc[1]);
			matrix.mapPoints(points, 0, originalPoints, 0, 4);
		}
	}

	@Override
	public void reset() {
		/* nothing to do */
	}

// ------------------------------------------------------------
// Handles
// ------------------------------------------------------------

	@Override
	public final void onDeselected() {
		selected = false;
		if (handleIndex >= 0) {
			FrameManager.releaseCell(handleIndex);
			handleIndex = -1;
		}
	}

	protected final int computeWinding() {
		float[] points = this.points;
		double s = (double) (points[0] - points[2]) * (points[5] - points[3]) -
				(double) (points[1] - points[3]) * (points[4] - points[2]);
		// Sign of the cross product at corner 1; e.g. (0,0),(10,0),(10,10) give -100 and winding
		// 1, while the mirrored quad gives -1.
		return (s < 0) ? 1 : -1;
	}

	@Override
	public final int hitTest(float x, float y) {
		final float dx = handleX - x;
		final float dy = handleY - y;
		boolean inside = (dx*dx + dy*dy <= touchHalfSize*touchHalfSize);
		// Returns the drag type that handleDrag expects: 2 for scaling in mode 0, 3 for rotating
		// otherwise, and 0 on a miss.
		return inside ? (mode == 0 ? 2 : 3) : 0;
	}

	@Override
	public void layoutFor(float px, float py) {
		final float px0 = 0.5f * px;
		final float py0 = 0.5f * py;

		float[] pts = points;
		float dx = pts[0] - px0;
		float dy = pts[1] - py0;

		float dr0 = dx*dx + dy*dy;
		int ix0 = 0;

		for (int i = 2; i < 8; i += 2) {
			dx = pts[i] - px0;
			dy = pts[i+1] - py0;

			float dr1 = dx*dx + dy*dy;
			if (dr1 < dr0) {
				dr0 = dr1;
				ix0 = i;
			}
		}
		handleX = pts[ix0];
		handleY = pts[ix0+1];

		// The handle is the corner nearest the middle of the px by py area; adding 4 to its pair
		// index skips two corners to reach the diagonal one, e.g. index 6 becomes 2.
		ix0 += 4;
		if (ix0 >= 8)
			ix0 -= 8; // mod 8

		if (mode == 0) {
			anchorX = pts[ix0];
			anchorY = pts[ix0+1];
		} else {
			float pc[] = getCenter();
			anchorX = pc[0];
			anchorY = pc[1];
		}
	}

// ------------------------------------------------------------
// Utility
// ------------------------------------------------------------

	static Rect pictureBounds = new Rect();
	static Rect cellBounds = new Rect();

	public static void drawPictureInto(int ix, Picture p) {
		float rw = pictureBounds.right = p.getWidth();
		float rh = pictureBounds.bottom = p.getHeight();

		Rect r = FrameManager.rects[ix];
		// b is the total margin, 2 on each side; e.g. a 104x54 cell and a 100x25 picture give s 1,
		// dw 100 and dh 25, and the doubled height 50 fits, so the picture is stretched to 100x50.
		int b = 4;
		float aw = r.width() - b;
		int ah = r.height() - b;

		float sx = aw / rw, sy = ah / rh;
		float s = (sx < sy) ? sx : sy;
		int dw = (int) (rw * s); if (dw <= 0) dw = 1;
		int dh = (int) (rh * s); if (dh <= 0) dh = 1;
		// use double height if it fits, else the full available height
		int dh2 = 2 * dh; if (dh2 <= ah) ah = dh2;

		cellBounds.left = r.left + b/2;
		cellBounds.top = r.top + b/2;
		cellBounds.right = cellBounds.left + dw;
		cellBounds.bottom = cellBounds.top + ah;

		final Canvas c = FrameManager.canvases[ix];
		c.save();
		c.clipRect(r);
		c.drawColor(0, PorterDuff.Mode.CLEAR);
		c.translate(cellBounds.left, cellBounds.top);
		// The scale is not uniform: the width uses dw but the height uses ah.
		c.scale((float) dw / rw, (float) ah / rh);
		p.draw(c);
		c.restore();
	}
}
