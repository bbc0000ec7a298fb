/*
 * Adds an on-image circle to a BaseEffect: a center, radius and angle that the user moves, resizes
 * and turns by touch, with eight handles on the circle that fade in and out. hitTest picks a drag
 * mode from where the touch lands, onTouchEvent updates the geometry and onTouchEnd commits it.
 * saveState, restoreValue and shiftStates keep one HandleState per history slot in step with the
 * base values. While animating is set, applyEffect does not choose handle visibility; commitState
 * clears the flag and reapplies.
 */
package com.ixrerel.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.FloatMath;
import android.view.animation.AnimationUtils;

import com.ixrerel.picsayfree.Element;
import com.ixrerel.picsayfree.PhotoEditorView;

/**
 * Effect with a circular on-image control: a center, a radius and eight handles on the circle. The
 * handles fade in and out through handlePaint's alpha.
 */
public abstract class PointerEffect extends BaseEffect {
	/**
	 * One geometry snapshot per history slot, indexed like the base slots and created on first
	 * save.
	 */
	HandleState[] points = new HandleState[2];
	Paint handlePaint;
	protected boolean animating;
	long animStartTime = -1;

	float centerX;
	float centerY;
	float angle;
	float radius;
	float scale;
	float rotation;
	float touchX;
	float touchY;
	float handleX;
	float handleY;
	/**
	 * 0 is none, 1 moves the circle, 3 drags its edge to turn and resize; hitTest sets it.
	 */
	int dragMode;
	/**
	 * Eight x,y pairs in bitmap coordinates, 45 degrees apart on the circle; pair 0 is the rotate
	 * handle and the others are derived from it.
	 */
	float[] handles = new float[16];
	float[] mappedHandles = new float[16];
	float width;
	float height;
	int alpha;
	int targetAlpha;

	PointerEffect(int effectId, int flags) {
		super(effectId, flags|1);
		value = 0;
		handlePaint = new Paint(0);
		alpha = targetAlpha = 0;
		handlePaint.setAlpha(alpha);
		alpha = 0;
		rotation = 0;
		dragMode = 0;
	}


	@Override
	public void draw(Canvas canvas) {
		// Steps alpha toward targetAlpha by one unit per elapsed millisecond, so a full fade takes
		// about 255 ms. The first frame only records the start time, and reaching the target
		// zeroes the time so the next fade starts fresh.
		if (alpha != targetAlpha) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			if (animStartTime > 0) {
				int diff = (int) (time - animStartTime);
				if (alpha < targetAlpha) {
					alpha += diff;
					if (alpha > targetAlpha) {
						flags &= ~4;
						alpha = targetAlpha;
						time = 0;
					}
				} else {
					alpha -= diff;
					if (alpha < targetAlpha) {
						flags &= ~4;
						alpha = targetAlpha;
						time = 0;
					}
				}
				handlePaint.setAlpha(alpha);
			}
			animStartTime = time;
			view.invalidate();
		}
		if (targetAlpha != alpha) {
			long time = AnimationUtils.currentAnimationTimeMillis();
			if (animStartTime > 0) {
				int diff = (int)(time - animStartTime);
				if (alpha < targetAlpha) {
					alpha += diff;
					if (alpha > targetAlpha) {
						alpha = targetAlpha;
						time = 0;
					}
				} else {
					alpha -= diff;
					if (alpha < targetAlpha) {
						alpha = targetAlpha;
						time = 0;
					}
				}
				handlePaint.setAlpha(alpha);
			}
			animStartTime = time;
			view.invalidate();
		}
		
		// Handles are drawn after restore and their points are mapped through matrix by hand, so
		// the handle bitmaps keep their pixel size at any zoom.
		canvas.restore();

		if (alpha > 0) {
			Bitmap handleImage = Element.handleScale;
			Paint drawPaint = handlePaint;
			float[] mapped = mappedHandles;
			float half = handleImage.getWidth() * 0.5f;
			matrix.mapPoints(mapped, handles);
			// Pairs 1 to 7 use the scale handle. Pair 0 turns and resizes the circle, so it is drawn
			// last with the rotate handle and sits on top.
			for (int i = 2; i <= 14; i += 2) {
				canvas.drawBitmap(handleImage, mapped[i] - half, mapped[i+1] - half, drawPaint);
			}
			handleImage = Element.handleRotate;
			canvas.drawBitmap(handleImage, mapped[0] - Element.handleHalfSize, mapped[1] - Element.handleHalfSize, drawPaint);
		}
	}
	
	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		// centerX, centerY and radius are scaled from fractions of the bitmap to pixels, e.g. 0.5,
		// 0.5 and 0.25 on 800x600 give center 400, 300 and radius 150.
		float width = this.width = bitmap.getWidth();
		float height = this.height = bitmap.getHeight();
		centerX *= width;
		centerY *= height;
		radius *= height < width ? height : width;
		if (!active) {
			updateHandles();
		}
	}

	/**
	 * Places handle 0 on the side of the circle facing the bitmap center, e.g. 800x600 with center
	 * 100, 300 and radius 50 gives 150, 300. Within about 1.4 pixels of the bitmap center, handle
	 * 0 points straight down instead.
	 */
	private void updateHandles() {
		float dx = width * 0.5f - centerX;
		float dy = height * 0.5f - centerY;
		float dist = dx * dx + dy * dy;
		if (dist >= 2) {
			float dist2 = radius / FloatMath.sqrt(dist);
			handles[0] = centerX + dx * dist2;
			handles[1] = centerY + dy * dist2;
		} else {
			handles[0] = centerX;
			handles[1] = centerY + radius;
		}
		computeHandles();
	}

	/**
	 * Turns handle 0's offset from the center by 90, 180 and 270 degrees and by 45 plus each, e.g.
	 * offset 50, 0 also yields -50, 0 and 0, -50 and 0, 50 and 35.36, 35.36.
	 */
	private void computeHandles() {
		// compute the 7 remaining handle points
		final float[] handles = this.handles;
		float centerX = this.centerX;
		float x = handles[0] - centerX;
		float centerY = this.centerY;
		float y = handles[1] - centerY;

		// mirrored points
		handles[2] = centerX - x;
		handles[3] = centerY - y;
		handles[4] = centerX + y;
		handles[5] = centerY - x;
		handles[6] = centerX - y;
		handles[7] = centerY + x;
		
		// compute the diagonal handles
		float diag = FloatMath.sqrt(0.5f);
		float x2 = x * diag - y * diag;
		float y2 = x * diag + y * diag;
		handles[8] = centerX + x2;
		handles[9] = centerY + y2;
		handles[10] = centerX - x2;
		handles[11] = centerY - y2;
		handles[12] = centerX + y2;
		handles[13] = centerY - x2;
		handles[14] = centerX - y2;
		handles[15] = centerY + x2;
	}
	
	@Override
	public final void setState(boolean animate, boolean alt) {
		// Unless alt is set, animate hides the handles and its absence shows them; a non-animated
		// call also reads the zoom, so view must be a PhotoEditorView.
		if (!alt) {
			targetAlpha = animate ? 0 : 255; 
		}
		if (!animate) {
			syncScale();
		}
	}
	
	protected void setAnimating() {
		animating = true;
	}
	
	protected void stopAnimating() {
		animating = false;
	}
	
	private void syncScale() {
		scale = ((PhotoEditorView)view).zoom;
	}
	

	@Override
	protected final void saveState(int i) {
		super.saveState(i);
		// Reuses the slot's HandleState when present, so restoreValue(i) needs an earlier
		// saveState(i).
		HandleState state = points[i];
		if (state == null) {
			state = new HandleState();
			points[i] = state;
		}
		state.angle = angle;
		state.radius = radius;
		state.x = centerX;
		state.y = centerY;
	}
	
	@Override
	protected final void restoreValue(int i) {
		super.restoreValue(i);
		HandleState state = points[i];
		centerX = state.x;
		centerY = state.y;
		radius = state.radius;
		angle = state.angle;
		updateHandles();
	}

	@Override
	public void setBlendMode(boolean enabled) {
		// Nothing is redrawn when blending is enabled; disabling it with a ready value commits a
		// history entry, and animating makes commitState reapply afterwards.
		if (enabled) {
			return;
		}
		if (!isReady()) {
			return;
		}
		animating = true;
		commitState(true);
	}

	@Override
	protected final void shiftStates(int i) {
		super.shiftStates(i);
		// Rotates the snapshot objects instead of copying fields: the old slot 0 object moves to
		// slot i, where the following saveState overwrites it.
		final HandleState[] states = points;
		final HandleState obj = states[0];
		for (int j = 0; j < i; j++) {
			states[j] = states[j+1];
		}
		states[i] = obj;
	}

	@Override
	protected final void commitState(boolean reset) {
		super.commitState(reset);
		// Ends a drag or value-change phase so that applyEffect again shows or hides the handles
		// by isReady.
		if (animating) {
			stopAnimating();
			applyEffect();
		}
	}

	@Override
	public final boolean isAdjustable() {
		return false;
	}

	@Override
	public final boolean onTouchEnd() {
		if (dragMode == 0) {
			return false;
		}
		if (dragMode != 0) {
			// A move shifts the handles only while they are visible, so they are rebuilt from the
			// new center here.
			if (dragMode == 1) {
				updateHandles();
			}
			commitState(true);
			view.invalidate();
		}
		return true;
	}

	@Override
	public final boolean onTap() {
		targetAlpha = (targetAlpha == 0) ? 255 : 0;
		view.invalidate();
		return true;
	}

	@Override
	protected void applyEffect() {
		if (!animating) {
			targetAlpha = isReady() ? 255 : 0;
		}
	}
	

	@Override
	public final boolean setValue(float value) {
		if (value == this.value) {
			return false;
		}
		this.value = value;
		// The first change hides the handles and sets animating, so they stay hidden until
		// commitState ends that phase.
		if (!animating) {
			setAnimating();
			targetAlpha = 0;
		}
		applyEffect();
		return true;
	}

	@Override
	public final void onUpdate() {
		syncScale();
	}

	@Override
	public final boolean hitTest(float x, float y) {
		dragMode = 0;
		if (isReady()) {
			touchX = x;
			touchY = y;
			// Touch points arrive in view coordinates and are divided by the zoom to give bitmap
			// coordinates; slop is the touch half size in those units.
			x /= scale;
			y /= scale;
			float slop = Element.touchHalfSize / scale;
			float dx = x - centerX;
			float dy = y - centerY;
			float dist = dx * dx + dy * dy;
			float radius = this.radius;
			// A touch within slop of the edge drags the edge, and one further inside moves the
			// circle. For example, with radius 100 and slop 20, distance 50 moves, 110 drags and
			// 130 misses. If radius is not above slop, the whole disc drags the edge.
			if (dist <= ((radius + slop) * (radius + slop))) {
				dragMode = 3;
				if (radius - slop > 0 && dist <= ((radius - slop) * (radius - slop))) {
					dragMode = 1;
				} else {
					float scale = radius / FloatMath.sqrt(dist);
					handleX = centerX + dx * scale;
					handleY = centerY + dy * scale;
				}
			}
		}
		if (dragMode > 0)
			return true;
		return false;
	}

	@Override
	public final boolean onTouchEvent(boolean start, float x, float y) {
		int dragMode = this.dragMode;
		if (dragMode == 0) {
			return false;
		}
		if (start) {
			setAnimating();
		}
		if (dragMode == 3) {
			float centerX = this.centerX;
			float centerY = this.centerY;

			float dx = x - touchX;
			float dy = y - touchY;
			dx /= scale;
			dy /= scale;
			
			float ox1 = handleX - centerX;
			float oy1 = handleY - centerY;
			float nx1 = (handleX += dx) - centerX;
			float ny1 = (handleY += dy) - centerY;

			// Radius scales by the ratio of new to old handle distance, e.g. 100 to 120 multiplies
			// it by 1.2.
			float distRatio = FloatMath.sqrt((nx1 * nx1 + ny1 * ny1)
					/ (ox1 * ox1 + oy1 * oy1));
			double old = Math.atan2(ny1, nx1);
			double angle = Math.atan2(oy1, ox1);
			// Yields the old minus the new handle angle, wrapped into -pi to pi, so subtracting it
			// turns angle by the handle's rotation, e.g. a move from 0 to 10 degrees adds 10.
			double delta = (angle < old) ? Math.PI + (angle - old)
					: -(Math.PI - (angle - old));
			angle = (delta > 0) ? -(Math.PI - delta) : Math.PI + delta;

			angle = Math.toDegrees(angle);
			this.angle -= angle;
			float sum = this.angle;
			// Keeps angle within 0 to 360, e.g. 355 plus 10 becomes 5; rotation takes the same
			// turn without wrapping.
			if (sum > 360) {
				this.angle = sum - 360;
			} else if (sum < 0) {
				this.angle = 360 + sum;
			}
			rotation -= angle;
			radius *= distRatio;
			this.centerX = centerX;
			this.centerY = centerY;

			applyEffect();
			targetAlpha = 255;

			handles[0] = handleX;
			handles[1] = handleY;
			computeHandles();
		} else
		if (dragMode == 1) {
			float dx = x - touchX;
			float dy = y - touchY;
			dx /= scale;
			dy /= scale;

			this.centerX += dx;
			this.centerY += dy;

			applyEffect();
			targetAlpha = 0;
			if (alpha > 0) {
				float[] handles = this.handles;
				handles[0] += dx;
				handles[2] += dx;
				handles[4] += dx;
				handles[6] += dx;
				handles[8] += dx;
				handles[10] += dx;
				handles[12] += dx;
				handles[14] += dx;
				
				handles[1] += dy;
				handles[3] += dy;
				handles[5] += dy;
				handles[7] += dy;
				handles[9] += dy;
				handles[11] += dy;
				handles[13] += dy;
				handles[15] += dy;
			}
		}
		// Each event's delta is measured from the previous event.
		touchX = x;
		touchY = y;
		view.invalidate();
		return true;
	}
}
