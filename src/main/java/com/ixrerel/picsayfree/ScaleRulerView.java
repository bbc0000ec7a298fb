/*
 * Slider view that draws a left-aligned label and a right-aligned value text above a horizontal
 * ruler framed by an end marker, with the thumb hanging below the ruler. getSuggestedMinimumHeight
 * and onSizeChanged stack the same pieces from top to bottom (padding, 1 px, one text line, 2 px,
 * ruler, thumb), so they must change together. onSizeChanged also fills in the track fields from
 * SliderView that map between pixel x and slider value, and onDraw depends on the end marker
 * bounds it sets.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;

import com.ixrerel.DeviceCompat;
import com.ixrerel.DisplayUtil;

public final class ScaleRulerView extends SliderView {

    String label;
    Paint textPaint;

    String valueLabel;

    Bitmap cursorBitmap;
    Rect rulerBounds;
    Paint linePaint;

    Drawable endMarker;
    int rulerHeight = 16;

    final ColorPicker owner;

    public ScaleRulerView(ColorPicker owner, Context context) {
        super(context);
        rulerBounds = new Rect();
        this.owner = owner;

        Resources resources = getResources();
        float density = DisplayUtil.getDensity(context);
        // The compound assignment truncates: 16 at density 1.5 gives 24, and at 1.33 it gives 21.
        rulerHeight *= density;

        endMarker = DeviceCompat.IMPL.loadDrawable(resources);
        thumbNormal = BitmapFactory.decodeResource(resources, R.drawable.slider_thumb_normal);
        thumbFocused = BitmapFactory.decodeResource(resources, R.drawable.slider_thumb_focused);
        thumbPressed = BitmapFactory.decodeResource(resources, R.drawable.slider_thumb_focused);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF000000);
        paint.setTextSize(16 * density);
        textPaint = paint;
    }

    @Override
    protected final int getSuggestedMinimumHeight() {
        return 
                getPaddingTop()         // margin top
                + 1                     // text margin
                + (int)FloatMath.ceil(textPaint.getFontSpacing())

                + 2                     // bar margin
                + rulerHeight
                + thumbNormal.getHeight()

                + getPaddingBottom();
    }

    @Override
    protected final void onDraw(Canvas canvas) {

        Paint paint = textPaint;
        // ascent() is negative, so subtracting it puts the top of the text at the top padding.
        float textBaseline = getPaddingTop() - paint.ascent();

        if (label != null) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, getPaddingLeft() + 1, textBaseline, paint);
        }

        // The value text ends 1 px inside the end marker's right edge, which onSizeChanged sets.
        paint.setTextAlign(Paint.Align.RIGHT);
        // valueLabel is drawn without a null check, so it must be set before the first draw.
        canvas.drawText(valueLabel, endMarker.getBounds().right - 1, textBaseline, paint);

        // The marker is drawn before super.onDraw, so whatever SliderView draws appears on top of
        // it.
        endMarker.draw(canvas);

        super.onDraw(canvas);

        // draw ruler (cursor)
        if (cursorBitmap != null) {
            // A cursor bitmap, when set, replaces the plain rectangle drawn with linePaint; with
            // neither set, no ruler is drawn.
            canvas.drawBitmap(cursorBitmap, rulerBounds.left, rulerBounds.top, null);
        } else if (linePaint != null) {
            canvas.drawRect(rulerBounds, linePaint);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Rect rulerRect = rulerBounds;
        // bottom first holds the height and then has top added to it, giving top + rulerHeight.
        rulerRect.bottom = rulerHeight;
        // 2 + 1 are the bar and text margins used in getSuggestedMinimumHeight.
        rulerRect.top = 2 + 1 + getPaddingTop() + (int)FloatMath.ceil(textPaint.getFontSpacing());
        rulerRect.bottom += rulerRect.top;
        rulerRect.left = getPaddingLeft();
        rulerRect.right = w - getPaddingRight();
        // The end marker spans the full padded width and reaches 2 px above and below the ruler.
        endMarker.setBounds(rulerRect.left, rulerRect.top - 2, rulerRect.right, rulerRect.bottom + 2);
        // The ruler, and with it the track, is inset 2 px inside the marker on each side.
        rulerRect.left += 2;
        rulerRect.right -= 2;

        leftEdge = 0;
        rightEdge = w;
        trackStart = rulerRect.left;
        trackEnd = rulerRect.right;

        // scale is value units per track pixel and origin is the value that x = 0 maps to, so
        // value = origin + x * scale; thumbPosition inverts this for the current value.
        scale = (maxValue - minValue) / (trackEnd - trackStart);
        origin = -trackStart * scale + minValue;
        thumbPosition = (value - origin) / scale;
        // Centers the thumb on its position; a thumb 21 px wide gives an offset of -10.
        thumbOffsetX = -FloatMath.floor(thumbNormal.getWidth() * 0.5f);
        // The thumb starts at the ruler's bottom edge.
        thumbOffsetY = rulerRect.bottom;
    }
}
