/*
 * Screen for adding or editing one text sticker: an EditText feeds the TextSticker model, a
 * PicObjectView shows it, and a grid previews each preset style. Typing restarts a delayed
 * PB_TEXT_UPDATE message on the handler, so a burst of keystrokes ends in one update. onPause
 * loads the presets into the static styles list once, then builds one TextPaints layer per style;
 * setSize and drawOverlay use these layers to fit and draw the grid cells. Font and color changes
 * reach the model through the menu, the font panel's onSelect and the color dialog. On cancel the
 * model is either placed and posted with command -1, or dropped with command 0.
 */
package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrerel.DeviceCompat;
import com.ixrerel.DisplayUtil;
import com.ixrerel.ExposedByteStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class TextEditor extends BaseScreen implements TextWatcher, OnSelectListener, OverlayRenderer {
    /**
     * Font chosen in the font panel, or -1 while none has been chosen; at -1 StyleClickListener
     * keeps each style's own font.
     */
    int selectedFontId;
    /**
     * Set by any edit of the text field and kept across saved state; onCancel needs it to post a
     * newly added sticker.
     */
    boolean textChanged;

    /**
     * Preset DrawStyle list shared by every instance and filled once from a raw resource; entry z
     * matches layers[z] and grid cell z.
     */
    public static ArrayList styles;
    String previewText;
    /**
     * Center of the size last passed to setSize; preview text is drawn around it.
     */
    float centerX, centerY;
    TextPaints[] layers;

    EditText textField;
    CustomGridView gridView;
    PicObjectView picView;

    Handler handler;
    OnTouchListener touchListener;

    TextSticker model;

    /**
     * Handler message codes: PB_TEXT_UPDATE is the debounced text update and PB_SHOW_TAP_HINT is
     * the delayed hint.
     */
    static final int PB_TEXT_UPDATE = 1;
    static final int PB_SHOW_TAP_HINT = 2;

    /**
     * Ids handled by onMenuItem itself; any other id goes to the base screen.
     */
    static final int MENU_FONT = 1;
    static final int MENU_COLOR = 2;
    


    public TextEditor(Context context, int modalType) {
        super(context, modalType);

        // Starts at -1 so that no font override applies until the user picks a font.
        this.selectedFontId = -1;
        this.touchListener = new PicTouchListener(this);
        this.handler = new MessageHandler(this);
    }

    @Override
    public final void initViews(Bundle savedState) {
        inflateLayout(R.layout.edit_text);
        
        super.initViews(savedState);

        boolean isEdit = isEditingExisting();

        TextView txt = (TextView)findView(R.id.header_text);
        txt.setText(isEdit ? R.string.header_text_edit : R.string.header_text_add);

        float approxDensity = DisplayUtil.getDensity(context);

        picView = (PicObjectView)findView(R.id.canvas);
        picView.setOnTouchListener(touchListener);
        // The preview draws the live model until commitPlacement detaches it.
        picView.element = model;
        picView.scale = approxDensity;

        textField = (EditText)findView(R.id.text_field);
        if (isEdit) {
            textField.setText(model.text);
            // The caret moves to the end only on first creation, so a restored selection is not
            // overwritten.
            if (savedState == null) textField.setSelection(model.text.length());
        }
        else {
            textField.setHint(R.string.text_field_hint);
        }
        // Added after setText, so filling in existing text neither schedules an update nor sets
        // textChanged.
        textField.addTextChangedListener(this);
        textField.requestFocus();
        
        previewText = this.context.getString(R.string.preview_text);

        gridView = (CustomGridView)findView(R.id.sticker_preview);
        gridView.maxRows = 5;
        gridView.density = approxDensity;
        // Densities below 1 are raised to 1 for the grid.
        if (gridView.density < 1F) gridView.density = 1F;
        gridView.setRenderer(this);
        gridView.setOnItemClickListener(new StyleClickListener(this));

        // bit 4 of "pref_tip" marks the tap hint as already seen
        if (!DeviceCompat.isLargeScreen() && (4 & PreferenceManager.getDefaultSharedPreferences(this.context).getInt("pref_tip", 0)) == 0) {
            // Shows the tap hint after 1.5 s, only on screens that are not large and only while
            // bit 4 of pref_tip is clear; onCreateMenu sets that bit and removes this message.
            handler.sendEmptyMessageDelayed(PB_SHOW_TAP_HINT, 1500);
        }
    }

    @Override
    public final void onSelect(FontPickerPanel owner, int fontId) {
        // Closes any open font panel first; the flag passed to hide is true only when a panel is
        // given. A negative fontId stops after this step.
        if (fontPicker != null) {
            fontPicker.hide(owner != null);
            fontPicker = null;
        }
        if (fontId < 0) return;

        model.setFont(fontId);
        model.updateText(model.text, 0, null);
        picView.invalidate();

        // Scale is clamped to at least 1, so the margin is at least 5 px. At scale 2 the margin is
        // 10 px, which leaves cellWidth - 20 by cellHeight - 40 for each preview.
        final float scale = picView.scale < 1 ? 1 : picView.scale;
        final int margin = (int) (5 * scale);
        final int paintWidth = gridView.cellWidth - margin * 2;
        final int paintHeight = gridView.cellHeight - margin * 4;

        // Remembered so that later style taps keep this font.
        selectedFontId = fontId;
        final ArrayList styles = TextEditor.styles;
        // Layers exist only once the styles are loaded; before that only the model and its view
        // change.
        if (styles != null) {
            TextPaints[] layers = this.layers;
            for (int z = 0, zn = layers.length; z < zn; z++) {
                TextPaints layer = layers[z];
                layer.applyTypeface(fontId);
                layer.fitTextSize((DrawStyle)styles.get(z), previewText, 20 * scale, centerX, centerY, paintWidth, paintHeight);
            }
            gridView.invalidate();
        }
    }

    /**
     * Records the center of the given size and refits every layer into it, less 5 * scale on each
     * side and twice that at the top and bottom. A 100 x 80 size at scale 1 leaves 90 x 60.
     */
    @Override
    public final void setSize(int width, int height) {
        centerX = 0.5F * width; centerY = 0.5F * height;
        final float scale = picView.scale < 1 ? 1 : picView.scale;
        int paintWidth = (int)(5 * scale);
        paintWidth = width - paintWidth * 2;
        int paintHeight = (int)(5 * scale);
        paintHeight = height - paintHeight * 4;

        ArrayList styles = TextEditor.styles;
        TextPaints[] layers = this.layers;
        
        // Relies on styles being loaded and on layers having one entry per style, as rebuildLayers
        // ensures.
        for (int z = 0, zn = layers.length; z < zn; z++) {
            TextPaints layer = layers[z];
            layer.fitTextSize((DrawStyle)styles.get(z), previewText, 20 * scale, centerX, centerY, paintWidth, paintHeight);
        }
    }

    @Override
    public final void drawOverlay(Canvas canvas, int index) {
        // index is the grid cell; it picks both the layer and, through rebuildLayers, the matching
        // style.
        TextPaints layer = layers[index];

        String text = previewText;
        float centerX = this.centerX;
        // All paints use CENTER alignment, so x is the cell center; the layer's baseline offset is
        // subtracted from the center to get y.
        float centerY = this.centerY - layer.baseline;

        // Draw order puts the glow stroke (glowPaint) behind the outline (outlinePaint), with the
        // text on top. With fakeBold only the text paint draws.
        if (!layer.fakeBold) {
            if (layer.glowPaint != null) canvas.drawText(text, centerX, centerY, layer.glowPaint);
            if (layer.outlinePaint != null) canvas.drawText(text, centerX, centerY, layer.outlinePaint);
        }
        canvas.drawText(text, centerX, centerY, layer.textPaint);
    }

    // callbacks

    @Override
    public final boolean onCreateMenu(Menu menu) {
        // Adds the font and color entries with ids 801 and 802 in group 800.
        menu.add(800, 801, 0, R.string.header_text_font).setIcon(R.drawable.tool_font);

        menu.add(800, 802, 0, R.string.header_text_color).setIcon(R.drawable.tool_color);

        // opening the menu marks the tap hint as seen
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int tips = prefs.getInt("pref_tip", 0);
        if ((tips & 4) == 0) {
            tips |= 4;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("pref_tip", tips);
            editor.commit();

            // Once the bit is saved, any pending hint message is dropped as well.
            handler.removeMessages(PB_SHOW_TAP_HINT);
        }
        return true;
    }

    @Override
    public final boolean onMenuItem(int id) {
        switch (id) {
            case MENU_COLOR: showColorChooser(); return true;
            case MENU_FONT: {
                // Closes frame group 4 before showing a fresh font panel in the UI container;
                // onSelect clears fontPicker when the panel reports back.
                FrameManager.closeGroup(4);
                ViewGroup uiContainer = (ViewGroup)findView(R.id.ui_container);
                fontPicker = new FontPickerPanel(this);
                fontPicker.show(uiContainer, false);
                return true;
            }
        }
        return super.onMenuItem(id);
    }

    @Override
    public final void onCancel() {
        // A pending text update is run at once instead of being dropped.
        if (handler.hasMessages(PB_TEXT_UPDATE)) {
            handler.removeMessages(PB_TEXT_UPDATE);
            handler.handleMessage(null);
        }
        // A sticker is posted only if it has text and either existed before or was edited.
        // commitPlacement runs first, so the model carries its on-screen offset. Otherwise command
        // 0 is posted with no model.
        if ((isEditingExisting() || this.textChanged) && model.text.length() > 0) {
            commitPlacement();
            postCommand(-1, model);
        }
        else {
            postCommand(0, null);
        }
    }

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    /**
     * Each change restarts a 500 ms timer, so five keys typed 100 ms apart give one update 500 ms
     * after the last key.
     */
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        handler.removeMessages(PB_TEXT_UPDATE);
        handler.sendEmptyMessageDelayed(PB_TEXT_UPDATE, 500);
    }

    public final void afterTextChanged(Editable s) {
        textChanged = true;
    }

    @Override
    public final void onPause() {
        // styles is assigned before reading, so a failed load is never retried and later code sees
        // an empty list rather than null.
        if (styles == null) {
            styles = new ArrayList();

            InputStream styleStream = null;
            try {
                styleStream = this.context.getResources().openRawResource(R.raw.sticker_styles);
                if (styleStream != null) {
                    // available() is taken as the full resource length, which is then read with a
                    // single read call; any exception is ignored and the list keeps whatever
                    // readList added.
                    int size = styleStream.available();
                    if (size > 0) {
                        byte[] buffer = new byte[size];
                        styleStream.read(buffer);
                        DrawStyle.readList(styles, new ByteArrayInputStream(buffer));
                    }
                }
            }
            catch (Exception ex) {
            }
            finally {
                if (styleStream != null) try { styleStream.close(); } catch (IOException iox) {}
            }
        }
        // Layers are rebuilt on every call, even when the styles were already loaded.
        rebuildLayers();
    }

    /**
     * Builds a fresh TextPaints for each style: a filled, centered text paint, optional outline
     * and glow stroke paints, and the style's typeface. It then gives the grid the item count and
     * lays it out again if the grid already has a size.
     */
    private void rebuildLayers() {
        // Stroke widths are scaled by at least 1.
        float scale = picView.scale < 1 ? 1 : picView.scale;

        ArrayList styles = TextEditor.styles;
        int itemCount = styles.size();

        TextPaints[] layers = new TextPaints[itemCount];
        this.layers = layers;

        for (int z = 0, zn = layers.length; z < zn; z++) {
            layers[z] = new TextPaints();

            TextPaints layer = layers[z];
            DrawStyle ds = (DrawStyle)styles.get(z);

            if (layer.textPaint == null) {
                Paint paint = layer.textPaint = new Paint();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
            }

            // ds.strokeEnabled turns on the outline stroke of width 2 * strokeWidth in strokeColor.
            // E.g. strokeWidth 1.5 at scale 2 gives 6 px.
            if (ds.strokeEnabled) {
                Paint paint = layer.outlinePaint;
                if (paint == null) {
                    paint = layer.outlinePaint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setTextAlign(Paint.Align.CENTER);
                }
                int outlineColor = ds.strokeColor;
                float outlineWidth = 2 * ds.strokeWidth;

                paint.setColor(outlineColor);
                paint.setStrokeWidth(scale * outlineWidth);
            }
            else {
                // Clearing the paint makes drawOverlay skip the outline for this style.
                layer.outlinePaint = null;
            }

            // ds.glowEnabled turns on the wider glow stroke of width 2 * (glowRadius + strokeWidth) in
            // glowColor. E.g. 3 + 1 at scale 2 gives 16 px.
            if (ds.glowEnabled) {
                Paint paint = layer.glowPaint;
                if (paint == null) {
                    paint = layer.glowPaint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setTextAlign(Paint.Align.CENTER);
                }
                int shadowColor = ds.glowColor;
                float shadowRadius = ds.glowRadius + ds.strokeWidth;

                paint.setColor(shadowColor);
                paint.setStrokeWidth(scale * (2 * shadowRadius));
            }
            else {
                // Clearing the paint makes drawOverlay skip the glow for this style.
                layer.glowPaint = null;
            }

            layer.applyTypeface(ds.fontId);
        }

        gridView.itemCount = itemCount;
        // The grid's current size is fed back through onSizeChanged so that it recomputes for the
        // new item count; this is skipped while either dimension is zero.
        final int cellWidth = gridView.getWidth();
        final int cellHeight = gridView.getHeight();
        if (cellWidth > 0 && cellHeight > 0) {
            gridView.onSizeChanged(cellWidth, cellHeight, cellWidth, cellHeight);
        }
    }

    @Override
    public final void onSaveState(Bundle savedState) {
        super.onSaveState(savedState);

        // Serializes the model's style as a DrawStyle under editorStyle; an IOException skips only
        // this entry, and the flag below is still saved.
        try {
            DrawStyle newStyle = new DrawStyle();
            model.saveStyle(newStyle);

            ExposedByteStream styleOutStream = new ExposedByteStream();
            newStyle.writeTo(new DataOutputStream(styleOutStream));
            savedState.putByteArray("editorStyle", styleOutStream.toByteArray());
        }
        catch (IOException iox) {
        }

        savedState.putBoolean("editorTextChanged", this.textChanged);
    }

    @Override
    public final void onRestoreState(Bundle restoredState) {
        super.onRestoreState(restoredState);

        // Without editorStyle the model keeps its current style; unreadable data is ignored.
        byte[] styleData = restoredState.getByteArray("editorStyle");
        if (styleData != null) {
            try {
                DrawStyle newStyle = new DrawStyle();
                newStyle.reset();
                newStyle.readFrom(new DataInputStream(new ByteArrayInputStream(styleData)));

                model.applyStyle(newStyle);
            }
            catch (IOException iox) {
            }
        }

        this.textChanged = restoredState.getBoolean("editorTextChanged", this.textChanged);

        // Any queued update is cancelled; if the text had changed, the handler runs at once
        // instead.
        handler.removeMessages(PB_TEXT_UPDATE);
        if (this.textChanged) handler.handleMessage(null);
    }

    // helpers

    public final void showColorChooser() {
        // Parallel arrays of the model's active color slots: fill always comes first, then
        // gradient, outline and glow when each is present. At most 4 of the 6 entries are filled.
        int[] colorKinds = new int[6];
        int[] colorValues = new int[6];

        TextSticker model = this.model; int n = 0;

        // color kinds: 0 fill, 1 gradient, 2 outline, 3 shadow
        colorKinds[n] = 0;
        colorValues[n++] = model.fillPaint.getColor();

        if (model.hasGradient) {
            colorKinds[n] = 1;
            colorValues[n++] = model.gradientColor;
        }
        if (model.outlineWidth > 0) {
            colorKinds[n] = 2;
            colorValues[n++] = model.outlinePaint.getColor();
        }
        if (model.glowWidth > 0) {
            colorKinds[n] = 3;
            colorValues[n++] = model.glowPaint.getColor();
        }

        DialogInterface.OnClickListener listener = new ColorChoiceListener(this, colorKinds, colorValues);

        // With several slots a dialog lists the first n. With only the fill slot the picker opens
        // directly as option 0. Because fill is always added, n is never 0.
        if (n > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.header_text_color);
            builder.setAdapter(new ChoiceAdapter(context, colorKinds, colorValues, n), listener);
            ((Editor)context).showDialog(builder.create());
        }
        else if (n == 1) {
            listener.onClick(null, 0);
        }
    }

    /**
     * Moves the model by the preview's offset from computeOffset, divided by the view scale to get
     * model units, and detaches it from the preview. An offset of 60,40 px at scale 2 moves the
     * model by 30,20.
     */
    public final void commitPlacement() {
        PicObjectView picView = this.picView;
        int[] offset = new int[] { picView.getLeft(), picView.getTop() };
        computeOffset(offset, picView);
        model.translate((float)offset[0] / picView.scale, (float)offset[1] / picView.scale);
        picView.element = null;
        picView.invalidate();
    }

    /**
     * Subtracts the same scaled offset and reattaches the model. It returns the model to its
     * earlier position only if the preview's position and scale have not changed since
     * commitPlacement.
     */
    public final void revertPlacement() {
        PicObjectView picView = this.picView;
        int[] offset = new int[] { picView.getLeft(), picView.getTop() };
        computeOffset(offset, picView);
        model.translate(-(float)offset[0] / picView.scale, -(float)offset[1] / picView.scale);
        picView.element = model;
        picView.invalidate();
    }
}
