/*
 * Shows the photo with its overlay elements, pans and zooms it, hit-tests and drags elements, and
 * hosts the bars of an active image effect. Drawing is layered through imageMatrix: onDraw paints
 * a lower slot (or the base bitmap when prevSlot is 0), then the dragged or selected element live,
 * then an upper slot, and the prepare*Slots methods rebuild those slots through FrameManager when
 * the selection or order changes. Touches flow from onTouchEvent into hit testing on down, dragBy
 * on move, and handleTouchUp and settle on release, with taps and long presses timed through
 * editor.handler messages. Zoom changes first set zoom, targetX and targetY (applyZoom,
 * layoutContent); animateTransform or animateBars then move scale, panX and panY there, and onDraw
 * copies the animated matrix back each frame. setOperation and finishOperation bracket an effect
 * session, adding and removing the filter and slider bars and recomputing the zoom limits for the
 * changed area.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.FloatMath;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.ixrerel.BackgroundTask;
import com.ixrerel.DeviceCompat;
import com.ixrerel.DisplayUtil;
import com.ixrerel.TaskStatus;
import com.ixrerel.animation.AlphaScaleAnimation;
import com.ixrerel.animation.AlphaTranslateAnimation;
import com.ixrerel.effects.ImageEffect;
import com.ixrerel.ui.BarButton;

import java.util.ArrayList;

/**
 * Serves as its own context-menu creator and as the slider's listener, since setOperation calls
 * slider.setListener(this) and the value and release callbacks come back through onValueChanged
 * and onDismiss.
 */
public final class PhotoEditorView extends RelativeLayout implements OnCreateContextMenuListener, ColorListener
{
	final Editor editor;

	/**
	 * Indexes 0 and 1 hold a screen point and 2 and 3 the image coordinates under it at the target
	 * pan and zoom; size changes and pinch zooms read the image pair back to keep that point in
	 * place.
	 */
	public float[] focusPoint;
	public ImageEffect operation;
	boolean inOperation;
	boolean operationPreview;
	boolean longPressed;
	public ZoomControls controlPanel;
	boolean panelDragging;
	public View filterBar;
	public View bottomBar;
	ActionBar actionBar;

	/**
	 * Content area set by layoutContent: offsetY is the top edge below the filter bar and action
	 * bar, and width and height are what remains; zoom fitting and centring work inside this area,
	 * not the whole view.
	 */
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public int padding;
	/**
	 * Live on-screen translation of the image, kept in step with imageMatrix; targetX and targetY
	 * hold where it settles after an animation.
	 */
	public float panX;
	public float panY;

	/** Scale currently applied to the image matrix. */
	public float scale;
	/** Zoom level the image settles at once animations end. */
	public float zoom;
	/** Canvas units per screen pixel at the current scale. */
	float displayRatio;

	/** Matrix applied to image before final rendering. */
	public Matrix imageMatrix = new Matrix();
	/** Image size relative to the cached tile size. */
	public float bitmapScaleX;
	public float bitmapScaleY;
	/** Tile size relative to the canvas size. */
	float tileScaleX;
	float tileScaleY;
	float inverseTileScaleX;
	float inverseTileScaleY;
	/** Boundaries for image position. */
	float minX, maxX;
	float minY, maxY;
	/**
	 * Copy of imageMatrix taken when an animation or pinch starts; onDraw and the pinch code build
	 * each new matrix on top of it, so moves stay relative to the starting state.
	 */
	Matrix savedMatrix = new Matrix();
	/**
	 * Tile-sized rectangle (width and height set in loadTiles) used as destination and clip when
	 * slot bitmaps are drawn in tile units.
	 */
	Rect imageRect;
	/**
	 * Handed to the active effect as dstRect; holds either the whole view (updateViewBounds) or
	 * the image's rounded on-screen rectangle (updateImageBounds).
	 */
	Rect viewBounds;
	/**
	 * Slot drawn beneath the live element: -1 after resetState draws nothing, 0 draws the base
	 * bitmap directly, and above 0 a rendered FrameManager slot. nextSlot is drawn above the live
	 * element when 0 or more.
	 */
	int prevSlot;
	int nextSlot;
	public Element currentItem;
	Element touchItem;
	int touchIndex;
	int currentIndex;
	/**
	 * hitFlags holds the result of the last down: -1 while zoom controls are open, 0 when no
	 * element was hit, otherwise the element's hitTest value or 1 from the bitmap test.
	 * dragHitFlags copies it when a drag starts and is set to -1 for a pinch.
	 */
	int dragHitFlags;
	int hitFlags;
	public Element dragItem;
	/**
	 * Down point in screen pixels; dragBy moves it to the last move position on the first drag
	 * step, and a pinch or pointer change rewrites it.
	 */
	public float downX;
	public float downY;
	private float downStartX;
	private float downStartY;
	private boolean tapStarted;
	private boolean tapPending;
	private boolean hasHit;
	/**
	 * Down times of the latest and the previous touch; a release within 350 ms of the previous
	 * down counts as a second tap.
	 */
	private long lastDownTime;
	private long previousDownTime;
	private int tapCount;
	final Paint bitmapPaint;
	final Paint backgroundPaint;

	boolean selectionShown;
	/**
	 * transitionSlot holds the elements above the transition target, faded during a push or pull
	 * transition; transitionBitmapSlot holds a snapshot of the overlay or view that is drawn while
	 * it moves.
	 */
	int transitionSlot;
	int transitionBitmapSlot;
	public float targetX;
	public float targetY;
	/** The maximum zoom level allowed. */
	public float maxZoom;
	/** The minimum zoom level allowed, fitting the image with a margin. */
	public float minZoom;
	/** The zoom level that fits the image into the view. */
	public float fitZoom;
	/** The zoom level used when double tapping a fitted image. */
	public float fillZoom;
	Element transitionTarget;
	boolean transitioning;
	boolean drawContent;
	Animation currentAnimation;

	final int touchSlop;
	/**
	 * Squared so a move can be tested as dx*dx + dy*dy against it without a square root.
	 */
	final int touchSlopSquared;
	int lastWidth;
	Paint labelBgPaint;
	Paint labelPaint;
	String message;
	RectF messageRect;
	public OnItemSelectedListener itemSelectedListener;

	final Transformation animTransform;

	private int primaryPointer;
	private int secondaryPointer;
	private boolean pinching;
	public boolean supportsPinch;
	private float pinchStartX;
	private float pinchStartY;
	/**
	 * One-pixel scratch target for the bitmap hit test on touch down; hitCanvas draws into it.
	 */
	final Bitmap hitBitmap;
	final Canvas hitCanvas;

	private static float distanceSquared(float x1, float y1, float x2, float y2)
	{
		float x = x2 - x1;
		float y = y2 - y1;
		return x * x + y * y;
	}

	/**
	 * Fits the content into the screen less the visible filter bar (minus its bottom padding), the
	 * bottom bar and the action bar, then less the margin on each side; the smaller axis ratio
	 * wins. Sides at or below 0 become 1 so the result stays positive. Example: content 1000×500,
	 * screen 800×600, margin 30, no bars: dw = 740, dh = 540, sx = 0.74, sy = 1.08, result 0.74.
	 */
	private float computeFitScale(float contentWidth, float contentHeight, int screenWidth, int screenHeight, int margin, boolean hasPanels)
	{
		int h = screenHeight;
		if (hasPanels)
		{
			if (filterBar != null && filterBar.getVisibility() == View.VISIBLE)
				h -= filterBar.getHeight() - filterBar.getPaddingBottom();
			if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE)
				h -= bottomBar.getHeight();
		}
		if (actionBar != null)
			h -= actionBar.getMeasuredHeight();
		int dw = screenWidth - (margin << 1);
		if (dw <= 0)
			dw = 1;
		int dh = h - (margin << 1);
		if (dh <= 0)
			dh = 1;
		float sx = (float) dw / contentWidth;
		float sy = (float) dh / contentHeight;
		return sx < sy ? sx : sy;
	}

	/**
	 * Builds the one-pixel hit target, registers for context menus, and reads the scaled touch
	 * slop. supportsPinch, which makes a pinch follow the finger midpoint instead of a fixed
	 * focus, is turned on only for large screens on SDK 11 or later.
	 */
	public PhotoEditorView(Editor editor, Context imageContext)
	{
		super(imageContext);

		this.editor = editor;

		focusPoint = new float[4];
		imageRect = new Rect(0, 0, 0, 0);
		viewBounds = new Rect();
		bitmapPaint = new Paint();
		backgroundPaint = new Paint();
		currentAnimation = null;
		animTransform = new Transformation();
		lastWidth = -1;
		tapCount = 0;
		primaryPointer = -1;
		secondaryPointer = -1;
		pinching = false;
		supportsPinch = false;
		itemSelectedListener = new EffectOptionSelectedListener(this);
		hitBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		hitCanvas = new Canvas(hitBitmap);

		editor.registerForContextMenu(this);
		setOnCreateContextMenuListener(this);

		setFocusable(true);
		setFocusableInTouchMode(true);

		// A prevSlot of -1 from resetState is what makes loadTiles treat its next successful load
		// as the first one.
		resetState();

		ViewConfiguration cfg = ViewConfiguration.get(imageContext);
		touchSlop = cfg.getScaledTouchSlop();
		touchSlopSquared = touchSlop * touchSlop;

		if (DeviceCompat.isLargeScreen())
			supportsPinch = DeviceCompat.getSdkVersion() >= 11;
	}

	final void resetState()
	{
		currentItem = null;
		touchItem = null;
		prevSlot = nextSlot = -1;
		dragItem = null;
		transitionTarget = null;
		minZoom = 0;
		zoom = scale = 1.0f;
		displayRatio = 1.0f;
		panX = targetX = 0.0f;
		panY = targetY = 0.0f;
		transitionSlot = -1;
		selectionShown = true;
		currentIndex = -1;
		transitionBitmapSlot = -1;
		transitioning = false;
		drawContent = true;
	}

	final void onLongPress()
	{
		longPressed = true;
	}

	/**
	 * Single-tap handling, in priority order: an open zoom panel that is not being dragged closes
	 * first, then an active effect takes the tap, and only with the menu enabled does the tap
	 * select an element or open a menu.
	 */
	final void handleTap()
	{
		if (controlPanel != null && !panelDragging)
		{
			hideControlPanel(true);
			return;
		}
		if (inOperation)
		{
			operation.onTap();
			syncOperationView();
		}
		else if (editor.menuEnabled)
		{
			// A tap on another element selects it; touchIndex -1 (empty space) also passes the
			// size check and clears the selection.
			if (currentIndex != touchIndex)
			{
				if (touchIndex < editor.objects.size())
				{
					selectItem(touchIndex);
				}
			}
			else if (currentIndex >= 0)
			{
				// Tapping a handle (hitFlags above 1) of a selected rotatable shape cycles its
				// mode while skipping 1: mode 0 becomes 2, mode 2 wraps to 0, and a shape in mode
				// 1 moves to 2. The shape is laid out again so its handles match the new mode.
				if (hitFlags > 1 && currentItem instanceof RotatableShape)
				{
					RotatableShape obj = (RotatableShape) currentItem;
					obj.mode++;
					if (obj.mode == 1)
						obj.mode++;
					if (obj.mode >= 3)
						obj.mode -= 3;
					obj.layoutFor(editor.canvasWidth, editor.canvasHeight);
					invalidate();
				}
				else
				{
					editor.openContextMenu(this);
				}
			}
			else if (!DeviceCompat.isLargeScreen())
			{
				// The tap point is converted to canvas units, probably for use by the
				// options menu that opens next.
				downX = (downX - panX) * displayRatio;
				downY = (downY - panY) * displayRatio;
				editor.optionsMenuOpen = true;
				editor.openOptionsMenu();
				invalidate();
			}
		}
	}

	/**
	 * Rebuilds the slots once a drag ends. dragItem is cleared before prepareSlots because that
	 * method returns early for the item it already holds, which would keep slots rendered from the
	 * old state. If the item is no longer in the list, every element goes into the upper slot
	 * instead.
	 */
	final void commitDrag()
	{
		if (prevSlot > 0)
		{
			// prevSlot drops to 0, not -1, so until it is rendered again onDraw shows the base
			// bitmap beneath, while nextSlot at -1 draws nothing above.
			FrameManager.releaseSlot(prevSlot, -1);
			prevSlot = 0;
		}
		if (nextSlot > 0)
		{
			FrameManager.releaseSlot(nextSlot, 0);
			nextSlot = -1;
		}
		Element dragItem = this.dragItem;
		int index = editor.objects.indexOf(dragItem);
		if (index >= 0)
		{
			this.dragItem = null;
			prepareSlots(dragItem, index);
			if (index == currentIndex)
				currentItem.layoutFor(editor.canvasWidth, editor.canvasHeight);
		}
		else
		{
			prepareAllSlots();
		}
	}

	/**
	 * Flattens every element into prevSlot and leaves nothing drawn live; used when a touch lands
	 * on no element and when a zoom starts.
	 */
	final void prepareLastSlot()
	{
		dragItem = null;

		if (prevSlot > 0)
		{
			FrameManager.releaseSlot(prevSlot, -1);
			prevSlot = 0;
		}
		if (nextSlot > 0)
		{
			FrameManager.releaseSlot(nextSlot, 0);
			nextSlot = -1;
		}
		int last = editor.objects.size() - 1;
		if (last >= 0)
			prevSlot = FrameManager.renderSlots(-1, last);
	}

	/**
	 * Rebuilds only when dragItem differs from currentItem, because prepareSlots returns early
	 * otherwise; moveItem clears dragItem first for that reason.
	 */
	final void redrawCurrent()
	{
		prepareSlots(currentItem, currentIndex);
	}

	/**
	 * Updates the saved canvas slots, preparing all with data.
	 */
	final void prepareAllSlots()
	{
		if (prevSlot > 0)
		{
			FrameManager.releaseSlot(prevSlot, -1);
			prevSlot = 0;
		}
		if (nextSlot > 0)
		{
			FrameManager.releaseSlot(nextSlot, 0);
			nextSlot = -1;
		}
		int last = editor.objects.size() - 1;
		// The whole list goes into one upper slot, drawn over the base bitmap that prevSlot 0
		// selects.
		if (last >= 0)
			nextSlot = FrameManager.renderSlots(0, last);
		dragItem = null;
	}

	/**
	 * Updates the saved canvas slots so the next slot holds only the passed
	 * item and the previous slot holds everything below it.
	 */
	final void prepareSlotAt(int itemIndex)
	{
		dragItem = null;
		if (prevSlot > 0)
		{
			FrameManager.releaseSlot(prevSlot, -1);
			prevSlot = 0;
		}
		if (nextSlot > 0)
		{
			FrameManager.releaseSlot(nextSlot, 0);
			nextSlot = -1;
		}
		// The item alone is rendered into nextSlot; the lower slot, when rendered, holds elements
		// 0 up to the one before it.
		nextSlot = FrameManager.renderSlots(itemIndex, itemIndex);
		if (currentIndex > 0)
			prevSlot = FrameManager.renderSlots(-1, itemIndex - 1);
	}

	/**
	 * Updates the saved canvas slots so the previous slot holds everything up
	 * to and including the passed item.
	 */
	private void resetDragSlots(int itemIndex)
	{
		dragItem = null;
		if (prevSlot > 0)
		{
			FrameManager.releaseSlot(prevSlot, -1);
			prevSlot = 0;
		}
		if (nextSlot > 0)
		{
			FrameManager.releaseSlot(nextSlot, 0);
			nextSlot = -1;
		}
		int last = editor.objects.size() - 1;
		// Elements above the item go into nextSlot when there are any. Since dragItem is null
		// nothing is drawn live, so the item itself is part of prevSlot.
		if (itemIndex < last)
			nextSlot = FrameManager.renderSlots(itemIndex + 1, last);
		prevSlot = FrameManager.renderSlots(-1, itemIndex);
	}

	/**
	 * Updates the saved canvas slots so the previous and next slots are as if
	 * the passed item has not yet been added to the list.
	 */
	private void prepareSlots(Element item, int itemIndex)
	{
		// Slots already surround this item, so rendering them again would only repeat work.
		if (dragItem == item)
			return;
		dragItem = item;
		if (prevSlot > 0)
		{
			FrameManager.releaseSlot(prevSlot, -1);
			prevSlot = 0;
		}
		if (nextSlot > 0)
		{
			FrameManager.releaseSlot(nextSlot, 0);
			nextSlot = -1;
		}
		int last = editor.objects.size() - 1;
		// Example with five elements and itemIndex 2: nextSlot renders 3 to 4, prevSlot renders up
		// to 1, and element 2 is drawn live between them as dragItem. For itemIndex 0 prevSlot
		// stays 0, the base bitmap.
		if (itemIndex < last)
			nextSlot = FrameManager.renderSlots(itemIndex + 1, last);
		if (itemIndex > 0)
			prevSlot = FrameManager.renderSlots(-1, itemIndex - 1);
	}

	/**
	 * Selects a new item for editing, if it is not already selected.
	 * 
	 * @param index New item index
	 */
	private void selectItem(int index)
	{
		// The new item is laid out for the canvas size before the slots are built around it, so
		// its handles match; index -1 clears the selection and leaves the slots untouched.
		if (currentIndex != index)
		{
			currentIndex = index;
			if (index >= 0)
			{
				currentItem = (Element) editor.objects.get(index);
				currentItem.layoutFor(editor.canvasWidth, editor.canvasHeight);
				prepareSlots(currentItem, index);
			}
			else
			{
				currentItem = null;
			}
			invalidate();
		}
	}

	/**
	 * startAnimation, beginZoom and the first pan step use the full view for viewBounds instead of
	 * the image rectangle.
	 */
	private void updateViewBounds()
	{
		viewBounds.left = 0;
		viewBounds.top = 0;
		viewBounds.right = getWidth();
		viewBounds.bottom = getHeight();
	}

	public final boolean hasOverlay()
	{
		return editor.keyHandler != null;
	}

	/**
	 * Mirrors effect state on the filter bar, only when it implements ActionBarControl: visibility
	 * follows isReady but only when the effect reports needsUpdate, the highlight follows canUndo
	 * and the animated state follows canRedo.
	 */
	private void syncOperationView()
	{
		ImageEffect e = operation;
		if (filterBar instanceof ActionBarControl)
		{
			ActionBarControl ab = (ActionBarControl) (filterBar);
			if (e.needsUpdate())
				ab.setVisible(e.isReady());
			ab.setHighlighted(e.canUndo());
			ab.setAnimated(e.canRedo());
		}
	}

	/**
	 * Shows or hides the filter, bottom and action bars, then starts one content animation that
	 * also carries the image from its live pan and scale to targetX, targetY and zoom. Bars change
	 * only when the filter bar's visibility differs from show, and the action bar gets the
	 * opposite visibility of the other bars.
	 */
	private void animateBars(boolean show, long duration)
	{
		// Content alpha runs from 1 to 0 when showing and from 0 to 1 when hiding, while the bar
		// fractions from and to run the other way.
		float alphaFrom = 1.0f, alphaTo = 0;
		if (!show)
		{
			alphaFrom = 0;
			alphaTo = 1.0f;
		}
		boolean visible = filterBar.getVisibility() == View.VISIBLE;
		if (visible != show)
		{
			float from = 1.0f, to = 0;
			if (show)
			{
				from = 0;
				to = 1.0f;
			}
			Animation anim;
			boolean onlyAlpha = DeviceCompat.isLargeScreen();
			// Large screens only fade the bars; others slide the top bar up by its own height and
			// the bottom bar down by its own height. A duration of 0 switches visibility without
			// animating.
			if (duration != 0)
			{
				if (onlyAlpha)
					anim = new AlphaAnimation(from, to);
				else
					anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
							TranslateAnimation.RELATIVE_TO_SELF, -to, TranslateAnimation.RELATIVE_TO_SELF, -from);
				anim.setDuration(duration);
				filterBar.startAnimation(anim);
			}
			filterBar.setVisibility(show ? View.VISIBLE : View.GONE);
			if (bottomBar != null)
			{
				if (duration != 0)
				{
					if (onlyAlpha)
						anim = new AlphaAnimation(from, to);
					else
						anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
								TranslateAnimation.RELATIVE_TO_SELF, to, TranslateAnimation.RELATIVE_TO_SELF, from);
					anim.setDuration(duration);
					bottomBar.startAnimation(anim);
				}
				bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
			}
			if (actionBar != null)
			{
				if (duration != 0)
				{
					AlphaAnimation anim2 = new AlphaAnimation(to, from);
					anim2.setDuration(duration);
					actionBar.startAnimation(anim2);
				}
				actionBar.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		}
		// The mode gets 0x6000 for a scale or 0x2000 for a translation, plus 0x101000 in
		// startAnimation, and is handed to editor.setAnimationState; onDraw checks bit 0x1000 of
		// editor.animationState to apply the animation's alpha to the image and element paints.
		int modeFlags;
		if (show)
			modeFlags = 6;
		else
			modeFlags = 7;
		Animation animation = null;
		if (scale != zoom)
		{
			float factor = zoom / scale;
			// Scaling by factor about pivot p sends pan to p + factor·(pan − p); setting that
			// equal to target gives p = (factor·pan − target)/(factor − 1). Example: pan 0, target
			// −100, factor 2 gives p = 100, and 100 + 2·(0 − 100) = −100. The factor is never 1
			// here since scale differs from zoom.
			float pivotX = (factor * panX - targetX) / (factor - 1.0f);
			float pivotY = (factor * panY - targetY) / (factor - 1.0f);
			animation = new AlphaScaleAnimation(alphaFrom, alphaTo, factor, factor, pivotX, pivotY);
			modeFlags |= 0x6000;
		}
		else
		{
			float tx = targetX - panX;
			float ty = targetY - panY;
			if (tx != 0 || ty != 0)
			{
				animation = new AlphaTranslateAnimation(alphaFrom, alphaTo, tx, ty);
				modeFlags |= 0x2000;
			}
			else
			{
				animation = new AlphaAnimation(alphaFrom, alphaTo);
			}
		}
		// The content animation runs 200 ms longer than the bars, so a 350 ms bar animation gives
		// 550 ms.
		animation.setDuration(200 + duration);
		startAnimation(animation, modeFlags | 0x101000);
	}

	/**
	 * One move step: an active effect gets the first chance, then a hit element is dragged, and
	 * otherwise the image pans with half-strength overshoot past its bounds. starting is true on
	 * the first move after a down, when the hit result is copied into dragHitFlags and the hit
	 * element selected.
	 */
	private void dragBy(boolean starting, float x, float y)
	{
		if (starting)
		{
			// On the first step downX and downY become the last recorded move position, so panning
			// is measured from there.
			downX = downStartX;
			downY = downStartY;
			dragHitFlags = hitFlags;
			if (dragHitFlags > 0)
			{
				selectItem(touchIndex);
				currentItem.select(dragHitFlags);
			}
		}
		if (inOperation && dragHitFlags >= 0 && operation.onTouchEvent(starting, x - panX, y - panY))
		{
			return;
		}
		if (dragHitFlags > 0)
		{
			// Element drags get only the step since the previous move event, because downStartX
			// and downStartY are updated at the end of each move; displayRatio turns it into
			// canvas units.
			float fx = (x - downStartX) * displayRatio;
			float fy = (y - downStartY) * displayRatio;
			currentItem.handleDrag(dragHitFlags, fx, fy);
		}
		else
		{
			// Panning is skipped while an animation runs, since onDraw then rebuilds imageMatrix
			// from savedMatrix each frame and would override it.
			if (currentAnimation == null)
			{
				float dx = x - downX;
				float dy = y - downY;
				// cx and cy are where the image would sit if it followed the finger from targetX
				// and targetY; dx and dy are the step from the live pan.
				float cx = targetX + dx;
				float cy = targetY + dy;
				dx = cx - panX;
				dy = cy - panY;
				// If we're off the current limits, we need to account for
				// border bounce.
				if ((cx - maxX) > 0)
					dx = dx - (cx - maxX) + ((cx - maxX) * 0.5f);
				else if ((cx - minX) < 0)
					dx = dx - (cx - minX) + ((cx - minX) * 0.5f);
				if ((cy - maxY) > 0)
					dy = dy - (cy - maxY) + ((cy - maxY) * 0.5f);
				else if ((cy - minY) < 0)
					dy = dy - (cy - minY) + ((cy - minY) * 0.5f);
				// Overshoot example: maxX 0, targetX 0, finger moved 80 to the right: cx = 80, dx
				// is reduced by 40, so panX ends at 40, half the overshoot. settle later bounces
				// it back inside.
				panX += dx;
				panY += dy;
				imageMatrix.postTranslate(dx, dy);
				if (starting)
					updateViewBounds();
			}
		}
		invalidate();
	}

	/**
	 * Splits the list around the current item (or flattens everything into prevSlot when none is
	 * selected) and moves the upper slot into transitionSlot, hiding the selection; dispatchDraw
	 * fades that slot while a transition runs.
	 */
	public final void startTransition()
	{
		if (currentItem == null)
			prepareLastSlot();
		else
			prepareSlots(currentItem, currentIndex);
		transitionSlot = nextSlot;
		nextSlot = -1;
		transitionTarget = currentItem;
		dragItem = null;
		selectionShown = false;
	}

	/**
	 * Starts a 350 ms transition in which the overlay moves from 0 to minus the view width and the
	 * target element scales from the on-screen image scale to the given scale. transitioning with
	 * lastFrameTime −1 makes the next dispatchDraw record the start time and call
	 * onAnimationStart.
	 */
	public final void startPushIn(Element from, Element to, float scale)
	{
		transitionTarget = to;
		transitionSlot = nextSlot;
		nextSlot = -1;
		dragItem = null;
		selectionShown = false;

		float[] values = editor.matrixValues;
		to.fillTransform(from, values);
		to.select(-1);
		// Entries 12 to 19 of editor.matrixValues are start/end pairs that dispatchDraw
		// interpolates: 12 and 13 the overlay position, 14 and 15 the element scale, 16 and 17 the
		// X translation, 18 and 19 the Y translation.
		values[12] = 0;
		values[13] = -getWidth();
		values[14] = zoom * bitmapScaleX * tileScaleX;
		values[15] = scale;
		values[16] = panX;
		values[17] = 0;
		values[18] = panY;
		values[19] = 0;

		View sView = DeviceCompat.isLargeScreen() ? editor.overlayView : this;
		// The snapshot slot is sized to the overlay on large screens and to this view otherwise,
		// matching what dispatchDraw draws it over.
		transitionBitmapSlot = FrameManager.allocateSlot(sView.getWidth(), sView.getHeight());

		transitioning = true;
		editor.lastFrameTime = -1;
		// Progress rises by 1/350 per millisecond, so the transition ends after 350 ms.
		editor.extraOffset = 1.0f / 350f;
		invalidate();
	}

	/**
	 * The reverse of startPushIn: the overlay moves from minus the view width back to 0, the
	 * element scales from oldScale to the on-screen image scale, and the translation goes from 0
	 * to the live pan. On large screens with the low 12 bits of animationState equal to 3, all
	 * elements are flattened into prevSlot first.
	 */
	public final void startPullIn(Element from, Element to, float oldScale)
	{
		transitionTarget = to;
		if (DeviceCompat.isLargeScreen() && (editor.animationState & 0xfff) == 3)
			prepareLastSlot();

		float[] values = editor.matrixValues;
		to.fillTransform(from, values);
		to.select(-1);
		values[12] = -getWidth();
		values[13] = 0;
		values[14] = oldScale;
		values[15] = zoom * bitmapScaleX * tileScaleX;
		values[16] = 0;
		values[17] = panX;
		values[18] = 0;
		values[19] = panY;

		View sView = DeviceCompat.isLargeScreen() ? editor.overlayView : this;
		transitionBitmapSlot = FrameManager.allocateSlot(sView.getWidth(), sView.getHeight());

		transitioning = true;
		editor.lastFrameTime = -1;
		editor.extraOffset = 1.0f / 350f;
		invalidate();
	}

	/**
	 * Moves the selected element by toValue places in the stacking order, clamped to the list
	 * ends; example: index 2 of 4 with +5 lands at 3. A clamped move that stays in place does
	 * nothing. Slots are reset and rebuilt because their contents follow list order.
	 */
	public final void moveItem(int toValue)
	{
		if (currentIndex < 0)
			return;
		ArrayList<Element> o = editor.objects;
		int count = o.size();
		int i = currentIndex + toValue;
		if (i < 0)
			i = 0;
		else if (i >= count)
			i = count - 1;
		if (i == currentIndex)
			return;
		o.remove(currentIndex);
		o.add(i, currentItem);
		currentIndex = i;
		dragItem = null;
		FrameManager.resetSlots();
		redrawCurrent();
		invalidateAndRefresh();
	}

	/**
	 * Sets the live transform directly without touching zoom or the targets, so a later
	 * animateTransform moves from here.
	 */
	public final void setTransform(float scale, float tx, float ty)
	{
		panX = tx;
		panY = ty;
		this.scale = scale;
		imageMatrix.setScale(scale, scale);
		imageMatrix.postTranslate(tx, ty);
	}

	/**
	 * Zooms so the image rectangle from (sx, sy) to (ex, ey) fills the content area less the
	 * margin, clamped to the zoom limits, with its middle centred. Sides under 1 are raised to 1
	 * so a degenerate rectangle does not divide by zero. Example: area 800×600, margin 0,
	 * rectangle 200×100: scales 4 and 6, so 4 unless maxZoom is lower.
	 */
	public final void zoomToRect(float sx, float sy, float ex, float ey, int margin)
	{
		final float imageX = 0.5f * (sx + ex);
		final float imageY = 0.5f * (sy + ey);
		int h = height;

		int dw = width - (margin << 1);
		int dh = h - (margin << 1);

		sx = Math.abs(ex - sx);
		if (sx < 1)
			sx = 1;
		sy = Math.abs(ey - sy);
		if (sy < 1)
			sy = 1;
		float sx1 = (float) dw / sx;
		float sy1 = (float) dh / sy;
		float scale = sx1 < sy1 ? sx1 : sy1;
		if (scale > maxZoom)
			scale = maxZoom;
		else if (scale < minZoom)
			scale = minZoom;
		// Pan that puts image point (imageX, imageY) at the content area's centre: the centre
		// minus the point times the scale.
		float cx = -((imageX * scale) - (0.5f * width)) + offsetX;
		float cy = -((imageY * scale) - (0.5f * height)) + offsetY;
		applyZoom(scale, cx, cy, margin);
		if (controlPanel != null)
			updateFocus();
	}

	/**
	 * Sets the target zoom and the clamped target pan without moving the image; animateTransform
	 * or the next animation carry scale and pan there. layoutImage must run first because the pan
	 * bounds depend on the new zoom.
	 */
	public final void applyZoom(float scale, float focusX, float focusY, int margin)
	{
		zoom = scale;
		// Canvas units per screen pixel: one tile pixel is drawn as scale × bitmapScaleX screen
		// pixels and tiles are tileScaleX of the canvas, so the ratio is the inverse of their
		// product; handle offsets are converted with it.
		displayRatio = inverseTileScaleX / (scale * bitmapScaleX);
		Element.handleOffset = (Element.handleSize * displayRatio);
		layoutImage(offsetX, offsetY, width, height, margin);
		targetX = focusX < minX ? minX : (focusX > maxX ? maxX : focusX);
		targetY = focusY < minY ? minY : (focusY > maxY ? maxY : focusY);
		if (controlPanel != null)
		{
			ZoomControls bar = controlPanel;
			bar.setZoomInEnabled(scale < maxZoom);
			bar.setZoomOutEnabled(scale > minZoom);
		}
	}

	/**
	 * With anchor, focusX and focusY are screen points turned into image coordinates at the live
	 * scale and pan; without, they are already image coordinates. Either way that image point is
	 * centred in the content area at the clamped scale.
	 */
	public final void zoomFocusTo(float scale, float focusX, float focusY, boolean anchor, int margin)
	{
		scale = scale > maxZoom ? maxZoom : (scale < minZoom ? minZoom : scale);
		if (anchor)
		{
			// Convert the screen point to image coordinates.
			focusX = (focusX - panX) / this.scale;
			focusY = (focusY - panY) / this.scale;
		}
		float cx = -((focusX * scale) - (0.5f * width)) + offsetX;
		float cy = -((focusY * scale) - (0.5f * height)) + offsetY;
		applyZoom(scale, cx, cy, margin);
		if (controlPanel != null)
			updateFocus();
	}

	/**
	 * Moves the live scale and pan to zoom and the target: a duration of 0 jumps there, otherwise
	 * a scale about the fixed point (same pivot formula as animateBars) or a pure translation is
	 * started. Nothing starts when already there.
	 */
	public final void animateTransform(long duration)
	{
		if (duration == 0)
		{
			panX = targetX;
			panY = targetY;
			scale = zoom;
			imageMatrix.setScale(scale, scale);
			imageMatrix.postTranslate(panX, panY);
			invalidate();
			return;
		}
		Animation animation = null;
		if (scale != zoom)
		{
			float factor = zoom / scale;
			float pivotX = (factor * panX - targetX) / (factor - 1.0f);
			float pivotY = (factor * panY - targetY) / (factor - 1.0f);
			animation = new ScaleAnimation(1.0f, factor, 1.0f, factor, pivotX, pivotY);
		}
		else
		{
			float tx = targetX - panX;
			float ty = targetY - panY;
			if (tx != 0 || ty != 0)
				animation = new TranslateAnimation(0, tx, 0, ty);
		}
		if (animation != null)
		{
			animation.setDuration(duration);
			startAnimation(animation, 24577);
		}
	}

	/**
	 * Forces a measure and layout at the current size so bars added just before report their
	 * heights to computeZoomLimits and layoutContent.
	 */
	public final void relayout()
	{
		int w = getWidth();
		int h = getHeight();
		measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		layout(getLeft(), getTop(), getRight(), getBottom());
	}

	/**
	 * Opens the help page through a view intent, with app, user and device query parameters and a
	 * topic tag only when subject is above 0.
	 */
	public final void openHelp(int subject)
	{
		Uri.Builder builder = new Uri.Builder();
		builder.path("help.php");
		UpdateChecker.appendAppParams(builder, editor);
		UpdateChecker.appendUserParams(builder, editor);
		UpdateChecker.appendDeviceParams(builder, editor);
		if (subject > 0)
			builder.appendQueryParameter("tag", String.valueOf(subject));
		Uri url = Uri.parse("http://www.photoeditor.example/help/" + builder.toString());
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		editor.startActivity(intent);
	}

	/**
	 * Runs an item action from the open screen without a pick. Action 3 is the picture action
	 * (menu item 103), whose sample list has the random colour row: it hands the screen a plain
	 * square in a random opaque colour, as a picked thumbnail is handed over. The square is white
	 * and its colour matrix paints it, so a session keeps the colour (see ImageElement.readFields).
	 */
	public final void performAction(int action)
	{
		if (action == 3)
		{
			// A random value from 0 to 0xFFFFFF; its three bytes become the red, green and blue
			// constants of the matrix below.
			int color = (int) (Math.random() * 0x1000000);
			ImageElement image = new ImageElement();
			image.text = "";
			// Every colour row has zero multipliers, so each pixel's red, green and blue become
			// the constant in the fifth column, while the last row passes alpha through unchanged.
			image.colorMatrix = new ColorMatrix(new float[] {
					0, 0, 0, 0, color >> 16 & 0xff,
					0, 0, 0, 0, color >> 8 & 0xff,
					0, 0, 0, 0, color & 0xff,
					0, 0, 0, 1, 0 });
			image.bitmap = ImageElement.plainSquare();
			image.place(0, 0, 1);
			editor.currentMode.postCommand(-1, image);
		}
	}

	/**
	 * In touch mode the new element is not selected but drawn live on top through prepareSlots;
	 * outside touch mode it becomes the selection. Nothing happens if the list refuses the add.
	 */
	public final void addItem(Element item)
	{
		ArrayList<Element> o = editor.objects;
		if (o.add(item))
		{
			int index = o.size() - 1;
			if (isInTouchMode())
			{
				selectItem(-1);
				prepareSlots(item, index);
			}
			else
				selectItem(index);
			invalidateAndRefresh();
		}
	}

	public final void invalidateAndRefresh()
	{
		invalidate();
		FrameManager.requestUpdate(4);
	}

	/**
	 * Lays out the selected item's handles again when it is the one changed, then marks just that
	 * index range stale in FrameManager.
	 */
	public final void refreshItem(int index)
	{
		if (index == currentIndex)
		{
			currentItem.layoutFor(editor.canvasWidth, editor.canvasHeight);
		}
		invalidateAndRefresh();
		FrameManager.invalidateRange(index, index);
	}

	/**
	 * Pushes the effect's label, colour and value to the bars only for enabled effects; the bottom
	 * bar is treated as the slider that setOperation creates for enabled effects.
	 */
	public final void refreshOperation()
	{
		ImageEffect e = operation;
		if (filterBar instanceof ActionBarControl)
		{
			ActionBarControl bar = (ActionBarControl) (filterBar);
			if (e.isEnabled())
			{
				bar.setTitleColor(e.getLabel(), e.getLabelColor());
				if (bottomBar != null)
				{
					SliderView slider = (SliderView) (bottomBar);
					slider.setValue(e.getValue());
				}
			}
		}
		syncOperationView();
		invalidate();
	}

	/**
	 * Starts an effect session: wires the effect to this view's matrix, rectangles and paints,
	 * builds the slider for enabled effects and the filter bar, relays out the zoom for the
	 * smaller area and animates the bars in. Preview mode (instant, or an effect with no colour
	 * matrix) turns on high quality and lets the effect draw the picture; otherwise
	 * finishOperation applies the colour matrix to the current element.
	 */
	public final void setOperation(ImageEffect effect, boolean instant)
	{
		boolean hqPreview = instant ? true : effect.getColorMatrix() == null;
		if (hqPreview)
			FrameManager.setHighQuality(true);

		Context context = getContext();
		Resources resources = context.getResources();
		inOperation = false;
		editor.menuEnabled = false;
		operation = effect;
		operationPreview = hqPreview;
		if (effect.bitmap == null)
			effect.bitmap = FrameManager.bitmaps[0];
		// These assign shared objects, so later pans, zooms and bound updates made here are seen
		// by the effect directly.
		effect.matrix = imageMatrix;
		effect.offsetX = bitmapScaleX;
		effect.offsetY = bitmapScaleY;
		effect.srcRect = imageRect;
		effect.dstRect = viewBounds;
		effect.overlayPaint = backgroundPaint;
		effect.paint = bitmapPaint;
		effect.view = editor.editorView;
		effect.loadSettings(editor.prefs);

		boolean largeScreen = DeviceCompat.isLargeScreen();
		float density = DisplayUtil.getDensity(editor);
		int sliderWidth = -1;
		// Large-screen slider width: 480 dp when that leaves at least 64 dp of the view, otherwise
		// the whole width, plus 4 dp on each side. Example at density 2 and width 1200: 960 ≤
		// 1072, so 960 + 16 = 976. Elsewhere −1, which equals MATCH_PARENT.
		if (largeScreen)
		{
			int screenWidth = getWidth();
			getHeight();
			int margin = Math.round(4 * density);
			int maxSize = Math.round(480 * density);
			int wantSize = Math.round(64 * density);
			int sliderSize = maxSize <= (screenWidth - wantSize) ? maxSize : screenWidth;
			sliderWidth = sliderSize + (margin + margin);
		}
		if (effect.isEnabled())
		{
			SliderView slider = new SliderView(context);
			slider.setId(R.id.slider);
			slider.setRange(effect.getMinValue(), effect.getMaxValue(), effect.getValue(), effect.getValueStep());
			slider.setListener(this);
			LayoutParams slp = new LayoutParams(sliderWidth, LayoutParams.WRAP_CONTENT);
			slp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if (largeScreen)
			{
				slp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				slp.bottomMargin = Math.round(density * 24);
				slider.setBackgroundResource(R.drawable.slider_bg_large);
			}
			else
			{
				slider.setBackgroundResource(R.drawable.slider_bg);
			}
			addView(slider, slp);
			slider.requestFocus();
			bottomBar = slider;
		}
		if (largeScreen)
		{
			filterBar = new FilterActionBar(editor);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			addView(filterBar, layoutParams);
		}
		else
		{
			// On small screens the filter bar layout is inflated into editorView and looked up by
			// id, instead of being added to this view.
			editor.getLayoutInflater().inflate(R.layout.filter_bar, editor.editorView);
			filterBar = editor.editorView.findViewById(R.id.filterbar);
		}
		ActionBarControl filterControl = (ActionBarControl) (filterBar);
		int labelResId = effect.getLabelResId();
		if (labelResId > 0)
			filterControl.setTitle(getResources().getString(effect.getLabelResId()));
		else if (labelResId == -1)
			filterControl.setTitle("");
		if (effect.isEnabled())
		{
			filterControl.clear();
			filterControl.setTitleColor(effect.getLabel(), effect.getLabelColor());
		}
		int optionsArrayId = effect.getOptionsArrayId();
		if (optionsArrayId > 0)
		{
			filterControl.setSpinnerListener(optionsArrayId, effect.getSelectedOption(), itemSelectedListener);
		}
		effect.addControls(filterControl);
		if (largeScreen)
		{
			FilterActionBar fab = (FilterActionBar) (filterBar);
			fab.addButton(R.id.ok, R.string.filter_apply, R.drawable.ic_filter_ok, new ActionBarApplyClickListener(this), true);
			fab.addButton(R.id.filter_cancel, R.string.cancel, -1, new ActionBarCancelClickListener(this), true);
			if (!effect.isVisible())
			{
				fab.addButton(R.id.toggle, R.string.filter_show_original, -1, new ActionBarToggleClickListener(this), false);
			}
		}
		else
		{
			FilterTopBar fab = (FilterTopBar) (filterBar);
			fab.addBarButton(new BarButton(context), R.id.toggle, resources.getDrawable(R.drawable.ic_filter_compare), 3)
					.setOnClickListener(new TopBarToggleClickListener(this));
			View ob = fab.findViewById(R.id.ok);
			if (!effect.isVisible())
				((BarButton) ob).setAlternateDrawable(resources.getDrawable(R.drawable.ic_filter_ok_alt));
			ob.setOnClickListener(new TopBarOkClickListener(this));
			if (bottomBar == null)
				ob.requestFocus();
		}
		int w = getWidth();
		int h = getHeight();
		// The view's size is read before relayout and used for both zoom limits and content
		// layout; relayout makes the new bar heights available to them.
		relayout();
		computeZoomLimits(editor.imageWidth, editor.imageHeight, w, h, padding, !largeScreen);
		layoutContent(w, h, padding, !largeScreen, true);
		effect.setActive(false);
		if (operationPreview)
			prepareAllSlots();
		else
			resetDragSlots(currentIndex);
		// Marked invisible so animateBars sees a visibility change and plays the show animation.
		filterBar.setVisibility(View.INVISIBLE);
		filterControl.setEnabledState(false, effect.needsUpdate());
		animateBars(true, 350);
	}

	/**
	 * Detaches the key-handling panel and clears its listener. With animation and an active mode,
	 * a slide-out animation is handed to the editor with state 10, and small screens get a fresh
	 * snapshot slot for dispatchDraw.
	 */
	public final void hideOverlay(boolean animate)
	{
		DismissableLayout panel = editor.keyHandler;
		if (panel != null)
		{
			panel.setListener(null);
			if (animate)
			{
				Animation a = panel.createSlideAnimation(false, 350);
				if (editor.currentMode != null)
				{
					if (!DeviceCompat.isLargeScreen())
						transitionBitmapSlot = FrameManager.allocateSlot(getWidth(), getHeight());
					editor.setAnimationState(a, 10);
				}
			}
			removeView(panel);
			editor.keyHandler = null;
		}
	}

	/**
	 * Closes the zoom panel, attaches the panel full size and makes it the key handler; with an
	 * active mode its slide-in animation is handed to the editor with state 9.
	 */
	public final void showOverlay(DismissableLayout panel)
	{
		hideControlPanel(true);
		addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		editor.keyHandler = panel;
		Animation a = panel.createSlideAnimation(true, 350);
		if (editor.currentMode != null)
		{
			if (!DeviceCompat.isLargeScreen())
			{
				transitionBitmapSlot = FrameManager.allocateSlot(getWidth(), getHeight());
				// On small screens the overlay is drawn once into the new slot and hidden, so
				// dispatchDraw animates the snapshot instead of the live view.
				editor.overlayView.draw(FrameManager.canvases[editor.editorView.transitionBitmapSlot]);
				editor.overlayView.setVisibility(View.INVISIBLE);
			}
			editor.setAnimationState(a, 9);
		}
	}

	/**
	 * Slider callback: the title is recoloured and the view redrawn only when the effect accepts
	 * the value.
	 */
	@Override
	public final void onValueChanged(float value)
	{
		ImageEffect op = operation;
		if (op != null && op.setValue(value))
		{
			((ActionBarControl) filterBar).setTitleColor(op.getLabel(), op.getLabelColor());
			invalidate();
		}
	}

	/**
	 * Gives the effect onSliderReleased, redrawing only when it asks, then refreshes the bar
	 * state.
	 */
	@Override
	public final void onDismiss()
	{
		ImageEffect e = operation;
		if (e != null)
		{
			if (e.onSliderReleased())
				invalidate();
			syncOperationView();
		}
	}

	/**
	 * Three modes: a push or pull transition, an overlay animation drawn from
	 * transitionBitmapSlot, or plain drawing; any message box is drawn over all of them.
	 */
	@Override
	protected final void dispatchDraw(Canvas canvas)
	{
		long now = getDrawingTime();
		if (transitioning)
		{
			boolean largeScreen = DeviceCompat.isLargeScreen();
			float f1, f0;
			float alpha;
			if (editor.lastFrameTime < 0)
			{
				editor.onAnimationStart(null);
				editor.lastFrameTime = now;
				f1 = 0;
				f0 = 1.0f;
			}
			else
			{
				// Progress is elapsed milliseconds times extraOffset; 175 ms after the start with
				// 1/350 gives f1 = 0.5 and f0 = 0.5. At 1 or more the transition ends on this
				// frame.
				f1 = (now - editor.lastFrameTime) * editor.extraOffset;
				if (f1 >= 1.0f)
				{
					f1 = 1.0f;
					transitioning = false;
					f0 = 0;
				}
				else
				{
					f0 = 1.0f - f1;
				}
			}

			float[] values = editor.matrixValues;
			if (transitionTarget != null)
				transitionTarget.transformBy(f0, f1, values);

			View lView = editor.overlayView;
			int offsetX = 0;

			if (!largeScreen)
			{
				// Overlay view is the full view
				int w = getWidth();
				// Small screens slide the overlay itself. Push-in example: entries 0 and minus w,
				// at f1 = 0.5 position is −w/2 and offsetX = w − w/2, so the overlay moves from w
				// to 0; pull-in runs from 0 to w.
				int position = (int) (f0 * editor.matrixValues[12] + f1 * editor.matrixValues[13]);
				if (values[12] > 0)
					offsetX = position - w;
				else
					offsetX = w + position;
				lView.offsetLeftAndRight(offsetX - lView.getLeft());
			}

			// Push-in (entry 12 at 0) fades in with f1, pull-in (negative entry 12) fades with f0;
			// transitionSlot is drawn with the inverse alpha.
			alpha = values[12] >= 0 ? f1 : f0;

			if (transitioning)
			{
				int lLeft, lTop;
				Paint paint;
				if (largeScreen)
				{
					// Match the hierarchy rendering.
					lLeft = lView.getLeft();
					lTop = lView.getTop();
					paint = bitmapPaint;
					paint.setAlpha((int) (255 * alpha));
				}
				else
				{
					lLeft = offsetX;
					paint = null;
					lTop = 0;
				}
				// While a transition runs only the action bar among the children is drawn; the
				// snapshot stands in for the overlay.
				if (drawContent)
					onDraw(canvas);
				if (actionBar != null)
					drawChild(canvas, actionBar, getDrawingTime());
				canvas.drawBitmap(FrameManager.bitmaps[transitionBitmapSlot], lLeft, lTop, paint);

				if (transitionTarget != null)
				{
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.translate(f0 * values[16] + f1 * values[17], f0 * values[18] + f1 * values[19]);
					float scale = f0 * values[14] + f1 * values[15];
					canvas.scale(scale, scale);
					transitionTarget.draw(canvas);
					canvas.restore();
				}

				if (transitionSlot >= 0)
				{
					canvas.save();
					canvas.concat(imageMatrix);
					canvas.scale(bitmapScaleX, bitmapScaleY);
					bitmapPaint.setAlpha(255 - (int) (255 * alpha));
					canvas.drawBitmap(FrameManager.bitmaps[transitionSlot], FrameManager.rects[transitionSlot], imageRect, bitmapPaint);
					canvas.restore();
				}
			}
			else
			{
				// Final frame: the target is deselected, the paint alpha restored, the snapshot
				// slot dropped and the children drawn normally again.
				if (transitionTarget != null)
					transitionTarget.onDeselected();
				bitmapPaint.setAlpha(0xff);
				transitionBitmapSlot = -1;
				editor.onAnimationEnd(null);
				if (drawContent)
					onDraw(canvas);
				super.dispatchDraw(canvas);
			}
			invalidate();
		}
		else if (transitionBitmapSlot >= 0)
		{
			Animation animation = currentAnimation;
			if (animation != null)
			{
				if (editor.lastFrameTime < 0)
				{
					editor.onAnimationStart(null);
					editor.lastFrameTime = now;
				}
				Transformation t = animTransform;
				animation.getTransformation(now, t);
				// The overlay animation's matrix and alpha are applied to the snapshot while the
				// image underneath is drawn normally.
				if (drawContent)
					onDraw(canvas);
				if (actionBar != null)
					drawChild(canvas, actionBar, getDrawingTime());
				// For large screens the slot starts at 0,0, so it is moved to
				// the overlay's position.
				if (DeviceCompat.isLargeScreen())
				{
					View lView = editor.overlayView;
					int lLeft = lView.getLeft();
					int lTop = lView.getTop();
					Paint paint = bitmapPaint;
					paint.setAlpha((int) (255 * t.getAlpha()));
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					canvas.translate(lLeft, lTop);
					canvas.drawBitmap(FrameManager.bitmaps[transitionBitmapSlot], t.getMatrix(), paint);
					canvas.restore();
				}
				else
				{
					canvas.drawBitmap(FrameManager.bitmaps[transitionBitmapSlot], t.getMatrix(), null);
				}
				// When the animation ends, the editor is told and both the animation state and the
				// snapshot slot are cleared, returning to plain drawing.
				if (animation.hasEnded())
				{
					editor.onAnimationEnd(animation);
					currentAnimation = null;
					editor.animationState = 0;
					transitionBitmapSlot = -1;
				}
				invalidate();
			}
			else
			{
				// A snapshot without an animation is drawn as is at the origin, under the
				// children.
				if (drawContent)
					onDraw(canvas);
				canvas.drawBitmap(FrameManager.bitmaps[transitionBitmapSlot], 0, 0, null);
				super.dispatchDraw(canvas);
			}
		}
		else
		{
			if (drawContent)
				onDraw(canvas);
			super.dispatchDraw(canvas);
		}
		if (message != null)
		{
			RectF r = messageRect;
			// The box is drawn with 10-pixel corners and the text baseline sits 10 pixels plus the
			// font descent above its bottom edge.
			float cradius = 10;
			canvas.drawRoundRect(r, cradius, cradius, labelBgPaint);
			canvas.drawText(message, r.centerX(), r.bottom - cradius - labelPaint.descent(), labelPaint);
		}
	}

	/**
	 * Stores the content area's centre and the image coordinates under it at the target pan and
	 * zoom.
	 */
	private void updateFocus()
	{
		float[] ff = focusPoint;
		ff[0] = 0.5f * width + offsetX;
		ff[1] = 0.5f * height + offsetY;
		ff[2] = (ff[0] - targetX) / zoom;
		ff[3] = (ff[1] - targetY) / zoom;
	}

	/**
	 * Computes the pan bounds for the target zoom: an image wider than the area may slide from
	 * flush right (minX) to flush left (maxX); a narrower one is held centred. Example: area 800
	 * wide, margin 0: image 1000 at zoom 1 gives −200 to 0; image 600 gives 100 for both.
	 */
	private void layoutImage(int x, int y, int w, int h, int margin)
	{
		int l = x + margin, t = y + margin;
		w = w - (margin << 1);
		h = h - (margin << 1);
		float dw = w * 1.0f, dh = h * 1.0f;
		float sx = editor.imageWidth * zoom, sy = editor.imageHeight * zoom;
		if (sx > dw)
		{
			minX = dw - sx + l;
			maxX = l;
		}
		else
		{
			minX = maxX = 0.5f * (dw - sx) + l;
		}
		if (sy > dh)
		{
			minY = dh - sy + t;
			maxY = t;
		}
		else
		{
			minY = maxY = 0.5f * (dh - sy) + t;
		}
	}

	/**
	 * Shrinks the content area by the bars, recomputes the pan bounds, and sets the target pan:
	 * with keepCenter the image point at the old area centre moves to the new one, otherwise the
	 * image is centred within its bounds.
	 */
	private void layoutContent(int w, int h, int margin, boolean hasControls, boolean keepCenter)
	{
		float cx = 0, cy = 0;
		if (keepCenter)
		{
			cx = 0.5f * width + offsetX;
			cy = 0.5f * height + offsetY;
		}
		int y = 0;
		int y2 = h;

		if (hasControls)
		{
			if (filterBar != null)
			{
				y = filterBar.getHeight() - filterBar.getPaddingBottom();
				y2 -= y;
			}
			if (bottomBar != null)
				y2 -= bottomBar.getHeight();
		}

		if (actionBar != null)
		{
			int ah = actionBar.getMeasuredHeight();
			y += ah;
			y2 -= ah;
		}

		offsetX = 0;
		offsetY = y;
		width = w;
		height = y2;

		layoutImage(0, y, w, y2, margin);

		if (keepCenter)
		{
			// Equals panX plus the new centre minus the old centre cx, then clamped to the new
			// bounds.
			targetX = -(cx - panX - 0.5f * width) + offsetX;
			targetY = -(cy - panY - 0.5f * height) + offsetY;
			// Bound check
			if (targetX < minX)
				targetX = minX;
			else if (targetX > maxX)
				targetX = maxX;
			if (targetY < minY)
				targetY = minY;
			else if (targetY > maxY)
				targetY = maxY;
		}
		else
		{
			targetX = 0.5f * (minX + maxX);
			targetY = 0.5f * (minY + maxY);
		}
	}

	/**
	 * Saves imageMatrix so onDraw can compose each frame as the animation matrix applied after
	 * savedMatrix; the view size is passed as both object and parent size. An effect without zoom
	 * controls is told an animation is starting.
	 */
	private void startAnimation(Animation newAnimation, int mode)
	{
		if (inOperation && controlPanel == null)
		{
			operation.setState(true, true);
		}
		int w = getWidth();
		int h = getHeight();
		newAnimation.initialize(w, h, w, h);
		animTransform.clear();
		savedMatrix.set(imageMatrix);
		editor.setAnimationState(null, mode);
		currentAnimation = newAnimation;
		newAnimation.start();
		updateViewBounds();
		invalidate();
		editor.onAnimationStart(null);
	}

	/**
	 * Runs only when no effect is active or it is interactive, and only when FrameManager reports
	 * that new tiles were cached; it then copies the image, tile and canvas sizes and the scales
	 * derived from them.
	 */
	private void loadTiles(int desiredWidth, int desiredHeight)
	{
		// Try and cache a new set of tiles for the image.
		if ((operation == null || operation.isInteractive()) && FrameManager.loadTiles(desiredWidth, desiredHeight))
		{
			editor.objects = FrameManager.getObjects();
			Bitmap bitmap = FrameManager.bitmaps[0];
			editor.imageWidth = bitmap.getWidth();
			editor.imageHeight = bitmap.getHeight();
			// Image size over tile size; example: a 512-wide image in 1024-wide tiles gives 0.5.
			bitmapScaleX = editor.imageWidth / (float) FrameManager.tileWidth;
			bitmapScaleY = editor.imageHeight / (float) FrameManager.tileHeight;
			editor.canvasWidth = FrameManager.canvasWidth;
			editor.canvasHeight = FrameManager.canvasHeight;
			tileScaleX = FrameManager.tileWidth / editor.canvasWidth;
			inverseTileScaleX = 1.0f / tileScaleX;
			tileScaleY = FrameManager.tileHeight / editor.canvasHeight;
			inverseTileScaleY = 1.0f / tileScaleY;

			imageRect.right = FrameManager.tileWidth;
			imageRect.bottom = FrameManager.tileHeight;
			FrameManager.resetSlots();
			// A negative prevSlot means this is the first load since resetState: the earlier
			// selection is restored if still in range, otherwise the last element is drawn live,
			// or a running mode starts its transition.
			if (prevSlot < 0)
			{
				prevSlot = 0;
				if (editor.currentMode != null)
				{
					startTransition();
				}
				else
				{
					int count = editor.objects.size();
					int index = currentIndex;
					currentItem = null;
					currentIndex = -1;
					if (index >= 0 && index < count)
					{
						selectItem(index);
					}
					else if (count > 0)
					{
						int lPos = count - 1;
						prepareSlots((Element) editor.objects.get(lPos), lPos);
					}
				}
				editor.queueStickerLookups();
			}
			else
			{
				// On later loads without an effect, the slots are rebuilt around the drag item;
				// with an effect the new scales are passed on and a non-preview effect gets the
				// current item alone in the upper slot.
				if (operation == null)
				{
					if (editor.currentMode != null)
					{
						startTransition();
						return;
					}
					commitDrag();
					return;
				}
				operation.offsetX = bitmapScaleX;
				operation.offsetY = bitmapScaleY;
				if (!operationPreview)
				{
					prepareSlotAt(currentIndex);
					selectionShown = false;
				}
			}
		}
	}

	/**
	 * minZoom fits the image with at least a 30-pixel margin, fitZoom fits it exactly, fillZoom is
	 * three times the fit into the view's smaller side as a square, and maxZoom is 60 times
	 * fillZoom but no less than 1. Example, 800×600 view, no bars, image 1200×900: 0.6, about
	 * 0.667, 1.5 and 90.
	 */
	private void computeZoomLimits(float imageWidth, float imageHeight, int w, int h, int margin, boolean hasControls)
	{
		int m;
		if (margin > 30)
			m = margin;
		else
			m = 30;
		minZoom = computeFitScale(imageWidth, imageHeight, w, h, m, hasControls);
		fitZoom = computeFitScale(imageWidth, imageHeight, w, h, 0, hasControls);
		int size = h < w ? h : w;
		fillZoom = 3f * computeFitScale(editor.imageWidth, editor.imageHeight, size, size, 0, false);
		maxZoom = 3f * fillZoom;
		maxZoom = 20f * maxZoom;
		if (maxZoom < 1)
			maxZoom = 1;
	}

	/**
	 * On large screens a width change shifts the overlay to keep its distance from the right edge,
	 * but not left of 10 dp. Example: width 1280 to 800, overlay at 900 and 300 wide: shift = 800
	 * − 80 − 1200 = −480, new left 420, still 80 from the right.
	 */
	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		int lastWidth = this.lastWidth;
		int width = r - l;
		if (DeviceCompat.isLargeScreen())
		{
			if (lastWidth != width)
			{
				this.lastWidth = width;
				if (lastWidth >= 0 && editor.overlayView != null)
				{
					// Keep the overlay at the same distance from the right edge.
					int right = editor.overlayX + editor.overlayView.getWidth();
					int shift = width - (lastWidth - right) - right;
					int left = editor.overlayX;
					int newLeft = left + shift;
					int minLeft = Math.round(10 * DisplayUtil.getDensity(editor));
					if (newLeft < minLeft)
						shift -= newLeft - minLeft;
					editor.overlayX = shift + left;
				}
			}
			if (editor.overlayView != null)
			{
				editor.overlayView.offsetLeftAndRight(editor.overlayX - editor.overlayView.getLeft());
			}
		}
	}

	@Override
	protected final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
	{
		// Zero sizes are ignored, so a hidden or collapsing view keeps its previous layout.
		if (newWidth == 0 || newHeight == 0)
			return;
		BaseScreen m = editor.currentMode;
		if (m != null)
			m.onStop();
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		editor.updateEdgeLimits();
		// A real size change drops snapshots and cancels any running animation, because they were
		// made for the old size.
		if (newWidth != oldWidth || newHeight != oldHeight)
		{
			updateFocus();
			FrameManager.releaseSnapshots();
			transitionBitmapSlot = -1;
			if (editor.animationState != 0)
			{
				transitioning = false;
				editor.onAnimationEnd(currentAnimation);
				currentAnimation = null;
				editor.animationState = 0;
			}
			if (editor.overlayView != null)
			{
				if (editor.keyHandler != null)
					editor.overlayView.setVisibility(View.VISIBLE);
			}
			if (actionBar != null)
			{
				actionBar.setItemTitle(0, newWidth > newHeight ? editor.getString(R.string.app_name) : null);
			}
		}
		if (editor.hasObjects())
		{
			// Tiles are requested for the height below the action bar.
			int h = actionBar != null ? newHeight - actionBar.getMeasuredHeight() : newHeight;
			loadTiles(newWidth, h);

			float oldZoom = zoom;
			// A zoom sitting at the minimum or the fit stays snapped to the new value of that
			// limit; any other zoom is restored further down.
			boolean atMin = oldZoom == minZoom;
			boolean atFit = oldZoom == fitZoom;
			computeZoomLimits(editor.imageWidth, editor.imageHeight, newWidth, newHeight, padding, true);

			float tz = atMin ? minZoom : fitZoom;
			zoom = tz;
			displayRatio = inverseTileScaleX / (zoom * bitmapScaleX);
			Element.handleOffset = (Element.handleSize * displayRatio);
			layoutContent(newWidth, newHeight, padding, true, false);
			// For a genuine resize from a non-zero size with a free zoom, the old zoom is restored
			// around the image point saved in focusPoint and applied at once; otherwise the image
			// jumps to the fitted layout.
			if (!(newWidth == oldWidth && newHeight == oldHeight) && oldHeight > 0 && oldWidth > 0 && !atFit && !atMin)
			{
				float[] ff = focusPoint;
				zoomFocusTo(oldZoom, ff[2], ff[3], false, padding);
				animateTransform(0);
			}
			else
			{
				panX = targetX;
				panY = targetY;
				scale = zoom;
				imageMatrix.setScale(scale, scale);
				imageMatrix.postTranslate(panX, panY);
				updateFocus();
			}
			updateImageBounds();
			if (operation != null)
				operation.onUpdate();
		}
		else
		{
			BackgroundTask activeTask = Editor.pendingTask;
			if (activeTask instanceof ShowTask && activeTask.getStatus() == TaskStatus.RUNNING)
			{
				showMessageRes(R.string.msg_loading);
			}
		}

		showMessage(message);
	}

	/**
	 * Enters zoom mode once: hitFlags −1 keeps touches off elements, the selection is hidden, and
	 * without an effect all elements are flattened into prevSlot. With showControls a zoom panel
	 * is added on the side chosen by the left-handed preference, 80 dp from the top.
	 */
	public final void beginZoom(boolean showControls)
	{
		if (controlPanel == null)
		{
			hitFlags = -1;
			updateViewBounds();
			selectionShown = false;
			if (inOperation)
				operation.setState(true, !showControls);
			else
				prepareLastSlot();
			if (showControls)
			{
				boolean rightHanded = !editor.prefs.getBoolean("pref_lefthanded", false);
				ZoomControls panel = new ZoomControls(getContext(), rightHanded, (byte) 0);
				controlPanel = panel;
				controlPanel.clearZoomSpeed();
				panel.setZoomInEnabled(zoom < maxZoom);
				panel.setZoomOutEnabled(zoom > minZoom);
				controlPanel.setZoomInClickListener(new ZoomInClickListener(this));
				controlPanel.setZoomOutClickListener(new ZoomOutClickListener(this));
				float density = DisplayUtil.getDensity(editor);
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.topMargin = Math.round(density * 80);
				if (rightHanded)
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				else
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				addView(panel, params);
				panel.slideIn();
			}
		}
	}

	/**
	 * An active pinch is ended through handleTouchUp instead. Otherwise, with a panel or when
	 * remove is false, the image bounds and the selection or effect state are restored, and with
	 * remove the panel and its pending handler message 7 go away.
	 */
	public final void hideControlPanel(boolean remove)
	{
		boolean showSelection = true;
		if (pinching)
		{
			handleTouchUp(MotionEvent.ACTION_CANCEL, null);
		}
		else
		{
			ZoomControls panel = controlPanel;
			if (panel != null || !remove)
			{
				updateImageBounds();
				if (inOperation)
				{
					if (panel != null)
						showSelection = false;
					operation.setState(false, showSelection);
				}
				else
				{
					selectionShown = showSelection;
					if (currentItem != null)
						currentItem.layoutFor(editor.canvasWidth, editor.canvasHeight);
				}
				if (panel != null && remove)
				{
					editor.handler.removeMessages(7);
					controlPanel = null;
					panel.slideOut();
					removeView(panel);
					panelDragging = false;
				}
			}
		}
	}

	/**
	 * Ends the effect session: commits changes only when saving was asked and the effect is ready,
	 * resets the paint, and with animation relays out the content for the full view and animates
	 * the bars out before removing them.
	 */
	public final void finishOperation(boolean saveChanges, boolean instant)
	{
		editor.pendingMenuGroup = 0;

		ImageEffect e = operation;
		if (e != null)
		{
			boolean changes = !saveChanges ? false : e.isReady();
			e.onReset();
			if (changes)
			{
				e.saveSettings(editor.prefs);
				// Preview effects commit with high quality and bitmap filtering briefly off, then
				// high quality is turned back on.
				if (operationPreview)
				{
					FrameManager.setHighQuality(false);
					bitmapPaint.setFilterBitmap(false);
					e.commit();
					FrameManager.setHighQuality(true);
				}
				else
				{
					// Non-preview effects apply their colour matrix to the current element, which
					// is then redrawn; picture images also queue sticker lookups.
					ColorMatrix cm = e.getColorMatrix();
					if (cm != null)
					{
						Element img = currentItem;
						img.applyColorMatrix(cm);
						if (img instanceof ImageElement && ((ImageElement) img).isPicture())
						{
							editor.queueStickerLookups();
						}
						refreshItem(currentIndex);
					}
				}
			}
			else
			{
				e.release();
			}
			e.bitmap = null;
			boolean reuse = !instant;
			int duration = reuse ? 350 : 0;
			Paint bp = bitmapPaint;
			// Resets every paint setting the effect may have changed, so later drawing is not
			// filtered or blended by it.
			bp.setColorFilter(null);
			bp.setShader(null);
			bp.setXfermode(null);
			bp.setAntiAlias(false);
			bp.setFilterBitmap(false);
			bp.setDither(false);
			if (operation != null)
			{
				operation.reset();
				operation = null;
			}
			inOperation = false;
			editor.menuEnabled = true;
			selectionShown = true;

			hideControlPanel(true);

			padding = 0;
			if (reuse)
			{
				// A zoom at the fit, or below it, snaps to the new fit centred on the image once
				// the bars are gone.
				boolean snap = zoom == fitZoom;
				int w = getWidth();
				int h = getHeight();
				layoutContent(w, h, padding, false, true);
				loadTiles(w, h);
				computeZoomLimits(editor.imageWidth, editor.imageHeight, w, h, padding, false);
				if (snap || zoom < fitZoom)
					zoomFocusTo(fitZoom, 0.5f * editor.imageWidth, 0.5f * editor.imageHeight, false, padding);
			}

			if (duration != 0)
			{
				if (reuse)
					if (operationPreview)
						prepareAllSlots();
					else
						resetDragSlots(currentIndex);
				animateBars(false, duration);
			}
			else
			{
				Element.sPaint.setAlpha(0xff);
				bp.setAlpha(0xff);
			}

			if (bottomBar != null)
			{
				removeView(bottomBar);
				bottomBar = null;
			}

			if (filterBar != null)
			{
				removeView(filterBar);
				filterBar = null;
			}
		}
	}

	public final void showMessageRes(int resId)
	{
		showMessage(editor.getString(resId));
	}

	public final void clearMessage()
	{
		if (message != null)
		{
			message = null;
			invalidate();
		}
	}

	/**
	 * Paints are made once on first use. The box is the text's width by its ascent plus descent,
	 * grown by 10 pixels on each side and centred in editorView. A null text only clears the
	 * message.
	 */
	private void showMessage(String text)
	{
		if (text != null)
		{
			if (labelBgPaint == null)
			{
				labelBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				labelBgPaint.setColor(0xb0000000);
			}
			Paint p = labelPaint;
			if (p == null)
			{
				p = labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(Color.WHITE);
				p.setTextAlign(Paint.Align.CENTER);
				float density = DisplayUtil.getDensity(getContext());
				p.setTextSize(18f * density);
			}

			if (messageRect == null)
				messageRect = new RectF();
			RectF r = messageRect;
			float w = p.measureText(text);
			r.left = 0;
			r.right = w;
			r.top = 0;
			r.bottom = -p.ascent() + p.descent();
			r.inset(-10, -10);
			r.offsetTo((editor.editorView.getWidth() - r.width()) / 2, (editor.editorView.getHeight() - r.height()) / 2);

			invalidate();
		}
		message = text;
	}

	/**
	 * Draws the image and elements through imageMatrix. While an animation bit is set, the frame
	 * matrix is the animation's matrix applied after savedMatrix, and pan and scale are read back
	 * from it so hit tests and handles follow the moving image.
	 */
	@Override
	protected final void onDraw(Canvas canvas)
	{
		Matrix m = imageMatrix;
		if ((editor.animationState & 0xf000) != 0)
		{
			long now = getDrawingTime();
			Animation a = currentAnimation;
			Transformation t = animTransform;
			a.getTransformation(now, t);
			m.setConcat(t.getMatrix(), savedMatrix);
			if ((editor.animationState & 0x1000) != 0)
			{
				int alpha = (int) (0xff * t.getAlpha());
				bitmapPaint.setAlpha(alpha);
				Element.sPaint.setAlpha(alpha);
			}
			// At the end the exact target state replaces the animated one, so rounding in the
			// animation leaves no drift.
			if (a.hasEnded())
			{
				panX = targetX;
				panY = targetY;
				scale = zoom;
				m.setScale(scale, scale);
				m.postTranslate(panX, panY);
				editor.onAnimationEnd(a);
				currentAnimation = null;
				editor.animationState = 0;
				if (inOperation && controlPanel == null)
					operation.setState(false, true);

				if (Editor.pendingTask instanceof BackgroundRunnableTask)
					showMessageRes(R.string.msg_processing);
			}
			else
			{
				m.getValues(editor.matrixValues);
				panX = editor.matrixValues[Matrix.MTRANS_X];
				panY = editor.matrixValues[Matrix.MTRANS_Y];
				scale = editor.matrixValues[Matrix.MSCALE_X];
				invalidate();
			}
			displayRatio = (inverseTileScaleX / (scale * bitmapScaleX));
			Element.handleOffset = (Element.handleSize * displayRatio);
		}
		// A preview effect draws the whole picture itself, so no slots or selection are drawn.
		if (inOperation && operationPreview)
		{
			operation.draw(canvas);
		}
		else
		{
			canvas.save();
			canvas.concat(m);
			// Order: base bitmap or lower slot in tile units, clipped to the tile rectangle, then
			// the live element in canvas units, then the upper slot.
			if (prevSlot == 0)
			{
				Bitmap bitmap = FrameManager.bitmaps[0];
				if (bitmap != null)
					canvas.drawBitmap(bitmap, 0, 0, backgroundPaint);
				canvas.scale(bitmapScaleX, bitmapScaleY);
				canvas.clipRect(imageRect);
			}
			else if (prevSlot > 0)
			{
				canvas.scale(bitmapScaleX, bitmapScaleY);
				Bitmap b = FrameManager.bitmaps[prevSlot];
				if (b != null)
					canvas.drawBitmap(b, FrameManager.rects[prevSlot], imageRect, backgroundPaint);
				canvas.clipRect(imageRect);
			}
			if (dragItem != null)
			{
				canvas.scale(tileScaleX, tileScaleY);
				dragItem.draw(canvas);
				// Undoes the canvas scaling so the upper slot is drawn in tile units again.
				canvas.scale(inverseTileScaleX, inverseTileScaleY);
			}
			if (nextSlot >= 0)
			{
				Bitmap b = FrameManager.bitmaps[nextSlot];
				if (b != null)
					canvas.drawBitmap(b, FrameManager.rects[nextSlot], imageRect, bitmapPaint);
			}
			canvas.restore();
			// The selection is drawn in screen space after restore, with 1/displayRatio as pixels
			// per canvas unit.
			if (currentIndex >= 0 && selectionShown)
				currentItem.drawSelection(1.0f / displayRatio, panX, panY, canvas, dragHitFlags > 0);
		}
	}

	/**
	 * With no zoom panel viewBounds becomes the image's on-screen rectangle at the target zoom,
	 * rounded outward on the right and bottom; with a panel it is the whole view.
	 */
	public final void updateImageBounds()
	{
		if (controlPanel == null)
		{
			Rect rect = viewBounds;
			rect.left = (int) panX;
			rect.top = (int) panY;
			rect.right = (int) FloatMath.ceil(editor.imageWidth * zoom + panX);
			rect.bottom = (int) FloatMath.ceil(editor.imageHeight * zoom + panY);
		}
		else
		{
			updateViewBounds();
		}
	}

	/**
	 * Ends a drag, bouncing the image back inside its bounds if needed.
	 */
	private void settle()
	{
		if (inOperation && dragHitFlags >= 0 && operation.onTouchEnd())
		{
			syncOperationView();
		}
		else
		{
			if (dragHitFlags > 0)
			{
				currentItem.onDeselected();
				refreshItem(currentIndex);
				dragHitFlags = 0;
				return;
			}
			// Bounce example: panX 50 with maxX 0 gives dx = −50, animated over 200 ms; a pan
			// already inside gives 0 and only the bounds are updated.
			float dx;
			if (panX < minX)
				dx = minX - panX;
			else if (panX > maxX)
				dx = maxX - panX;
			else
				dx = 0.0f;
			float dy;
			if (panY < minY)
				dy = minY - panY;
			else if (panY > maxY)
				dy = maxY - panY;
			else
				dy = 0.0f;
			targetX = panX;
			targetY = panY;
			if (dx == 0 && dy == 0)
			{
				updateImageBounds();
			}
			else
			{
				targetX += dx;
				targetY += dy;
				Animation animation = new TranslateAnimation(0.0f, dx, 0.0f, dy);
				animation.setDuration(200);
				startAnimation(animation, 8194);
			}
			if (controlPanel != null)
			{
				// After a long-press drag with the zoom panel open, the focus becomes the touch
				// point instead of the area centre.
				if (longPressed && !panelDragging)
				{
					float[] ff = focusPoint;
					ff[0] = downStartX;
					ff[1] = downStartY;
					ff[2] = (ff[0] - panX) / zoom;
					ff[3] = (ff[1] - panY) / zoom;
					return;
				}
				updateFocus();
			}
		}
	}

	/**
	 * On large screens any touch first tells the current mode, or closes an open panel; on small
	 * screens touches are ignored while a mode is active.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		if (DeviceCompat.isLargeScreen())
		{
			BaseScreen editMode = editor.currentMode;
			if (editMode != null)
				editMode.postCommand(0, null);
			else if (editor.overlayView != null)
				editor.closePanel(0, true);
		}
		else if (editor.currentMode != null)
		{
			return false;
		}

		final int action = event.getAction();
		// Pointer index of a pointer down or up action, used to look up that pointer's position.
		final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final float x = event.getX();
		final float y = event.getY();
		float x1, y1, x2, y2;
		if (action == MotionEvent.ACTION_DOWN)
		{
			if (pinching)
			{
				handleTouchUp(MotionEvent.ACTION_CANCEL, event);
			}
			// A new gesture starts: pending tap and long-press messages are cleared, and the down
			// times are shifted for double-tap detection.
			primaryPointer = 0;
			secondaryPointer = MotionEvent.INVALID_POINTER_ID;

			editor.handler.removeMessages(1);
			tapStarted = true;
			previousDownTime = lastDownTime;
			lastDownTime = event.getDownTime();
			tapPending = true;
			longPressed = false;
			editor.handler.removeMessages(2);
			downX = x;
			downY = y;
			downStartX = x;
			downStartY = y;
			boolean hasHit;
			touchIndex = -1;
			if (controlPanel != null)
			{
				hitFlags = -1;
				hasHit = false;
			}
			else
			{
				hitFlags = 0;
				if (inOperation)
				{
					// In an effect session the effect decides the hit, in image-relative screen
					// coordinates.
					hasHit = operation.hitTest(downX - panX, downY - panY);
				}
				else if (editor.menuEnabled)
				{
					final float originX = downX - panX;
					final float originY = downY - panY;
					ArrayList<Element> o = editor.objects;
					int lCount = o.size();
					int result;
					if (lCount > 0)
					{
						// Hit test in canvas units: the selected element is tried first, then
						// every element from the top of the list down is drawn into the one-pixel
						// target near the touch point at 1/(4·ratio) scale; the first hit wins.
						final float ratio = displayRatio;
						final float hx = originX * ratio;
						final float hy = originY * ratio;
						int hitIndex;
						int hit;
						// Check if we hit a selected item first.
						if (currentIndex >= 0)
						{
							hitIndex = currentIndex;
							hit = currentItem.hitTest(hx, hy);
						}
						else
						{
							hitIndex = 0;
							hit = 0;
						}
						if (hit <= 0)
						{
							Bitmap bitmap = hitBitmap;
							Canvas canvas = hitCanvas;
							canvas.save();
							float finalHitScale = 1.0f / (4.0f * ratio);
							canvas.scale(finalHitScale, finalHitScale);
							canvas.translate(ratio * -(originX - 2.0f), ratio * -(originY - 2.0f));
							bitmap.eraseColor(Color.TRANSPARENT);
							int found = -1;
							for (int n = lCount - 1; n >= 0; n--)
							{
								if (o.get(n).hitTestBitmap(hx, hy, 0.0f, canvas, bitmap))
								{
									hit = 1;
									found = n;
									break;
								}
							}
							canvas.restore();
							// If nothing was found, test again at a smaller
							// scale with an inset to catch small shapes.
							if (hit <= 0)
							{
								canvas.save();
								// The retry renders at 1/(24·ratio) with an inset of 2·ratio, so
								// shapes thinner than the first pass covered can still land on the
								// pixel.
								float lastHitScale = 1.0f / (24.0f * ratio);
								float inset = 2.0f * ratio;
								canvas.scale(lastHitScale, lastHitScale);
								canvas.translate(-(hx - inset), -(hy - inset));
								bitmap.eraseColor(Color.TRANSPARENT);
								found = -1;
								for (int n = lCount - 1; n >= 0; n--)
								{
									if (o.get(n).hitTestBitmap(hx, hy, inset, canvas, bitmap))
									{
										hit = 1;
										found = n;
										break;
									}
								}
								canvas.restore();
							}
							hitIndex = found;
						}
						// The result packs the hit value in the low 16 bits and the index in the
						// high 16. Example: hit 2 on index 3 gives 0x00030002. With no elements,
						// 0xffff0000 gives hitFlags 0 and, through the sign-keeping shift, index
						// −1.
						result = hit | hitIndex << 16;
					}
					else
					{
						result = 0xffff0000;
					}
					hitFlags = 0xffff & result;
					// Now handle selecting the touched item.
					int lIndex = result >> 16;
					touchItem = currentItem;
					touchIndex = currentIndex;
					if (touchIndex != lIndex)
					{
						touchIndex = lIndex;
						touchItem = lIndex >= 0 ? (Element) editor.objects.get(lIndex) : null;
					}
					// A hit element is drawn live between its slots; a miss flattens everything.
					if (touchIndex >= 0)
					{
						prepareSlots(touchItem, touchIndex);
						hasHit = true;
					}
					else
					{
						prepareLastSlot();
						hasHit = false;
					}
				}
				else
				{
					hasHit = false;
				}
			}
			this.hasHit = hasHit;
			if (!hasHit)
				// Wait until a touch lasts for 1.25 seconds to open the menu.
				editor.handler.sendEmptyMessageAtTime(2, lastDownTime + 1250);
		}
		else if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)
		{
			if (action == MotionEvent.ACTION_MOVE)
			{
				if (pinching)
				{
					int pIndex = DeviceCompat.IMPL.getPointerIndex(event, primaryPointer);
					if (pIndex >= 0)
					{
						x1 = DeviceCompat.IMPL.getPointerX(event, pIndex);
						y1 = DeviceCompat.IMPL.getPointerY(event, pIndex);
						Matrix matrix = imageMatrix;
						int secondaryIndex = DeviceCompat.IMPL.getPointerIndex(event, secondaryPointer);
						if (secondaryIndex >= 0)
						{
							final float[] focus = focusPoint;
							final float focusX = focus[0];
							final float focusY = focus[1];

							x2 = DeviceCompat.IMPL.getPointerX(event, secondaryIndex);
							y2 = DeviceCompat.IMPL.getPointerY(event, secondaryIndex);
							float fx, fy;
							if (supportsPinch)
							{
								fx = (x1 + x2) / 2.0f;
								fy = (y1 + y2) / 2.0f;
							}
							else
							{
								fx = focusX;
								fy = focusY;
							}

							// Scale is the finger spread now over the spread when the second
							// finger went down. Example: 100 then 200 gives 2, so zoom 0.5 becomes
							// 1; if zoom is 0.8 and the ratio 0.5, 0.4 falls under minZoom 0.6 and
							// the scale becomes 0.75.
							float downD = distanceSquared(downX, downY, pinchStartX, pinchStartY);
							float curD = distanceSquared(x1, y1, x2, y2);
							if (downD != 0 && curD != 0)
							{
								float scale = FloatMath.sqrt(curD / downD);
								float newZoom = scale * zoom;
								if (newZoom < minZoom)
									scale = minZoom / zoom;
								else if (newZoom > maxZoom)
									scale = maxZoom / zoom;
								// Builds translate(f)·scale·translate(−focus)·saved: the point at
								// the saved focus is scaled about and then placed at the finger
								// midpoint, or kept at the focus without supportsPinch.
								matrix.setTranslate(fx, fy);
								matrix.preScale(scale, scale);
								matrix.preTranslate(-focusX, -focusY);
								matrix.preConcat(savedMatrix);
								invalidate();
							}
						}
						else
						{
							// With one finger left during a pinch, the image follows it from the
							// saved matrix.
							matrix.setTranslate(x1 - downX, y1 - downY);
							matrix.preConcat(savedMatrix);
							invalidate();
						}
					}
				}
				else
				{
					if (!longPressed)
					{
						if (tapPending)
						{
							int dx = (int) (x - downX);
							int dy = (int) (y - downY);
							// Moving past the touch slop, or holding on an item,
							// cancels the tap and the long press.
							if (dx * dx + dy * dy > touchSlopSquared || hasHit && event.getEventTime() - lastDownTime >= 200)
							{
								tapPending = false;
								editor.handler.removeMessages(2);
							}
						}
						if (!tapPending)
						{
							dragBy(tapStarted, x, y);
							tapStarted = false;
						}
					}
					else
					{
						dragBy(tapStarted, x, y);
						tapStarted = false;
					}
					// Saved after every move so the next step, and element drags, measure from
					// this event.
					downStartX = x;
					downStartY = y;
				}
			}
			else
			{
				final int maskedAction = action & MotionEvent.ACTION_MASK;
				int pIndex = DeviceCompat.IMPL.getPointerIndex(event, index);
				if (pIndex >= 0)
				{
					x1 = DeviceCompat.IMPL.getPointerX(event, pIndex);
					y1 = DeviceCompat.IMPL.getPointerY(event, pIndex);
					if (maskedAction == MotionEvent.ACTION_POINTER_DOWN)
					{
						if (secondaryPointer < 0)
						{
							if (pinching)
							{
								// New pointers disabled until all fingers are
								// lifted.
								primaryPointer = MotionEvent.INVALID_POINTER_ID;
								secondaryPointer = MotionEvent.INVALID_POINTER_ID;
							}
							else
							{
								// A pinch starts only while a tap is still fresh and nothing
								// animates; a third finger during a pinch disables both pointers
								// until all are lifted.
								if (tapStarted && currentAnimation == null)
								{
									pinching = true;
								}
								if (pinching)
								{
									secondaryPointer = index;
									editor.handler.removeMessages(2);
									downX = downStartX;
									downY = downStartY;
									// Without a dragged panel the focus is the midpoint between
									// the first finger and the second, stored with its image
									// coordinates for the pinch.
									if (!panelDragging)
									{
										// The midpoint is used to zoom to the
										// corresponding image coordinates.
										float fx = (x1 + downX) / 2.0f;
										float fy = (y1 + downY) / 2.0f;
										final float[] focus = focusPoint;
										focus[0] = fx;
										focus[1] = fy;
										focus[2] = (fx - panX) / zoom;
										focus[3] = (fy - panY) / zoom;
									}
									beginZoom(false);
									dragHitFlags = -1;
									savedMatrix.set(imageMatrix);
									pinchStartX = x1;
									pinchStartY = y1;
								}
							}
						}
					}
					else if (maskedAction == MotionEvent.ACTION_POINTER_UP)
					{
						// Lifting a pinch finger makes the remaining one primary; the down point
						// and saved matrix are reset to it so the image does not jump.
						boolean primaryChanged = false;
						if (primaryPointer == index)
						{
							primaryPointer = secondaryPointer;
							secondaryPointer = MotionEvent.INVALID_POINTER_ID;
							primaryChanged = true;
						}
						else if (secondaryPointer == index)
						{
							secondaryPointer = MotionEvent.INVALID_POINTER_ID;
							primaryChanged = true;
						}
						if (pinching && primaryChanged)
						{
							// To prevent jumps, we need to update the down
							// location accordingly.
							pIndex = DeviceCompat.IMPL.getPointerIndex(event, primaryPointer);
							if (pIndex >= 0)
							{
								downX = DeviceCompat.IMPL.getPointerX(event, pIndex);
								downY = DeviceCompat.IMPL.getPointerY(event, pIndex);
								savedMatrix.set(imageMatrix);
							}
						}
					}
				}
			}
		}
		else
		{
			handleTouchUp(action, event);
		}
		return true;
	}

	/**
	 * Ends a gesture: a pinch commits its matrix as the new zoom and settles, a long press
	 * settles, and otherwise a quick release is timed as a first or second tap before settling any
	 * drag.
	 */
	private void handleTouchUp(int action, MotionEvent event)
	{
		primaryPointer = MotionEvent.INVALID_POINTER_ID;
		secondaryPointer = MotionEvent.INVALID_POINTER_ID;

		if (pinching)
		{
			pinching = false;
			imageMatrix.getValues(editor.matrixValues);
			panX = editor.matrixValues[Matrix.MTRANS_X];
			panY = editor.matrixValues[Matrix.MTRANS_Y];
			scale = editor.matrixValues[Matrix.MSCALE_X];

			// The committed scale becomes the target zoom and the live pan is clamped into the
			// target, so settle can bounce back what lies outside.
			applyZoom(scale, panX, panY, padding);

			settle();

			if (controlPanel == null)
			{
				if ((editor.animationState & 0xf000) == 0)
					hideControlPanel(false);
				else
					selectionShown = true;
			}

			invalidate();
		}
		else if (longPressed)
		{
			if (!tapStarted)
				settle();
			longPressed = false;
		}
		else
		{
			// Timing example: a first tap released under 200 ms resets tapCount and schedules
			// message 1 for 350 ms after its down; a second down cancels that message, and its
			// release within 350 ms of the first down makes tapCount 1, running the double-tap
			// action. A third quick tap only raises tapCount.
			if ((action == MotionEvent.ACTION_UP) && tapPending && event != null)
			{
				final long eventTime = event.getEventTime();
				if (eventTime - previousDownTime < 350)
				{
					tapCount++;
					if (tapCount == 1 && (!inOperation || !operation.isAdjustable()))
					{
						if (touchIndex < 0)
						{
							// Double tap on empty space toggles between the fit zoom centred on
							// the image and fillZoom anchored at the touch point, over 250 ms; on
							// an element it selects it and opens the context menu.
							if (zoom != fitZoom)
							{
								zoomFocusTo(fitZoom, 0.5f * editor.imageWidth, 0.5f * editor.imageHeight, false, padding);
							}
							else
							{
								zoomFocusTo(fillZoom, downX, downY, true, padding);
							}
							animateTransform(250);
						}
						else if (editor.menuEnabled)
						{
							if (currentIndex != touchIndex)
								selectItem(touchIndex);
							editor.openContextMenu(this);
						}
					}
				}
				else if (eventTime - lastDownTime < 200)
				{
					tapCount = 0;
					editor.handler.removeMessages(1);
					editor.handler.sendEmptyMessageAtTime(1, lastDownTime + 350);
				}
			}
			editor.handler.removeMessages(2);
			if (!tapStarted)
				settle();
		}
		tapStarted = true;
		tapPending = false;
	}

	/**
	 * Builds nothing unless editor.touchState is −1. A pending contextMenuTarget opens the flip or
	 * rotate submenu, otherwise the menu is built for the selected element.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		if (editor.touchState != -1)
			return;
		if (editor.contextMenuTarget > 0)
		{
			int target = editor.contextMenuTarget;
			// Find the menu group the target command belongs to.
			int group = target < 900 ? (target < 400 ? 200 : 400) : 900;
			// Example: target 412 gives group 400 and id 12, the flip menu with items 403 and 404;
			// 413 gives the rotate menu with 406, 408 and 407. These targets match the transform
			// submenu items added below.
			int id = target - group;
			if (id == 12)
			{
				menu.setHeaderTitle(R.string.menu_flip);
				menu.add(group, group + 3, 0, R.string.flip_horizontal);
				menu.add(group, group + 4, 0, R.string.flip_vertical);
			}
			else if (id == 13)
			{
				menu.setHeaderTitle(R.string.menu_rotate);
				menu.add(group, group + 6, 0, R.string.rotate_left);
				menu.add(group, group + 8, 0, R.string.rotate_right);
				menu.add(group, group + 7, 0, R.string.rotate_180);
			}
		}
		else if (currentIndex >= 0 && editor.menuEnabled)
		{
			Class<? extends Element> type = currentItem.getClass();
			// The header and first item depend on the element's exact class, so a subclass of
			// these types falls to the text branch without a header.
			if (type.equals(ImageElement.class))
			{
				ImageElement image = (ImageElement) currentItem;
				int size = (int) (42 * DisplayUtil.getDensity(getContext()));
				ElementDrawable drawable = new ElementDrawable(image, size, size);
				drawable.setFilterBitmap(true);
				menu.setHeaderIcon(drawable);
				menu.setHeaderTitle(R.string.bar_sticker);
				menu.add(200, 201, 0, R.string.context_edit_image);
			}
			else
			{
				menu.add(200, 201, 0, R.string.context_edit_text);
				if (type.equals(TextBubble.class))
				{
					menu.setHeaderTitle(R.string.menu_bubble);
					menu.setHeaderIcon(R.drawable.ic_context_bubble);
				}
				else if (type.equals(TextSticker.class))
				{
					menu.setHeaderTitle(((TextSticker) currentItem).text);
				}
			}
			menu.add(200, 203, 0, R.string.context_effects);
			isInTouchMode();
			// Flips and rotations only for rotatable shapes
			if (currentItem instanceof RotatableShape)
			{
				SubMenu subMenu = menu.addSubMenu(200, 204, 0, R.string.context_transform);
				int cmd = ((RotatableShape) currentItem).mode == 0 ? R.string.shape_mode_rotate : R.string.shape_mode_stretch;
				subMenu.add(400, 401, 0, cmd);
				subMenu.add(400, 412, 0, R.string.menu_flip);
				subMenu.add(400, 413, 0, R.string.menu_rotate);
				subMenu.add(400, 409, 0, R.string.rotate_reset);
			}
			SubMenu subMenu = menu.addSubMenu(200, 205, 0, R.string.context_arrange);
			// Forward moves are disabled for the top element and backward moves for the bottom
			// one, matching where moveItem would clamp.
			int last = editor.objects.size() - 1;
			MenuItem menuItem = subMenu.add(300, 301, 0, R.string.order_to_front);
			if (currentIndex >= last)
			{
				menuItem.setEnabled(false);
			}
			menuItem = subMenu.add(300, 302, 0, R.string.order_forward);
			if (currentIndex >= last)
			{
				menuItem.setEnabled(false);
			}
			menuItem = subMenu.add(300, 303, 0, R.string.order_backward);
			if (currentIndex <= 0)
			{
				menuItem.setEnabled(false);
			}
			menuItem = subMenu.add(300, 304, 0, R.string.order_to_back);
			if (currentIndex <= 0)
			{
				menuItem.setEnabled(false);
			}
			menu.add(200, 202, 0, R.string.context_delete);
		}
	}
}
