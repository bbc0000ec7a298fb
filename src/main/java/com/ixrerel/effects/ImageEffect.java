/*
 * Base for the image effects and brushes. It holds an effect ID, a bit-flag word, the source
 * bitmap with its paint and transform, and no-op or constant defaults that subclasses override for
 * undo, sliders, options, touch and settings. Drawing to the shared frame goes through
 * FrameManager: beginDraw starts a frame and caches its bitmap, and recycle or release ends the
 * frame and drops that cache. commit pairs the two, drawing bitmap with paint onto a fresh frame
 * and then recycling.
 */
package com.ixrerel.effects;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.ixrerel.picsayfree.ActionBarControl;
import com.ixrerel.picsayfree.FrameManager;

public abstract class ImageEffect {

	// Effect ID
	protected int effectId;

	// Effect flags
	protected int flags;

	// Bitmap buffer
	protected Bitmap cachedBitmap;

	public Bitmap bitmap;
	public Rect srcRect, dstRect;

	// Effect paint
	public Paint paint;
	public Paint overlayPaint;

	// Transformation matrix
	public Matrix matrix;

	public float offsetX, offsetY;

	// Parent view
	public View view;


	/**
	 * The constructor is package-private, so subclasses must live in this package. The flag bits
	 * tested below are 1 for enabled, 16 for visible and 32 for interactive, and setFlagFour sets
	 * 4.
	 */
	ImageEffect(int effectId, int flags) {
		this.effectId = effectId;
		this.flags = flags;
	}

	public abstract void redo();

	/**
	 * Called after the view's zoom or size changed. Effects whose preview does not depend on
	 * either keep this default.
	 */
	public void onUpdate() {
	}

	public void undo() {
	}

	public void onReset() {
	}

	public abstract boolean isReady();
	public abstract boolean needsUpdate();
	public abstract void toggleOriginal();
	
	public void setActive(boolean active) {
	}

	public abstract boolean canRedo();
	
	public abstract boolean canUndo();

	public void setState(boolean selected, boolean animate) {
	}
	
	public int getLabelResId() {
		return 0;
	}

	public String getLabel() {
		return "";
	}
	
	public abstract void draw(Canvas canvas);

	public void addControls(ActionBarControl controlBar) {
	}

	public void loadSettings(SharedPreferences preferences) {
	}
	
	public void saveSettings(SharedPreferences preferences) {
	}
	
	public void commit() {
		// The bitmap goes in at (0,0) with no matrix applied, unlike InvertEffect.draw, which
		// concatenates matrix first.
		beginDraw(true, false, true).drawBitmap(bitmap, 0, 0, paint);
		// Ends the frame begun above and drops the cached bitmap reference.
		recycle();
	}

	public void reset() {
		onReset();
	}

	public int getSelectedOption() {
		return 0;
	}

	/**
	 * Ends the frame through endFrame, while release below calls releaseFrame instead. Both clear
	 * cachedBitmap so the effect keeps no reference to the finished frame.
	 */
	public final void recycle() {
		FrameManager.endFrame();
		cachedBitmap = null;
	}

	public final void release() {
		FrameManager.releaseFrame();
		cachedBitmap = null;
	}
	
	/**
	 * The three flags pass straight to FrameManager.beginFrame. The canvas returned and the cached
	 * bitmap are FrameManager's frameCanvas and frameBitmap, read right after the frame starts.
	 */
	protected final Canvas beginDraw(boolean allowBlend, boolean allowClear, boolean reInit) {
		FrameManager.beginFrame(allowBlend, allowClear, reInit);

		cachedBitmap = FrameManager.frameBitmap;

		return FrameManager.frameCanvas;
	}

	/**
	 * Sets bit 4, which none of the getters here test.
	 */
	public final void setFlagFour() {
		this.flags |= 4;
	}

	public final boolean isEnabled() {
		return (flags & 1) != 0;
	}

	public final boolean isVisible() {
		return (flags & 16) != 0;
	}

	public final boolean isInteractive() {
		return (flags & 32) != 0;
	}
	
	// -- Default implementation --
	
	public void selectOption(int value) {
		// Default implementation does nothing.
	}
	
	public float getValueStep() {
		return 1;
	}
	
	public int getOptionsArrayId() {
		return 0;
	}
	
	public void setBlendMode(boolean active) {
		// Default implementation does nothing.
	}
	
	public int getLabelColor() {
		return 0;
	}
	
	public float getValue() {
		return 0;
	}

	public float getMaxValue() {
		return 0;
	}

	public float getMinValue() {
		return 0;
	}

	/**
	 * By default, slider release reports false, while taps and touch ends report consumed and the
	 * effect reports itself adjustable.
	 */
	public boolean onSliderReleased() {
		return false;
	}

	public boolean onTap() {
		return true;
	}

	public boolean onTouchEnd() {
		return true;
	}
	
	public boolean isAdjustable() {
		return true;
	}

	/**
	 * By default every touch is reported as handled, while value changes and hit tests report
	 * false.
	 */
	public boolean onTouchEvent(boolean mouseDown, float mx, float my) {
		return true;
	}

	public boolean setValue(float value) {
		return false;
	}
	
	public boolean hitTest(float x, float y) {
		return false;
	}
	
	/**
	 * Null means the effect supplies no color matrix; InvertEffect returns its own.
	 */
	public ColorMatrix getColorMatrix() {
		return null;
	}
}
