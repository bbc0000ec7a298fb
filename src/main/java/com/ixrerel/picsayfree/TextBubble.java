package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Path.FillType;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.FloatMath;

import com.ixrerel.DisplayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TextBubble extends Element {
    public static Path presetPath2;
    public static Path presetPath5;
    float centerX;
    float centerY;
    float descent;
    LinearGradient gradient;
    Matrix gradientMatrix;
    Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float strokeWidth;
    Paint textPaint;
    static float[] charWidths = null;
    static TextBubble widthCacheOwner = null;
    Path outlinePath;
    public String text;
    int[] lineOffsets;
    int lineCapacity;
    int lineCount;
    float lineHeight;
    float ascent;
    float leading;
    float marginY;
    float marginX;
    int shapeType;
    Path shapePath;
    Paint fillPaint;
    boolean strokeEnabled;
    int gradientEndColor;
    boolean gradientEnabled;
    boolean shadowEnabled;
    Paint shadowPaint;
    float shadowBlur;
    float shadowDx;
    float shadowDy;
    float tailX;
    float tailY;
    int typefaceIndex;

    public TextBubble() {
        this.strokePaint.setStyle(Style.STROKE);
        this.strokePaint.setStrokeJoin(Join.ROUND);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Style.FILL);
        this.outlinePath = new Path();
        this.outlinePath.setFillType(FillType.WINDING);
        this.shapePath = new Path();
        this.marginX = 4.0f;
        this.marginY = 4.0f;
        this.lineOffsets = null;
        this.lineCapacity = 0;
        this.lineCount = 0;
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setStyle(Style.FILL);
        this.textPaint.setTextAlign(Align.CENTER);
        this.typefaceIndex = -1;
        this.shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.shadowPaint.setStyle(Style.FILL);
        this.shadowPaint.setAntiAlias(true);
    }

    public final void updateContent(String t, float fontSize, int shapeType, DrawStyle ts, boolean keepHeight) {
        boolean regen = false;
        boolean remeasure;
        boolean updateAsset;
        if (t != null) {
            remeasure = true;
        } else {
            remeasure = false;
        }
        int tf = getTypefaceIndex();
        if (remeasure) {
            this.text = t;
        }
        if (fontSize > 0.0f && fontSize != this.textPaint.getTextSize()) {
            setFontSize(fontSize);
            remeasure = true;
        }
        if (shapeType >= 0 && shapeType != this.shapeType) {
            this.shapeType = shapeType;
            updateAsset = true;
        } else {
            updateAsset = false;
        }
        if (ts != null) {
            applyStyle(ts);
        }
        if (!(tf == getTypefaceIndex() && !remeasure)) {
            if (this.text.length() > 0) {
                widthCacheOwner = null;
                float ofx = this.x;
                if (keepHeight) {
                    float fitRegenHeight = ((float) wrapText(ofx, false)) * this.lineHeight;
                    if (this.shapeType != 6) {
                        fitRegenHeight -= this.leading;
                    }
                    if (fitRegenHeight > this.y) {
                        this.y = fitRegenHeight;
                        updateAsset = true;
                    }
                }
                allocateLines(this.y);
                this.lineCount = wrapText(ofx, true);
            } else {
                this.lineCount = 0;
            }
        }
        if (updateAsset) {
            buildOutline();
            buildShapePath();
            this.outlinePath.addPath(this.shapePath);
            applyPaintEffects();
            regen = true;
        }
        if (regen || ts != null) {
            updateShader();
        }
    }

    public final int getShapeType() {
        return this.shapeType;
    }

    public final void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    @Override
    public final void layout(float top, float width, float bottom) {
        float roomWidth = width;
        float roomHeight = bottom - top;
        this.centerX = (roomWidth * 0.5f) + 0.0f;
        float maxWidth = roomWidth - 10.0f;
        float maxHeight = roomHeight - 10.0f;
        float boxTop = 5.0f + top;
        if (maxWidth > maxHeight) {
            this.x = maxHeight / 0.7416f;
            if (this.x > maxWidth) {
                this.x = maxWidth;
            }
        } else {
            this.x = maxWidth;
        }
        float shapeTop;
        if (this.shapeType == 6) {
            if (!(maxHeight > maxWidth)) {
                maxWidth = maxHeight;
            }
            this.y = maxWidth;
            shapeTop = boxTop;
        } else {
            this.y = 0.618f * this.x;
            float tail = 1.2f * this.y;
            if (tail < maxHeight) {
                shapeTop = boxTop + (0.5f * (maxHeight - tail));
            } else {
                shapeTop = boxTop;
            }
            if (this.shapeType == 7) {
                this.y = 0.7f * this.y;
            }
            this.tailY = tail + shapeTop;
            this.tailX = this.centerX - (0.35f * this.x);
        }
        this.centerY = shapeTop + (0.5f * this.y);
        buildShapePath();
        RectF pathBounds = new RectF();
        this.shapePath.computeBounds(pathBounds, false);
        pathBounds.offset(-this.centerX, -this.centerY);
        pathBounds.left = -pathBounds.left;
        pathBounds.top = -pathBounds.top;
        if (pathBounds.left > pathBounds.right) {
            pathBounds.right = pathBounds.left;
        }
        if (pathBounds.top > pathBounds.bottom) {
            pathBounds.bottom = pathBounds.top;
        }
        pathBounds.right *= 2.0f;
        boolean adjusted = false;
        if (pathBounds.right > this.x) {
            this.x *= this.x / pathBounds.right;
            adjusted = true;
        }
        pathBounds.bottom *= 2.0f;
        if (pathBounds.bottom > this.y) {
            this.y *= this.y / pathBounds.bottom;
            adjusted = true;
        }
        if (adjusted) {
            buildShapePath();
        }
        buildOutline();
        this.outlinePath.addPath(this.shapePath);
        applyPaintEffects();
        updateShader();
        if (this.text.length() > 0) {
            allocateLines(this.y);
            this.lineCount = wrapText(this.x, true);
            return;
        }
        this.lineCount = 0;
    }

    private void moveCenter(float dx, float dy) {
        this.centerX += dx;
        this.centerY += dy;
        if (this.gradientMatrix != null) {
            this.gradientMatrix.postTranslate(dx, dy);
            this.gradient.setLocalMatrix(this.gradientMatrix);
        }
    }

    private void moveShape(float dx, float dy) {
        moveCenter(dx, dy);
        buildOutline();
        this.shapePath.offset(dx, dy);
        this.outlinePath.addPath(this.shapePath);
    }

    public final void translate(float dx, float dy) {
        moveCenter(dx, dy);
        this.tailX += dx;
        this.tailY += dy;
        this.shapePath.offset(dx, dy);
        this.outlinePath.offset(dx, dy);
    }

    @Override
    public final void select(int type) {
    }

    @Override
    public final void onDeselected() {
    }

    @Override
    public final void draw(Canvas c) {
        float textX;
        float textTop;
        Path shape = this.outlinePath;
        if (this.shadowEnabled) {
            c.translate(this.shadowDx, this.shadowDy);
            c.drawPath(shape, this.shadowPaint);
            c.translate(-this.shadowDx, -this.shadowDy);
        }
        if (this.strokeEnabled) {
            c.drawPath(shape, this.strokePaint);
        }
        c.drawPath(shape, this.fillPaint);
        c.save(Canvas.CLIP_SAVE_FLAG);
        c.clipPath(shape);
        float top = this.centerY - (0.5f * this.y);
        if (this.shapeType == 6) {
            textX = this.centerX - (0.5f * this.x);
            textTop = top + (0.5f * this.leading);
        } else {
            textTop = top + (0.5f * (this.y - ((((float) this.lineCount) * this.lineHeight) - this.leading)));
            textX = this.centerX;
        }
        float baseline = textTop - this.ascent;
        int[] offsets = this.lineOffsets;
        int offsetCount = this.lineCount << 1;
        int offsetIndex = 0;
        while (offsetIndex < offsetCount) {
            c.drawText(this.text, offsets[offsetIndex], offsets[offsetIndex + 1], textX, baseline, this.textPaint);
            baseline += this.lineHeight;
            offsetIndex += 2;
        }
        c.restore();
    }

    @Override
    public final void drawPreview(Canvas c, Context context) {
        float density = DisplayUtil.getDensity(context);
        DrawStyle ts = new DrawStyle();
        exportStyle(ts);
        float strokeWidth = 0.0f;
        if (ts.strokeEnabled) {
            strokeWidth = density * ts.strokeWidth;
        }
        ts.shadowEnabled = false;
        Path outlinePath = new Path();
        float[] contentBounds = new float[4];
        BubblePainter.buildBubblePath(c.getWidth(), c.getHeight(), outlinePath, contentBounds, strokeWidth);
        BubblePainter painter = new BubblePainter();
        painter.configurePaints(ts, 12.0f, contentBounds[0], contentBounds[1], contentBounds[3], density);
        painter.drawBubble(c, outlinePath, context.getString(R.string.text_preview_sample), contentBounds[0], contentBounds[1]);
    }

    @Override
    public final RectF getBounds(RectF b) {
        this.outlinePath.computeBounds(b, true);
        float inset = -(1.0f + (0.5f * this.strokeWidth));
        b.inset(inset, inset);
        return b;
    }

    @Override
    public final void readFields(DataInput in, int version) throws IOException {
        super.readFields(in, version);
        this.centerX = in.readFloat();
        this.centerY = in.readFloat();
        this.fillPaint.setColor(in.readInt());
        this.gradientEndColor = in.readInt();
        this.gradientEnabled = in.readBoolean();
        this.strokePaint.setColor(in.readInt());
        this.strokeWidth = in.readFloat();
        this.strokeEnabled = this.strokeWidth > 0.0f;
        this.strokePaint.setStrokeWidth(this.strokeWidth);
        this.shadowEnabled = in.readBoolean();
        this.shadowPaint.setColor(in.readInt());
        this.shadowBlur = in.readFloat();
        this.shadowDx = in.readFloat();
        this.shadowDy = in.readFloat();
        this.textPaint.setColor(in.readInt());
        setTypeface(sFontManager.restoreFontKey(in));
        this.shapeType = in.readInt();
        this.tailX = in.readFloat();
        this.tailY = in.readFloat();
        setFontSize(in.readFloat());
        this.text = in.readUTF();
        // Lines, outline and shader are not stored, so they are rebuilt from the fields read.
        onRelease();
    }

    @Override
    public final void writeFields(DataOutput out) throws IOException {
        super.writeFields(out);
        out.writeFloat(this.centerX);
        out.writeFloat(this.centerY);
        out.writeInt(this.fillPaint.getColor());
        out.writeInt(this.gradientEndColor);
        out.writeBoolean(this.gradientEnabled);
        out.writeInt(this.strokePaint.getColor());
        out.writeFloat(this.strokeWidth);
        out.writeBoolean(this.shadowEnabled);
        out.writeInt(this.shadowPaint.getColor());
        out.writeFloat(this.shadowBlur);
        out.writeFloat(this.shadowDx);
        out.writeFloat(this.shadowDy);
        out.writeInt(this.textPaint.getColor());
        sFontManager.writeFontInfo(out, this.typefaceIndex);
        out.writeInt(this.shapeType);
        out.writeFloat(this.tailX);
        out.writeFloat(this.tailY);
        out.writeFloat(this.textPaint.getTextSize());
        out.writeUTF(this.text);
    }

    @Override
    public final void handleDrag(int handle, float dx, float dy) {
        switch (handle) {
            case 1:
                moveShape(dx, dy);
                return;
            case 2:
                this.tailX += dx;
                this.tailY = dy + this.tailY;
                buildOutline();
                this.outlinePath.addPath(this.shapePath);
                return;
            case 3:
                int flags = anchorFlags;
                float oldCenterX = this.centerX;
                float px = dx + this.handleX;
                this.handleX = px;
                if ((flags & 4) != 0) {
                    this.centerX = 0.5f * (px + this.anchorX);
                }
                float oldX = this.x;
                this.x = Math.abs(px - this.anchorX);
                if ((flags & 4) == 0) {
                    this.x = 2.0f * this.x;
                }
                float oldCenterY = this.centerY;
                float py = dy + this.handleY;
                this.handleY = py;
                if ((flags & 8) != 0) {
                    this.centerY = 0.5f * (py + this.anchorY);
                }
                float oldY = this.y;
                this.y = Math.abs(py - this.anchorY);
                if ((flags & 8) == 0) {
                    this.y = 2.0f * this.y;
                }
                if (this.text.length() > 0) {
                    allocateLines(this.y);
                    this.lineCount = wrapText(this.x, true);
                } else {
                    this.lineCount = 0;
                }
                buildOutline();
                buildShapePath();
                this.outlinePath.addPath(this.shapePath);
                if (this.gradientMatrix != null) {
                    sMatrix.setTranslate(-oldCenterX, -oldCenterY);
                    sMatrix.postScale(this.x / oldX, this.y / oldY);
                    sMatrix.postTranslate(this.centerX, this.centerY);
                    this.gradientMatrix.postConcat(sMatrix);
                    this.gradient.setLocalMatrix(this.gradientMatrix);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onRelease() {
        if (this.text.length() > 0) {
            allocateLines(this.y);
            this.lineCount = wrapText(this.x, true);
        } else {
            this.lineCount = 0;
        }
        buildOutline();
        buildShapePath();
        this.outlinePath.addPath(this.shapePath);
        applyPaintEffects();
        updateShader();
    }

    @Override
    public final void drawSelection(float scale, float offsetX, float offsetY, Canvas c, boolean lockOrientation) {
        if (!lockOrientation) {
            c.drawBitmap(handleScale, (offsetX + (scale * this.handleX)) - handleHalfSize, (offsetY + (scale * this.handleY)) - handleHalfSize, sPaint);
            if (getShapeType() != 6) {
                c.drawBitmap(handleMove, (offsetX + (scale * this.tailX)) - handleHalfSize, (offsetY + (scale * this.tailY)) - handleHalfSize, sPaint);
            }
        }
    }

    @Override
    public final void fillTransform(Element base, float[] out) {
        out[0] = this.centerX * 1.0f;
        out[2] = this.centerY * 1.0f;
        out[4] = this.x * 1.0f;
        out[6] = this.y * 1.0f;
        out[8] = this.tailX * 1.0f;
        out[10] = this.tailY * 1.0f;
        TextBubble tb = (TextBubble) base;
        out[1] = tb.centerX * 1.0f;
        out[3] = tb.centerY * 1.0f;
        out[5] = tb.x * 1.0f;
        out[7] = tb.y * 1.0f;
        out[9] = tb.tailX * 1.0f;
        out[11] = tb.tailY * 1.0f;
    }

    @Override
    public final void transformBy(float alpha, float scale, float[] params) {
        float oldX = this.x;
        float oldY = this.y;
        float oldCenterX = this.centerX;
        float oldCenterY = this.centerY;
        this.centerX = (params[1] * alpha) + (params[0] * scale);
        this.centerY = (params[3] * alpha) + (params[2] * scale);
        this.x = (params[5] * alpha) + (params[4] * scale);
        this.y = (params[7] * alpha) + (params[6] * scale);
        this.tailX = (params[9] * alpha) + (params[8] * scale);
        this.tailY = (params[11] * alpha) + (params[10] * scale);
        if (this.text.length() > 0) {
            allocateLines(this.y);
            this.lineCount = wrapText(this.x, true);
        } else {
            this.lineCount = 0;
        }
        buildOutline();
        buildShapePath();
        this.outlinePath.addPath(this.shapePath);
        if (this.gradientMatrix != null) {
            sMatrix.setTranslate(-oldCenterX, -oldCenterY);
            sMatrix.postScale(this.x / oldX, this.y / oldY);
            sMatrix.postTranslate(this.centerX, this.centerY);
            this.gradientMatrix.postConcat(sMatrix);
            this.gradient.setLocalMatrix(this.gradientMatrix);
        }
    }

    @Override
    public final void applyMatrix(Matrix m) {
        float[] ary = new float[]{this.centerX, this.centerY, this.tailX, this.tailY};
        m.mapPoints(ary);
        this.tailX = ary[2];
        this.tailY = ary[3];
        moveShape(ary[0] - this.centerX, ary[1] - this.centerY);
    }

    public final int collectColors(int[] types, int[] colors) {
        types[0] = 4;
        colors[0] = this.textPaint.getColor();
        types[1] = 0;
        colors[1] = this.fillPaint.getColor();
        int i = 2;
        if (this.gradientEnabled) {
            types[i] = 1;
            colors[i] = this.gradientEndColor;
            i++;
        }
        if (this.strokeWidth > 0.0f) {
            types[i] = 2;
            colors[i] = this.strokePaint.getColor();
            i++;
        }
        if (this.shadowEnabled) {
            types[i] = 5;
            colors[i] = this.shadowPaint.getColor();
            i++;
        }
        return i;
    }

    @Override
    public final void applyColorMatrix(ColorMatrix cm) {
        float[] ary = cm.getArray();
        this.fillPaint.setColor(DisplayUtil.applyColorMatrix(this.fillPaint.getColor(), ary));
        this.textPaint.setColor(DisplayUtil.applyColorMatrix(this.textPaint.getColor(), ary));
        this.strokePaint.setColor(DisplayUtil.applyColorMatrix(this.strokePaint.getColor(), ary));
        this.gradientEndColor = DisplayUtil.applyColorMatrix(this.gradientEndColor, ary);
        this.shadowPaint.setColor(DisplayUtil.applyColorMatrix(this.shadowPaint.getColor(), ary));
        updateShader();
    }

    public final void setColorSlot(int colorSlot, int color) {
        switch (colorSlot) {
            case 0:
                this.fillPaint.setColor(color);
                return;
            case 1:
                this.gradientEndColor = color;
                return;
            case 2:
                this.strokePaint.setColor(color);
                return;
            case 4:
                this.textPaint.setColor(color);
                return;
            case 5:
                this.shadowPaint.setColor(color);
                return;
            default:
                return;
        }
    }

    public final void updateShader() {
        if (this.x >= 0.0f) {
            if (this.gradientEnabled) {
                this.gradient = new LinearGradient(this.centerX, this.centerY - (0.5f * this.y), this.centerX, this.centerY + 0.5f * this.y, this.fillPaint.getColor(), this.gradientEndColor, TileMode.CLAMP);
                this.gradientMatrix = new Matrix();
                this.gradient.getLocalMatrix(this.gradientMatrix);
                this.fillPaint.setShader(this.gradient);
            } else {
                this.fillPaint.setShader(null);
                this.gradient = null;
                this.gradientMatrix = null;
            }
        }
        if (this.shadowEnabled) {
            if (this.shadowBlur > 0.0f) {
                this.shadowPaint.setMaskFilter(new BlurMaskFilter(this.shadowBlur, Blur.NORMAL));
                this.shadowPaint.setAntiAlias(false);
                return;
            }
            this.shadowPaint.setMaskFilter(null);
            this.shadowPaint.setAntiAlias(true);
        }
    }

    // Breaks the text into lines no wider than fixedWidth; when record is set,
    // stores start/end offsets and stops once lineCount lines are filled.
    private int wrapText(float fixedWidth, boolean record) {
        if (fixedWidth <= 0.0f) {
            return 0;
        }
        String s = this.text;
        int totalCount = s.length();
        if (widthCacheOwner != this) {
            widthCacheOwner = this;
            int cachedCount;
            if (charWidths != null) {
                cachedCount = charWidths.length;
            } else {
                cachedCount = 0;
            }
            if (cachedCount < totalCount) {
                charWidths = new float[totalCount];
            }
            int measured = this.textPaint.getTextWidths(s, charWidths);
            if (measured != totalCount) {
                totalCount = measured;
            }
        }
        float[] cWidths = charWidths;
        int lines = 0;
        int startIndex = 0;
        char cChar = '\u0000';
        int offsetIndex = 0;
        while (startIndex < totalCount) {
            int lastNonSpace = -1;
            int bestPlace = -1;
            float lineWidth = 0.0f;
            char lastChar = cChar;
            char endChar;
            int i = startIndex;
            while (true) {
                if (i >= totalCount) {
                    endChar = lastChar;
                    break;
                }
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    bestPlace = lastNonSpace;
                } else {
                    lastNonSpace = i;
                }
                if (c != '\n' && c != '\r') {
                    lineWidth += cWidths[i];
                    if (lineWidth > fixedWidth) {
                        endChar = c;
                        break;
                    }
                } else if ((c == '\n' && lastChar != '\r') || (c == '\r' && lastChar != '\n')) {
                    bestPlace = i - 1;
                    endChar = c;
                    break;
                }
                i++;
                lastChar = c;
            }
            int lineEnd;
            if (i == totalCount) {
                lineEnd = totalCount;
            } else if (bestPlace >= 0) {
                lineEnd = bestPlace + 1;
            } else if (i == startIndex) {
                lineEnd = i + 1;
            } else {
                lineEnd = i;
            }
            lines++;
            if (record) {
                this.lineOffsets[offsetIndex++] = startIndex;
                this.lineOffsets[offsetIndex++] = lineEnd;
                if (lines == this.lineCount) {
                    return lines;
                }
            }
            if (lineEnd < totalCount && Character.isWhitespace(s.charAt(lineEnd))) {
                lineEnd++;
            }
            startIndex = lineEnd;
            cChar = endChar;
        }
        return lines;
    }

    private void allocateLines(float maxHeight) {
        this.lineCount = 1 + (int) ((maxHeight + this.leading) / this.lineHeight);
        if (this.lineOffsets == null || this.lineCount > this.lineCapacity) {
            this.lineOffsets = new int[2 * this.lineCount];
            this.lineCapacity = this.lineCount;
        }
    }

    private void applyPaintEffects() {
        if (this.shapeType == 3) {
            this.strokePaint.setPathEffect(new DashPathEffect(new float[]{4.0f, 4.0f}, 0.0f));
        } else {
            this.strokePaint.setPathEffect(null);
        }
        if (this.shapeType == 6) {
            this.textPaint.setTextAlign(Align.LEFT);
        } else {
            this.textPaint.setTextAlign(Align.CENTER);
        }
    }

    private void buildShapePath() {
        this.shapePath.reset();
        if (this.shapeType != 0 && this.shapeType != 1 && this.shapeType != 6 && this.shapeType != 7 && this.shapeType != 4 && this.shapeType != 3) {
            if (this.shapeType == 2 && presetPath2 != null) {
                this.shapePath.set(presetPath2);
            } else if (this.shapeType == 5 && presetPath5 != null) {
                this.shapePath.set(presetPath5);
            } else {
                this.shapePath.addCircle(0.0f, 0.0f, 0.70710677f, Direction.CCW);
            }
            Matrix m = sMatrix;
            m.setScale(this.x, this.y);
            m.postTranslate(this.centerX, this.centerY);
            this.shapePath.transform(m);
            return;
        }
        RectF pr = new RectF();
        pr.right = this.x;
        pr.bottom = this.y;
        pr.left = this.centerX - (0.5f * pr.right);
        pr.top = this.centerY - (0.5f * pr.bottom);
        pr.right += pr.left;
        pr.bottom += pr.top;
        pr.inset(-this.marginX, -this.marginY);
        if (this.shapeType == 0 || this.shapeType == 3) {
            this.shapePath.addOval(pr, Direction.CCW);
        } else if (this.shapeType == 4) {
            this.shapePath.addRoundRect(pr, 3.0f * this.marginX, 3.0f * this.marginY, Direction.CCW);
        } else {
            this.shapePath.addRect(pr, Direction.CCW);
        }
    }

    private void buildOutline() {
        Path outline = this.outlinePath;
        outline.reset();
        if (this.shapeType != 6) {
            if (this.shapeType == 2) {
                // chain of growing circles leading from the tail point towards the center
                float tdx = this.centerX - this.tailX;
                float tdy = this.centerY - this.tailY;
                float dist = FloatMath.sqrt((tdy * tdy) + (tdx * tdx));
                float unitx = tdx / dist;
                float unity = tdy / dist;
                float circleX = this.tailX;
                float circleY = this.tailY;
                float pos = 0.0f;
                float radius = 2.0f;
                while (true) {
                    outline.addCircle(circleX, circleY, radius, Direction.CCW);
                    float gap = radius + 1.0f;
                    float next = gap + (pos + radius + gap);
                    radius = gap + 1.0f;
                    pos = next + radius;
                    if (pos >= dist) {
                        return;
                    }
                    circleX = this.tailX + (pos * unitx);
                    circleY = this.tailY + (pos * unity);
                }
            } else {
                float tdy;
                float tdx;
                float penetrate = 0.25f * (this.x < this.y ? this.x : this.y);
                float pdx = this.tailY - this.centerY;
                float pdy = -(this.tailX - this.centerX);
                double scale = penetrate / FloatMath.sqrt((pdy * pdy) + (pdx * pdx));
                pdx = (float) (scale * pdx);
                pdy = (float) (scale * pdy);
                outline.moveTo(this.centerX - pdx, this.centerY - pdy);
                outline.lineTo(this.tailX, this.tailY);
                if (this.shapeType == 7) {
                    float slant = 25.0f / penetrate;
                    tdx = pdx * slant;
                    tdy = slant * pdy;
                    outline.rLineTo(tdy + (tdx * 0.5f), -tdx + (tdy * 0.5f));
                    outline.rLineTo(-tdx, -tdy);
                    outline.lineTo(this.tailX, this.tailY);
                }
                outline.lineTo(pdx + this.centerX, pdy + this.centerY);
                outline.close();
            }
        }
    }

    // Picks the corner handle facing the largest free area of the view and
    // records in anchorFlags which sides (1, 2) and axes (4, 8) it drives.
    @Override
    public final void layoutFor(float viewWidth, float viewHeight) {
        float w = this.x;
        float h = this.y;
        float left = this.centerX - (w * 0.5f);
        float top = this.centerY - (h * 0.5f);
        float maxArea = left * top;
        anchorFlags = 0;
        float right = left + w;
        float area = top * (viewWidth - right);
        if (area > maxArea) {
            anchorFlags = 1;
            maxArea = area;
        }
        float bottom = top + h;
        area = (viewWidth - right) * (viewHeight - bottom);
        if (area > maxArea) {
            anchorFlags = 3;
            maxArea = area;
        }
        if ((right - w) * (viewHeight - bottom) > maxArea) {
            anchorFlags = 2;
        }
        float halfW = w * 0.5f;
        if (Math.abs((viewWidth * 0.5f) - this.centerX) > 10.0f) {
            anchorFlags |= 4;
        }
        float halfH = h * 0.5f;
        if (Math.abs((viewHeight * 0.5f) - this.centerY) > 10.0f) {
            anchorFlags |= 8;
        }
        if ((1 & anchorFlags) == 0) {
            halfW = -halfW;
        }
        this.handleX = halfW + this.centerX;
        this.anchorX = this.centerX;
        if ((4 & anchorFlags) != 0) {
            this.anchorX -= halfW;
        }
        float offY;
        if ((2 & anchorFlags) == 0) {
            offY = -halfH;
        } else {
            offY = halfH;
        }
        this.handleY = offY + this.centerY;
        this.anchorY = this.centerY;
        if ((8 & anchorFlags) != 0) {
            this.anchorY -= offY;
        }
    }

    @Override
    public final int hitTest(float x, float y) {
        int r = 3;
        float dx = this.handleX - x;
        float dy = this.handleY - y;
        float minDist = (dx * dx) + (dy * dy);
        if (this.shapeType != 6) {
            float dx2 = this.tailX - x;
            float dy2 = this.tailY - y;
            float dist2 = (dx2 * dx2) + (dy2 * dy2);
            if (dist2 < minDist) {
                r = 2;
                minDist = dist2;
            }
        }
        if (minDist <= touchHalfSize * touchHalfSize) {
            return r;
        }
        return 0;
    }

    public final float getFontSize() {
        return this.textPaint.getTextSize();
    }

    public final void setFontSize(float size) {
        this.textPaint.setTextSize(size);
        FontMetrics fm = this.textPaint.getFontMetrics();
        this.ascent = fm.ascent;
        this.descent = fm.descent;
        this.leading = fm.leading;
        this.lineHeight = -this.ascent + this.descent + this.leading;
    }

    public final void resetStyle() {
        this.textPaint.setColor(Color.BLACK);
        this.shadowEnabled = false;
        this.strokeEnabled = true;
        this.strokeWidth = 4.0f;
        this.strokePaint.setStrokeWidth(this.strokeWidth);
        this.strokePaint.setColor(Color.BLACK);
        this.fillPaint.setColor(Color.WHITE);
        this.gradientEnabled = false;
    }

    public final void placeFrom(float cx, float cy, TextBubble tb, float width, float height) {
        setFontSize(tb.textPaint.getTextSize());
        DrawStyle ts = new DrawStyle();
        tb.exportStyle(ts);
        applyStyle(ts);
        this.shapeType = tb.shapeType;
        this.text = tb.text;
        if (this.text.length() > 0) {
            if (widthCacheOwner == tb) {
                widthCacheOwner = this;
            }
            int lines = tb.lineCount;
            float tw = tb.x;
            if (this.shapeType != 6) {
                if (lines == 1) {
                    tw *= 0.5f;
                    lines++;
                } else if (lines == 2) {
                    tw *= 0.666667f;
                    lines++;
                }
            } else if (lines == 1) {
                tw = this.textPaint.measureText(this.text);
            }
            this.x = tw;
            this.y = ((float) lines) * this.lineHeight;
            if (this.shapeType != 6) {
                this.y -= this.leading;
            }
            allocateLines(this.y);
            this.lineCount = wrapText(this.x, true);
            this.y = ((float) this.lineCount) * this.lineHeight;
            if (this.shapeType != 6) {
                this.y += this.lineHeight;
            }
        } else {
            this.x = 168.0f;
            this.y = 100.0f;
            this.lineCount = 0;
        }
        float left = cx - (0.5f * this.x);
        float top = cy - (0.5f * this.y);
        float right = left + this.x;
        float bottom = top + this.y;
        float tdx;
        if (left < 10.0f) {
            tdx = 10.0f - left;
        } else if (right > width) {
            tdx = width - right;
        } else {
            tdx = 0.0f;
        }
        float tdy;
        if (top < 12.0f) {
            tdy = 12.0f - top;
        } else if (bottom > height) {
            tdy = height - bottom;
        } else {
            tdy = 0.0f;
        }
        float bubbleX;
        float bubbleY;
        if (tdx == 0.0f && tdy == 0.0f) {
            bubbleX = cx;
            bubbleY = cy;
        } else {
            bubbleX = tdx + cx;
            bubbleY = tdy + cy;
        }
        // point the tail towards a spot in the upper third of the view,
        // placing it beside or above/below the bubble, whichever is nearer
        float targetX = 0.5f * (10.0f + width);
        float targetY = 12.0f + (0.333f * (height - 12.0f));
        float centerDx = targetX - bubbleX;
        float centerDy = targetY - bubbleY;
        float sideDx;
        float sideDy;
        float dirX;
        float dirY;
        if (Math.abs(centerDx) < 0.5f) {
            sideDx = 50000.0f;
            sideDy = sideDx;
            if (Math.abs(centerDy) < 0.5f) {
                dirY = 1.0f;
                dirX = 0.0f;
            } else {
                dirY = centerDy;
                dirX = centerDx;
            }
        } else {
            sideDx = 30.0f + (0.5f * this.x);
            sideDy = sideDx * (centerDy / centerDx);
            dirX = centerDx;
            dirY = centerDy;
        }
        float capDx;
        float capDy;
        if (Math.abs(dirY) < 0.5f) {
            capDy = 50000.0f;
            capDx = capDy;
        } else {
            capDy = 30.0f + (0.5f * this.y);
            capDx = capDy * (dirX / dirY);
        }
        float offX;
        float offY;
        if ((sideDx * sideDx) + (sideDy * sideDy) < (capDx * capDx) + (capDy * capDy)) {
            if (dirX < 0.0f) {
                offY = -sideDy;
                offX = -sideDx;
            } else {
                offY = sideDy;
                offX = sideDx;
            }
        } else if (dirY < 0.0f) {
            offY = -capDy;
            offX = -capDx;
        } else {
            offY = capDy;
            offX = capDx;
        }
        this.tailX = offX + bubbleX;
        this.tailY = offY + bubbleY;
        this.centerX = bubbleX;
        this.centerY = bubbleY;
        buildOutline();
        buildShapePath();
        this.outlinePath.addPath(this.shapePath);
        applyPaintEffects();
        updateShader();
    }

    public final void exportStyle(DrawStyle ts) {
        boolean hasStroke;
        if (this.strokeWidth > 0.0f) {
            hasStroke = true;
        } else {
            hasStroke = false;
        }
        ts.strokeEnabled = hasStroke;
        ts.strokeColor = this.strokePaint.getColor();
        ts.strokeWidth = this.strokeWidth / 2.0f;
        ts.fillColor = this.fillPaint.getColor();
        ts.gradientColor = this.gradientEndColor;
        ts.gradientEnabled = this.gradientEnabled;
        ts.textColor = this.textPaint.getColor();
        ts.fontId = this.typefaceIndex;
        ts.shadowEnabled = this.shadowEnabled;
        ts.shadowColor = this.shadowPaint.getColor();
        ts.shadowBlur = this.shadowBlur;
        ts.offsetX = this.shadowDx;
        ts.offsetY = this.shadowDy;
    }

    public final int getTypefaceIndex() {
        return this.typefaceIndex;
    }

    public final void applyStyle(DrawStyle ts) {
        this.textPaint.setColor(ts.textColor);
        setTypeface(ts.fontId);
        this.shadowEnabled = ts.shadowEnabled;
        this.shadowBlur = ts.shadowBlur;
        this.shadowDx = ts.offsetX;
        this.shadowDy = ts.offsetY;
        this.shadowPaint.setColor(ts.shadowColor);
        this.strokeEnabled = ts.strokeEnabled;
        this.strokeWidth = this.strokeEnabled ? ts.strokeWidth * 2.0f : 0.0f;
        this.strokePaint.setStrokeWidth(this.strokeWidth);
        this.strokePaint.setColor(ts.strokeColor);
        this.fillPaint.setColor(ts.fillColor);
        this.gradientEndColor = ts.gradientColor;
        this.gradientEnabled = ts.gradientEnabled;
    }

    public final void setTypeface(int index) {
        if (this.typefaceIndex != index) {
            this.typefaceIndex = index;
            this.textPaint.setTypeface(sFontManager.getTypeface(this.typefaceIndex));
            setFontSize(this.textPaint.getTextSize());
        }
    }

    @Override
    public final boolean hitTestBitmap(float dfx, float dfy, float fzoom, Canvas c,
            Bitmap b) {
        Path shape = this.outlinePath;
        if (this.strokeEnabled) {
            c.drawPath(shape, this.strokePaint);
        }
        c.drawPath(shape, this.fillPaint);
        return (b.getPixel(0, 0) & 0xff000000) != 0;
    }

    @Override
    public final int getType() {
        return 2003985506;
    }
}
