/*
 * Interactive crop tool. A touch first goes through hitTest, which picks the dragged edges or a
 * move and copies bounds into startBounds. onTouchEvent then recomputes bounds from startBounds
 * and the total offset, and onTouchEnd records a changed rectangle as a history entry that undo
 * and redo step through. draw dims the outside of the rectangle through matrix and puts handles on
 * the mapped corners in screen space, and commit passes the rounded rectangle to
 * FrameManager.crop. setActive must run before any touch, since it sets width, height, the
 * full-image rectangle and the first history entry.
 */
package com.ixrerel.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.ActionBarControl;
import com.ixrerel.picsayfree.Element;
import com.ixrerel.picsayfree.FrameManager;
import com.ixrerel.picsayfree.PhotoEditorView;
import com.ixrerel.picsayfree.R;

/**
 * Crops the picture to a rectangle dragged on the image. The rectangle is kept in bitmap pixels in
 * bounds (left, top, right, bottom). Corners and edges resize it, the inside moves it. A preset
 * from CropShapeDialogOpener can lock the aspect ratio: aspectMode 0 is free, 1 keeps the ratio in
 * either orientation, 2 is landscape and 3 portrait or square. aspectWidths hold the larger side.
 */
public class CropTool extends ImageEffect {

	// Drag modes, as edge bits. MOVE drags the whole rectangle.
	static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

	/** Up to eight rectangles of undo history, four floats each. */
	static final int HISTORY = 8;

	// Preset tables, filled by CropShapeDialogOpener on its first click.
	CharSequence[] presetLabels;
	int[] aspectModes;
	float[] aspectWidths;
	float[] aspectHeights;

	/** The preset that is applied, preselected in the preset dialog. */
	int presetIndex;
	int aspectMode;
	/** Width over height while a ratio is locked. */
	float ratio;

	LabeledBarButton infoPanel;
	ActionBarControl controlBar;

	final EffectBounds bounds = new EffectBounds();
	final EffectBounds startBounds = new EffectBounds();
	/**
	 * Entry i takes history[4i..4i+3] as left, top, right and bottom. historyIndex is the entry
	 * shown, historyCount is the number stored, and the entries after historyIndex are redo steps.
	 */
	float[] history = new float[4 * HISTORY];
	int historyCount;
	int historyIndex;

	/**
	 * Bitmap size, set by setActive. Drags keep the rectangle within 0..width and 0..height.
	 */
	float width, height;
	float scale = 1;
	/**
	 * The edge bits of the current drag, or MOVE, or 0 when no drag is in progress.
	 */
	int dragMode;
	/**
	 * The touch-down point, in bitmap pixels.
	 */
	float touchX, touchY;
	boolean showOriginal;
	/**
	 * Cleared by setState while busy unless keepHandles is set. Only the corner handles hide, and
	 * the frame is still drawn.
	 */
	boolean handlesVisible = true;

	Paint dimPaint;
	Paint framePaint;
	Paint handlePaint;
	/**
	 * Scratch array for the four corners, reused by every draw.
	 */
	float[] corners = new float[8];

	public CropTool() {
		super(1668444016, 32);
		dimPaint = new Paint();
		// Translucent black, alpha 0xA0, for the area that is cut away.
		dimPaint.setColor(0xA0000000);
		framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		handlePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	}

	@Override
	public void loadSettings(SharedPreferences preferences) {
		// Leaves room around the image so the corner handles at its edges can be reached.
		((PhotoEditorView) view).padding = Math.round(Element.touchSize);
	}

	@Override
	public void addControls(ActionBarControl bar) {
		Context context = view.getContext();
		controlBar = bar;

		LabeledBarButton panel = new LabeledBarButton(this, context);
		// The bar's value paint only exists for effects with a slider, so the panel gets its own
		// paint in the bar's text style.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// 16 dp in pixels, so at density 1.5 the text size is 24.
		paint.setTextSize(DisplayUtil.getDensity(context) * 16);
		panel.paint = paint;
		panel.baseline = bar.getTextBaseline();
		infoPanel = panel;

		// Drawable 0 shows the free mode, drawable 1 a locked ratio.
		Drawable free = context.getResources().getDrawable(android.R.drawable.ic_menu_crop);
		Drawable locked = context.getResources().getDrawable(android.R.drawable.ic_lock_lock);
		bar.addBarButton(panel, View.NO_ID, free, Gravity.CENTER);
		panel.setAlternateDrawable(locked);
		panel.setOnClickListener(new CropShapeDialogOpener(this, context));
	}

	@Override
	public void setActive(boolean active) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		EffectBounds b = bounds;
		b.left = 0;
		b.top = 0;
		b.right = width;
		b.bottom = height;
		// History restarts with the full image as its only entry: index -1 makes saveState write
		// entry 0.
		historyCount = 0;
		historyIndex = -1;
		saveState();

		// The whole picture is shown, as the crop usually reaches its edges.
		PhotoEditorView editor = (PhotoEditorView) view;
		// Centres on the middle of the bitmap and zooms to fit with the padding set in
		// loadSettings. syncScale has to follow, so that touches use the new zoom.
		editor.zoomFocusTo(editor.fitZoom, 0.5f * width, 0.5f * height, false, editor.padding);
		syncScale();
		updateInfo();
	}

	private void syncScale() {
		// scale converts view distances into bitmap pixels.
		scale = ((PhotoEditorView) view).zoom;
	}

	@Override
	public void onUpdate() {
		syncScale();
		updateInfo();
	}

	@Override
	public void setState(boolean busy, boolean keepHandles) {
		// Handles hide while busy, and keepHandles leaves them as they are. The zoom is reread
		// only when not busy.
		if (!keepHandles) {
			handlesVisible = !busy;
		}
		if (!busy) {
			syncScale();
		}
	}

	/**
	 * Stores the mode and ratio, then fits a rectangle of that ratio with the same centre and area
	 * inside the bitmap. Free mode keeps the rectangle as it is.
	 */
	void setAspectRatio(int mode, float w, float h) {
		aspectMode = mode;
		EffectBounds b = bounds;
		float cw = b.right - b.left;
		float ch = b.bottom - b.top;
		switch (mode) {
		case 1:
			// Keeps the orientation the rectangle has now.
			ratio = (cw >= ch) ? w / h : h / w;
			break;
		case 2:
			ratio = w / h;
			break;
		case 3:
			ratio = h / w;
			break;
		default:
			return;
		}
		float cx = 0.5f * (b.left + b.right);
		float cy = 0.5f * (b.top + b.bottom);
		float area = cw * ch;
		// The area stays the same and the ratio changes. A 400x300 rectangle (area 120000) at
		// ratio 16/9 gets height sqrt(120000 / 1.778) = 259.8 and width 461.9.
		float nh = (float) Math.sqrt(area / ratio);
		float nw = nh * ratio;
		// Shrinks to fit, then shifts the centre so the rectangle lies inside the bitmap.
		if (nw > width) {
			nw = width;
			nh = nw / ratio;
		}
		if (nh > height) {
			nh = height;
			nw = nh * ratio;
		}
		// The shrink above keeps nw at most width, so the lower limit of each clamp never exceeds
		// the upper one.
		cx = clamp(cx, 0.5f * nw, width - 0.5f * nw);
		cy = clamp(cy, 0.5f * nh, height - 0.5f * nh);
		b.left = cx - 0.5f * nw;
		b.right = cx + 0.5f * nw;
		b.top = cy - 0.5f * nh;
		b.bottom = cy + 0.5f * nh;
		// A preset leaves the before view and records the fitted rectangle as a new history entry.
		// The size label is refreshed by the caller through updateInfo.
		showOriginal = false;
		saveState();
		view.invalidate();
	}

	/**
	 * Shows the crop size in bitmap pixels, for example "640 × 480".
	 */
	void updateInfo() {
		EffectBounds b = bounds;
		LabeledBarButton panel = infoPanel;
		// Sizes are rounded, so 639.6 by 480.2 shows as 640 × 480. The baseline is taken from the
		// bar each time the label is set.
		panel.centerText = new StringBuilder(16).append(Math.round(b.right - b.left)).append(" \u00d7 ")
				.append(Math.round(b.bottom - b.top)).toString();
		panel.baseline = controlBar.getTextBaseline();
		panel.invalidate();
	}

	private static float clamp(float v, float min, float max) {
		if (v < min) {
			return min;
		}
		return v > max ? max : v;
	}

	private boolean isCropped() {
		EffectBounds b = bounds;
		// Compares rounded edges, so a rectangle within half a pixel of the bitmap's edges counts
		// as uncropped.
		return Math.round(b.left) > 0 || Math.round(b.top) > 0 || Math.round(b.right) < Math.round(width)
				|| Math.round(b.bottom) < Math.round(height);
	}

	// HISTORY

	private void saveState() {
		// A new rectangle drops whatever redo could have restored. A full history drops its
		// oldest entry.
		int index = historyIndex + 1;
		float[] h = history;
		if (index == HISTORY) {
			// With 8 entries stored and historyIndex 7, index reaches 8. The copy moves 28 floats
			// down by one entry, and the new rectangle goes into entry 7.
			System.arraycopy(h, 4, h, 0, 4 * (HISTORY - 1));
			index--;
		}
		EffectBounds b = bounds;
		h[4 * index] = b.left;
		h[4 * index + 1] = b.top;
		h[4 * index + 2] = b.right;
		h[4 * index + 3] = b.bottom;
		historyIndex = index;
		historyCount = index + 1;
	}

	/**
	 * Only moves historyIndex and adds no entry, so the entries after it stay available for redo.
	 */
	private void restoreState(int index) {
		historyIndex = index;
		float[] h = history;
		EffectBounds b = bounds;
		b.left = h[4 * index];
		b.top = h[4 * index + 1];
		b.right = h[4 * index + 2];
		b.bottom = h[4 * index + 3];
		showOriginal = false;
		updateInfo();
		view.invalidate();
	}

	@Override
	public void redo() {
		// Redo step.
		if (historyIndex < historyCount - 1) {
			restoreState(historyIndex + 1);
		}
	}

	@Override
	public void undo() {
		// Undo step.
		if (historyIndex > 0) {
			restoreState(historyIndex - 1);
		}
	}

	@Override
	public boolean isReady() {
		// Ready only while the crop frame is shown and the rectangle differs from the whole
		// bitmap.
		return !showOriginal && isCropped();
	}

	@Override
	public boolean needsUpdate() {
		return isCropped();
	}

	@Override
	public void toggleOriginal() {
		// Before/after toggle: the picture without the crop frame, then back.
		showOriginal = !showOriginal;
		view.invalidate();
	}

	@Override
	public boolean canRedo() {
		// True while redo is possible.
		return historyIndex < historyCount - 1;
	}

	@Override
	public boolean canUndo() {
		// True while undo is possible.
		return historyIndex > 0;
	}

	@Override
	public boolean isAdjustable() {
		return false;
	}

	@Override
	public int getLabelResId() {
		return R.string.tool_crop;
	}

	// TOUCH

	@Override
	public boolean hitTest(float x, float y) {
		dragMode = 0;
		if (showOriginal) {
			return false;
		}
		// Touch points are divided by the zoom to give bitmap pixels, so the slop stays
		// touchHalfSize screen pixels at any zoom. For example, zoom 2 with a half size of 24
		// gives 12 bitmap pixels.
		float bx = x / scale;
		float by = y / scale;
		float slop = Element.touchHalfSize / scale;
		EffectBounds b = bounds;
		boolean inX = bx >= b.left - slop && bx <= b.right + slop;
		boolean inY = by >= b.top - slop && by <= b.bottom + slop;
		if (!inX || !inY) {
			return false;
		}
		int mode = 0;
		// Each edge within the slop is dragged; near a corner both of its edges are.
		if (Math.abs(bx - b.left) <= slop) {
			mode |= LEFT;
		} else if (Math.abs(bx - b.right) <= slop) {
			mode |= RIGHT;
		}
		if (Math.abs(by - b.top) <= slop) {
			mode |= TOP;
		} else if (Math.abs(by - b.bottom) <= slop) {
			mode |= BOTTOM;
		}
		// A point inside the widened rectangle but away from every edge means a move.
		if (mode == 0) {
			mode = MOVE;
		}
		dragMode = mode;
		touchX = bx;
		touchY = by;
		// startBounds keeps the rectangle from touch-down, and every later move and the end test
		// compare against it.
		EffectBounds s = startBounds;
		s.left = b.left;
		s.top = b.top;
		s.right = b.right;
		s.bottom = b.bottom;
		return true;
	}

	@Override
	public boolean onTouchEvent(boolean start, float x, float y) {
		int mode = dragMode;
		// No drag was set by hitTest, so the event is not consumed.
		if (mode == 0) {
			return false;
		}
		// The move is measured from the touch-down point, so clamping does not drift.
		float dx = x / scale - touchX;
		float dy = y / scale - touchY;
		EffectBounds s = startBounds;
		EffectBounds b = bounds;
		if (mode == MOVE) {
			float w = s.right - s.left;
			float h = s.bottom - s.top;
			// A move keeps the size and clamps the top-left corner so the whole rectangle stays
			// inside the bitmap. With width 800, w 300, left 400 and dx 200, left becomes 500, not
			// 600.
			b.left = clamp(s.left + dx, 0, width - w);
			b.top = clamp(s.top + dy, 0, height - h);
			b.right = b.left + w;
			b.bottom = b.top + h;
		} else {
			resize(mode, s, dx, dy);
		}
		updateInfo();
		view.invalidate();
		return true;
	}

	/**
	 * Moves the dragged edges by (dx, dy) from the start rectangle. The edges opposite the dragged
	 * ones stay put; with a locked ratio an edge drag also resizes the other side about its centre
	 * line.
	 */
	private void resize(int mode, EffectBounds s, float dx, float dy) {
		EffectBounds b = bounds;
		// The minimum side is one touch size on screen, converted to bitmap pixels and capped at
		// the bitmap size.
		float min = Element.touchSize / scale;
		if (min > width) {
			min = width;
		}
		if (min > height) {
			min = height;
		}
		float l = s.left, t = s.top, r = s.right, bt = s.bottom;
		if ((mode & LEFT) != 0) {
			// Each dragged edge is clamped between the bitmap border and min away from the
			// opposite edge. With r 500 and min 40, the left edge cannot pass 460.
			l = clamp(l + dx, 0, r - min);
		} else if ((mode & RIGHT) != 0) {
			r = clamp(r + dx, l + min, width);
		}
		if ((mode & TOP) != 0) {
			t = clamp(t + dy, 0, bt - min);
		} else if ((mode & BOTTOM) != 0) {
			bt = clamp(bt + dy, t + min, height);
		}
		if (aspectMode != 0) {
			float ratio = this.ratio;
			float w = r - l;
			float h = bt - t;
			boolean horizontal = (mode & (LEFT | RIGHT)) != 0;
			boolean vertical = (mode & (TOP | BOTTOM)) != 0;
			if (horizontal && vertical) {
				// Corner: the side that is too long for the ratio is shortened.
				if (w > h * ratio) {
					w = h * ratio;
				} else {
					h = w / ratio;
				}
			} else if (horizontal) {
				// The height follows the width about the vertical centre, limited by the bitmap.
				float cy = 0.5f * (s.top + s.bottom);
				// maxH is twice the distance from the centre line to the nearer bitmap edge. A
				// centre at 100 in a bitmap 600 high allows a height of 200.
				float maxH = 2 * Math.min(cy, height - cy);
				h = w / ratio;
				if (h > maxH) {
					h = maxH;
					w = h * ratio;
				}
				t = cy - 0.5f * h;
				bt = cy + 0.5f * h;
			} else {
				float cx = 0.5f * (s.left + s.right);
				float maxW = 2 * Math.min(cx, width - cx);
				w = h * ratio;
				if (w > maxW) {
					w = maxW;
					h = w / ratio;
				}
				l = cx - 0.5f * w;
				r = cx + 0.5f * w;
			}
			// Rebuilds the dragged edge from the fixed opposite one, so a shortened width or
			// height pulls the dragged edge back.
			if (horizontal) {
				if ((mode & LEFT) != 0) {
					l = r - w;
				} else {
					r = l + w;
				}
			}
			if (vertical) {
				if ((mode & TOP) != 0) {
					t = bt - h;
				} else {
					bt = t + h;
				}
			}
		}
		b.left = l;
		b.top = t;
		b.right = r;
		b.bottom = bt;
	}

	@Override
	public boolean onTouchEnd() {
		// Ends a drag. A changed rectangle becomes a new history entry.
		if (dragMode == 0) {
			return false;
		}
		dragMode = 0;
		EffectBounds b = bounds;
		EffectBounds s = startBounds;
		// A touch that changed nothing adds no history entry.
		if (b.left != s.left || b.top != s.top || b.right != s.right || b.bottom != s.bottom) {
			saveState();
		}
		view.invalidate();
		return true;
	}

	// DRAWING

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		if (!showOriginal) {
			EffectBounds b = bounds;
			float w = width;
			float h = height;
			// Dims the parts that are cut away: the bands above and below, then the sides.
			Paint dim = dimPaint;
			// The four rectangles cover the outside without overlap. The top and bottom bands span
			// the full width, and the side bands only the crop's height, so no area is dimmed
			// twice.
			canvas.drawRect(0, 0, w, b.top, dim);
			canvas.drawRect(0, b.bottom, w, h, dim);
			canvas.drawRect(0, b.top, b.left, b.bottom, dim);
			canvas.drawRect(b.right, b.top, w, b.bottom, dim);
			// A frame 2 screen pixels wide at any zoom.
			framePaint.setStrokeWidth(2 / scale);
			canvas.drawRect(b.left, b.top, b.right, b.bottom, framePaint);
		}
		canvas.restore();

		// Handles are drawn after restore, in view coordinates. The corners are mapped through
		// matrix, so the handle bitmap keeps its size at any zoom, and subtracting handleHalfSize
		// centres each handle on its corner.
		if (!showOriginal && handlesVisible) {
			EffectBounds b = bounds;
			float[] c = corners;
			c[0] = b.left;
			c[1] = b.top;
			c[2] = b.right;
			c[3] = b.top;
			c[4] = b.right;
			c[5] = b.bottom;
			c[6] = b.left;
			c[7] = b.bottom;
			matrix.mapPoints(c);
			Bitmap handle = Element.handleScale;
			float half = Element.handleHalfSize;
			for (int i = 0; i < 8; i += 2) {
				canvas.drawBitmap(handle, c[i] - half, c[i + 1] - half, handlePaint);
			}
		}
	}

	@Override
	public void commit() {
		EffectBounds b = bounds;
		// Edges are rounded to whole pixels, so 10.4, 20.6, 630.5 and 470.2 crop from (10,21) to
		// (631,470).
		FrameManager.crop(Math.round(b.left), Math.round(b.top), Math.round(b.right), Math.round(b.bottom));
		// The picture changed as a whole, as after a flip or a rotation.
		FrameManager.setBusy(true);
	}
}
