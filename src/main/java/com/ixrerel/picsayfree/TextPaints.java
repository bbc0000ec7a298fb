/*
 * Keeps up to three text paints, for fill, outline and glow, on one typeface and size. The paints
 * are assigned elsewhere, and null ones are skipped. applyTypeface looks up the font and sets it
 * on each paint. fitTextSize scales the size so the text fills maxWidth, shrinks it if it is then
 * taller than maxHeight, and sets the baseline and the fill's colour or gradient.
 */
package com.ixrerel.picsayfree;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextPaints {
    float baseline;
    Paint glowPaint;
    boolean fakeBold;
    Paint outlinePaint;
    Paint textPaint;

    public final void applyTypeface(int fontId) {
        fakeBold = false;
        Typeface tf = null;
        FontEntry entry = Element.sFontManager.getFontEntry(fontId);
        if(entry != null)
        {
            // fakeBold is set when the font entry lacks the bold flag. An unknown fontId leaves a
            // null typeface and fakeBold false.
            fakeBold = (entry.flags & Typeface.BOLD) == 0;
            tf = entry.typeface;
        }
        if(textPaint != null)
        {
            textPaint.setTypeface(tf);
        }
        if(outlinePaint != null)
        {
            outlinePaint.setTypeface(tf);
        }
        if(glowPaint != null)
        {
            glowPaint.setTypeface(tf);
        }
    }

    /**
     * The size is first scaled so the bounds match maxWidth, then reduced to fit maxHeight. For
     * example, size 40 at width 200 with maxWidth 300 becomes 60. If that is 50 tall with
     * maxHeight 40, it becomes 48. Without a text paint, the outline and glow get the unscaled
     * input size.
     */
    public final void fitTextSize(DrawStyle style, String textValue, float textSize, float x, float y, int maxWidth, int maxHeight) {
        float outTextSize = textSize;
        Paint paint = textPaint;
        if(paint != null)
        {
            paint.setTextSize(textSize);
            android.graphics.Rect r = new android.graphics.Rect();
            paint.getTextBounds(textValue, 0, textValue.length(), r);
            float scale = (float)maxWidth / (float)r.width();
            textSize = textSize * scale;
            paint.setTextSize(textSize);
            paint.getTextBounds(textValue, 0, textValue.length(), r);
            float textHeight = r.height();
            if((float)maxHeight < textHeight)
            {
                scale = (float)maxHeight / textHeight;
                outTextSize = textSize * scale;
                paint.setTextSize(outTextSize);
                paint.getTextBounds(textValue, 0, textValue.length(), r);
                textHeight = r.height();
            } else
            {
                outTextSize = textSize;
            }
            android.graphics.Paint.FontMetrics fm = paint.getFontMetrics();
            // The same centring as BubblePainter: drawing at y minus this baseline centres the
            // glyph box on y.
            baseline = (fm.ascent + 0.5F * (-fm.ascent + fm.descent));
            if(style.gradientEnabled)
            {
                // The gradient spans textHeight centred on y, from fillColor above to gradientColor
                // below, clamped past the ends.
                paint.setShader(new LinearGradient(x, y - 0.5F * textHeight, x, y + textHeight * 0.5F, style.fillColor, style.gradientColor, android.graphics.Shader.TileMode.CLAMP));;
            } else
            {
                paint.setShader(null);
                paint.setColor(style.fillColor);
            }
        }
        if(outlinePaint != null)
        {
            outlinePaint.setTextSize(outTextSize);
        }
        if(glowPaint != null)
        {
            glowPaint.setTextSize(outTextSize);
        }
    }
}
