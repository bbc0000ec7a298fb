/*
 * Draws a single drawable that can be rotated and scaled about its bounds' center, and swapped for
 * an alternate with a shrink-and-grow effect. Setters record a target rotation or scale and
 * invalidate; onDraw then steps rotation and scale toward their targets by elapsed time and
 * invalidates again until they match. animStartTime holds the animation clock: -1 means start on
 * the next frame, zero or more is the previous frame's time, and below -1 is a negated start time
 * for a delayed start. Layout places the drawable at its intrinsic size in onSizeChanged.
 */
package com.ixrerel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class BarButton extends View {
	protected Drawable drawable;

	Drawable[] drawables;

	float rotation;

	float scale = 1.0F;

	float targetRotation;

	float targetScale = 1.0F;

	long animStartTime = -1;

	int pendingIndex = -1;

	public BarButton(Context context) {
		this(context, null);
	}

	public BarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The background from XML becomes the content drawable and is removed as background so it
		// is not drawn twice; the callback lets the drawable request redraws.
		Drawable d = getBackground();
		if (d != null) {
			drawable = d;
			setBackgroundDrawable(null);
			drawable.setCallback(this);
		}
		setFocusable(true);
		setClickable(true);
		setLongClickable(false);
	}

	public final void setTargetRotation(float target, boolean animated) {
		targetRotation = target;
		if (!animated)
			rotation = target;
		invalidate();
	}

	public final void selectDrawable(int index, boolean animated, long timeMillis) {
		if ((drawables == null) || (index >= drawables.length))
			return;

		Drawable d = drawables[index];
		if (drawable != d) {
			if (animated == true) {
				// The swap waits until onDraw has shrunk the current drawable to 0.1 scale.
				pendingIndex = index;
				targetScale = 0.1F;
			} else {
				// Copies bounds and state so the new drawable keeps its placement and pressed
				// look; without a drawable before, it is placed as onSizeChanged places one.
				d.setCallback(this);
				if (drawable != null) {
					d.setBounds(drawable.copyBounds());
					d.setState(drawable.getState());
					drawable = d;
				} else {
					drawable = d;
					onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
				}
			}
			invalidate();
		} else if (pendingIndex >= 0) {
			// Reselecting the current drawable during a swap cancels the pending swap and grows
			// back to full size.
			pendingIndex = -1;
			targetScale = 1.0F;
		}

		if (animated) {
			if (timeMillis != -1L)
				timeMillis = -(timeMillis + AnimationUtils.currentAnimationTimeMillis());
			animStartTime = timeMillis;
		} else {
			targetScale =1.0F;
			scale = 1.0F;
			pendingIndex = -1;
		}
	}

	protected void drawContent(Canvas canvas) 
	{
		drawable.draw(canvas);
	}

	public final void setDrawable(Drawable d) {
		if (d != null) {
			drawable = d;
			setBackgroundDrawable(null);
			drawable.setCallback(this);
			// Keeps slot 0 of the pair in step, so selecting index 0 returns this drawable.
			if (drawables != null) {
				drawables[0] = d;
			}
			// A view already laid out places the new drawable now and draws it.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
			invalidate();
		}
	}

	public final void setAlternateDrawable(Drawable d) {
		if (drawables == null) {
			drawables = new Drawable[2];
			drawables[0] = drawable;
		}
		drawables[1] = d;
	}

	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable d = drawable;
		if ((d != null) && (d.isStateful())) {
			d.setState(getDrawableState());
			invalidate();
		}
	}

	protected int getSuggestedMinimumHeight() {
		int minHeight = super.getSuggestedMinimumHeight();
		if (drawable != null) {
			int intrinsicHeight = drawable.getMinimumHeight();
			if (minHeight < intrinsicHeight)
				minHeight = intrinsicHeight;
		}
		return minHeight;
	}

	protected int getSuggestedMinimumWidth() {
		int minWidth = super.getSuggestedMinimumWidth();
		if (drawable != null) {
			int intrinsicWidth = drawable.getMinimumWidth();
			if (minWidth < intrinsicWidth)
				minWidth = intrinsicWidth;
		}
		return minWidth;
	}

	protected void onDraw(Canvas canvas) {
		Drawable d = drawable;
		if (d != null) {
			float th = rotation;
			float ts = scale;

			if ((th != 0.0F) || (ts != 1.0F)) {
				Rect b = d.getBounds();
				float cx = 0.5F * (float)(b.left + b.right);
				float cy = 0.5F * (float)(b.top + b.bottom);
				canvas.rotate(th, cx, cy);
				canvas.scale(ts, ts, cx, cy);
			}
			drawContent(canvas);

			float dr = targetRotation - th;
			float ds = targetScale - ts;

			if ((dr == 0.0F) && (ds == 0.0F)) {
				return;
			}
			long now = AnimationUtils.currentAnimationTimeMillis();
			// Values below -1 hold a negated start time for a delayed animation
			if (animStartTime < -1L) {
				long waitTime = -animStartTime - now;
				// Within 10 ms of the start the animation begins now; otherwise a redraw is
				// scheduled for the start time.
				if (waitTime <= 10L) {
					animStartTime = now;
					invalidate();
				} else {
					postInvalidateDelayed(waitTime);
				}
				return;
			}

			if (animStartTime >= 0L) {
				// Rotation is stepped before scale: scale changes only once rotation has reached
				// its target, at half a degree per millisecond.
				if (dr < 0.0F) {
					th -= 0.5F * (float)(now - animStartTime);
					if (th <= targetRotation) {
						th = targetRotation;
						animStartTime = -1L;
					} else {
						animStartTime = now;
					}
				} else if (dr > 0.0F) {
					th += 0.5F * (float)(now - animStartTime);
					if (th >= targetRotation) {
						th = targetRotation;
						animStartTime = -1L;
					} else {
						animStartTime = now;
					}
				} else {
					// Scale moves 0.0075 per millisecond, so shrinking from 1.0 to 0.1 takes 120
					// ms.
					float dt = 0.0075F * (float)(now - animStartTime);
					if (ds < 0.0F) {
						ts -= dt;
						if (ts <= targetScale) {
							ts = targetScale;
							// Reaching the shrink target flips the target back to 1.0 and performs
							// any pending swap, so the new drawable grows from 0.1 with the old
							// one's bounds and state.
							targetScale = 1.0F;
							if (pendingIndex >= 0) {
								Drawable nd = drawables[pendingIndex];
								if (drawable != nd) {
									nd.setBounds(drawable.copyBounds());
									nd.setState(drawable.getState());
									nd.setCallback(this);
									drawable = nd;
								}
								pendingIndex = -1;
							}
						}
						animStartTime = now;
					} else if (ds > 0.0F) {
						ts += dt;
						if (ts >= targetScale) {
							ts = targetScale;
							animStartTime = -1L;
						} else {
							animStartTime = now;
						}
					} else {
						animStartTime = now;
					}
				}
			} else {
				animStartTime = now;
			}
			invalidate();
			rotation = th;
			scale = ts;
		}
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width = getSuggestedMinimumWidth();
		// Width is the drawable's minimum, ignoring the width spec; height is at least the offered
		// size and is capped by it only under AT_MOST. For example AT_MOST 48 with a 60 minimum
		// gives 48, while EXACTLY 48 gives 60.
		int height = Math.max(heightSize, getSuggestedMinimumHeight());

		if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(heightSize, height);
		}
		setMeasuredDimension(width, height);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable d = drawable;
		if (d != null) {
			ViewGroup.LayoutParams lp = getLayoutParams();
			int gravity;
			// Only exact LEFT or RIGHT gravity from a LinearLayout aligns the drawable to that
			// padding edge; any other value, combined flags included, centers it horizontally.
			if ((lp instanceof LinearLayout.LayoutParams))
				gravity = ((LinearLayout.LayoutParams)lp).gravity;
			else {
				gravity = Gravity.CENTER;
			}
			Rect b = new Rect();
			b.right = d.getIntrinsicWidth();
			if (gravity == Gravity.LEFT) {
				b.left = getPaddingLeft();
			} else if (gravity == Gravity.RIGHT) {
				b.left = (w - b.right - getPaddingRight());
			} else {
				b.left = getPaddingLeft();
				// Centers within the padding: width 100, padding 10 on each side and a 40-wide
				// drawable give left 30 and right 70.
				b.left += (w - b.left - getPaddingRight() - b.right) / 2;
			}
			b.right += b.left;
			b.bottom = d.getIntrinsicHeight();
			b.top = ((h - b.bottom) / 2);
			b.bottom += b.top;
			d.setBounds(b);
		}
	}
}
