/*
 * Builds and paints a speech-bubble shape: an oval with a triangular tail whose tip lies below and
 * to the left of the oval, sized to fit a w by h box. buildBubblePath fills a caller's Path and
 * can report the oval's centre and size. configurePaints prepares the stroke, fill, text and
 * shadow paints and the text baseline from a DrawStyle. drawBubble then uses that shared state, so
 * configurePaints must run first, since fillPaint and textPaint are only created there.
 */
package com.ixrerel.picsayfree;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.FloatMath;

public final class BubblePainter {
    Paint fillPaint;
    Paint shadowPaint;
    Paint strokePaint;
    Paint textPaint;
    float baseline;
    float shadowDx;
    float shadowDy;

    /**
     * The oval takes the inner width, minus the outline on both sides. The tail reaches 1.2 oval
     * heights below the oval top, and 0.618 * 1.2 = 0.7416, so availableHeight / 0.7416 is the
     * widest oval whose oval-plus-tail fills the height. For example, w = h = 100 with no outline
     * gives ovalW 100 and ovalH 61.8. The oval top is then 12.92, its centre y is 43.82, and the
     * tail tip is at (15, 87.08).
     */
    public static void buildBubblePath(int w, int h, Path path, float dimensions[], float outlineWidth) {
        float initialCx = (float)w * 0.5F;
        float availableWidth = (float)w - outlineWidth * 2.0F;
        float availableHeight = (float)h - outlineWidth * 2.0F;
        float ovalW = availableWidth;
        // The width is only narrowed for wide boxes, and only when the fitted width is not wider
        // than what is available.
        if(availableWidth > availableHeight)
        {
            float fittedW = availableHeight / 0.7416F;
            if(!(fittedW > availableWidth))
            {
                ovalW = fittedW;
            }
        }
        float ovalH = ovalW * 0.618F;
        float minOvalH = ovalH * 1.2F;
        float topInitialY = outlineWidth;
        // When oval plus tail is shorter than the inner height, the leftover is split above and
        // below. Otherwise the shape starts at the outline edge.
        if(minOvalH < availableHeight)
        {
            topInitialY = outlineWidth + (availableHeight - minOvalH) * 0.5F;
        }
        float topFinalY = topInitialY + minOvalH;
        float topInitialX = initialCx - ovalW * 0.35F;
        
        float centerOfAreaY = topInitialY + ovalH * 0.5F;
        
        float minDimension = ovalW < ovalH ? ovalW : ovalH;
        path.reset();
        
        // The tail's base is two points on either side of the oval centre, offset by (vY, vX)
        // scaled to a quarter of the smaller oval side. In the 100 by 100 example, (35, 43.26) has
        // length about 55.6 and is scaled by 15.45 / 55.6, giving a base from (37.97, 34.09) to
        // (62.03, 53.55).
        float vX = initialCx - topInitialX; //vector x
        float vY = topFinalY - centerOfAreaY; //vector y
        float viX = vY; // perpendicular vector x
        float viY = vX; // perpendicular vector y
        
        float vectorLength = FloatMath.sqrt(vX * vX + vY * vY);
        float desiredLength = 0.25F * minDimension;
        float scale = desiredLength / vectorLength; 
        float vi2X = viX * scale;
        float vi2Y = viY * scale;
        
        path.moveTo(initialCx - vi2X, centerOfAreaY - vi2Y);
        path.lineTo(topInitialX, topFinalY);
        path.lineTo(initialCx + vi2X, centerOfAreaY + vi2Y);
        path.close();
        
        // Width and height are stored first, then shifted so right and bottom become absolute
        // edges around the centre.
        RectF ovalRect = new RectF();
        ovalRect.right = ovalW;
        ovalRect.bottom = ovalH;
        ovalRect.left = initialCx - 0.5F * ovalRect.right;
        ovalRect.top = centerOfAreaY - 0.5F * ovalRect.bottom;
        ovalRect.right += ovalRect.left;
        ovalRect.bottom += ovalRect.top;
        path.addOval(ovalRect, android.graphics.Path.Direction.CCW);
        // When given, the array needs at least four slots: centre x, centre y, oval width and oval
        // height.
        if(dimensions != null)
        {
            dimensions[0] = initialCx;
            dimensions[1] = centerOfAreaY;
            dimensions[2] = ovalW;
            dimensions[3] = ovalH;
        }
    }

    /**
     * The shadow is drawn first under a translation that is undone right away, so the stroke, fill
     * and text are not offset. The fill covers the inner half of the stroke. Subtracting the
     * negative baseline moves the text down so its glyph box is centred on y.
     */
    public final void drawBubble(Canvas canvas, Path path, String value, float x, float y) {
        if(shadowPaint != null)
        {
            canvas.translate(shadowDx, shadowDy);
            canvas.drawPath(path, shadowPaint);
            canvas.translate(-shadowDx, -shadowDy);
        }
        if(strokePaint != null)
        {
            canvas.drawPath(path, strokePaint);
        }
        canvas.drawPath(path, fillPaint);
        canvas.drawText(value, x, y - baseline, textPaint);
    }

    /**
     * Paints are made on first use and reused. Stroke exists only when style.strokeEnabled is set,
     * shadow only when style.shadowEnabled is set; otherwise they are nulled and drawBubble skips them.
     */
    public final void configurePaints(DrawStyle style, float textSize, float x, float y, float outHeight, float scale) {
        // The stroke width is doubled because the later fill hides the half of the stroke that
        // lies inside the path, leaving strokeWidth * scale visible outside.
        float s = textSize * scale;
        if(style.strokeEnabled)
        {
            Paint sp = strokePaint;
            if(sp == null)
            {
                sp = new Paint();
                strokePaint = sp;
                sp.setAntiAlias(true);
                sp.setStyle(android.graphics.Paint.Style.STROKE);
                sp.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            }
            sp.setColor(style.strokeColor);
            sp.setStrokeWidth(style.strokeWidth * 2.0F * scale);
        } else
        {
            strokePaint = null;
        }
        Paint paint = fillPaint;
        if(paint == null)
        {
            paint = new Paint();
            fillPaint = paint;
            paint.setAntiAlias(true);
            paint.setStyle(android.graphics.Paint.Style.FILL);
        }
        if(style.gradientEnabled)
        {
            // The gradient runs top to bottom over outHeight centred on y, from fillColor to
            // gradientColor, clamped beyond.
            paint.setShader(new LinearGradient(x, y - 0.5F * outHeight, x, y + 0.5F * outHeight, style.fillColor, style.gradientColor, android.graphics.Shader.TileMode.CLAMP));;
        } else
        {
            paint.setShader(null);
            paint.setColor(style.fillColor);
        }
        Paint tp = textPaint;
        if(tp == null)
        {
            tp = new Paint();
            textPaint = tp;
            tp.setAntiAlias(true);
            tp.setStyle(android.graphics.Paint.Style.FILL);
            tp.setTextAlign(android.graphics.Paint.Align.CENTER);
        }
        tp.setTextSize(s);
        tp.setColor(style.textColor);
        tp.setTypeface(Element.sFontManager.getTypeface(style.fontId));
        android.graphics.Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // For ascent -30 and descent 10 the baseline is -30 + 20 = -10. Drawing at y + 10 then
        // spans y - 20 to y + 20.
        baseline = fontMetrics.ascent + 0.5F * (-fontMetrics.ascent + fontMetrics.descent);
        if(style.shadowEnabled)
        {
            Paint shadow = shadowPaint;
            if(shadow == null)
            {
                shadow = new Paint();
                shadowPaint = shadow;
                shadow.setStyle(android.graphics.Paint.Style.FILL);
            }
            shadow.setColor(style.shadowColor);
            // The offsets and blur are scaled by the same factor as the text size.
            shadowDx = style.offsetX * scale;
            shadowDy = style.offsetY * scale;
            float blur = style.shadowBlur * scale;
            // A blur of 0.01 or less counts as no blur. A blurred shadow is drawn without
            // anti-aliasing, and a sharp one with it.
            if(blur > 0.01F)
            {
                shadow.setMaskFilter(new BlurMaskFilter(blur, android.graphics.BlurMaskFilter.Blur.NORMAL));
                shadow.setAntiAlias(false);
            } else
            {
                shadow.setMaskFilter(null);
                shadow.setAntiAlias(true);
            }
        } else
        {
            shadowPaint = null;
        }
    }
}
