/*
 * Layout that draws an optional background drawable beneath its children and reports command 0 to
 * its CommandListener on the back key or on a tap outside bounds. It can also attach a vertical
 * slide animation to itself. setListener must be called before any key or touch event arrives, as
 * both handlers call the listener directly.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class DismissableLayout extends RelativeLayout {

	public DismissableLayout(Context context) {
		super(context);
	}

	public final void setListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts empty, so every point counts as outside until it is set.
	 */
	Rect bounds = new Rect();

	Drawable background;
	protected CommandListener listener;
	int downX;
	int downY;

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// ViewGroups usually skip onDraw, so it is called here to paint the background before the
		// children draw over it.
		onDraw(canvas);
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (background != null) {
			background.draw(canvas);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			listener.onCommand(0, null);
		}
		// Every key is consumed, not just back.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		// The down point is kept so that the up event can check where the tap began.
		if (action == MotionEvent.ACTION_DOWN) {
			downX = x;
			downY = y;
		}

		// a tap that starts and ends outside the bounds dismisses the layout
		if (!bounds.contains(x, y) && action == MotionEvent.ACTION_UP
				&& !bounds.contains(downX, downY)) {
			listener.onCommand(0, null);
		}
		return true;
	}

	/**
	 * Moves vertically by the view's own height. slideIn true goes from -1 to 0 (from one height
	 * above into place); false goes from 0 to -1. The animation starts on its first drawn frame.
	 */
	final Animation createSlideAnimation(boolean slideIn,
			long duration)
	{
		float fromYValue;
		float toYValue;
		if (slideIn) {
			fromYValue = 0;
			toYValue = 1;
		} else {
			fromYValue = 1;
			toYValue = 0;
		}

		TranslateAnimation a = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -toYValue,
				Animation.RELATIVE_TO_SELF, -fromYValue);
		a.setDuration(duration);
		a.setStartTime(Animation.START_ON_FIRST_FRAME);
		setAnimation(a);
		return a;
	}

}
