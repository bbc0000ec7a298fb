/*
 * Runs the text bubble editor. Typing restarts a 500 ms timer on handler message 1, which brings
 * the latest text into the bubble previewed in picView. The style grid draws each entry of the
 * static styles list through an OverlayRenderer callback, using one BubblePainter per style. Those
 * painters are created in refreshStyles and configured in setSize, so refreshStyles has to run
 * before either setSize or drawOverlay. Menu items open a size dialog, a font picker and a color
 * dialog, and the ideas button swaps in a shape grid. On cancel, the bubble is moved back from
 * preview coordinates to editor coordinates and posted with command -1.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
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

public final class TextEditScreen extends BaseScreen implements TextWatcher, OnClickListener,
                        OnItemClickListener, OnSelectListener, OverlayRenderer {
    
    /**
     * Shared by every instance. It is filled once in onPause and read by index in setSize and
     * StylePickListener.
     */
    public static ArrayList styles = null;
    /**
     * Sizes in the TextView default unit of scaled pixels. TextSizeAdapter and
     * TextSizeClickListener index this array in the same order as the text_sizes labels.
     */
    public static float[] textSizes = new float[] { 13, 16, 22, 28 };
    
    /**
     * -1 until a font is picked in onSelect. After that it holds the absolute typeface index that
     * StylePickListener forces onto each style it applies.
     */
    int selectedFontIndex = -1;
    TextBubble bubble;
    PicObjectView picView;
    GridView optionGrid;
    EditText textInput;
    CustomGridView styleGrid;
    StyleGridAdapter optionAdapter;
    boolean textChanged;
    Path path;
    String placeholderText;
    float anchorX, anchorY;
    /**
     * Each painter sits at the same index as its style in styles.
     */
    BubblePainter[] renderers;
    int tipCounter = 0;
    OnTouchListener touchListener = new ColorMenuTouchListener(this);
    Handler handler = new TextEditScreenHandler(this);
    
    public TextEditScreen(Context context, int appScreen) {
        super(context, appScreen);
    }

    /**
     * Replaces the painters with unconfigured ones, which setSize must configure before they draw.
     */
    private void refreshStyles() {
        renderers = new BubblePainter[styles.size()];
        for (int i = 0, cnt = renderers.length; i < cnt; i++)
            renderers[i] = new BubblePainter();
        styleGrid.itemCount = this.styles.size();
        int sizeX = styleGrid.getWidth();
        int sizeY = styleGrid.getHeight();
        // Once the grid has been measured, it is told its size again so the new item count is laid
        // out. Before that, the normal first layout picks the count up.
        if (sizeX > 0 && sizeY > 0)
            styleGrid.onSizeChanged(sizeX, sizeY, sizeX, sizeY);
    }
    
    @Override
    public final void setSize(int sizeX, int sizeY) {
        // The scale is clamped to at least 1, so the padding is never below 5 pixels.
        float scale = picView.scale;
        if (scale < 1)
            scale = 1;
        
        float pad = 5.0F * scale;
        final ArrayList styles = TextEditScreen.styles;
        float[] xy = new float[4];
        // Fills path with the outline shared by all styles. xy receives the text anchor in [0] and
        // [1] and the reference size in [3].
        BubblePainter.buildBubblePath(
                sizeX, sizeY,
                path, xy, pad
        );
        anchorX = xy[0];
        anchorY = xy[1];
        final float anchorX = this.anchorX;
        final float anchorY = this.anchorY;
        final float refSize = xy[3];
        for (int i = 0; i < renderers.length; i++)
            renderers[i].configurePaints((DrawStyle)styles.get(i),
                    14.0F, anchorX, anchorY, refSize, scale);
    }
    
    @Override
    public final void drawOverlay(Canvas g, int styleIndex) {
        // styleIndex must be below renderers.length. Every style draws the same path and
        // placeholder text with its own paints.
        renderers[styleIndex].drawBubble(
                g, path,
                placeholderText,
                anchorX, anchorY
        );
    }
    
    @Override
    public final void initViews(Bundle savedState) {
        inflateLayout(R.layout.text_edit_screen);
        
        super.initViews(savedState);

        boolean editingExisting = isEditingExisting();
        TextView tv = (TextView)findView(R.id.titleText);
        // An existing bubble gets the edit title, a new one the new title.
        tv.setText((editingExisting ? R.string.title_edit_text_insert : R.string.title_edit_text_new));
        
        float scale = DisplayUtil.getDensity(context);
        
        picView = (PicObjectView)findView(R.id.imageView);
        picView.setOnTouchListener(touchListener);
        picView.element = bubble;
        picView.scale = scale;

        {
            int tipFlags = PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("pref_tip", 0);
            // Bit 2 of pref_tip is clear until the ideas button is first used. Until then a tip
            // message is queued 2 seconds after the screen opens.
            if ((tipFlags & 2) == 0)
                handler.sendEmptyMessageDelayed(2, 2000);
        }
        
        EditText input = textInput = (EditText)findView(R.id.textEdit);
        if (editingExisting) {
            input.setText(bubble.text);
            // The cursor goes to the end of the text only on a fresh start, not when state is
            // being restored.
            if (savedState == null)
                input.setSelection(bubble.text.length());
        } else {
            input.setHint(R.string.editor_hint);
        }
        // The watcher is added after setText, so the initial text neither sets textChanged nor
        // starts the timer.
        input.addTextChangedListener(this);
        input.requestFocus();
        
        View button = findView(R.id.buttonIdeas);
        if (null != button)
            button.setOnClickListener(this);

        path = new Path();
        placeholderText = context.getString(R.string.default_text);
        
        CustomGridView grid = styleGrid = (CustomGridView)findView(R.id.gridStyle);
        grid.maxRows = 4;
        grid.density = scale; 
        if(grid.density < 1) grid.density = 1;
        grid.setRenderer(this);
        grid.setOnItemClickListener(new StylePickListener(this));
    }

    /**
     * A negative index only closes the picker. Otherwise the picker index is offset into the font
     * manager's list, counted from five fonts before the end of the system fonts: with 8 system
     * fonts, index 2 gives 3 + 2 = 5, and with 3 system fonts the offset is 0.
     */
    @Override
    public final void onSelect(FontPickerPanel panel, int index) {
        if (null != fontPicker) {
            fontPicker.hide(null != panel);
            fontPicker = null;
        }
        if (index >= 0) {
            int fontType = Math.max(0, Element.sFontManager.getSystemFontCount() - 5);
            fontType += index; 
            
            bubble.setTypeface(fontType);
            bubble.updateContent(bubble.text, 0, -1, null, false);
            picView.invalidate();
            
            // Keep the current style
            selectedFontIndex = fontType;
            Typeface font = Element.sFontManager.getTypeface(fontType);
            if (null != styles) {
                // The style grid previews switch to the picked font too.
                for (BubblePainter r : renderers)
                    if (null != r.textPaint)
                        r.textPaint.setTypeface(font);
                styleGrid.invalidate();
            }
        }
    }

    @Override
    public final boolean onCreateMenu(Menu menu) {
        menu.add(800, 801, Menu.NONE, R.string.menu_text_font)
            .setIcon(R.drawable.menu_color);
        menu.add(800, 802, Menu.NONE, R.string.menu_text_size)
            .setIcon(R.drawable.menu_resize);
        menu.add(800, 803, Menu.NONE, R.string.menu_text_color)
            .setIcon(R.drawable.menu_text);
        return true;
    }
    
    /**
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public final void afterTextChanged(Editable s) {
        // Only records that the user edited the text. onCancel and onSaveState read the flag.
        textChanged = true;
    }

    @Override
    public final void onCancel() {
        // A pending debounced update is flushed so the bubble gets the latest text before it is
        // posted. TextEditScreenHandler treats a null message as message 1.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
            handler.handleMessage(null);
        }
        // A new bubble whose text was never edited is posted with empty text rather than the hint.
        if (!isEditingExisting() && !textChanged)
            bubble.text = ""; 
        // The bubble must be moved out of preview coordinates before it is posted.
        applyTextPosition();
        postCommand(-1, bubble);
    }

    @Override
    public final void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);
        bubble.setFontSize(savedInstanceState.getFloat("editorTextSize", bubble.getShapeType()));
        byte[] stylesData = savedInstanceState.getByteArray("editorStyle");
        if (stylesData != null) {
            try {
                DrawStyle s = new DrawStyle();
                s.reset();
                // The bytes are read into a freshly reset style. An IOException leaves the
                // bubble's current style in place.
                s.readFrom(new DataInputStream(new ByteArrayInputStream(stylesData)));
                bubble.applyStyle(s); 
            } catch (IOException e1) { /* Ignore */ }
        }
        bubble.setShapeType(savedInstanceState.getInt("editorFrame", bubble.getShapeType()));
        textChanged = savedInstanceState.getBoolean("editorTextChanged", textChanged);
        // Any queued update is dropped. If the text had changed, the update is applied at once
        // with a null message.
        handler.removeMessages(1);
        if (textChanged)
            handler.handleMessage(null);
    }

    /**
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Not used */ }

    @Override
    public final void dismiss() {
        super.dismiss();
        // Queued tip and text messages are removed so they cannot fire for a dismissed screen.
        handler.removeMessages(2);
        handler.removeMessages(1);
    }
    
    @Override
    public final void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        try {
            DrawStyle s = new DrawStyle();
            // Serializes the bubble's style to bytes under editorStyle. These keys must match the
            // ones onRestoreState reads.
            bubble.exportStyle(s);
            ExposedByteStream out = new ExposedByteStream();
            s.writeTo(new DataOutputStream(out));
            outState.putByteArray("editorStyle", out.toByteArray());
        } catch (IOException e) { /* Ignore */ }
        outState.putInt("editorFrame", bubble.getShapeType());
        outState.putFloat("editorTextSize", bubble.getFontSize());
        outState.putBoolean("editorTextChanged", textChanged);
    }

    @Override
    public final boolean onMenuItem(int id) {
        switch (id) {
        
        // The size dialog previews each size in the bubble's current typeface.
        case 2: {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.menu_text_size);
            
            builder.setAdapter(new TextSizeAdapter(this, context, 
                    Element.sFontManager.getTypeface(bubble.getTypefaceIndex())), 
                    new TextSizeClickListener(this));
            ((Editor)context).showDialog(builder.create());
            return true; 
        }
            
        case 1:
            ViewGroup root = (ViewGroup)findView(R.id.rootView);
            // Kept in fontPicker so onSelect can hide it.
            FontPickerPanel panel = new FontPickerPanel(this);
            fontPicker = panel;
            panel.show(root, true);
            return true;
        
        case 3:
            showStyleMenu();
            return true;
        
        default:
            return super.onMenuItem(id);
        
        }
    }

    @Override
    public final void onPause() {
        // The load is tried once per process. A failure leaves an empty, non-null list, so it is
        // not retried, and the grid then has no items.
        if (styles == null) {
            styles = new ArrayList();
            InputStream input = null;
            try {
                input = context.getResources().openRawResource(R.raw.styles);
                if (null != input) {
                    int len = input.available();
                    if (len > 0) {
                        byte[] data = new byte[len];
                        input.read(data);
                        DrawStyle.readList(styles, new ByteArrayInputStream(data));
                    }
                }
            } catch (Exception ex) {
            } finally {
                if (null != input)
                    try {
                        input.close();
                    } catch (IOException e) {
                        /* Ignore */
                    }
            }
        }
        // Runs on every call, even when styles was already loaded.
        refreshStyles();
    }

    @Override
    public final void onStop() {
        GridView grid = optionGrid;
        if (null != grid) {
            // A visible shape grid is switched out before it is removed. Clearing optionGrid makes
            // onClick inflate a new one that suits the current size, while optionAdapter is kept.
            if (grid.getVisibility() == View.VISIBLE)
                ((Editor)context).switchView(rootView, false);
            ViewGroup root = (ViewGroup)findView(R.id.rootView);
            optionGrid = null;
            root.removeView(grid);
        }
    }

    @Override
    public final boolean hasNoPopup() {
        // True while the main layout is showing, that is, while the shape grid is not swapped in.
        return (rootView.getVisibility() == View.VISIBLE);
    }

    public final void showStyleMenu() {
        final TextBubble te = bubble;
        // Up to six color slots. With more than one, a dialog lets the user choose. With exactly
        // one, the picker opens directly for it. With none, nothing happens.
        final int[] slots = new int[6]; 
        final int[] colors = new int[6];
        final int cnt = te.collectColors(slots, colors);
        final DialogInterface.OnClickListener callback = new OptionClickListener(this, slots, colors);
        if (cnt > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.menu_text_color);
            final ChoiceAdapter adapter = new ChoiceAdapter(context, slots, colors, cnt);
            builder.setAdapter(adapter, callback);
            ((Editor)context).showDialog(builder.create());
        } else {
            if (cnt == 1)
                callback.onClick(null, 0);
        }
    }

    /**
     * The preview's offset, after computeOffset, is divided by its scale to move the bubble into
     * editor coordinates, and the bubble is then detached from the preview. Example: an offset of
     * (40, 100) at scale 2 moves the bubble by (20, 50). restoreTextPosition undoes exactly this
     * move, so the two calls must alternate.
     */
    public final void applyTextPosition() {
        PicObjectView source = picView;
        
        // Determine offset from center of the image view
        int offset[] = new int[] { source.getLeft(), source.getTop() };
        computeOffset(offset, source);

        TextBubble te = bubble;
        float scale = source.scale;
        
        // Re-apply text position
        te.translate(offset[0] / scale, offset[1] / scale);
        source.element = null;
        source.invalidate();
    }

    public final void restoreTextPosition() {
        PicObjectView source = picView;
        
        int offset[] = new int[] { source.getLeft(), source.getTop() };
        computeOffset(offset, source);

        TextBubble te = bubble;
        float scale = source.scale;
        te.translate(-offset[0] / scale, -offset[1] / scale);
        source.element = bubble;
        source.invalidate();
    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View ignore) {
        // Opens the shape grid from the ideas button.
        GridView grid = optionGrid;
        
        int styleIndex = bubble.getTypefaceIndex();
        
        if (grid == null) {
            // Inflate for the first time
            ViewGroup root = (ViewGroup)findView(R.id.rootView);
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            int rootW = root.getWidth();
            int rootH = root.getHeight();
            // The wide layout is used only on screens that are not large when the root is wider
            // than it is tall. The choice is made at inflation time.
            if (!DeviceCompat.isLargeScreen() && (rootW > rootH))
                 inflater.inflate(R.layout.text_style_menu_wide, root); 
            else inflater.inflate(R.layout.text_style_menu_short, root);
            grid = optionGrid = (GridView)findView(R.id.menuContent);
            // The adapter survives re-inflation in onStop and onClick, together with its
            // currentStyle.
            if (optionAdapter == null)
                optionAdapter = new StyleGridAdapter(this, context, styleIndex);
            grid.setAdapter(optionAdapter);
            grid.setOnItemClickListener(this);
            grid.setFocusableInTouchMode(true);
        }
        // Cells already on screen are retyped directly because the adapter applies currentStyle
        // only when it builds a cell. Every child must be a PicObjectView holding a TextBubble.
        if (styleIndex != optionAdapter.currentStyle){
            StyleGridAdapter adapter = optionAdapter;
            adapter.currentStyle = styleIndex;
            
            // Force redraw of current views
            int cnt = grid.getChildCount();
            for (int i = 0; i < cnt; i++)
                ((TextBubble)((PicObjectView)grid.getChildAt(i)).element).setTypeface(styleIndex);
        }
        
        // Show the panel
        grid.setSelection(bubble.getShapeType());
        ((Editor)context).switchView(grid, true);
        
        {
            // Change tips
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int tipFlags = prefs.getInt("pref_tip", 0);
            // The first use sets tip bit 2 permanently and cancels the pending tip.
            if ((tipFlags & 2) == 0) {
                tipFlags |= 2;
                SharedPreferences.Editor e = prefs.edit(); 
                e.putInt("pref_tip", tipFlags);
                e.commit();
                handler.removeMessages(2);
            }
        }
    }
    
    /**
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public final void onItemClick(AdapterView adapter, View view, int position, long id) {
        // The position is used directly as the shape type, matching StyleGridAdapter, where cell i
        // draws shape i.
        bubble.setShapeType(position);
        
        picView.relayout();
        picView.invalidate();
        
        ((Editor)context).switchView(rootView, true);
    }
    
    /**
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        // Every change restarts the 500 ms delay, so a burst of typing causes one update.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 500);
    }
}
