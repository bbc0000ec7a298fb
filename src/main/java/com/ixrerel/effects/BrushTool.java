/*
 * Freehand brush effect that keeps up to two recent strokes as Path/Paint pairs and flattens older
 * ones into cachedBitmap. Touches go from hitTest and onTouchEvent into beginPath. onTouchEnd or
 * onTap then calls commitPath and drawCurrent, which renders the whole result into a FrameManager
 * slot, so later draw calls only blit it and add the stroke in progress. pathCount, redoLimit and
 * hasDrawn together drive undo, redo and the original-image toggle, and commit writes the
 * remaining strokes into the output. Paints are shared between strokes and copied only on change
 * through obtainPaint.
 */
package com.ixrerel.effects;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region.Op;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.CommandListener;
import com.ixrerel.picsayfree.FrameManager;
import com.ixrerel.picsayfree.PhotoEditorView;

public class BrushTool extends ImageEffect {
	Paint	brushPaint = new Paint();
	Paint	shadowPaint;		
	/**
	 * Parallel arrays: paths[i] is drawn with paints[i]. Entries at or past pathCount are undone
	 * strokes, kept for redo up to redoLimit.
	 */
	Path[]	paths = new Path[2];
	Paint[]	paints = new Paint[2];

	/**
	 * Paints freed when the oldest stroke is flattened, reused by obtainPaint before a new one is
	 * allocated.
	 */
	Paint[]	spareBrushes = new Paint[2];
	int		spareCount = 0;

	/**
	 * pathCount is the number of live strokes, and -1 means only the original layer is shown.
	 * redoLimit is the count right after the last commit. savedCount holds pathCount while
	 * toggleOriginal shows the original.
	 */
	int		redoLimit = -1;
	int		pathCount = -1;
	int		savedCount = -1;

	Canvas	drawCanvas;
	/**
	 * Index into FrameManager's bitmaps and canvases for the rendered frame; -1 forces a new
	 * allocation.
	 */
	int		cacheSlot;
	Drawable  background;

	Shader	patternShader;
	Shader	unusedShader;
	ColorFilter colorFilter;
	float	touchSlop;

	/**
	 * cacheValid means the slot holds the drawCurrent rendering; useCache means it holds the
	 * drawCached rendering.
	 */
	boolean cacheValid;
	boolean	strokeActive;
	
	boolean useCache;
	boolean hasDrawn;
	
	float	lastX;
	float	lastY;
	float	zoom;

	/**
	 * When set, stroke coordinates are stored divided by patternScale, and also shifted by
	 * patternDx/patternDy when patternOffset is set; the canvas is transformed back when drawing.
	 */
	boolean patternScaled = false;
	float	patternScale = 1;

	boolean patternOffset = false;
	float	patternDx = 0;
	float	patternDy = 0;

	public float brushSize = 30;
	public float hardness = 1.0f;
	public int shape = 0;
	
	float	strokeWidth = 0;
	float	blurRadius = 0;

	CommandListener colorListener;
	
	BrushTool(int effectId) {
		super(effectId, 40);
		cacheSlot = -1;
		
		colorListener = new ColorChangeListener(this);
		touchSlop = 4;

		Paint p = brushPaint;
		p.setAntiAlias(true);
		p.setDither(false);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setColor(Color.RED);
		p.setStrokeWidth(0);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
	}

	@Override
	public final void onUpdate() {
		// Dropping the slot makes redraw allocate a fresh one sized to the current view.
		cacheSlot = -1;
		redraw();
		updateStrokeWidth();
	}

	public int getBrushColor() {
		return brushPaint.getColor();
	}

	/**
	 * When brushPaint is not shared with a stored path, obtainPaint returns brushPaint itself and the
	 * colour is changed in place.
	 */
	public void setBrushColor(int color) {
		if (color != brushPaint.getColor()) {
			Paint brush = obtainPaint();
			brush.setColor(color);
			brushPaint = brush;
		}
	}

	@Override
	public void loadSettings(SharedPreferences prefs) {
		((PhotoEditorView)view).padding = Math.round(DisplayUtil.getDensity(view.getContext()) * 50);
	}
	
	@Override
	public final void toggleOriginal() {
		if (isReady()) {
			savedCount = pathCount;
			// When strokes were already flattened, -1 hides cachedBitmap too, so draw shows only
			// the original layer; otherwise zero live strokes has the same effect.
			pathCount = 0;
			if (hasDrawn) {
				--pathCount;
			}
		} else {
			pathCount = savedCount;
		}
		redraw();
	}

	private void redraw() {
		if (useCache) {
			drawCached();
		} else {
			drawCurrent();
		}
	}

	private void updateStrokeWidth() {
		zoom = ((PhotoEditorView)view).zoom;
		// Widths are in bitmap units, so dividing by zoom keeps the on-screen width constant.
		// Pattern-space paths are also divided by patternScale because the canvas is scaled up by
		// it. At zoom 2 and width 30 the paint gets 15.
		float scale = 1 / zoom;
		if (patternScaled) {
			scale /= patternScale;
		}
		float strokeWidth = scale * this.strokeWidth;
		if (strokeWidth != brushPaint.getStrokeWidth()) {
			Paint p = obtainPaint();
			p.setStrokeWidth(strokeWidth);
			
			float blur = scale * blurRadius;
			p.setMaskFilter( (blur > 0) ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) : null);			
			brushPaint = p;
		}
		// The movement threshold is 16 screen pixels, expressed in bitmap units.
		touchSlop = 16f / zoom;
	}

    @Override
	public final boolean hitTest(float x, float y) {
    	// Remembers the touch in bitmap coordinates as the start point for onTouchEvent or onTap,
    	// and never claims the hit.
    	x /= zoom;
    	y /= zoom;
		lastX = x;
		lastY = y;
		return false;
	}

    @Override
	public final boolean onTouchEvent(boolean down, float x, float y) {
    	x /= zoom;
    	y /= zoom;
    	
		float lx = lastX;
		float ly = lastY;	

		// dx and dy are the previous point moved into pattern space, where paths are stored.
		float dx = lx;
		float dy = ly;	

		if (patternOffset) {
			dx -= patternDx;
			dy -= patternDy;
		}
		if (patternScaled) {
			dx 	/= patternScale;
			dy 	/= patternScale;
		}

		if (down) {
			// Ensures the slot holds the committed result before the new stroke starts, since draw
			// then only adds the active path.
			if (!cacheValid) {
				drawCurrent();
			}
			strokeActive = true;
			int index = beginPath();
			paths[index].moveTo(dx, dy);
		}
		float dlx = Math.abs(x - lastX);
		float dly = Math.abs(y - lastY);
		
		// Each accepted move draws a quadratic curve with the previous point as control, ending at
		// the midpoint toward the new point: from (10,10) to (30,10) the segment ends at (20,10).
		// Moves below touchSlop on both axes are ignored, and lastX/lastY stay put.
		if ((dlx >= touchSlop) || (dly >= touchSlop)) {
			lastX = x;
			lastY = y;
			float mx = x;
			float my = y;
			if (patternOffset) {
				mx -= patternDx;
				my -= patternDy;
			}
			if (patternScaled) {
				mx 	/= patternScale;
				my 	/= patternScale;
			}
			paths[pathCount - 1].quadTo(dx, dy, 0.5f * (mx + dx), 0.5f * (my + dy));
		}
		view.invalidate(dstRect);
		return true;
	}

	private int beginPath() {
		// Starting from -1 clears hasDrawn, so later drawing starts again from the original layer
		// instead of cachedBitmap.
		if (pathCount < 0) {
			hasDrawn = false;
			++pathCount;
		}
		int index = pathCount;
		if (paths[index] == null) {
			paths[pathCount] = new Path();
		} else {
			paths[index].rewind();
		}
		// The stroke shares the current brush paint; obtainPaint copies it later if the brush
		// changes.
		paints[index] = brushPaint;
		++pathCount;
		return index;
	}

	private void commitPath() {
		int pathCount = this.pathCount;

		// When the path buffer is full, the oldest path is flattened into the cached bitmap.
		if (pathCount == paths.length) {
			final int limit = pathCount - 1;
			final Path[] paths = this.paths;
			final Paint[] paints = this.paints;
			final Path path0 = paths[0];
			final Paint paint0 = paints[0];
			// paint0 goes to spareBrushes only when neither the brush nor any remaining stroke
			// still uses it.
			int useCount = (brushPaint == paint0) ? 1 : 0;

			for (int i = 0; i < limit; ++i) {
				paths[i] = paths[i + 1];
				paints[i] = paints[i + 1];
				if (paints[i] == paint0) {
					++useCount;
				}
			}

			if (useCount == 0) {
				spareBrushes[spareCount++] = paint0;
			}

			// The flattened Path object moves to the freed last slot, so beginPath can rewind and
			// reuse it.
			paths[limit] = path0;
			
			if (cachedBitmap == null) {
				drawCanvas = beginDraw(false, false, true);
			}
			// The first flatten seeds the cached bitmap with the original layer.
			if (!hasDrawn) {
				drawLayer(drawCanvas, FrameManager.rects[0], null);
			}
			
			int saveCount = drawCanvas.save();
			
			boolean shifted = (patternDx != 0) || (patternDy != 0);
			boolean scaled = (patternScale != 1);
			
			// Paints using patternShader are drawn without the pattern transform, so the shader
			// stays aligned with the image. Other paints get the transform that maps pattern space
			// back to bitmap space.
			if ( ((scaled) || (shifted)) && ((patternShader == null) ||
					(paint0.getShader() != patternShader))) {
				if (shifted) {
					drawCanvas.translate(patternDx, patternDy);
				}
				if (scaled) {
					drawCanvas.scale(patternScale, patternScale);
				}
		    	drawCanvas.drawPath(path0, paint0);
			} else {
				drawCanvas.drawPath(path0, paint0);
			}
			
			drawCanvas.restoreToCount(saveCount);
			hasDrawn = true;
			pathCount = limit;
			this.pathCount = pathCount;
		}
		// Committing a stroke drops any redo history beyond it.
		redoLimit = pathCount;
		savedCount = redoLimit;
	}
	
	private void drawLayer(Canvas drawCanvas, Rect src, Paint paint) {
    	drawCanvas.drawBitmap(bitmap, FrameManager.rects[0], src, paint);
	}

	/**
	 * Applies the pattern offset and scale once. For strokes painted with patternShader, it undoes
	 * the translation, or the scale when there is no offset, around that single draw.
	 */
	private void drawPaths(Canvas canvas) {
		float pdx = patternDx;
		float pdy = patternDy;
		float scale = patternScale;
		
		int pathCount = this.pathCount;
		Paint[] paints = this.paints;
		Path[] paths = this.paths;
		
		Shader shader = patternShader;
		boolean shifted = (pdx != 0) || (pdy != 0);
		boolean scaled = (scale != 1);
		
		if (shifted) {
			canvas.translate(pdx, pdy);
		}
		if (scaled) {
			canvas.scale(scale, scale);
		}
		if ( ((scaled) || (shifted)) && (shader != null) ) {
			if (shifted) {
				for (int i = 0; i < pathCount; ++i) {
					if (paints[i].getShader() == shader) {
						canvas.translate(-pdx, -pdy);
						canvas.drawPath(paths[i], paints[i]);
						canvas.translate(pdx, pdy);
					} else {
						canvas.drawPath(paths[i], paints[i]);
					}
				}
			} else {
				for (int i = 0; i < pathCount; ++i) {
					if (paints[i].getShader() == shader) {
						canvas.scale(1.0f / scale, 1.0f / scale);
						canvas.drawPath(paths[i], paints[i]);
						canvas.scale(scale, scale);
					} else {
						canvas.drawPath(paths[i], paints[i]);
					}
				}
			}
		} else {
			for (int i = 0; i < pathCount; ++i) {
				canvas.drawPath(paths[i], paints[i]);
			}
		}
	}

	@Override
	public final void draw(Canvas canvas) {

		final int saveCount = canvas.save();

		// When cacheValid, the frame is blitted in screen coordinates before the matrix is
		// applied, and only the stroke in progress is drawn over it.
		canvas.clipRect(dstRect, Op.INTERSECT);
		if (cacheValid) {
			canvas.drawBitmap(FrameManager.bitmaps[cacheSlot], 0, 0, null);
		}
		canvas.concat(matrix);

		if (cacheValid) {
			if (strokeActive) {				
				float dx = 0;
				float dy = 0;
				
				if (patternOffset) {
					dx = patternDx;
					dy = patternDy;
					canvas.translate(dx, dy);
				}
				if (patternScaled) {
					canvas.scale(patternScale, patternScale);
				}
		    	canvas.drawPath(paths[pathCount - 1], paints[pathCount - 1]);
			}
		} else if (useCache && (pathCount >= 0)) {
			
			// drawCached rendered this frame scaled by 1/offsetX and 1/offsetY, so scaling back
			// here maps srcRect to the same place.
			canvas.scale(offsetX, offsetY);
			Bitmap cacheBm = FrameManager.bitmaps[cacheSlot];
			canvas.drawBitmap(cacheBm, srcRect, srcRect, overlayPaint);
			
		} else if (pathCount >= 0) {
			
			// The base is cachedBitmap once strokes have been flattened, otherwise the original
			// layer.
			if (hasDrawn) {
				canvas.drawBitmap(cachedBitmap, 0, 0, overlayPaint);
			} else {
				drawLayer(canvas, FrameManager.rects[0], overlayPaint);
			}
			drawPaths(canvas);
			
		} else {		
			// pathCount is below zero, so only the original layer is drawn.
			drawLayer(canvas, FrameManager.rects[0], overlayPaint);
		}
		canvas.restoreToCount(saveCount);
	}

    @Override
	public final void setActive(boolean active) {
    	super.setActive(active);
		// Walks up the view ancestry once for the first non-null background, which drawCurrent and
		// drawCached paint behind the image.
		if (background == null) {
			View v = view;
			Drawable d = v.getBackground();
			while (d == null) {
				ViewParent p = v.getParent();
				if (p instanceof View) {
					v = (View)p;
					d = v.getBackground();
				} else {
					break;
				}
			}
			background = d;
		}
		
		float brushSize = this.brushSize;
		if (brushSize < 1) {
			brushSize = 1;
		} else if (brushSize > 60){
			brushSize = 60;
		}
		this.brushSize = brushSize;

		float hardness = this.hardness;
		if (hardness < 0) {
			hardness = 0;
		} else if (hardness > 1){
			hardness = 1;
		}
		this.hardness = hardness;

		strokeWidth = brushSize;
		
		// Softer brushes trade solid width for blur: brushSize 40 at hardness 0.5 gives blurRadius
		// 10 and strokeWidth 20 + 10 = 30.
		if (hardness >= 1) {
			blurRadius = 0; 
		} else {
			blurRadius = 0.5f * strokeWidth * (1 - hardness);
			strokeWidth = strokeWidth * hardness + blurRadius;
		}

		PhotoEditorView editor = (PhotoEditorView)view;
		float fitZoom = editor.fitZoom;
		float cx = 0.5f * bitmap.getWidth();
		float cy = 0.5f * bitmap.getHeight();
		// Resets the view to the fit zoom, centred on the bitmap.
		editor.zoomFocusTo(fitZoom, cx, cy, false, editor.padding);
	}
	
	@Override
	public final void setState(boolean open, boolean firstMode) {
		if (open) {
			drawCached();
		} else {
			useCache = false;
			drawCurrent();
			updateStrokeWidth();
		}
	}

	private void drawCurrent() {
		// Both kept false during the render, so draw() takes the full path instead of blitting
		// this same frame, which then holds the current rendering rather than the cached one.
		cacheValid = false;
		useCache = false;
		// Reallocates when no slot is held or its bitmap is gone. With no slot available the
		// method returns and cacheValid stays false.
		if ((cacheSlot < 0) || (FrameManager.bitmaps[cacheSlot] == null)){
			cacheSlot = FrameManager.allocateSlot(view.getWidth(), view.getHeight());
		}
		if (cacheSlot < 0) {
			return;
		}
		
		Canvas canvas = FrameManager.canvases[cacheSlot];

		if (background != null) {
			background.draw(canvas);
		} else {
			canvas.drawColor(Color.BLACK);
		}
		draw(canvas);
		cacheValid = true;
	}

	private void drawCached() {
		cacheValid = false;
		
		if (pathCount >= 0) {

			if ((cacheSlot < 0) || (FrameManager.bitmaps[cacheSlot] == null)){
				cacheSlot = FrameManager.allocateSlot(view.getWidth(), view.getHeight());
			}
			if (cacheSlot < 0) {
				return;
			}
			Canvas canvas = FrameManager.canvases[cacheSlot];
			if (background != null) {
				background.draw(canvas);
			} else {
				canvas.drawColor(Color.BLACK);
			}

			// Renders the base and strokes into srcRect scaled by 1/offsetX and 1/offsetY, the
			// inverse of the scale draw applies when useCache is set.
			int saveCount = canvas.save();
			if (hasDrawn) {
				canvas.drawBitmap(cachedBitmap, FrameManager.rects[0], srcRect, overlayPaint);
			} else {
				drawLayer(canvas, srcRect, null);
			}

			canvas.scale(1 / offsetX, 1 / offsetY);
			drawPaths(canvas);
			canvas.restoreToCount(saveCount);
		}
		// Set even when pathCount is negative; draw then ignores the slot and shows the original
		// layer.
		useCache = true;
	}
	
    @Override
	public final boolean isReady() {
		// True when there is something to undo: a live stroke, or flattened strokes in
		// cachedBitmap.
		return (pathCount > 0) || ((pathCount == 0) && hasDrawn);
	}

	@Override
	public final boolean needsUpdate() {
		return (hasDrawn) || (redoLimit > 0);
	}

	@Override
	public final boolean isAdjustable() {
		return false;
	}

    @Override
	public final boolean onTap() {
		float lx = lastX;
		float ly = lastY;		
		if (patternOffset) {
			lx -= patternDx;
			ly -= patternDy;
		}
		if (patternScaled) {
			lx 	/= patternScale;
			ly 	/= patternScale;
		}

		int index = beginPath();

		// The 0.01 offset gives the round-capped stroke a segment, so a tap leaves a dot of the
		// brush width.
		paths[index].moveTo(lx, ly);
		paths[index].lineTo(lx + 0.01f, ly);
		commitPath();
		drawCurrent();
		strokeActive = false;
		view.invalidate(dstRect);

		return true;
	}

	@Override
	public final boolean onTouchEnd() {
		commitPath();
		drawCurrent();
		strokeActive = false;
		view.invalidate(dstRect);
		return true;
	}

    @Override
	public final boolean canRedo() {
		return pathCount < redoLimit;
	}

    @Override
	public final boolean canUndo() {
		return (pathCount > 0) || ((pathCount == 0) && hasDrawn);
	}

	@Override
	public final void redo() {
		if (pathCount < redoLimit) {
			++pathCount;
			redraw();
		}
	}

	@Override
	public final void undo() {
		// Undo can reach -1, which also hides the flattened strokes; redo brings them back while
		// redoLimit allows.
		if (pathCount >= 0) {
			--pathCount;
			redraw();
		}
	}
	
	/**
	 * Copy-on-write. If any committed path uses brushPaint, a copy (spare or new) is returned so those
	 * paths keep their look. Otherwise brushPaint itself is returned.
	 */
	final Paint obtainPaint() {

		Paint p = brushPaint;
		Paint[] paints = this.paints;
		
		// Only indices below redoLimit are checked, so stale strokes past it never force a copy;
		// with redoLimit -1 the brush is reused as is.
		for (int i = 0, n = redoLimit; i < n; ++i) {
			if (paints[i] == brushPaint) {
				if (spareCount > 0) {
					p = spareBrushes[--spareCount];
					p.set(brushPaint);
				} else {
					p = new Paint();
					p.set(brushPaint);
				}
				return p;
			}
		}
		return p;
	}

	@Override
	public void reset() {
		// Leaves the tool without paint or path arrays, so its drawing methods cannot run after
		// this.
		brushPaint = null;
		shadowPaint = null;
		paths = null;
		paints = null;
		spareBrushes = null;
		background = null;
		patternShader = null;
		unusedShader = null;
		colorFilter = null;
	}

	@Override
	public final void commit() {
		// Reuses the flattening canvas if one exists and starts from the original layer when
		// nothing was flattened. It then draws the live strokes, leaving undone ones out.
		Canvas commitCanvas;
		if (cachedBitmap != null) {
			commitCanvas = drawCanvas;
		} else {
			commitCanvas = beginDraw(false, true, true);
		}
		if (!hasDrawn) {
			drawLayer(commitCanvas, FrameManager.rects[0], null);
		}
    	final int saveCount = commitCanvas.save();
		drawPaths(commitCanvas);
		commitCanvas.restoreToCount(saveCount);
		recycle();
	}
	
}
