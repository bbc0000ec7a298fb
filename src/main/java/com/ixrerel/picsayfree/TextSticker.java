/*
 * Draws a line of text as a movable, rotatable sticker with an optional fill gradient, outline and
 * glow. Style and text changes go through applyStyle or updateText. These re-record the glyph
 * outlines into a cached Picture in rebuildPicture, store its size in x and y, and re-map the
 * shape's points through matrix. draw replays that Picture, or a cached FrameManager bitmap while
 * the sticker is the selected current element. Outline and glow are kept as full stroke widths,
 * twice the DrawStyle values, and readFields must read in the order writeFields writes.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.FloatMath;

import com.ixrerel.DisplayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TextSticker extends RotatableShape
{
    Paint fillPaint;
    int gradientColor;
    Paint outlinePaint;
    Paint glowPaint;
    int fontIndex;
    Picture picture;
    boolean hasGradient;
    /**
     * Full outline stroke width, twice DrawStyle.strokeWidth; 0 when the outline is off.
     */
    float outlineWidth;
    boolean hasOutline;
    /**
     * Full glow width, twice DrawStyle.glowRadius; the glow paint strokes at glowWidth +
     * outlineWidth so the glow reaches past the outline.
     */
    float glowWidth;
    boolean hasGlow;
    /**
     * Centre of the text path's bounds in the coordinates getTextPath produced, before the path is
     * moved into the Picture; updateText uses the old and new values to shift the matrix.
     */
    float centerX;
    float centerY;
    public String text;

    public TextSticker()
    {
        super();

        Paint p;
        p = outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setTextAlign(Paint.Align.CENTER);

        p = fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);

        // No font is chosen until setFont runs, so -1 is what saveStyle and writeFields pass on
        // until then.
        fontIndex = -1;

        p = glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setTextAlign(Paint.Align.CENTER);

        flags |= 0x10000;
    }

    private final void rebuildPicture()
    {
        Path renderPath = new Path();
        renderPath.setFillType(Path.FillType.WINDING);
        RectF bounds = new RectF();

        final String s = text;
        fillPaint.getTextPath(s, 0, s.length(), 0.0F, 0.0F, renderPath);
        renderPath.computeBounds(bounds, true);
        centerX = bounds.centerX();
        centerY = bounds.centerY();
        // Strokes reach half their width outside the path, and the glow stroke is glowWidth +
        // outlineWidth wide, so half that sum is the margin needed; outline 4 and glow 6 give an
        // inset of 5 on each side.
        float inset = 0.5f * (outlineWidth + glowWidth);
        bounds.inset(-inset, -inset);
        // Moves the padded bounds' top-left to (0,0) so the Picture starts at its own origin; x
        // and y then hold the padded width and height.
        renderPath.offset(-bounds.left, -bounds.top);
        x = bounds.width();
        y = bounds.height();
        Picture picture = new Picture();
        // The gradient runs top to bottom from the fill colour to gradientColor over the unpadded
        // text height.
        if (hasGradient)
            fillPaint.setShader(new LinearGradient(
                    0, inset, 0, y - inset,
                    fillPaint.getColor(), gradientColor,
                    Shader.TileMode.CLAMP));
        else
            fillPaint.setShader(null);
        Canvas c = picture.beginRecording((int) FloatMath.ceil(x), (int) FloatMath.ceil(y));
        // Glow, then outline, then fill, so each later layer covers the inner part of the wider
        // stroke drawn before it.
        if (hasGlow)
            c.drawPath(renderPath, glowPaint);
        if (hasOutline)
            c.drawPath(renderPath, outlinePaint);
        c.drawPath(renderPath, fillPaint);
        picture.endRecording();

        this.picture = picture;
        // The current element is shown from a cached bitmap, so that cache is refreshed after
        // re-recording.
        if (this == FrameManager.currentElement)
            FrameManager.updateCurrentElement();
    }
    
    public final void setTextSize(float f)
    {
        fillPaint.setTextSize(f);
        outlinePaint.setTextSize(f);
        glowPaint.setTextSize(f);
    }

    @Override
    public final void layout(float top, float width, float bottom)
    {
        // Centres horizontally in width and vertically between top and bottom; top 100 and bottom
        // 300 give 200.
        float halfWidth = 0.5f * (width - 0.0f);
        // Keeps the current text and size; the null style leaves the paints unchanged.
        updateText(0.0f + halfWidth, top + (bottom - top) * 0.5f, text, fillPaint.getTextSize(), null);
    }

    public final void updateText(float cx, float cy, String s, float textSize, DrawStyle drawstyle)
    {
        // Size is set before the style because applyStyle ends in setFont, which re-applies the
        // fill paint's size to all three paints.
        setTextSize(textSize);
        if (drawstyle != null)
            applyStyle(drawstyle);
        text = s;
        rebuildPicture();

        // setTranslate discards any earlier rotation or scale, so the sticker is placed afresh.
        Matrix m = matrix;
        // Puts the centre of the picture at (cx, cy).
        m.setTranslate(0.5F * -x, 0.5F * -y);
        m.postTranslate(cx, cy);
        // The inherited points are refreshed and mapped through the new matrix, and the winding is
        // recomputed from them.
        resetPoints();
        m.mapPoints(points, 0, originalPoints, 0, 4);
        winding = computeWinding();
    }

    @Override
    public final void select(int i)
    {
        // The current element already draws from its cell bitmap, so only its index is looked up;
        // otherwise the Picture is rendered into the cell found for this sticker, if any.
        if (this == FrameManager.currentElement)
            handleIndex = FrameManager.cellIndexOf(this);
        else if (picture != null) {
            handleIndex = FrameManager.cellIndexOf(this);
            if (handleIndex >= 0)
                drawPictureInto(handleIndex, picture);
        }
        super.select(i);
    }

    @Override
    public final void draw(Canvas g2d)
    {
        g2d.save();
        g2d.concat(matrix);
        // While selected and current, the cached cell bitmap is drawn, mapping cellBounds onto
        // pictureBounds in the sticker's own coordinates.
        if (selected && this == FrameManager.currentElement)
            g2d.drawBitmap(FrameManager.bitmaps[handleIndex], cellBounds, pictureBounds, FrameManager.bitmapPaint);
        else if (picture != null)
            picture.draw(g2d);
        g2d.restore();
    }

    @Override
    public final void drawPreview(Canvas g2d, Context context)
    {
        final float width = g2d.getWidth(), height = g2d.getHeight();
        // Reserves half of each enabled stroke's width as a border, matching the inset
        // rebuildPicture uses, so strokes stay inside the canvas.
        float borderWidth = 0;
        if (hasGlow)
            borderWidth += 0.5f * glowWidth;
        if (hasOutline)
            borderWidth += 0.5f * outlineWidth;
        float drawWidth = width - borderWidth * 2, drawHeight = height - borderWidth * 2;
        String s = context.getString(R.string.preview_text);
        Path renderPath = new Path();
        RectF bounds = new RectF();

        // A fresh paint at default size gives only the outline shape; the scale below sets its
        // drawn size, while the stored paints still supply colours and stroke widths.
        Paint textFont = new Paint(Paint.ANTI_ALIAS_FLAG);
        textFont.setTypeface(sFontManager.getTypeface(fontIndex));
        textFont.getTextPath(s, 0, s.length(), 0.0F, 0.0F, renderPath);
        renderPath.computeBounds(bounds, true);
        // The smaller scale makes the text fit both ways; a 186 by 86 area and 300 by 60 text
        // bounds give 0.62 and 1.43, so 0.62 is taken.
        float widthScale = drawWidth / bounds.width(), scale = drawHeight / bounds.height();
        if (widthScale < scale)
            scale = widthScale;

        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(borderWidth + drawWidth * 0.5F, borderWidth + drawHeight * 0.5F);
        // preTranslate applies first: the path's bounds centre goes to the origin, then the scale,
        // then the move to the middle of the drawing area.
        m.preTranslate(-bounds.centerX(), -bounds.centerY());
        renderPath.transform(m);

        if (hasGlow)
            g2d.drawPath(renderPath, glowPaint);
        if (hasOutline)
            g2d.drawPath(renderPath, outlinePaint);
        g2d.drawPath(renderPath, fillPaint);
    }

    @Override
    public final void applyColorMatrix(ColorMatrix filter)
    {
        // All four colours go through the same matrix; the picture is then rebuilt with no
        // recentring, since no text, size or style argument is given.
        float[] m = filter.getArray();
        fillPaint.setColor(DisplayUtil.applyColorMatrix(fillPaint.getColor(), m));
        outlinePaint.setColor(DisplayUtil.applyColorMatrix(outlinePaint.getColor(), m));
        glowPaint.setColor(DisplayUtil.applyColorMatrix(glowPaint.getColor(), m));
        gradientColor = DisplayUtil.applyColorMatrix(gradientColor, m);
        updateText(null, -1.0F, null);
    }

    public final void saveStyle(DrawStyle drawstyle)
    {
        // Widths are halved back to the DrawStyle scale, the inverse of applyStyle; the enabled
        // flags come from the widths rather than from hasOutline and hasGlow.
        drawstyle.strokeEnabled = outlineWidth > 0f;
        drawstyle.strokeColor = outlinePaint.getColor();
        drawstyle.strokeWidth = outlineWidth / 2f;
        drawstyle.fillColor = fillPaint.getColor();
        drawstyle.gradientColor = gradientColor;
        drawstyle.gradientEnabled = hasGradient;
        drawstyle.glowEnabled = glowWidth > 0f;
        drawstyle.glowRadius = 0.5f * glowWidth;
        drawstyle.glowColor = glowPaint.getColor();
        drawstyle.fontId = fontIndex;
    }

    @Override
    public final void readFields(DataInput in, int version)
    {
        try {
            super.readFields(in, version);
            // The has-outline and has-glow flags are not stored but derived from the widths read
            // here.
            fillPaint.setColor(in.readInt());
            gradientColor = in.readInt();
            hasGradient = in.readBoolean();
            outlinePaint.setColor(in.readInt());
            outlineWidth = in.readFloat();
            hasOutline = outlineWidth > 0f;
            outlinePaint.setStrokeWidth(outlineWidth);
            glowPaint.setColor(in.readInt());
            glowWidth = in.readFloat();
            // As in applyStyle, the glow stroke also spans the outline width.
            glowPaint.setStrokeWidth(glowWidth + outlineWidth);
            hasGlow = glowWidth > 0f;
            setFont(sFontManager.restoreFontKey(in));
            setTextSize(in.readFloat());
            text = in.readUTF();
            // The Picture and corner points are not stored, so they are rebuilt from the fields read.
            onRelease();
        } catch (IOException ex) {
            // IOException is passed on unchecked, since readFields and writeFields declare no
            // checked exceptions.
            throw TextSticker.<RuntimeException>rethrowUnchecked(ex);
        }
    }

    @Override
    public final void writeFields(DataOutput out)
    {
        try {
            super.writeFields(out);
            out.writeInt(fillPaint.getColor());
            out.writeInt(gradientColor);
            out.writeBoolean(hasGradient);
            out.writeInt(outlinePaint.getColor());
            out.writeFloat(outlineWidth);
            out.writeInt(glowPaint.getColor());
            out.writeFloat(glowWidth);
            // Font identity is written by the font manager and read back through restoreFontKey.
            sFontManager.writeFontInfo(out, fontIndex);
            out.writeFloat(fillPaint.getTextSize());
            out.writeUTF(text);
        } catch (IOException ex) {
            throw TextSticker.<RuntimeException>rethrowUnchecked(ex);
        }
    }

    /**
     * Changing text, size or style keeps the glyph centre fixed on screen. The offsets around
     * rebuildPicture move from the old centre to the new one.
     */
    public final void updateText(String str, float ts, DrawStyle styl)
    {
        // A ts of 0 or below keeps the current size, and a null text or style keeps those; any
        // change turns on the matrix adjustment.
        boolean recentre = false;
        if (str != null) {
            recentre = true;
            text = str;
        }
        if (ts > 0) {
            recentre = true;
            if (ts != fillPaint.getTextSize())
                setTextSize(ts);
        }
        if (styl != null) {
            recentre = true;
            applyStyle(styl);
        }
        Matrix matrix = this.matrix;
        if (recentre) {
            // The two preTranslates before and the two after rebuildPicture combine into a local
            // shift of (new centerX - old centerX) - (new x/2 - old x/2), likewise for y, so a
            // point at a given text-path coordinate keeps its screen position. For example, text
            // 40 wide growing to 60 with the same centre moves the picture left by 10 local units.
            matrix.preTranslate(0.5f * x, 0.5f * y);
            matrix.preTranslate(-centerX, -centerY);
        }
        rebuildPicture();
        if (recentre) {
            matrix.preTranslate(centerX, centerY);
            matrix.preTranslate(0.5f * -x, 0.5f * -y);
        }
        resetPoints();
        matrix.mapPoints(points, 0, originalPoints, 0, 4);
        winding = computeWinding();
    }

    @Override
    public final boolean hitTestBitmap(float x, float y, float size, android.graphics.Canvas c, Bitmap cb)
    {
        // After the shape's own test passes, the Picture is drawn through the sticker matrix on c,
        // and the pixel at (0,0) of cb decides the hit: any non-zero alpha counts, so empty space
        // between glyphs misses.
        if (super.hitTestBitmap(x, y, size, c, cb) && picture != null) {
            c.save();
            c.concat(matrix);
            picture.draw(c);
            c.restore();
            final int pixel = cb.getPixel(0, 0);
            if ((pixel & 0xFF000000) != 0)
                return true;
        }
        return false;
    }

    public final void setFont(int i)
    {
        boolean boldAllowed = true;
        Typeface face = null;
        fontIndex = i;
        final FontEntry font = sFontManager.getFontEntry(i);
        if (font != null) {
            // Flag bit 1 of the font entry allows strokes; a font without it switches outline and
            // glow off and zeroes their widths. An unknown index keeps strokes and uses the
            // default typeface (null).
            boldAllowed = (font.flags & 1) != 0;
            face = font.typeface;
        }
        if (!boldAllowed) {
            hasOutline = false;
            outlineWidth = 0.0F;
            hasGlow = false;
            glowWidth = 0.0F;
        }
        fillPaint.setTypeface(face);
        outlinePaint.setTypeface(face);
        glowPaint.setTypeface(face);
        // Re-sets the current size on all three paints after the typeface change.
        setTextSize(fillPaint.getTextSize());
    }

    public final void applyStyle(DrawStyle style)
    {
        hasOutline = style.strokeEnabled;
        // Stroke width and glow radius arrive as half-widths and are doubled; a disabled effect
        // gets width 0.
        outlineWidth = hasOutline ? 2f * style.strokeWidth : 0f;
        outlinePaint.setStrokeWidth(outlineWidth);
        outlinePaint.setColor(style.strokeColor);
        fillPaint.setColor(style.fillColor);
        gradientColor = style.gradientColor;
        hasGradient = style.gradientEnabled;
        hasGlow = style.glowEnabled;
        glowWidth = hasGlow ? 2f * style.glowRadius : 0f;
        glowPaint.setStrokeWidth(glowWidth + outlineWidth);
        glowPaint.setColor(style.glowColor);
        // setFont runs last and can still switch the outline and glow off for a font without flag
        // bit 1.
        setFont(style.fontId);
    }

    public final void keepInBounds(float width, float height)
    {
        float tx = 0, ty = 0;
        final float[] c = this.points;
        // The span from points[0] to points[2] is taken as the width; with a 10-unit margin, a
        // wider sticker is scaled down about its picture centre.
        float handleWidth = c[2] - c[0];
        if (handleWidth > width - 10)
        {
            float scale = (width - 10) / handleWidth;
            Matrix m = matrix;
            float[] pt = new float[2];
            pt[0] = 0.5f * x;
            pt[1] = 0.5f * y;
            m.mapPoints(pt);

            m.postScale(scale, scale, pt[0], pt[1]);
            m.mapPoints(points, 0, originalPoints, 0, 4);
            // Centres horizontally on (width + 10) / 2; a width of 500 puts the centre at 255.
            tx = 0.5f * (width + 10) - pt[0];
        } else {
            // Otherwise shifts right to a left edge of 10, or left to end at width; c[0] = 4 gives
            // tx = 6.
            if (c[0] < 10) {
                tx = 10 - c[0];
            } else if (c[2] > width) {
                tx = width - c[2];
            }
        }
        // Vertical correction is skipped when the picture height y exceeds height - 12; otherwise
        // the top point is kept at 12 or more and points[7] at or above height.
        if (y > height - 12) {
            // let it be
        } else {
            if (c[1] < 12) {
                ty = 12 - c[1];
            } else if (c[7] > height) {
                ty = height - c[7];
            }
        }
        if (tx != 0 || ty != 0) {
            translate(tx, ty);
        }
    }

    @Override
    public final int getType()
    {
        return 0x74657874; // "text"
    }

    @Override
    public final void onRelease()
    {
        // Rebuilds the picture with unchanged text, size and style, leaving the matrix as is.
        updateText(null, -1.0F, null);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
