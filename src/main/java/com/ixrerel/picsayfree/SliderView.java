/*
 * A horizontal slider drawn only as a knob bitmap, with the value linear in the knob's x between
 * trackStart and trackEnd. Pressing between leftEdge and rightEdge drags the knob. Pressing
 * outside those edges steps once and starts a RepeatHandler chain, and the D-pad left and right
 * keys step as well. The listener gets onValueChanged on each change and onDismiss when a drag,
 * repeat or key press ends, and it must be set before any input because it is called without a
 * null check. The mapping is computed in onSizeChanged, or in setRange once the view has a width.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixrerel.DisplayUtil;

public class SliderView extends View {
    /**
     * leftEdge and rightEdge bound the drag zone. Presses outside them step the value.
     */
    protected float leftEdge;
    protected float rightEdge;
    /**
     * These are the limits of the knob centre, 5 dp inside the edges.
     */
    protected float trackStart;
    protected float trackEnd;
    protected float thumbPosition;
    protected boolean dragging;
    Bitmap thumbNormal, thumbFocused, thumbPressed;
    float thumbOffsetX, thumbOffsetY;
    protected ColorListener listener;
    float minValue, maxValue, value;
    float step;
    /**
     * scale is value units per pixel and origin is the value at x = 0, so value = origin + x *
     * scale.
     */
    protected float scale, origin;
    final Handler repeatHandler;
    /**
     * True while a press in an end zone is auto-repeating.
     */
    protected boolean repeating;

    public SliderView(Context context1) {
        super(context1);
        repeatHandler = new RepeatHandler(this);
        repeating = false;
        dragging = false;
        thumbPosition = 0.0F;
        origin = 0.0F;
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The fields are still null in the constructor, so the three knob bitmaps are always
        // decoded here.
        if(thumbNormal == null)
        {
            Resources resources = getResources();
            thumbNormal = BitmapFactory.decodeResource(resources, R.drawable.knob_normal);
            thumbFocused = BitmapFactory.decodeResource(resources, R.drawable.knob_focused);
            thumbPressed = BitmapFactory.decodeResource(resources, R.drawable.knob_pressed);
        }
    }

    /**
     * The value is clamped to maxValue. At the maximum nothing changes and no callback fires, even
     * while repeating.
     */
    public final void increment() {
        float newValue = value + step;
        if(newValue > maxValue)
        {
            newValue = maxValue;
        }
        if(newValue != value)
        {
            setValue(newValue);
            listener.onValueChanged(newValue);
        }
    }

    /**
     * Only moves the knob, by inverting the value mapping. The value is neither clamped nor
     * reported to the listener.
     */
    public final void setValue(float value1) {
        value = value1;
        float newPosition = (value - origin) / scale;
        if(thumbPosition != newPosition)
        {
            thumbPosition = newPosition;
            invalidate();
        }
    }

    /**
     * With min 0, max 100, trackStart 45 and trackEnd 245, scale is 0.5 and origin is -22.5. A
     * value of 50 then maps to x 145, the track's middle. Before layout, onSizeChanged does this
     * computation instead.
     */
    public final void setRange(float minValue1, float maxValue1, float value1, float step1) {
        minValue = minValue1;
        maxValue = maxValue1;
        value = value1;
        step = step1;
        if(getWidth() > 0)
        {
            scale = (maxValue - minValue) / (trackEnd - trackStart);
            origin = minValue + -trackStart * scale;
            thumbPosition = (value - origin) / scale;
        }
    }

    public final void setListener(ColorListener listener) {
        this.listener = listener;
    }

    public final void decrement() {
        float newValue = value - step;
        if(newValue < minValue)
        {
            newValue = minValue;
        }
        if(newValue != value)
        {
            setValue(newValue);
            listener.onValueChanged(newValue);
        }
    }

    protected void onDraw(Canvas canvas) {
        // Pressed takes priority. The focused image is used only outside touch mode, and the
        // offsets centre the bitmap on thumbPosition.
        canvas.drawBitmap(dragging ? thumbPressed : hasFocus() && !isInTouchMode() ? thumbFocused : thumbNormal, thumbOffsetX + thumbPosition, thumbOffsetY, null);
    }

    public boolean onKeyDown(int i, KeyEvent keyevent) {
        switch(keyevent.getKeyCode())
        {
            default:
                return false;

            // Each key-down, including key repeats, steps once; the key-up calls onDismiss.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                decrement();
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                increment();
                break;
        }
        return true;
    }

    /**
     * Any D-pad left or right key-up calls onDismiss, even if the value did not change.
     */
    public boolean onKeyUp(int i, KeyEvent keyevent) {
        switch(keyevent.getKeyCode())
        {
            default:
                return false;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                listener.onDismiss();
                break;
        }
        return true;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeWidth = android.view.View.MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = android.view.View.MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        int width = 0;
        int height = 0;
        // Under AT_MOST the width is the smaller of the offer and the suggested minimum. Height is
        // the suggested minimum unless exact.
        if(modeWidth == MeasureSpec.EXACTLY)
        {
            width = sizeWidth;
        } else
        {
            int suggestedMinimumWidth = getSuggestedMinimumWidth();
            if(modeWidth == MeasureSpec.AT_MOST)
            {
                width = Math.min(sizeWidth, suggestedMinimumWidth);
            } else
            {
                width = suggestedMinimumWidth;
            }
        }
        if(modeHeight == MeasureSpec.EXACTLY)
        {
            height = sizeHeight;
        } else
        {
            height = getSuggestedMinimumHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The edges sit 40 dp in from each side, and the track a further 5 dp. At density 1 and
        // width 290 the edges are 40 and 250 and the track runs 45 to 245.
        super.onSizeChanged(w, h, oldw, oldh);
        Context context = getContext();
        float density = DisplayUtil.getDensity(context);
        float widthMargin = density * 40F;
        float stopMargin = density * 5F;
        leftEdge = widthMargin;
        rightEdge = w - widthMargin;
        trackStart = leftEdge + stopMargin;
        trackEnd = rightEdge - stopMargin;
        scale = (maxValue - minValue) / (trackEnd - trackStart);
        origin = minValue + -trackStart * scale;
        thumbPosition = (value - origin) / scale;
        thumbOffsetX = -0.5F * (float)thumbNormal.getWidth();
        thumbOffsetY = 0.5F * (float)(h - thumbNormal.getHeight());
    }

    /**
     * An ACTION_DOWN also falls through to the move block below, so a press in the drag zone moves
     * the knob at once. An end-zone press steps immediately, and its first repeat comes 300 ms
     * later.
     */
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN)
        {
            if(x < leftEdge)
            {
                decrement();
                Message msg = repeatHandler.obtainMessage(1);
                msg.arg1 = -1;
                msg.arg2 = 300;
                repeatHandler.sendMessageDelayed(msg, 300L);
                dragging = false;
            } else
            if(x >= rightEdge)
            {
                increment();
                Message msg = repeatHandler.obtainMessage(1);
                msg.arg1 = 1;
                msg.arg2 = 300;
                repeatHandler.sendMessageDelayed(msg, 300L);
                dragging = false;
            } else
            {
                dragging = true;
            }
            repeating = !dragging;
        } else
        if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Up or cancel removes any pending repeat, and calls onDismiss once if a drag or
            // repeat was active.
            if(repeating | dragging)
            {
                repeatHandler.removeMessages(1);
                listener.onDismiss();
            }
            dragging = false;
            repeating = false;
            invalidate();
        }
        if(action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)
        {
            if(dragging)
            {
                float newX = x;
                // The knob is clamped to the track and the value is computed from the same mapping
                // without snapping to step. For example, x 145 gives -22.5 + 72.5 = 50.
                if(newX < trackStart)
                {
                    newX = trackStart;
                } else
                if(newX > trackEnd)
                {
                    newX = trackEnd;
                }
                thumbPosition = newX;
                value = origin + newX * scale;
                listener.onValueChanged(value);
                invalidate();
            } else
            if(repeating)
            {
                float y = event.getY();
                // Moving into the drag zone or above the view's top cancels the repeat. Moving
                // past the right end or below the view does not. Once cancelled, later moves and
                // the up do nothing more.
                if(y < 0.0F || x >= leftEdge && x < rightEdge)
                {
                    repeating = false;
                }
                if(!repeating)
                {
                    repeatHandler.removeMessages(1);
                    listener.onDismiss();
                }
            }
        }
        return true;
    }

}
