/*
 * Decodes a binary vector-picture stream of big-endian ints, floats and bytes into an Android
 * Bitmap, a recorded Picture or a standalone Path. Each public entry point checks the header where
 * there is one, sets the canvas and color filter fields, then calls renderCommands. renderCommands
 * resets the shared path and paints and hands each command to executeCommand. executeCommand
 * builds one shape into the shared path, applies its parameter list to the paints, draws, runs any
 * group children and restores the paint state it saved. Gradient commands instead register shaders
 * that readPaint later looks up by id, and the instance fields hold per-decode state, so an
 * instance decodes one stream at a time.
 */
package com.ixrerel.picture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.FloatMath;
import android.util.SparseArray;

import com.ixrerel.DisplayUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

public final class PictureDecoder {
    /**
     * The fill paint, the stroke paint and the path below are reused by every command of every
     * decode; executeCommand saves and restores the settings that one command's parameters change.
     */
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();

    /**
     * Gradient shaders keyed by the id read from their definition. The map is created on the first
     * gradient and cleared at the start of each render, so an id only resolves within the stream
     * that defined it.
     */
    SparseArray<Shader> shaders = null;
    /**
     * Color matrix array passed to DisplayUtil.applyColorMatrix for the default colors, gradient
     * stops and paint colors; null means colors are used as read.
     */
    float[] colorFilter;

    /**
     * Matrix shared by every transform parameter, created on first use.
     */
    Matrix matrix;

    /**
     * Scratch arrays for gradient stops and gradient geometry, allocated together with the shader
     * map; the stop arrays grow by eight and the larger arrays are kept for later gradients.
     */
    int[] gradientColors = null;
    float[] gradientOffsets = null;
    float[] gradientParams = null;

    /**
     * Whether the current fill and stroke paints draw at all; readPaint sets these, and a failed
     * shader lookup switches the paint off.
     */
    boolean fillEnabled;
    boolean strokeEnabled;

    DataInput input;
    /**
     * When this is null, renderCommands and executeCommand run in single-command mode: the path is
     * built, but nothing is drawn, no trailing int is read and no state is restored.
     */
    Canvas canvas;

    /**
     * Skips ints up to the first 131073 marker, then runs commands. Each executeCommand call
     * consumes its command's whole encoding, which leaves the stream positioned at the next
     * command id.
     */
    private void renderCommands() throws IOException {
        final DataInput input = this.input;
        final Path path = this.path;
        final Paint strokePaint = this.strokePaint;
        final Paint fillPaint = this.fillPaint;

        // Reset path.
        path.rewind();
        // The fill type is reset explicitly because a command run without a canvas does not
        // restore it, so a value from an earlier decode would otherwise carry over.
        path.setFillType(Path.FillType.WINDING);

        // Reset resources.
        if (shaders != null) {
            // Ids from an earlier stream must not resolve here, while clearing keeps the map and
            // scratch arrays allocated.
            shaders.clear();
        }

        // Setup stroke paint state.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setStrokeMiter(4.0f);
        strokePaint.setStrokeWidth(1.0f);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setXfermode(null);
        strokePaint.setShader(null);
        // Stroke starts disabled, so lines and polylines draw nothing until a stroke paint
        // parameter enables it; fill starts enabled in black.
        strokeEnabled = false;

        // Setup fill paint state.
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.BLACK);
        fillPaint.setXfermode(null);
        fillPaint.setShader(null);
        fillEnabled = true;

        // Apply color filter.
        if (colorFilter != null) {
            // The defaults are filtered once here, and every later color is filtered as it is
            // read.
            strokePaint.setColor(DisplayUtil.applyColorMatrix(strokePaint.getColor(), colorFilter));
            fillPaint.setColor(DisplayUtil.applyColorMatrix(fillPaint.getColor(), colorFilter));
        }

        // Advance to first command.
        int command;

        // Any ints before the marker are skipped whatever their value; an end of stream throws
        // EOFException, which reaches the caller through rethrow.
        do {
            command = input.readInt();
        } while (command != 131073);

        // Get first active command.
        command = input.readInt();

        // Execute command stream.
        if (canvas == null) {
            // Execute single command.
            executeCommand(command);
        } else {
            // Execute entire command stream.
            while (command != 65539) {
                // Only 65539 ends the top-level loop; an end marker that closes a group is
                // consumed inside executeCommand and never reaches this loop.
                executeCommand(command);

                command = input.readInt();
            }
        }
    }

    /**
     * The fallthrough lets the closed polygon case share the polyline reader after it sets fill.
     */
    @SuppressWarnings("fallthrough")
    private void executeCommand(int command) throws IOException {
        // Cache often used elements in locals.
        final DataInput input = this.input;

        // Gradient definitions (65548 linear, 65549 radial) build a shader stored under its id.
        if ((command == 65548) || (command == 65549)) {
            // The arrays start at 16 stops and 8 parameters. pos aliases gradientParams, so
            // reading gradient geometry allocates nothing.
            if (shaders == null)
            {
                shaders = new SparseArray<Shader>();

                gradientOffsets = new float[16];
                gradientColors = new int[16];
                gradientParams = new float[8];
            }

            // The id is the key that readPaint later uses to select this shader.
            final int id = input.readInt();

            final float[] gradientParams = this.gradientParams;
            final float[] pos = gradientParams;

            Shader.TileMode tileMode = Shader.TileMode.CLAMP;
            Shader shader = null;
            // The gradient's own matrix, kept apart from the transform parameter's.
            Matrix matrix = null;

            // A linear gradient reads x0, y0, x1, y1; a radial one reads center x, center y and
            // radius, in the argument order of the constructors below.
            if (command == 65548) {
                for (int i = 0; i < 4; i++) {
                    pos[i] = input.readFloat();
                }
            } else if (command == 65549) {
                for (int i = 0; i < 3; i++) {
                    pos[i] = input.readFloat();
                }
            }

            // Read gradient attributes.
            int next = input.readInt();

            // The attribute list ends at 131073, and an unknown attribute id reads no operands.
            while (next != 131073) {
                switch (next) {
                case 131083: // matrix
                    if (matrix == null) {
                        matrix = new Matrix();
                    }

                    int d = input.readInt();

                    // Matrix records end at 720897. Each 720898 record overwrites the whole
                    // matrix, so the last one wins; its six floats are the first affine row and
                    // then the second, with the perspective row fixed at 0, 0, 1.
                    while (d != 720897) {
                        switch (d) {
                        case 720898: // affine matrix values
                            final float[] m = new float[9];

                            m[Matrix.MSCALE_X] = input.readFloat();
                            m[Matrix.MSKEW_X]  = input.readFloat();
                            m[Matrix.MTRANS_X] = input.readFloat();
                            m[Matrix.MSKEW_Y]  = input.readFloat();
                            m[Matrix.MSCALE_Y] = input.readFloat();
                            m[Matrix.MTRANS_Y] = input.readFloat();
                            m[Matrix.MPERSP_0] = 0.0f;
                            m[Matrix.MPERSP_1] = 0.0f;
                            m[Matrix.MPERSP_2] = 1.0f;

                            matrix.setValues(m);
                            break;
                        }

                        d = input.readInt();
                    }
                    break;

                case 131084: // tile mode
                    d = input.readInt();

                    // An unrecognized value keeps the previous tile mode, which starts as CLAMP.
                    if (d == 458753) {
                        tileMode = Shader.TileMode.CLAMP;
                    } else if (d == 458754) {
                        tileMode = Shader.TileMode.MIRROR;
                    } else if (d == 458755) {
                        tileMode = Shader.TileMode.REPEAT;
                    }
                    break;
                }

                next = input.readInt();
            }

            float[] offsets = gradientOffsets;
            int[] colors = gradientColors;
            int stops = 0;

            // Read gradient stops; every entry is followed by two ignored ints.
            next = input.readInt();

            // Stops end at 65539. Every entry, whatever its id, has its two trailing ints
            // consumed, but only 65550 entries add a stop.
            while (next != 65539) {
                if (next == 65550) {
                    int color;

                    // Example: the seventeenth stop finds 16 equal to the length and copies into
                    // new arrays of 24. These are stored in the fields, so the next gradient
                    // starts with the larger arrays.
                    if (stops == offsets.length)
                    {
                        final float[] newOffsets = new float[stops + 8];

                        System.arraycopy(gradientOffsets, 0, newOffsets, 0, stops);

                        offsets = newOffsets;
                        gradientOffsets = newOffsets;

                        final int[] newColors = new int[stops + 8];

                        System.arraycopy(gradientColors, 0, newColors, 0, stops);

                        colors = newColors;
                        gradientColors = newColors;
                    }

                    // Each stop is an offset float followed by a color int; stop colors keep their
                    // read alpha.
                    offsets[stops] = input.readFloat();

                    color = input.readInt();

                    if (this.colorFilter != null) {
                      color = DisplayUtil.applyColorMatrix(color, this.colorFilter);
                    }

                    colors[stops++] = color;
                }

                // These two ints are read and ignored for every entry.
                input.readInt();
                input.readInt();

                next = input.readInt();
            }

            // The copies trim the arrays to the real stop count because the gradient constructors
            // use the whole arrays they are given.
            final float[] shaderOffsets = new float[stops];

            System.arraycopy(offsets, 0, shaderOffsets, 0, stops);

            final int[] shaderColors = new int[stops];

            System.arraycopy(colors, 0, shaderColors, 0, stops);

            if (command == 65548) {
                shader = new LinearGradient(pos[0], pos[1], pos[2], pos[3], shaderColors, shaderOffsets, tileMode);
            } else if (command == 65549) {
                shader = new RadialGradient(pos[0], pos[1], pos[2], shaderColors, shaderOffsets, tileMode);
            }

            // The gradient's matrix becomes the shader's local matrix, separate from any canvas
            // transform.
            if (matrix != null) {
                shader.setLocalMatrix(matrix);
            }

            // A repeated id replaces the earlier shader.
            shaders.put(id, shader);

            // A gradient has no parameter list and no trailing int, so returning here leaves the
            // stream at the next command.
            return;
        }

        final Paint strokePaint = this.strokePaint;
        final Paint fillPaint = this.fillPaint;

        final Path path = this.path;
        final Canvas canvas = this.canvas;

        // Backup paint state.
        final Path.FillType fillType = path.getFillType();
        // Settings changed by this command's parameters are saved here and restored after drawing,
        // so they reach nested group children but not later siblings.
        final Paint.Cap strokeCap = strokePaint.getStrokeCap();
        final Paint.Join strokeJoin = strokePaint.getStrokeJoin();
        final float strokeMiter = strokePaint.getStrokeMiter();
        final float strokeWidth = strokePaint.getStrokeWidth();
        final int strokeColor = strokePaint.getColor();
        final Shader strokeShader = strokePaint.getShader();
        final boolean strokeEnabled = this.strokeEnabled;
        final int fillColor = fillPaint.getColor();
        final Shader fillShader = fillPaint.getShader();
        final boolean fillEnabled = this.fillEnabled;

        // Default to draw command.
        boolean draw = true;

        // Default to stroke only; closed shapes enable filling.
        boolean fill = false;

        // Set by a transform parameter; only then is the canvas saved and the matrix concatenated.
        boolean transform = false;

        switch (command) {
        case 65546: // closed polygon
            fill = true;
        case 65547: // polyline
            // A count of zero or less reads no coordinates, suppresses drawing and leaves the
            // previous path untouched.
            int points = input.readInt();

            if (points > 0) {
                // The reset stops this shape from adding to the previous command's outline.
                path.reset();
                path.moveTo(input.readFloat(), input.readFloat());

                // Example: a count of 3 reads six floats, giving one moveTo and two lineTo calls;
                // the closed polygon then adds a closing segment.
                for (int i = 1; i < points; i++) {
                    path.lineTo(input.readFloat(), input.readFloat());
                }

                if (command == 65546) {
                    path.close();
                }
            } else {
                draw = false;
            }
            break;

        case 65543: // line
            // A line leaves fill false, so only the stroke paint can draw it.
            path.reset();
            path.moveTo(input.readFloat(), input.readFloat());
            path.lineTo(input.readFloat(), input.readFloat());
            break;

        case 65545: // path
            fill = true;
            path.reset();

            // Opcodes are single bytes, each followed by its floats: M and L take two, Q four, C
            // six, Z and z none. Other bytes are skipped with no operands read.
            byte code = input.readByte();

            while (code != 'e') {
                switch (code) {
                case 'M':
                    path.moveTo(input.readFloat(), input.readFloat());
                    break;

                case 'L':
                    path.lineTo(input.readFloat(), input.readFloat());
                    break;

                case 'Z':
                case 'z':
                    path.close();
                    break;

                case 'C':
                    path.cubicTo(
                        input.readFloat(), input.readFloat(),
                        input.readFloat(), input.readFloat(),
                        input.readFloat(), input.readFloat());
                    break;

                case 'Q':
                    path.quadTo(
                        input.readFloat(), input.readFloat(),
                        input.readFloat(), input.readFloat());
                    break;
                }

                code = input.readByte();
            }
            break;

        case 65540: // rectangle
            fill = true;
            path.reset();
            path.addRect(
                input.readFloat(), // left
                input.readFloat(), // top
                input.readFloat(), // right
                input.readFloat(), // bottom
                Path.Direction.CW);
            break;

        case 65542: // rounded rectangle
            fill = true;
            path.reset();
            path.addRoundRect(
                new RectF(
                    input.readFloat(), // left
                    input.readFloat(), // top
                    input.readFloat(), // right
                    input.readFloat()), // bottom
                input.readFloat(), // radius x
                input.readFloat(), // radius y
                Path.Direction.CW);
            break;

        case 65541: // circle
            fill = true;
            path.reset();
            path.addCircle(
                input.readFloat(), // x
                input.readFloat(), // y
                input.readFloat(), // radius
                Path.Direction.CW);
            break;

        case 65544: // ellipse
            fill = true;
            path.reset();
            path.addOval(
                new RectF(
                    input.readFloat(), // left
                    input.readFloat(), // top
                    input.readFloat(), // right
                    input.readFloat()), // bottom
                Path.Direction.CW);
            break;

        default:
            // Groups and unknown commands draw nothing themselves.
            draw = false;
            break;
        }

        // Every command except a gradient carries a parameter list ending at 131073, and it is
        // read even when nothing is drawn.
        int param = input.readInt();

        while (param != 131073) {
            switch (param) {
            case 131076: // line width
                strokePaint.setStrokeWidth(input.readFloat());
                break;

            case 131077: // miter limit
                strokePaint.setStrokeMiter(input.readFloat());
                break;

            case 131078: // cap
                final int cap = input.readInt();

                if (cap == 393218) {
                    strokePaint.setStrokeCap(Paint.Cap.ROUND);
                } else if (cap == 393219) {
                    strokePaint.setStrokeCap(Paint.Cap.SQUARE);
                } else if (cap == 393217) {
                    strokePaint.setStrokeCap(Paint.Cap.BUTT);
                }
                break;

            case 131079: // join
                final int join = input.readInt();

                if (join == 458754) {
                    strokePaint.setStrokeJoin(Paint.Join.ROUND);
                } else if (join == 458755) {
                    strokePaint.setStrokeJoin(Paint.Join.MITER);
                } else if (join == 458753) {
                    strokePaint.setStrokeJoin(Paint.Join.BEVEL);
                }
                break;

            case 131075: // stroke paint
                this.strokeEnabled = readPaint(strokePaint);
                break;

            case 131074: // fill paint
                this.fillEnabled = readPaint(fillPaint);
                break;

            case 131080: // stroke alpha
                // The alpha float is scaled from 0..1 to 0..255 and truncated, so 0.5 gives 127. A
                // later paint parameter that sets a color makes the paint opaque again.
                strokePaint.setAlpha((int) (input.readFloat() * 255.0f));
                break;

            case 131081: // fill alpha
                fillPaint.setAlpha((int) (input.readFloat() * 255.0f));
                break;

            case 131082: // fill type
                final int filler = input.readInt();

                // An unknown value keeps the current fill type.
                if (filler == 655361) {
                    path.setFillType(Path.FillType.EVEN_ODD);
                } else if (filler == 655362) {
                    path.setFillType(Path.FillType.WINDING);
                }
                break;

            case 131083: // transform
                transform = true;

                // The one shared matrix is overwritten here. canvas.concat uses its values at the
                // time of the call, so a nested command that later changes the matrix does not
                // alter this command's transform.
                Matrix matrix = this.matrix;

                if (matrix == null) {
                    matrix = new Matrix();
                    this.matrix = matrix;
                }

                int t = input.readInt();

                while (t != 720897) {
                    switch (t) {
                    case 720898: // affine matrix values
                        final float[] m = new float[9];

                        m[Matrix.MSCALE_X] = input.readFloat();
                        m[Matrix.MSKEW_X]  = input.readFloat();
                        m[Matrix.MTRANS_X] = input.readFloat();
                        m[Matrix.MSKEW_Y]  = input.readFloat();
                        m[Matrix.MSCALE_Y] = input.readFloat();
                        m[Matrix.MTRANS_Y] = input.readFloat();
                        m[Matrix.MPERSP_0] = 0.0f;
                        m[Matrix.MPERSP_1] = 0.0f;
                        m[Matrix.MPERSP_2] = 1.0f;

                        matrix.setValues(m);
                        break;
                    }

                    t = input.readInt();
                }
                break;
            }

            param = input.readInt();
        }

        // Without a canvas nothing below runs, and the built outline stays in the path field; this
        // is how decodePath gets its result.
        if (canvas != null) {
            // Push transform.
            if (transform) {
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.concat(matrix);
            }

            // Each command is followed by one int. For a 65538 group it is the first child's id;
            // for any other command it is read and discarded.
            int c = input.readInt();

            // A group runs its nested commands up to the end marker.
            if (command == 65538) {
                // Children run inside this command's saved canvas matrix and paint changes, so
                // they inherit its transform and paints.
                while (c != 65539) {
                    executeCommand(c);

                    c = input.readInt();
                }
            }

            // Draw current command.
            if (draw) {
                // Fill draws before stroke, so the outline lies on top; lines and polylines never
                // fill.
                if (fill && this.fillEnabled) {
                    canvas.drawPath(path, fillPaint);
                }

                if (this.strokeEnabled) {
                    canvas.drawPath(path, strokePaint);
                }
            }

            // This restore pops only the matrix pushed above, after the children and this shape
            // have drawn.
            if (transform) {
                canvas.restore();
            }

            // Restore paint state.
            path.setFillType(fillType);

            // Alpha is not saved on its own; it comes back as part of the saved color.
            strokePaint.setStrokeCap(strokeCap);
            strokePaint.setStrokeJoin(strokeJoin);
            strokePaint.setStrokeMiter(strokeMiter);
            strokePaint.setStrokeWidth(strokeWidth);
            this.strokeEnabled = strokeEnabled;
            strokePaint.setColor(strokeColor);
            strokePaint.setShader(strokeShader);

            this.fillEnabled = fillEnabled;
            fillPaint.setColor(fillColor);
            fillPaint.setShader(fillShader);
        }
    }

    /**
     * Reads one int and returns whether the paint should draw. A zero top byte marks a shader id:
     * example 0x00000003 selects shader 3 if it exists, and otherwise returns false and leaves the
     * paint's shader unchanged. Any other value is a color forced opaque: 0x80FF0000 becomes
     * 0xFFFF0000 and clears the shader.
     */
    private boolean readPaint(final Paint paint) throws IOException
    {
        final int value = input.readInt();

        // Values without an alpha byte refer to a shader id.
        if ((value & 0xff000000) == 0)
        {
            Shader shader = null;
            boolean shaderPresent = false;

            // Id zero, or any id read before the first gradient definition, gives no shader.
            if ((value > 0) && (shaders != null))
            {
                shader = shaders.get(value);

                if (shader != null)
                {
                    shaderPresent = true;
                }
            }

            if (shaderPresent)
            {
                paint.setShader(shader);
            }

            return shaderPresent;
        } else {
            int argb;
            if (colorFilter != null) {
                // The filter is applied to the opaque color, and the result is forced opaque again
                // below.
                argb = DisplayUtil.applyColorMatrix(0xff000000 | value, colorFilter);
            } else {
                argb = value;
            }

            // A colour replaces any gradient the paint held.
            paint.setShader(null);
            paint.setColor(0xff000000 | argb);
            return true;
        }
    }

    /**
     * Decode a picture stream into a bitmap.
     *
     * @param source Picture data input stream.
     * @param size Size to fit picture into; the larger of width and height is scaled to it.
     *
     * @return Returns {@link android.graphics.Bitmap} or <code>null</code> if incompatible data.
     */
    public Bitmap decodeBitmap(final InputStream source, final int size) {
        try {
            this.input = new DataInputStream(source);

            final DataInput input = this.input;

            // Only two header values are accepted; any other returns null before anything is
            // allocated.
            int magic = input.readInt();

            if ((magic != 1886547824) && (magic != 65537)) {
                return null;
            }

            // The int after the header is read and ignored.
            input.readInt();

            float width = input.readFloat();
            float height = input.readFloat();

            // Sizes under one unit return null, which also keeps the divisor below at 1 or more.
            if ((width < 1.0f) || (height < 1.0f)) {
                return null;
            }

            // Example: width 30, height 20 and size 50 give scale 50/30, w 50 and h 33.33. ch
            // rounds up to 34, and offY is half the 0.67 slack, about 0.33.
            final float dimen = (height > width) ? height : width;
            final float scale = size / dimen;

            float w = width * scale;
            float cw = FloatMath.ceil(w);
            float offX = (cw - w) * 0.5f;

            float h = height * scale;
            float ch = FloatMath.ceil(h);
            float offY = (ch - h) * 0.5f;

            // ARGB_4444 stores four bits per channel, so colors and gradients are quantized in the
            // result.
            Bitmap bitmap = Bitmap.createBitmap((int)cw, (int)ch, Bitmap.Config.ARGB_4444);

            if (bitmap != null) {
                bitmap.eraseColor(Color.TRANSPARENT);

                // Setup target canvas.
                canvas = new Canvas(bitmap);
                canvas.scale(scale, scale);
                canvas.translate(offX, offY);
                // Bitmap decoding applies no color matrix, so a filter left by decodePicture is
                // cleared here.
                colorFilter = null;

                // Render picture.
                renderCommands();
            }

            // Clearing the field drops the decoder's reference to the bitmap's canvas.
            canvas = null;

            return bitmap;
        } catch (IOException e) {
            // Read errors propagate unchecked.
            throw PictureDecoder.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Decode a picture stream into a picture object.
     *
     * @param source Picture data input stream.
     * @param colorMatrix Optional color matrix to apply to picture (or <code>null</code>).
     *
     * @return Returns {@link android.graphics.Picture} or <code>null</code> if incompatible data.
     */
    public Picture decodePicture(final InputStream source, final ColorMatrix colorMatrix) {
        try {
            this.input = new DataInputStream(source);

            final DataInput input = this.input;

            int magic = input.readInt();

            // This accepts one more header value than decodeBitmap does.
            if ((magic != 1886547824) && (magic != 1936224288)
                    && (magic != 65537)) {
                return null;
            }

            input.readInt();

            float width = input.readFloat();
            float height = input.readFloat();

            if ((width < 1.0f) || (height < 1.0f)) {
                return null;
            }

            // Example: width 10.4 records an 11-wide picture and translates by 0.3, which centers
            // the content within the rounding slack.
            int cw = (int)FloatMath.ceil(width);
            int ch = (int)FloatMath.ceil(height);

            Picture picture = new Picture();

            // Record a segment of a picture.
            canvas = picture.beginRecording(cw, ch);
            canvas.translate(0.5f * (cw-width), 0.5f * (ch-height));
            this.colorFilter = null;

            if (colorMatrix != null) {
                // This array is used for every color conversion during the render below.
                this.colorFilter = colorMatrix.getArray();
            }

            // Render picture.
            renderCommands();

            // Recording ends only after the whole stream has been rendered, and the canvas is then
            // dropped.
            picture.endRecording();
            canvas = null;

            return picture;
        } catch (IOException e) {
            // Read errors propagate unchecked.
            throw PictureDecoder.<RuntimeException>rethrow(e);
        }
    }

    /**
     * Decodes a bare path payload, the opcode bytes of a path command (65545) ending with 'e',
     * into a new Path. The payload is framed as a stream holding that one command with an empty
     * parameter list, and renderCommands runs it in single-command mode (no canvas), which leaves
     * the result in the path field.
     *
     * @param source Path payload input stream.
     *
     * @return Returns a new {@link android.graphics.Path} with the payload's outline.
     */
    public Path decodePath(final InputStream source) {
        try {
            // 131073 starts the command stream, 65545 is the path command; the trailing 131073
            // ends its parameter list.
            final byte[] head = { 0, 2, 0, 1, 0, 1, 0, 9 };
            final byte[] tail = { 0, 2, 0, 1 };

            // The stream reads head, then the caller's payload, then tail, so the payload must
            // supply the opcodes and the terminating 'e'.
            this.input = new DataInputStream(new SequenceInputStream(
                    new SequenceInputStream(new ByteArrayInputStream(head), source),
                    new ByteArrayInputStream(tail)));
            // A null canvas selects single-command mode, so only the path command runs and nothing
            // is drawn.
            canvas = null;
            colorFilter = null;

            renderCommands();

            // A copy is returned because the next decode rewinds the path field.
            return new Path(path);
        } catch (IOException e) {
            // Read errors propagate unchecked.
            throw PictureDecoder.<RuntimeException>rethrow(e);
        }
    }

    /**
     * The RuntimeException return type lets callers write throw rethrow(e), which satisfies the
     * compiler although the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original IOException is thrown unchanged
        // without a throws clause.
        throw (T) thrown;
    }
}
