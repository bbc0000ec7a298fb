/*
 * Runs the photo editing screen: it opens an image or a saved .pxy session from the launching
 * intent, lets the user add speech bubbles, text stickers, image stickers and effects on a
 * PhotoEditorView, and saves or shares the result. Options and context menu choices open editor
 * screens (BaseScreen subclasses) or panels held in overlayView. Those screens report back through
 * onItemAction, and endOverlay or onAnimationEnd commit the new or edited element. Input is gated
 * by touchState and animationState: setAnimationState blocks touches and keys, and onAnimationEnd
 * re-enables them and runs the step chosen by its flag bits. Shared process-wide state lives in
 * FrameManager and in static caches on Element, TextEditScreen and TextEditor, which
 * releaseResources clears.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrerel.BackgroundTask;
import com.ixrerel.BufferedInput;
import com.ixrerel.DeviceCompat;
import com.ixrerel.DisplayUtil;
import com.ixrerel.MediaScanHelper;
import com.ixrerel.TaskStatus;
import com.ixrerel.animation.Rotate3DAnimation;
import com.ixrerel.effects.CropTool;
import com.ixrerel.effects.EffectListAdapter;
import com.ixrerel.effects.EffectRegistry;
import com.ixrerel.effects.ImageEffect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Also acts as the dismiss listener for every dialog shown through showDialog, the listener for
 * animations passed to setAnimationState, and the ResolutionCallback that receives the canvas size
 * picked for a newly opened image.
 */
public class Editor extends Activity implements DialogInterface.OnDismissListener, Animation.AnimationListener, ResolutionCallback {
    /**
     * Static, so releaseResources in a later instance can cancel a task an earlier one left
     * running; onSizeChosen starts a ShowTask only while this is null, and finishWork clears it
     * when a task is done.
     */
    static volatile BackgroundTask pendingTask;

    /**
     * Resource ids for the list of the tools dialog built by action 7 of onOptionsItemSelected;
     * the sign is passed on to ResourceListAdapter as given.
     */
    private static final int[] dialogItemIds = new int[] {
        -R.string.tool_resize, -R.string.tool_crop, R.string.menu_flip, R.string.menu_rotate
    };

    static final int[] toolModes = new int[] {
        10, 11, 12, 13
    };

    PhotoEditorView editorView;
    /**
     * Scratch values shared with PhotoEditorView; the cancel path of onItemAction writes slots 12
     * and 13 before its reverse transition.
     */
    final float[] matrixValues = new float[30];
    BaseScreen currentMode;
    private AdapterView.OnItemClickListener shareItemClickListener;
    public SharedPreferences prefs;
    /**
     * Style, shape and size given to a new bubble; showTextEditor sets them on first use and
     * onItemAction case 2 replaces them with the last committed new bubble's values.
     */
    DrawStyle defaultTextStyle;
    int defaultShapeType;
    float defaultTextSize;
    /**
     * Style and size given to a new text sticker, set on first use by showTextStickerEditor and
     * updated by onItemAction case 4.
     */
    DrawStyle defaultStickerStyle;
    float defaultFontSize;
    /**
     * Flag word of the running animation, 0 when idle; setAnimationState writes it,
     * onAnimationStart and onAnimationEnd test its bits, and onAnimationEnd resets it.
     * animateToolSwitch and switchView return early while it is non-zero.
     */
    int animationState;
    /**
     * Set to the back key code by onKeyDown so onKeyUp acts only on a release whose press was also
     * seen here; -1 otherwise.
     */
    int pendingKeyCode;
    /**
     * Id of the item whose context menu was opened through openContextMenuFor; reset to -1 when
     * the context menu closes.
     */
    int contextMenuTarget;
    /**
     * Menu group that onPrepareOptionsMenu last offered (100, 500 or 800), or 0;
     * onOptionsItemSelected ignores items from any other group and clears it after one use.
     */
    int pendingMenuGroup;
    /**
     * 1 when the editor was launched with ACTION_EDIT; confirmExit then asks before leaving with
     * changes.
     */
    int editMode = 0;
    /**
     * Id of the FrameManager session this editor opened; compared by isSessionValid and written to
     * the saved instance state.
     */
    String sessionId;
    public int imageWidth;
    public int imageHeight;
    /**
     * Canvas size used to place and bound new elements; onActivityResult resets it to 0 when
     * another file is loaded.
     */
    float canvasWidth;
    float canvasHeight;
    /**
     * Touch clamp box in raw screen coordinates, filled by updateEdgeLimits and applied in
     * dispatchTouchEvent.
     */
    private float minX;
    private float maxX;
    private float minY;
    private float maxY;
    /**
     * When non-null it receives the back key before any screen or panel in onKeyUp, and
     * onPrepareOptionsMenu refuses to show the menu.
     */
    DismissableLayout keyHandler;
    ViewGroup overlayView;
    /**
     * Left position computed by showPopup; endOverlay and onAnimationEnd reset it to 0 when a
     * screen closes.
     */
    int overlayX;
    long lastFrameTime;
    float extraOffset;
    /**
     * Starts true and is cleared the first time the extension query in showToolPanel finds
     * nothing, so later panels skip that query.
     */
    boolean hasExtensions;
    /**
     * Held while the resolution dialog is open; onSizeChosen clears it.
     */
    ResolutionDialog dialogController;
    boolean destroyed;
    /**
     * Created on demand by queueStickerLookups; cancelPendingWork and onActivityResult cancel its
     * work.
     */
    ImagePool imagePool;
    Handler handler;
    /**
     * -1 lets touches and keys through; 0 blocks them while an animation runs; 4, the value while
     * an image loads, admits only key events whose code is also 4 (KEYCODE_BACK).
     */
    public int touchState = 4;
    /**
     * The dialog on screen, if any; showDialog and dismissDialog keep at most one here.
     */
    Dialog currentDialog;
    /**
     * Element list taken from FrameManager.getObjects() when a session loads; null until then and
     * after another file replaces the image.
     */
    ArrayList objects;
    /**
     * Set when handleIntent restores a creation origin and cleared when the options menu closes;
     * while true, the add actions of onOptionsItemSelected keep downX and downY instead of picking
     * a free spot.
     */
    boolean optionsMenuOpen = false;
    /**
     * Whether edit, reorder and shape actions from context menus are accepted; cleared while an
     * editor screen or panel opens and set again when it closes.
     */
    boolean menuEnabled = false;

    /**
     * Starts with no animation, no remembered key, no context target and no accepted menu group;
     * extension apps are looked up on the first effects panel.
     */
    public Editor() {
        animationState = 0;
        pendingKeyCode = -1;
        contextMenuTarget = -1;
        pendingMenuGroup = 0;
        shareItemClickListener = new ShareItemClickListener(this);
        hasExtensions = true;
        destroyed = false;
        handler = new EditorHandler(this);
    }

    /**
     * Splits the canvas into rows × columns cells, subtracts from each cell's area the part
     * covered by the bounds of every object that is not an ImageElement, and returns the row-major
     * index of the cell with the most area left, or 0 with no objects. Example: 300×300 canvas,
     * 3×3 grid, one bubble from (50,50) to (150,150): cells 0, 1, 3 and 4 each lose 50×50 = 2500
     * of 10000, and the result is 8, since no middle cell is strictly freer.
     */
    private int findLeastCoveredCell(int rows, int columns) {
        ArrayList items = objects;
        int count = items.size();

        if (count == 0) return 0;

        int cellCount = rows * columns;
        int[] coverage = new int[cellCount];

        // Integer cell sizes; pixels beyond the last whole cell in each direction fall outside
        // every cell.
        int cellWidth = (int) canvasWidth / columns;
        int cellHeight = (int) canvasHeight / rows;
        int fullArea = cellWidth * cellHeight;

        for (int index = 0; index < cellCount; index++) {
            coverage[index] = fullArea;
        }

        RectF bounds = new RectF();

        for (int index = 0; index < count; index++) {
            Element element = (Element) items.get(index);

            // Image stickers do not count as covering, so new text may land on them.
            if (element instanceof ImageElement) continue;

            // For a bubble, x and y are used as its width and height around its center, so its box
            // is built from those instead of getBounds.
            if (element instanceof TextBubble) {
                bounds.left = ((TextBubble) element).centerX - 0.5F * element.x;
                bounds.top = ((TextBubble) element).centerY - 0.5F * element.y;
                bounds.right = bounds.left + element.x;
                bounds.bottom = bounds.top + element.y;
            } else {
                element.getBounds(bounds);
            }

            int left = (int) bounds.left;
            int top = (int) bounds.top;
            int right = (int) bounds.right;
            int bottom = (int) bounds.bottom;

            // Row and column ranges are half-open: the end rounds up so a box ending inside a cell
            // still reaches it, and both ends are clamped to the grid. Example with 100-pixel
            // cells: top 50 and bottom 150 give rows 0 to 2, that is rows 0 and 1; a negative top
            // divides toward zero and is then clamped to row 0.
            int startRow = top / cellHeight;

            if (startRow < 0) {
                startRow = 0;
            }

            int endRow = (bottom + (cellHeight - 1)) / cellHeight;

            if (endRow > rows) {
                endRow = rows;
            }

            int startCol = left / cellWidth;

            if (startCol < 0) {
                startCol = 0;
            }

            int endCol = (right + (cellWidth - 1)) / cellWidth;

            if (endCol > columns) {
                endCol = columns;
            }

            // Edges of the current row, advanced by one cell height per row.
            int rowBottom = (startRow * cellHeight) + cellHeight;
            int rowTop = rowBottom - cellHeight;

            for (int row = startRow; row < endRow; row++) {
                int colRight = (startCol * cellWidth) + cellWidth;
                // Edges of the current column, restarted at startCol for every row.
                int colLeft = colRight - cellWidth;

                for (int col = startCol; col < endCol; col++) {
                    int effectiveLeft;
                    int effectiveRight;
                    int effectiveTop;
                    int effectiveBottom;

                    // Only the overlap of the box with this cell is subtracted; a box that only
                    // touches a cell edge is skipped.
                    if (left < colRight && right > colLeft
                        && top < rowBottom && bottom > rowTop) {
                        // Clamp all edges to cell bounds
                        effectiveLeft = (left < colLeft) ? colLeft : left;
                        effectiveRight = (right > colRight) ? colRight : right;
                        effectiveTop = (top < rowTop) ? rowTop : top;
                        effectiveBottom = (bottom > rowBottom) ? rowBottom : bottom;

                        // Overlaps from several objects add up, so a cell under stacked objects
                        // can drop below zero.
                        coverage[col + row * columns] -= ((effectiveRight - effectiveLeft)
                            * (effectiveBottom - effectiveTop));
                    }

                    colRight += cellWidth;
                    colLeft += cellWidth;
                }

                rowBottom += cellHeight;
                rowTop += cellHeight;
            }
        }

        // Start from the last cell only if it is freer than the first one
        int best = (coverage[cellCount - 1] > coverage[0]) ? cellCount - 1 : 0;

        // Middle cells win only when strictly freer than the current best, so on ties the first or
        // last cell is kept; the last one is preferred only when strictly freer than the first.
        for (int index = 1; index < cellCount - 1; index++) {
            if (coverage[index] > coverage[best]) {
                best = index;
            }
        }

        return best;
    }

    /**
     * Inserts an empty row under the PictureProvider uri picked by internal, writes the bitmap
     * into it as a JPEG at quality 90 and returns its uri. If opening or writing fails, the row is
     * deleted and null returned; null also comes back when the insert yields no uri. The stream is
     * closed in every case.
     */
    Uri saveBitmapToUri(Bitmap bitmap, boolean internal) {
        Uri uri = null;
        OutputStream stream = null;

        try {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            Uri target = internal
                ? PictureProvider.PICTURES_EXTERNAL_URI
                : PictureProvider.PICTURES_INTERNAL_URI;

            uri = resolver.insert(target, values);

            if (uri != null) {
                try {
                    stream = resolver.openOutputStream(uri);

                    // compress reports failure by returning false; throwing here routes that case
                    // into the same cleanup as a write error.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) {
                        throw new IOException();
                    }
                } catch (Exception ex) {
                    resolver.delete(uri, null, null);
                    uri = null;
                }
            }
        } finally {
            DisplayUtil.closeQuietly(stream);
        }

        return uri;
    }

    /**
     * Shows a toast when storage is unavailable (getFreeSpace returns -1) or, if showFreeSpace is
     * set, when fewer than 6,000,000 bytes are free; otherwise nothing is shown. Example:
     * 5,000,000 free bytes with showFreeSpace true shows the storage_low text.
     */
    public static void showFreeSpaceToast(Context context, boolean showFreeSpace) {
        long freeBytes = DisplayUtil.getFreeSpace();
        String warning = null;

        if (freeBytes == -1L) {
            warning = context.getString(R.string.storage_unavailable);
        } else if (showFreeSpace
            && freeBytes >= 0L
            && freeBytes < 6000000L) {
            warning = context.getString(R.string.storage_low);
        }

        if (warning != null) {
            Toast.makeText(context, warning, 5000).show();
        }
    }

    /**
     * Stores the item id in contextMenuTarget before opening the context menu on view;
     * onContextMenuClosed resets it to -1.
     */
    private void openContextMenuFor(View view, int itemId) {
        contextMenuTarget = itemId;
        super.openContextMenu(view);
    }

    /**
     * Decides what this editor opens and returns false when there is nothing usable, which makes
     * onCreate finish. A session id from saved state, or the path of a file uri sent with the OPEN
     * action, restores a .pxy session directly. Otherwise the image uri from ACTION_SEND's stream
     * extra or the intent data is measured, a resolution dialog is shown and a ShowTask is started
     * with the stream. editorView must exist already, since restored selection is written into it.
     */
    private boolean handleIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Uri imageUri = null;
        String action = null;
        String savedSessionId = null;

        if (savedInstanceState != null) {
            savedSessionId = savedInstanceState.getString("PicSay:sessionId");
        }

        if (savedSessionId == null) {
            action = intent.getAction();

            // A shared stream may arrive as a Uri or as its string form; anything else is ignored
            // and the intent data is used instead.
            if (Intent.ACTION_SEND.equals(action)) {
                Bundle extras = intent.getExtras();
                Object rawStream = (extras != null) ? extras.get(Intent.EXTRA_STREAM) : null;

                if (rawStream != null) {
                    if (rawStream instanceof Uri) {
                        imageUri = (Uri) rawStream;
                    } else if (rawStream instanceof String) {
                        imageUri = Uri.parse((String) rawStream);
                    }
                }
            }

            if (imageUri == null) {
                imageUri = intent.getData();
            } else {
                // Writing the sent uri back as the intent data lets later getIntent().getData()
                // calls see the same image.
                intent.setData(imageUri);
            }

            if (imageUri == null) {
                return false;
            }

            // Only the custom OPEN action with a file uri turns the path into a session id, and it
            // is restored only if it also has the .pxy extension checked below.
            if ("ixrerel.intent.action.OPEN".equals(action)
                && "file".equalsIgnoreCase(imageUri.getScheme())) {
                savedSessionId = imageUri.getPath();
            }
        }

        if (savedSessionId != null && "pxy".equalsIgnoreCase(
            DisplayUtil.getExtension(savedSessionId))) {
            // Try restoring a saved editing session
            if (!FrameManager.loadSession(savedSessionId, true)) {
                return false;
            }

            sessionId = FrameManager.getSessionId();
            objects = FrameManager.getObjects();
            // Input and menus are enabled at once because the session already holds its objects.
            touchState = -1;
            menuEnabled = true;

            // Restore saved selection/position state
            if (savedInstanceState != null) {
                PhotoEditorView editorView = this.editorView;
                float[] createOrigin = savedInstanceState.getFloatArray("createOrigin");

                // A saved creation origin restores downX and downY and sets optionsMenuOpen so the
                // next add action reuses them instead of choosing a free cell.
                if (createOrigin != null) {
                    editorView.editor.optionsMenuOpen = true;
                    editorView.downX = createOrigin[0];
                    editorView.downY = createOrigin[1];
                }

                editorView.currentItem = null;
                // -1 means no selection; any other index is looked up in the restored object list.
                editorView.currentIndex = savedInstanceState.getInt("selectedObject", -1);

                if (editorView.currentIndex >= 0) {
                    editorView.currentItem = (Element) editorView.editor.objects
                        .get(editorView.currentIndex);
                }
            }

            // Each successful open, session or image, adds one to pref_count.
            saveSessionCount();
            return true;
        }

        // Load image for editing
        FrameManager.setLoading(true);

        ContentResolver resolver = getContentResolver();
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.uri = imageUri;

        // ARGB_8888 without dither; the same options object travels in imageInfo to the later full
        // decode, so only inJustDecodeBounds is switched off before that.
        BitmapFactory.Options options = new BitmapFactory.Options();
        imageInfo.options = options;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;

        InputStream inputStream = null;

        try {
            inputStream = resolver.openInputStream(imageUri);

            BufferedInput buffered = new BufferedInput(inputStream);
            inputStream = buffered;

            // The first pass reads only the dimensions. The stream is marked with a 64 KB limit so
            // it can be rewound for the full decode; if reading the header goes past the mark,
            // reset fails and the uri is opened again instead.
            options.inJustDecodeBounds = true;
            options.inTempStorage = new byte[8192];
            buffered.mark(64 * 1024);
            BitmapFactory.decodeStream(buffered, null, options);

            boolean needReopen;

            try {
                buffered.reset();
                needReopen = false;
            } catch (IOException ex) {
                needReopen = true;
            }

            if (needReopen) {
                try {
                    buffered.close();
                } catch (IOException ex) {
                    // Ignore
                }

                inputStream = resolver.openInputStream(imageUri);
            }
        } catch (Throwable ex) {
            // Keep the last stream that could be obtained
        }

        // A width or height of 0 or less means the bounds pass found no image, or the stream could
        // not be opened, so the stream is closed and the open fails.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // Ignore
                }
            }

            return false;
        }

        // Only ACTION_EDIT sets editMode 1, which makes confirmExit ask before leaving with
        // changes.
        if (Intent.ACTION_EDIT.equals(action)) {
            editMode = 1;
        }

        options.inJustDecodeBounds = false;
        pendingTask = null;

        // Until loading completes, touchState 4 lets only the back key through and the image size
        // is unknown (-1).
        touchState = 4;
        imageWidth = -1;
        imageHeight = -1;

        ResolutionDialog resolutionDialog = new ResolutionDialog(this);
        AlertDialog dialog = resolutionDialog.chooseResolution(imageInfo, false, this, inputStream);

        // currentDialog holds the resolution dialog so dismissDialog can close it; onSizeChosen
        // clears it again.
        currentDialog = dialog;

        if (dialog != null) {
            dialogController = resolutionDialog;
            // pendingTask was cleared above, so while this task is pending onSizeChosen does not
            // start a second one.
            pendingTask = new ShowTask(this, inputStream, imageInfo).execute();
        }

        return true;
    }

    /**
     * Opens the effects list either for the whole picture (title effects_title: all rows,
     * extension apps and, with a selection, a header for the selected item) or for the selected
     * item (item_effects_title: special rows only). On large screens it is a popup under the
     * action bar with no slide; otherwise it is inflated into the editor view and slides in by
     * slideOffset widths through slideOverlay.
     */
    private void showToolPanel(int slideOffset, int title) {
        boolean addStarted = (title == R.string.effects_title);
        int[] effectIds;

        switch (title) {
            case R.string.item_effects_title:
                effectIds = EffectRegistry.SPECIAL_ROWS;
                break;
            default:
                effectIds = EffectRegistry.ALL_ROWS;
                break;
        }

        LayoutInflater inflater = getLayoutInflater();
        PhotoEditorView view = editorView;
        int offset;

        if (DeviceCompat.isLargeScreen()) {
            int xpos;

            if (addStarted) {
                // The whole-picture panel hangs under the bar's effects button, item 104; the item
                // panel is centered on the bar.
                xpos = view.actionBar.getItemX(104);
            } else {
                xpos = view.actionBar.getWidth() / 2;
            }

            int ypos = view.actionBar.getBottom() - 2;
            // -530 asks showPopup for 530 density-independent pixels of height.
            showPopup((ViewGroup)
                inflater.inflate(R.layout.tool_panel, null), xpos, ypos, -530);
            offset = 0;
        } else {
            inflater.inflate(R.layout.tool_panel, view);
            offset = slideOffset;
        }

        overlayView = (ViewGroup) findViewById(R.id.overlay);
        ListView list = (ListView) overlayView.findViewById(R.id.control_list);
        list.setBackgroundColor(list.getCacheColorHint());
        list.setAnimationCacheEnabled(false);
        list.setScrollingCacheEnabled(false);

        Bitmap iconBitmap = null;

        // A 42 dp preview of the selected item is drawn when something is selected and the panel
        // concerns it; if drawing fails, whatever bitmap exists, possibly null, is kept.
        if ((view.currentIndex >= 0) && (addStarted || (effectIds == EffectRegistry.SPECIAL_ROWS))) {
            try {
                int iconSize = Math.round(42F * DisplayUtil.getDensity(this));
                iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_4444);

                Canvas canvas = new Canvas(iconBitmap);
                view.currentItem.drawPreview(canvas, this);
            } catch (Throwable ex) {
                // Keep whatever bitmap could be created
            }
        }

        if (addStarted) {
            ViewGroup overlay = overlayView;
            DisplayUtil.getDensity(this);

            // Extension apps are found by an ACTION_EDIT query for type image/picsay with the
            // com.ixrerel.extension. prefix; an empty result turns the query off for the rest of
            // this editor's life.
            if (hasExtensions) {
                AppListAdapter adapter = new ColoredTextItemView(this);
                Intent queryIntent = new Intent();
                queryIntent.setType("image/picsay");
                queryIntent.setAction(Intent.ACTION_EDIT);
                adapter.queryIntents(null, "com.ixrerel.extension.", queryIntent, 1, -1);

                Intent launchIntent = new Intent();
                hasExtensions = (adapter.getCount() > 0);

                if (hasExtensions) {
                    LayoutInflater extensionInflater = getLayoutInflater();
                    ListView extensionList = (ListView) overlay.findViewById(R.id.extension_list);
                    extensionList.setCacheColorHint(-14408668);
                    extensionList.setBackgroundColor(extensionList.getCacheColorHint());
                    extensionList.setVerticalFadingEdgeEnabled(false);
                    extensionList.setAnimationCacheEnabled(false);
                    extensionList.setScrollingCacheEnabled(false);
                    extensionList.setOnItemClickListener(
                        new ShowExtensionsClickListener(this, adapter, queryIntent, launchIntent));
                    extensionList.setVisibility(View.VISIBLE);

                    View infoView = extensionInflater.inflate(R.layout.extension_header, extensionList, false);
                    TextView headerTitle = (TextView) infoView.findViewById(R.id.title);
                    headerTitle.setText(R.string.extensions_title);
                    headerTitle.setTextColor(Color.WHITE);

                    ImageView headerImage = (ImageView) infoView.findViewById(R.id.iconbox);
                    headerImage.setImageResource(R.drawable.ic_extensions);
                    headerImage.setVisibility(View.VISIBLE);
                    extensionList.addHeaderView(infoView, null, true);
                    extensionList.setAdapter(null);
                }
            }
        }

        // The header row must be added before setAdapter below, as older ListView versions
        // require.
        if (addStarted && (view.currentIndex >= 0)) {
            View preview = inflater.inflate(R.layout.effect_list_item, list, false);
            TextView previewTitle = (TextView) preview.findViewById(R.id.title);
            previewTitle.setText(R.string.effects_selected_item);

            ImageView previewIcon = (ImageView) preview.findViewById(R.id.iconbox);
            previewIcon.setScaleType(ImageView.ScaleType.CENTER);

            if (iconBitmap != null) {
                previewIcon.setImageBitmap(iconBitmap);
            }

            list.addHeaderView(preview, null, true);
        }

        list.setAdapter(new EffectListAdapter(editorView, effectIds));
        list.setOnItemClickListener(new FilterItemClickListener(this, iconBitmap, addStarted));
        list.requestFocus();

        View confirmButton = findViewById(R.id.button_ok);

        if (confirmButton != null) {
            confirmButton.setOnClickListener(new ClosePanelClickListener(this));
        }

        View closeButton = findViewById(R.id.button_close);

        if (closeButton != null) {
            closeButton.setOnClickListener(new HidePanelClickListener(this));
        }

        TextView titleView = (TextView) findViewById(R.id.button_back);
        titleView.setText(title);

        // prepareAllSlots runs only for the whole-picture panel.
        if (addStarted) {
            view.prepareAllSlots();
        }

        // On large screens offset is 0, so no slide animation runs.
        slideOverlay(offset);
    }

    /**
     * Closes the current editor screen without an animation, as used on large screens. When
     * confirm is set and a target exists, modes 2, 4 and 6 add it as a new element and modes 3, 5
     * and 7 refresh the edited one in place; modes 6 and 7 then look up sticker images.
     * onAnimationEnd runs the same steps after a pull-in on small screens.
     */
    private void endOverlay(int mode, boolean confirm) {
        // Input is re-enabled here because no animation will end to do it.
        touchState = -1;
        PhotoEditorView editorView = this.editorView;

        if (confirm) {
            Element target = editorView.transitionTarget;

            if (target != null) {
                this.editorView.dragItem = target;

                if ((mode != 2) && (mode != 4) && (mode != 6)) {
                    if ((mode == 3) || (mode == 5) || (mode == 7)) {
                        editorView.refreshItem(editorView.currentIndex);
                    }
                } else {
                    editorView.addItem(target);
                }
            }
        }

        // Snapshots are trimmed whether or not anything was committed.
        FrameManager.keepNewestSnapshots(0);

        if ((mode == 6) || (mode == 7)) {
            queueStickerLookups();
        }

        editorView.transitionSlot = -1;
        editorView.transitionTarget = null;
        editorView.selectionShown = true;
        editorView.invalidate();
        editorView.removeView(overlayView);

        overlayView = null;
        overlayX = 0;
        currentMode = null;
        menuEnabled = true;
    }

    /**
     * Opens the speech bubble editor: mode 2 creates a bubble from the remembered defaults, mode 3
     * edits a copy of the selected bubble. The screen always works on a fresh TextBubble, so the
     * selected one changes only when onItemAction case 3 commits. When animated, a push-in from
     * the selection or a zoom from the touch point runs and onAnimationEnd shows the content;
     * otherwise the content is shown at once.
     */
    private void showTextEditor(int mode, boolean animated) {
        boolean animating = animated;
        PhotoEditorView view = editorView;
        view.hideControlPanel(true);
        menuEnabled = false;

        TextEditScreen textEdit = new TextEditScreen(this, mode);
        boolean largeScreen = DeviceCompat.isLargeScreen();

        if (largeScreen) {
            textEdit.setOffset(view.actionBar.getItemX(101), view.actionBar.getBottom());
            animating = false;
        }

        currentMode = textEdit;

        // Defaults for the first new bubble of this editor: shape 0, the reset style and size 16.
        if (defaultTextStyle == null) {
            defaultTextStyle = new DrawStyle();
            defaultTextStyle.reset();
            defaultShapeType = 0;
            defaultTextSize = 16F;
        }

        boolean editExisting = textEdit.isEditingExisting();

        TextBubble newBubble = new TextBubble();

        if (editExisting) {
            TextBubble source = (TextBubble) view.currentItem;
            newBubble.setShapeType(source.getShapeType());

            DrawStyle tempStyle = new DrawStyle();
            source.exportStyle(tempStyle);
            newBubble.applyStyle(tempStyle);

            newBubble.setFontSize(source.getFontSize());
            newBubble.text = source.text;

            // The copy takes over the shared width cache if the original held it.
            if (source == TextBubble.widthCacheOwner) {
                TextBubble.widthCacheOwner = newBubble;
            }
        } else {
            newBubble.setShapeType(defaultShapeType);
            newBubble.applyStyle(defaultTextStyle);
            newBubble.setFontSize(defaultTextSize);
            newBubble.text = getString(R.string.default_bubble_text);
        }

        textEdit.bubble = newBubble;
        textEdit.initViews(null);
        textEdit.onPause();

        overlayView = (ViewGroup) findViewById(R.id.overlay);
        if (editExisting) {
            if (animating) {
                view.redrawCurrent();
                view.relayout();
                textEdit.applyTextPosition();

                // Flags 65536 (bit 0x10000) make onAnimationEnd show the content and, for mode 3,
                // call restoreTextPosition.
                setAnimationState(null, 65536);

                view.startPushIn(editorView.currentItem, newBubble, textEdit.picView.scale);
                return;
            }

            // Non-animated edit: the selection is marked as the transition target so the commit
            // refreshes it.
            view.transitionTarget = view.currentItem;
        } else if (animating) {
            // New bubble with animation: the screen zooms in from downX and downY through
            // playExitAnimation.
            view.prepareLastSlot();
            playExitAnimation();
            return;
        }

        setDrawContent(largeScreen);
    }

    /**
     * Same flow as showTextEditor for text stickers: mode 4 starts from defaultStickerStyle and
     * defaultFontSize (30 on first use), mode 5 copies the selected sticker's style, size and text
     * into a new TextSticker given to the screen. An animated edit pushes in, and onAnimationEnd
     * calls revertPlacement for mode 5.
     */
    private void showTextStickerEditor(int mode, boolean animated) {
        boolean animating = animated;
        PhotoEditorView view = editorView;
        view.hideControlPanel(true);
        menuEnabled = false;

        TextEditor editor = new TextEditor(this, mode);
        boolean inPlace = DeviceCompat.isLargeScreen();

        if (inPlace) {
            editor.setOffset(view.actionBar.getItemX(102), view.actionBar.getBottom());
            animating = false;
        }

        currentMode = editor;

        if (defaultStickerStyle == null) {
            defaultStickerStyle = new DrawStyle();
            defaultStickerStyle.reset();
            defaultFontSize = 30F;
        }

        boolean isEditing = editor.isEditingExisting();
        TextSticker sticker = new TextSticker();

        if (isEditing) {
            TextSticker source = (TextSticker) view.currentItem;
            DrawStyle tempStyle = new DrawStyle();
            source.saveStyle(tempStyle);
            sticker.applyStyle(tempStyle);
            // The size comes from the fill paint so the copy matches what is drawn.
            sticker.setTextSize(source.fillPaint.getTextSize());
            sticker.text = source.text;
        } else {
            sticker.applyStyle(defaultStickerStyle);
            sticker.setTextSize(defaultFontSize);
            sticker.text = getString(R.string.default_sticker_text);
        }

        editor.model = sticker;
        editor.initViews(null);
        editor.onPause();

        overlayView = (ViewGroup) findViewById(R.id.overlay);
        if (isEditing) {
            if (animating) {
                view.redrawCurrent();
                view.relayout();
                editor.commitPlacement();

                setAnimationState(null, 65536);

                view.startPushIn(editorView.currentItem, sticker, editor.picView.scale);
                return;
            }

            view.transitionTarget = view.currentItem;
        } else if (animating) {
            view.prepareLastSlot();
            playExitAnimation();
            return;
        }

        setDrawContent(inPlace);
    }

    /**
     * Opens the image sticker chooser for a new sticker (mode 6) or to replace the selected one
     * (mode 7). Unlike the text editors it builds no element itself: an animated edit zooms in
     * from the selected shape's center, and a non-animated edit marks the selection as the
     * transition target for the later commit.
     */
    private void showStickerChooser(int mode, boolean animated) {
        boolean animating = animated;
        PhotoEditorView view = editorView;
        view.hideControlPanel(true);
        menuEnabled = false;

        SampleChooserScreen sampleChooser = new SampleChooserScreen(this, mode);
        boolean inPlace = DeviceCompat.isLargeScreen();

        if (inPlace) {
            sampleChooser.setOffset(view.actionBar.getItemX(103), view.actionBar.getBottom());
            animating = false;
        }

        currentMode = sampleChooser;

        boolean isEditing = sampleChooser.isEditingExisting();

        sampleChooser.initViews(null);
        sampleChooser.onPause();

        overlayView = (ViewGroup) findViewById(R.id.overlay);
        if (isEditing) {
            if (animating) {
                view.redrawCurrent();

                // The zoom pivots on the sticker's center, stored as the touch point that
                // playExitAnimation reads.
                float[] center = ((RotatableShape) view.currentItem).getCenter();
                view.downX = center[0];
                view.downY = center[1];

                playExitAnimation();
                return;
            }

            // On large screens the selection is redrawn before the in-place popup shows.
            if (inPlace) {
                view.redrawCurrent();
            }

            view.transitionTarget = view.currentItem;
            setDrawContent(inPlace);
            return;
        }

        if (animating) {
            view.prepareLastSlot();
            playExitAnimation();
            return;
        }

        setDrawContent(inPlace);
    }

    /**
     * Drops process-wide state left by an earlier editor. It cancels a running background task and
     * clears the static font manager and style caches, so they are rebuilt when next needed.
     */
    private static void releaseResources() {
        BackgroundTask task = pendingTask;
        pendingTask = null;

        // Only a task still running is cancelled; a task in any other status is just forgotten.
        if (task != null && task.getStatus() == TaskStatus.RUNNING) {
            task.cancel();
        }

        FrameManager.setLoading(false);
        Element.sFontManager = null;
        TextEditScreen.styles = null;
        TextEditor.styles = null;
    }

    /**
     * Hides the keyboard and dismisses currentDialog. The dismiss listener is removed first, so
     * the old dialog's onDismiss cannot later clear currentDialog after showDialog has stored a
     * new one there. Synchronized on the activity.
     */
    private void dismissDialog() {
        synchronized (this) {
            hideKeyboard();

            if (currentDialog != null) {
                currentDialog.setOnDismissListener(null);
                currentDialog.dismiss();
                currentDialog = null;
            }
        }
    }

    /**
     * False only when this editor has a session id and FrameManager now reports a different one;
     * an editor without an id always counts as valid. onResume finishes and onActivityResult
     * ignores results when it is false.
     */
    private boolean isSessionValid() {
        if (sessionId != null) {
            String currentId = FrameManager.getSessionId();

            if (!sessionId.equals(currentId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Marks the editor destroyed and detaches and clears the image pool. The pool's two message
     * codes are removed from the handler only if the pool still posts to this editor's handler,
     * and then the pool's handler is cleared.
     */
    private void cancelPendingWork() {
        ImagePool loader;

        destroyed = true;
        loader = imagePool;

        if (loader != null) {
            imagePool = null;
            loader.cancelAndClear();

            Handler h = handler;

            if (loader.handler == h) {
                h.removeMessages(57843);
                h.removeMessages(57844);
                loader.handler = null;
            }
        }
    }

    /**
     * Zooms the whole editor view from 10% to full size around the touch point, or fades it in on
     * large screens, over 350 ms. downX and downY are turned into view coordinates by dividing by
     * displayRatio and adding the pan; example: downX 200, ratio 2, panX 10 gives pivot x 110.
     * Flags 65539 (bit 0x10000, kind 3) make onAnimationEnd show the content.
     */
    private void playExitAnimation() {
        PhotoEditorView view = editorView;
        float pivotX = (view.downX / view.displayRatio) + view.panX;
        float pivotY = (view.downY / view.displayRatio) + view.panY;
        Animation exitAnimation;

        if (DeviceCompat.isLargeScreen()) {
            exitAnimation = new AlphaAnimation(0.1F, 1F);
        } else {
            exitAnimation = new ScaleAnimation(0.1F, 1F, 0.1F, 1F, pivotX, pivotY);
        }

        exitAnimation.setDuration(350L);

        setAnimationState(null, 65539);
        startAnimation(exitAnimation);
    }

    /**
     * Returns false, so no custom thumbnail is drawn.
     */
    public boolean onCreateThumbnail(Bitmap outThumbnail, Canvas canvas) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys reach the activity only while touchState is -1, or while it is 4 and the key code
        // is also 4 (KEYCODE_BACK), so back works while an image loads; every other key is
        // swallowed.
        int currentTouchState = touchState;

        if ((currentTouchState == -1)
            || ((currentTouchState == 4) && (currentTouchState == event.getKeyCode()))) {
            return super.dispatchKeyEvent(event);
        }

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While input is enabled, a touch outside the edge box is moved back onto its border
        // before dispatch. Example: minX 24 and raw x 10 shift the event 14 pixels right. During
        // animations or loading every touch is swallowed.
        if (touchState == -1) {
            float rawX = event.getRawX();
            float adjustedX;

            if (rawX < minX) {
                adjustedX = minX;
            } else if (rawX > maxX) {
                adjustedX = maxX;
            } else {
                adjustedX = rawX;
            }

            float offsetX = adjustedX - rawX;
            float rawY = event.getRawY();
            float adjustedY;

            if (rawY > maxY) {
                adjustedY = maxY;
            } else if (rawY < minY) {
                adjustedY = minY;
            } else {
                adjustedY = rawY;
            }

            float offsetY = adjustedY - rawY;

            if ((offsetX != 0.0F) || (offsetY != 0.0F)) {
                event.offsetLocation(offsetX, offsetY);
            }

            boolean handled = super.dispatchTouchEvent(event);

            // While a control panel shows and is not being dragged, message 7 is scheduled 5 s
            // after each lift and cancelled on each press, so it fires only after 5 s without
            // touches.
            if (editorView.controlPanel != null && !editorView.panelDragging) {
                int action = event.getAction();

                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    handler.sendEmptyMessageDelayed(7, 5000L);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    handler.removeMessages(7);
                }
            }

            return handled;
        }

        return true;
    }

    /**
     * Counts opened images in pref_count and turns pref_showrecent on; commit writes
     * synchronously.
     */
    final void saveSessionCount() {
        // Increment session count
        int count = prefs.getInt("pref_count", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_count", count + 1);
        editor.putBoolean("pref_showrecent", true);
        editor.commit();
    }

    /**
     * Runs once loading ends. Status 0 adopts the loaded session and objects, enables input and
     * menus and forces a size pass on the view; on first run it starts the intent from
     * MainApp.createEulaIntent with request 100, which onActivityResult hands back to MainApp. Any
     * other status finishes the activity. The free-space toast is shown either way.
     */
    final void finishSession(int status) {
        editorView.clearMessage();

        if (status == 0) {
            // Load session state
            sessionId = FrameManager.getSessionId();
            objects = FrameManager.getObjects();
            touchState = -1;
            menuEnabled = true;

            PhotoEditorView view = editorView;
            int width = view.getWidth();
            int height = view.getHeight();
            // Passing the same old and new size makes the view recompute its layout for the new
            // image without a real resize.
            view.onSizeChanged(width, height, width, height);
            view.invalidate();

            saveSessionCount();

            if (MainApp.firstRun) {
                Intent eulaIntent = MainApp.createEulaIntent(this);

                if (eulaIntent != null) {
                    startActivityForResult(eulaIntent, 100);
                }
            }
        } else {
            finish();
        }

        showFreeSpaceToast(getApplicationContext(), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 goes to MainApp. Other requests are handled only with RESULT_OK and while
        // this editor's session is still current: 1 inserts text returned by an extension, 5 opens
        // a returned image file, 4 applies a chosen font.
        int action = requestCode;

        if (action == 100) {
            MainApp.handleActivityResult(this, action, resultCode);
        } else {
            if (resultCode == RESULT_OK && isSessionValid()) {
                switch (action) {
                    case 1:
                        if (data == null || overlayView == null) {
                            return;
                        }

                        // Text stickers and bubbles use different ids for their text field.
                        EditText textInput = (EditText) overlayView.findViewById(currentMode instanceof TextEditor ? R.id.text_field : R.id.textEdit);

                        if (textInput == null) {
                            return;
                        }

                        String extensionText = data.getStringExtra(Intent.EXTRA_TEXT);
                        Editable content = textInput.getText();
                        int start = textInput.getSelectionStart();
                        int end = textInput.getSelectionEnd();

                        // A selection made backwards has start after end; swapping keeps replace
                        // in order.
                        if (end < start) {
                            int temp = start;
                            start = end;
                            end = temp;
                        }

                        // A space is added when the new text would touch a preceding non-space
                        // character. Example: field "Hello" with the cursor at the end and
                        // returned "world" becomes "Hello world"; with a selection, the selected
                        // part is replaced.
                        if (start > 0
                            && !Character.isWhitespace(content.charAt(start - 1))) {
                            extensionText = " " + extensionText;
                        }

                        content.replace(start, end, extensionText);
                        break;

                    case 5:
                        if (data != null) {
                            Uri imageUri = data.getData();

                            // Only file uris that point to an existing file are accepted.
                            if (imageUri == null || !"file".equals(imageUri.getScheme())) {
                                return;
                            }

                            File imageFile = new File(imageUri.getPath());

                            if (!imageFile.exists()) {
                                return;
                            }

                            // The file is loaded into FrameManager and any open panel closed
                            // before the result decides what follows.
                            FrameManager.setFlags(FrameManager.FLAG_IMAGE | FrameManager.FLAG_MODIFIED);
                            FrameManager.loadFile(false, imageFile);
                            closePanel(0, true);

                            // A read-only result resets and re-lays out the view only when it
                            // already has a size, sets the session flag and returns without the
                            // teardown below.
                            if (FrameManager.isReadOnly()) {
                                PhotoEditorView view = editorView;
                                int width = view.getWidth();
                                int height = view.getHeight();

                                if (width > 0 && height > 0) {
                                    view.resetState();
                                    view.onSizeChanged(width, height, width, height);
                                    view.invalidate();
                                }

                                FrameManager.setFlags(FrameManager.FLAG_SESSION);
                                return;
                            }

                            // Otherwise everything tied to the old image is torn down in order:
                            // pool work and its messages, overlay, open screen, panel or effect
                            // operation, then all size and object state, with input blocked by
                            // touchState 0. confirmExit(false) then finishes the activity without
                            // asking.
                            if (imagePool != null) {
                                imagePool.cancelAndClear();
                                handler.removeMessages(57843);
                                handler.removeMessages(57844);
                            }

                            if (keyHandler != null) {
                                editorView.hideOverlay(false);
                            }

                            if (currentMode != null) {
                                currentMode.dismiss();
                                currentMode = null;
                            }

                            if (overlayView != null) {
                                closePanel(0, true);
                            } else if (editorView.operation != null) {
                                editorView.finishOperation(false, true);
                            }

                            sessionId = null;
                            imageWidth = 0;
                            imageHeight = 0;
                            canvasWidth = 0F;
                            canvasHeight = 0F;
                            objects = null;
                            touchState = 0;
                            menuEnabled = false;

                            editorView.resetState();
                            confirmExit(false);
                            return;
                        }

                        break;

                    case 4:
                        // The font key is built from the returned Uri. Nothing happens when the
                        // open screen cannot take a selection or no font manager exists.
                        if (data != null && currentMode instanceof OnSelectListener
                            && Element.sFontManager != null) {
                            Uri fontUri = data.getData();
                            ((OnSelectListener) currentMode).onSelect(null,
                                Element.sFontManager.getContentFontKey(fontUri.toString()));
                        }

                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * Fills the open panel's sub list with extension apps and switches the panel to it through
     * setOverlayVisible; clicks go to ShareIntentClickListener with both intents. Does nothing
     * when no panel is open.
     */
    final void setupExtensionList(AppListAdapter adapter, Intent searchIntent, Intent intent) {
        if (overlayView == null) return;

        ListView list = (ListView) overlayView.findViewById(R.id.search_results);
        list.setCacheColorHint(Color.WHITE);
        list.setDivider(getResources().getDrawable(R.drawable.list_divider));
        list.setDividerHeight(1);
        list.setBackgroundColor(list.getCacheColorHint());
        list.setVerticalFadingEdgeEnabled(false);
        list.setAnimationCacheEnabled(false);
        list.setScrollingCacheEnabled(false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ShareIntentClickListener(this, intent, searchIntent));

        TextView panelTitle = (TextView) overlayView.findViewById(R.id.control_title);
        panelTitle.setText(R.string.extensions_title);
        setOverlayVisible(true);
    }

    /**
     * Looks up InputMethodManager.hideSoftInputFromWindow by reflection and calls it with the
     * editor view's window token and flag 0; any failure, including a missing class or method, is
     * ignored.
     */
    public final void hideKeyboard() {
        Object obj = getSystemService(Context.INPUT_METHOD_SERVICE);

        if (obj != null) {
            try {
                Class clazz = Class.forName(
                    "android.view.inputmethod.InputMethodManager");
                Method method = clazz.getMethod("hideSoftInputFromWindow",
                    IBinder.class, Integer.TYPE);

                Object[] args = new Object[] {
                    editorView.getWindowToken(), new Integer(0)
                };

                method.invoke(obj, args);
            } catch (Throwable e) {
                return;
            }
        }
    }

    /**
     * Hides the control panel, disables menu actions and brings in the freshly inflated panel.
     * offset is in panel widths: small screens slide it from offset widths to its place, large
     * screens fade it in, over |offset| × 250 ms, so offset 1 takes 250 ms. Offset 0 shows the
     * content at once on small screens and leaves large screens unchanged.
     */
    final void slideOverlay(int offset) {
        editorView.hideControlPanel(true);
        menuEnabled = false;
        Animation animation;
        boolean largeScreen = DeviceCompat.isLargeScreen();

        if (offset != 0) {
            if (largeScreen) {
                animation = new AlphaAnimation(0.0F, 1.0F);
            } else {
                animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, offset,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F
                );
            }

            animation.setDuration(Math.abs(offset * 250));
            // -1 starts the animation on its first drawn frame.
            animation.setStartTime(-1L);
            // Flags 65536 lead onAnimationEnd into its 0x10000 branch, which shows the content
            // again.
            setAnimationState(animation, 65536);

            overlayView.setAnimation(animation);
            overlayView.invalidate();
        } else {
            if (!largeScreen) {
                setDrawContent(false);
            }
        }
    }

    /**
     * Switches a panel between its tool list and its sub list over 350 ms. With showSubPanel true
     * the close button slides in from the right while fading in, the back button slides off to the
     * left, the title slides half a width in, the tool list slides out left and the sub list
     * slides in from the right; false plays the reverse. Ignored while another animation runs.
     */
    final void animateToolSwitch(View root, boolean showSubPanel) {
        if (animationState != 0) {
            return;
        }

        View toolsButton = root.findViewById(R.id.button_close);
        View backButton = root.findViewById(R.id.button_back);
        TextView titleView = (TextView) root.findViewById(R.id.control_title);
        ViewGroup toolListContainer = (ViewGroup) root
            .findViewById(android.R.id.list);
        ViewGroup listView = (ViewGroup) root
            .findViewById(R.id.search_results);

        // Each animation runs from one of these values to the other, so the same code serves both
        // directions.
        float fadeDirection = showSubPanel ? 1.0F : 0.0F;
        float fadeComplement = 1.0F - fadeDirection;

        TranslateAnimation toolsSwipe = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, fadeDirection,
            TranslateAnimation.RELATIVE_TO_PARENT, fadeComplement,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        AnimationSet toolsAnim = new AnimationSet(true);
        toolsAnim.addAnimation(toolsSwipe);
        toolsAnim.addAnimation(new AlphaAnimation(fadeComplement, fadeDirection));
        toolsAnim.setDuration(350L);
        toolsButton.setAnimation(toolsAnim);

        TranslateAnimation backSwipe = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, -fadeComplement,
            TranslateAnimation.RELATIVE_TO_PARENT, -fadeDirection,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        backSwipe.setDuration(350L);
        backButton.setAnimation(backSwipe);

        TranslateAnimation titleSwipe = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT, fadeDirection * 0.5F,
            TranslateAnimation.RELATIVE_TO_PARENT, fadeComplement * 0.5F,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        AnimationSet titleAnim = new AnimationSet(true);
        titleAnim.addAnimation(titleSwipe);
        titleAnim.addAnimation(new AlphaAnimation(fadeComplement, fadeDirection));
        titleAnim.setDuration(350L);
        titleView.setAnimation(titleAnim);

        toolListContainer.setAnimationCacheEnabled(false);

        TranslateAnimation listSwipeOut = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, -fadeComplement,
            TranslateAnimation.RELATIVE_TO_SELF, -fadeDirection,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        listSwipeOut.setDuration(350L);
        toolListContainer.setAnimation(listSwipeOut);

        listView.setAnimationCacheEnabled(false);

        TranslateAnimation listSwipeIn = new TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, fadeDirection,
            TranslateAnimation.RELATIVE_TO_SELF, fadeComplement,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
        listSwipeIn.setDuration(350L);
        listView.setAnimation(listSwipeIn);

        // Only the incoming list's animation reports to this activity; kind 11 matches no branch
        // in onAnimationEnd, which only clears animationState.
        setAnimationState(listSwipeIn, 11);

        // Final visibilities are set immediately; the animations play on top of them.
        int visibility = showSubPanel
            ? View.VISIBLE : View.INVISIBLE;
        toolsButton.setVisibility(visibility);

        visibility = showSubPanel
            ? View.GONE : View.VISIBLE;
        backButton.setVisibility(visibility);

        visibility = showSubPanel
            ? View.VISIBLE : View.GONE;
        titleView.setVisibility(visibility);

        visibility = showSubPanel
            ? View.VISIBLE : View.GONE;
        listView.setVisibility(visibility);

        visibility = showSubPanel
            ? View.GONE : View.VISIBLE;
        toolListContainer.setVisibility(visibility);
    }

    /**
     * Replaces any current dialog, registers this activity as its dismiss listener so onDismiss
     * clears currentDialog, and shows it.
     */
    public final void showDialog(Dialog dialog) {
        if (currentDialog != null) {
            dismissDialog();
        }

        dialog.setOnDismissListener(this);
        currentDialog = dialog;
        dialog.show();
    }

    /**
     * Writes the rendered picture as a JPEG into the export folder, reports the path in a toast
     * and closes the panel. The loop lets a failure set errorMsg so the next pass shows an error
     * dialog whose OK retries through SaveRetryClickListener. A null name falls back to
     * FrameManager's default name.
     */
    public final void saveImageFile(String imageName, int errorMsg) {
        String fileName = imageName;
        File outputFile;

        while (true) {
            if (fileName == null) {
                fileName = FrameManager.getDefaultName();
            }

            // A positive errorMsg, from the caller or the previous pass, goes straight to the
            // dialog.
            if (errorMsg > 0) {
                AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
                saveDialog.setTitle(R.string.dialog_attention);
                saveDialog.setIcon(android.R.drawable.ic_dialog_alert);
                saveDialog.setMessage(errorMsg);
                saveDialog.setPositiveButton(R.string.ok, new SaveRetryClickListener(this));
                saveDialog.setNegativeButton(R.string.cancel, null);
                showDialog(saveDialog.create());
                return;
            }

            File exportDir = new File(
                FrameManager.getDirectory(),
                FrameManager.getFolderName());

            errorMsg = 0;

            if (!exportDir.isDirectory()) {
                boolean created = exportDir.mkdirs();

                if (created == false) {
                    errorMsg = R.string.save_error_write;
                }
            }

            if (errorMsg == 0) {
                outputFile = new File(exportDir, fileName);

                // A taken name gets a number before the extension, starting at 2: photo.jpg, then
                // photo2.jpg, photo3.jpg and so on; the suffixed name is kept for a retry.
                if (outputFile.exists()) {
                    int attempt = 1;
                    String extension = DisplayUtil.getExtension(fileName);
                    String baseName = DisplayUtil.replaceExtension(fileName, null);

                    do {
                        attempt++;
                        fileName = DisplayUtil.replaceExtension(baseName + attempt, extension);
                        outputFile = new File(exportDir, fileName);
                    } while (outputFile.exists());
                }

                try {
                    // createNewFile reserves the chosen name before the slower write.
                    outputFile.createNewFile();
                } catch (Exception ex) {
                    errorMsg = R.string.save_error_write;
                }
            } else {
                outputFile = null;
            }

            if (errorMsg == 0) {
                FrameManager.setBusy(false);
                // The JPEG goes into a file named image in the same folder and is then renamed
                // over the reserved file, so the final name never holds a half-written picture.
                File tempFile = new File(outputFile.getParent(), "image");

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(tempFile);

                    // Renders at imageWidth × imageHeight; a false result from compress becomes an
                    // exception so the cleanup below runs.
                    if (!FrameManager.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
                            .compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                        throw new IOException();
                    }

                    try {
                        out.close();
                    } catch (IOException ioEx) {
                        // Ignore
                    }

                    out = null;
                    outputFile.delete();
                    tempFile.renameTo(outputFile);
                    // The media scan runs on its own thread.
                    new Thread(new MediaScanHelper(getApplicationContext(),
                        outputFile.getPath())).start();
                    tempFile.delete();
                } catch (Exception ex) {
                    outputFile.delete();

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ioEx) {
                            // Ignore
                        }
                    }

                    tempFile.delete();
                    errorMsg = R.string.save_error_write;
                } catch (Error err) {
                    // Errors, such as running out of memory while rendering, are rethrown after
                    // the stream is closed and the temp file removed.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ioEx) {
                            // Ignore
                        }
                    }

                    tempFile.delete();
                    throw err;
                }
            }

            // A clean pass leaves the loop; any error goes round again to show the dialog.
            if (errorMsg == 0) {
                break;
            }

            // When external storage is not mounted, the unmounted message replaces the write
            // error.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                errorMsg = R.string.save_error_unmounted;
            }
        }

        // save_done_format receives the saved path as its first MessageFormat argument.
        String statusMessage = getResources().getString(R.string.save_done_format);
        String formatted = MessageFormat.format(statusMessage, new Object[] {
                outputFile.getPath() });
        Toast.makeText(this, formatted, 5000).show();

        editorView.prepareAllSlots();
        closePanel(1, true);
    }

    /**
     * Receives an editor screen's result. flags 0 means cancel: snapshots are trimmed and the
     * screen closes, at once on large screens, otherwise by a reverse transition with flags 131077
     * (bit 0x20000) whose end in onAnimationEnd commits nothing, as transitionTarget is cleared.
     * Other flags commit item by itemType, which equals the screen mode: 2 and 3 bubbles, 4 and 5
     * text stickers, 6 and 7 image stickers; even types add, odd types update the selection.
     */
    public final void onItemAction(int itemType, int flags, Object item) {
        boolean largeScreen = DeviceCompat.isLargeScreen();

        if (flags == 0) {
            FrameManager.keepNewestSnapshots(0);

            if (largeScreen) {
                endOverlay(itemType, false);
            } else {
                setAnimationState(null, 131077);

                PhotoEditorView view = editorView;

                // An element that was being edited becomes the drag item again, deselected.
                if (view.transitionTarget != null) {
                    view.dragItem = view.currentItem;
                    view.dragItem.select(-1);
                } else {
                    view.dragItem = null;
                }

                view.transitionTarget = null;
                view.selectionShown = true;

                View target;

                if (DeviceCompat.isLargeScreen()) {
                    target = view.editor.overlayView;
                } else {
                    target = view;
                }

                // The transition bitmap is sized to whichever view is animated.
                int targetWidth = target.getWidth();
                int targetHeight = target.getHeight();

                view.editor.matrixValues[12] = -targetWidth;
                view.editor.matrixValues[13] = 0.0F;

                view.transitionBitmapSlot = FrameManager
                    .allocateSlot(targetWidth, targetHeight);

                view.transitioning = true;
                view.editor.lastFrameTime = -1L;
                view.editor.extraOffset = 0.004F;
                view.invalidate();
            }
        } else {
            // Pull-ins start from the preview's scale when the screen has a picture view,
            // otherwise from the display density.
            float scale = DisplayUtil.getDensity(this);
            PicObjectView preview = (PicObjectView) currentMode.findView(R.id.picture_view);

            if (preview != null) {
                scale = preview.scale;
            }

            PhotoEditorView editorView = this.editorView;

            switch (itemType) {
            case 2: {
                TextBubble bubble = (TextBubble) item;
                // The committed bubble's shape, style and size become the defaults for the next
                // new bubble.
                defaultShapeType = bubble.getShapeType();
                bubble.exportStyle(defaultTextStyle);
                defaultTextSize = bubble.getFontSize();

                TextBubble clone = new TextBubble();
                // The clone is placed at the touch point, bounded by the canvas size minus 10 in
                // each direction.
                clone.placeFrom(editorView.downX, editorView.downY, bubble,
                        canvasWidth - 10.0F, canvasHeight - 10.0F);

                // Flags 131075 (bit 0x20000) make onAnimationEnd add the new element when the
                // pull-in ends.
                setAnimationState(null, 131075);
                editorView.startPullIn(bubble, clone, scale);
                break;
            }

            case 3: {
                TextBubble bubble = (TextBubble) item;
                TextBubble existing = (TextBubble) editorView.currentItem;
                DrawStyle style = new DrawStyle();
                bubble.exportStyle(style);
                // The edited bubble is updated here; the animation or endOverlay afterwards only
                // refreshes it.
                existing.updateContent(bubble.text, bubble.getFontSize(), bubble.getShapeType(), style, true);

                if (largeScreen) {
                    endOverlay(itemType, true);
                } else {
                    setAnimationState(null, 131076);
                    editorView.startPullIn(bubble, existing, scale);
                }

                break;
            }

            case 4: {
                TextSticker ts = (TextSticker) item;
                ts.saveStyle(defaultStickerStyle);
                defaultFontSize = ts.fillPaint.getTextSize();

                TextSticker newTs = new TextSticker();
                newTs.updateText(
                        editorView.downX,
                        editorView.downY,
                        ts.text,
                        defaultFontSize,
                        defaultStickerStyle);
                newTs.keepInBounds(canvasWidth - 10.0F, canvasHeight - 10.0F);
                setAnimationState(null, 131075);
                editorView.startPullIn(ts, newTs, scale);
                break;
            }

            case 5: {
                TextSticker ts = (TextSticker) item;
                TextSticker existing = (TextSticker) editorView.currentItem;
                DrawStyle style = new DrawStyle();
                ts.saveStyle(style);
                existing.updateText(ts.text, ts.fillPaint.getTextSize(), style);

                if (largeScreen) {
                    endOverlay(itemType, true);
                } else {
                    setAnimationState(null, 131076);
                    editorView.startPullIn(ts, existing, scale);
                }

                break;
            }

            case 6: {
                ImageElement clip = (ImageElement) item;
                float biggestSize;
                if (clip.x < clip.y) {
                    biggestSize = clip.y;
                } else {
                    biggestSize = clip.x;
                }

                float canvasMinDim;

                if (canvasWidth < canvasHeight) {
                    canvasMinDim = canvasWidth;
                } else {
                    canvasMinDim = canvasHeight;
                }

                // Scales the sticker so its longer side is half the canvas's shorter side.
                // Example: a 200×100 clip on a 480×800 canvas gives 0.5 × 480 / 200 = 1.2.
                float dropRatio = (0.5F * canvasMinDim) / biggestSize;

                // The drop point stays 10 pixels inside the left, right and bottom edges and 12
                // inside the top.
                float dropX = editorView.downX;
                if (dropX < 10.0F) {
                    dropX = 10.0F;
                } else if (dropX > canvasWidth - 10.0F) {
                    dropX = canvasWidth - 10.0F;
                }

                float dropY = editorView.downY;
                if (dropY < 12.0F) {
                    dropY = 12.0F;
                } else if (dropY > canvasHeight - 10.0F) {
                    dropY = canvasHeight - 10.0F;
                }

                ImageElement stickerImage = new ImageElement();
                stickerImage.copyFrom(clip);
                stickerImage.place(dropX, dropY, dropRatio);
                setAnimationState(null, 131075);
                editorView.startPullIn(clip, stickerImage, 1.0F);

                // pref_stickers counts every new image sticker.
                int stickerCount = prefs.getInt("pref_stickers", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("pref_stickers", stickerCount + 1);
                editor.commit();
                break;
            }

            case 7: {
                ImageElement clip = (ImageElement) item;
                ImageElement existing = (ImageElement) editorView.currentItem;
                existing.scaleTo(clip);

                if (largeScreen) {
                    endOverlay(itemType, true);
                } else {
                    setAnimationState(null, 131075);
                    editorView.startPullIn(clip, existing, 1.0F);
                }

                break;
            }

            default:
                break;
            }
        }
    }

    /**
     * Removes the open panel from the editor view and re-enables menu actions. A non-zero state
     * sets a slide of state panel widths (rightward when positive; a fade-out on large screens)
     * lasting |state| × 250 ms, reported through setAnimationState with kind 11 only when animate
     * is set. State 0 removes the panel with no animation.
     */
    public final void closePanel(int state, boolean animate) {
        menuEnabled = true;

        if (overlayView == null) {
            return;
        }

        if (state != 0) {
            Animation animation;

            if (DeviceCompat.isLargeScreen()) {
                animation = new AlphaAnimation(1.0F, 0.0F);
            } else {
                animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, state,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
                    TranslateAnimation.RELATIVE_TO_SELF, 0.0F);
            }

            animation.setDuration(Math.abs(state * 250));
            animation.setStartTime(-1L);

            if (animate)
                setAnimationState(animation, 11);

            overlayView.setAnimation(animation);
            overlayView.invalidate();
        }

        setDrawContent(true);

        editorView.removeView(overlayView);
        overlayView = null;
    }

    /**
     * Shows targetView in the current screen. Without animation the old default view is hidden,
     * focus goes to the remembered view or to targetView, and targetView becomes the default. With
     * animation a 350 ms 3D turn about the panel center runs, 90 degrees toward the root view and
     * -90 away from it, flat on large screens; flags 1048584 (bit 0x100000, kind 8) make
     * onAnimationStart snapshot the panel and onAnimationEnd post message 4. Ignored while another
     * animation runs.
     */
    public final void switchView(View targetView, boolean animate) {
        if (animationState != 0) {
            return;
        }

        hideKeyboard();

        BaseScreen screen = currentMode;

        if (!animate) {
            View currentView = screen.currentView;
            View viewToLoseFocus;

            // The root view's focused child is remembered so focus can return to it on the way
            // back.
            if (screen.defaultView == screen.rootView) {
                viewToLoseFocus = screen.defaultView.findFocus();
            } else {
                viewToLoseFocus = null;
            }

            screen.currentView = viewToLoseFocus;

            screen.defaultView.setVisibility(View.INVISIBLE);

            targetView.setVisibility(View.VISIBLE);

            if (currentView != null) {
                currentView.requestFocus();
            } else {
                targetView.requestFocus();
            }

            screen.defaultView = targetView;
            return;
        }

        setDrawContent(true);

        screen.secondaryView = targetView;

        float centerX = 0.5F * overlayView.getWidth();
        float centerY = 0.5F * overlayView.getHeight();

        float direction;

        if (targetView == screen.rootView) {
            direction = 90F;
        } else {
            direction = -90F;
        }

        float depth;

        if (DeviceCompat.isLargeScreen()) {
            depth = 0.0F;
        } else {
            depth = 210.0F;
        }

        Rotate3DAnimation rotationAnimation
                = new Rotate3DAnimation(0.0F, direction, centerX, centerY, depth, true);

        rotationAnimation.setDuration(350L);
        rotationAnimation.setInterpolator(new AccelerateInterpolator());

        setAnimationState(null, 1048584);

        startAnimation(rotationAnimation);
    }

    /**
     * Fills the panel's sub list with the item-effect rows, styled like the control list, titles
     * it for the selected item and slides it in.
     */
    final void setupStickerList() {
        ListView list = (ListView) findViewById(R.id.search_results);
        ListView controlList = (ListView) overlayView
            .findViewById(R.id.control_list);
        list.setCacheColorHint(controlList.getCacheColorHint());
        list.setDivider(controlList.getDivider());
        list.setBackgroundColor(list.getCacheColorHint());
        list.setAnimationCacheEnabled(false);
        list.setScrollingCacheEnabled(false);

        list.setAdapter(new EffectListAdapter(editorView, EffectRegistry.SPECIAL_ROWS));
        list.setOnItemClickListener(new StickerEffectClickListener(this));

        TextView panelTitle = (TextView) findViewById(R.id.control_title);
        panelTitle.setText(R.string.effects_selected_item);

        setOverlayVisible(true);
    }

    /**
     * For each image sticker naming a picture or bitmap, takes a pooled record and tries to reuse
     * the image of another object with the same name, ignoring case: a picture only when both
     * color matrices are equal, a bitmap in any case. Reused images are posted at the front of the
     * handler as message 57843; the rest are stored in the pool, and recycleStale then runs once.
     */
    final void queueStickerLookups() {
        ArrayList items = objects;
        boolean hasPictures = false;
        int itemCount = 0;

        if (items != null) {
            itemCount = items.size();
        }

        for (int index = 0; index < itemCount; index++) {
            Element element = (Element) items.get(index);

            if (!(element instanceof ImageElement)) {
                continue;
            }

            ImageElement imageElement = (ImageElement) element;

            if (imageElement.isPicture()
                || imageElement.isBitmap()) {
                String text = imageElement.text;

                if (text != null) {
                    if (imagePool == null) {
                        imagePool = new ImagePool(getApplicationContext());
                    }

                    // setHandler is repeated for each record until the first one is stored in the
                    // pool.
                    if (!hasPictures) {
                        imagePool.setHandler(handler);
                    }

                    PooledImage pooledImage = imagePool.obtain();
                    pooledImage.name = text;
                    pooledImage.colorMatrix = imageElement.colorMatrix;

                    ArrayList allObjects = FrameManager.getObjects();
                    int objectCount = 0;

                    if (allObjects != null) {
                        objectCount = allObjects.size();
                    }

                    ImageElement match = null;

                    for (int objIndex = 0; objIndex < objectCount; objIndex++) {
                        Element objectElement = (Element) allObjects.get(objIndex);

                        if ((objectElement != imageElement)
                            && (objectElement instanceof ImageElement)) {
                            ImageElement objectImage = (ImageElement) objectElement;

                            if (text.equalsIgnoreCase(objectImage.text)
                                && ((objectImage.picture != null)
                                || (objectImage.bitmap != null))) {
                                match = objectImage;
                                break;
                            }
                        }
                    }

                    // Reuse the image another object already holds
                    if (match != null) {
                        if (match.picture != null) {
                            if (DisplayUtil.colorMatricesEqual(match.colorMatrix,
                                pooledImage.colorMatrix)) {
                                pooledImage.picture = match.picture;
                            }
                        } else if (match.bitmap != null) {
                            pooledImage.bitmap = match.bitmap;
                        }
                    }

                    // If no cached image found, queue it for loading
                    if ((pooledImage.picture == null) && (pooledImage.bitmap == null)) {
                        imagePool.store(pooledImage);
                        hasPictures = true;
                    } else {
                        Message message = handler.obtainMessage(57843,
                            pooledImage);

                        if (message != null) {
                            handler.sendMessageAtFrontOfQueue(message);
                        }
                    }
                }
            }
        }

        if (!hasPictures) return;

        imagePool.recycleStale();
    }

    /**
     * Run by BackgroundRunnableTask and ShowTask when their work is done: the task is no longer pending, so a
     * new one may start and the busy message is no longer shown.
     */
    static void finishWork() {
        pendingTask = null;
    }

    /**
     * Runs task on a BackgroundRunnableTask and records it as the pending task, replacing whatever
     * reference was held.
     */
    public final void runAsync(Runnable task) {
        pendingTask = new BackgroundRunnableTask(this).execute(new Runnable[] {
                task, null });
    }

    @Override
    public final void onSizeChosen(int chosenCanvasWidth, int chosenCanvasHeight, ImageInfo imageInfo,
                             Object imageStream) {
        dialogController = null;
        currentDialog = null;

        if (chosenCanvasWidth > 0 && chosenCanvasHeight > 0) {
            if (FrameManager.bitmaps[0] != null) {
                int result = FrameManager.applyResolution(this, FrameManager.bitmaps[0],
                        imageInfo, chosenCanvasWidth, chosenCanvasHeight);

                switch (result) {
                    case -1:
                        editorView.showMessageRes(R.string.msg_prepare_failed);
                        handler.sendEmptyMessage(6);
                        break;
                    case 0:
                        finishSession(-1);
                        break;
                    default:
                        finishSession(0);
                        break;
                }
            } else {
                imageWidth = chosenCanvasWidth;
                imageHeight = chosenCanvasHeight;

                if (pendingTask == null) {
                    pendingTask = new ShowTask(this,
                        (InputStream) imageStream, imageInfo).execute();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Clears the stored dialog after any dialog shown through showDialog closes, removing this
     * listener from it.
     */
    public void onDismiss(DialogInterface dialog) {
        hideKeyboard();

        if (currentDialog != null) {
            currentDialog.setOnDismissListener(null);
            currentDialog = null;
        }
    }

    /**
     * Re-enables input and acts on the finished animation's flag bits. 0x20000 ends a pull-in: the
     * target is reset and, by screen mode, added (2, 4, 6) or refreshed (3, 5, 7), then screen and
     * panel are removed as in endOverlay. 0x10000 shows the content again, 0x40000 only shows
     * content, kind 10 frees the transition slot and shows the panel. 0x100000 posts message 4,
     * any 0xF000 bit updates image bounds, and the state returns to 0.
     */
    public void onAnimationEnd(Animation animation) {
        boolean largeScreen = DeviceCompat.isLargeScreen();

        touchState = -1;
        PhotoEditorView editorView = this.editorView;
        int state = animationState;

        if ((state & 0x20000) != 0) {
            // currentMode must still be set here; its flags choose between adding and refreshing.
            int mode = currentMode.flags;
            editorView.nextSlot = editorView.transitionSlot;

            Element item = editorView.transitionTarget;

            // With no target, as after a cancel from onItemAction, nothing is committed and
            // snapshots are not trimmed here.
            if (item != null) {
                item.reset();
                this.editorView.dragItem = item;

                if ((mode != 2) && (mode != 4) && (mode != 6)) {
                    if ((mode == 3) || (mode == 5) || (mode == 7)) {
                        editorView.refreshItem(editorView.currentIndex);
                    }
                } else {
                    editorView.addItem(item);
                }

                FrameManager.keepNewestSnapshots(0);
            }

            if ((mode == 6) || (mode == 7)) {
                queueStickerLookups();
            }

            editorView.transitionSlot = -1;
            editorView.transitionTarget = null;
            editorView.selectionShown = true;

            if (editorView.dragItem != null) {
                editorView.dragItem.onRelease();
            }

            editorView.removeView(overlayView);
            overlayView = null;
            overlayX = 0;
            currentMode = null;
            menuEnabled = true;
        } else if ((state & 0x10000) != 0) {
            setDrawContent(largeScreen);

            BaseScreen mode = currentMode;

            if (mode != null) {
                // Modes 3, 5 and 7 edit an existing element, so its placement is put back or its
                // transition started once the push-in ends.
                if (mode.flags == 3) {
                    ((TextEditScreen) mode).restoreTextPosition();
                } else if (mode.flags == 5) {
                    ((TextEditor) mode).revertPlacement();
                } else if (mode.flags == 7) {
                    editorView.startTransition();
                }
            }
        } else if ((state & 0x40000) != 0) {
            setDrawContent(largeScreen);
        } else if ((animationState & 0xFFF) == 10) {
            this.editorView.transitionBitmapSlot = -1;
            overlayView.setVisibility(View.VISIBLE);
        }

        // The finished flags travel in arg1 of message 4, sent at the front of the queue.
        if ((state & 0x100000) != 0) {
            Message message = handler.obtainMessage(4);
            message.arg1 = state;
            handler.sendMessageAtFrontOfQueue(message);
        }

        if ((state & 0xF000) != 0) {
            editorView.updateImageBounds();
        }

        animationState = 0;
    }

    public void onAnimationRepeat(Animation animation) {}

    /**
     * Blocks input and, for the kinds that need it, draws the panel into the transition bitmap
     * slot and hides the live content, so the animation can move a picture of the panel.
     */
    public void onAnimationStart(Animation animation) {
        touchState = 0;

        if ((animationState & 0x20000) != 0) {
            if (editorView.transitionBitmapSlot >= 0) {
                overlayView.draw(FrameManager.canvases[editorView.transitionBitmapSlot]);
            }

            setDrawContent(true);
        } else {
            if ((animationState & 0x10000) != 0) {
                if (editorView.transitionBitmapSlot >= 0) {
                    overlayView.draw(FrameManager.canvases[editorView.transitionBitmapSlot]);
                }

                setDrawContent(true);
                return;
            }

            int kind = animationState & 0xFFF;

            // Kind 8, from switchView, snapshots the panel before its 3D turn.
            if (kind == 8) {
                overlayView.draw(FrameManager.canvases[editorView.transitionBitmapSlot]);
                setDrawContent(true);
                return;
            }

            // The panel may be hidden, so it is made visible just long enough to draw into the
            // slot.
            if (kind == 10 && editorView.transitionBitmapSlot >= 0) {
                overlayView.setVisibility(View.VISIBLE);
                overlayView.draw(FrameManager.canvases[editorView.transitionBitmapSlot]);
                overlayView.setVisibility(View.INVISIBLE);
                return;
            }
        }
    }

    public final void setDrawContent(boolean visible) {
        editorView.drawContent = visible;
    }

    final boolean hasObjects() {
        if (objects != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: an edge slop of 24 on a 480×800 display keeps x in [24, 456] and y in [24, 776].
     */
    final void updateEdgeLimits() {
        // Keep touches away from the screen edges by the system edge slop
        int edgeSlop = ViewConfiguration.get(this).getScaledEdgeSlop();
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        minX = edgeSlop;
        minY = edgeSlop;
        maxX = width - edgeSlop;
        maxY = height - edgeSlop;
    }

    /**
     * Recomputes the touch box for the new display size. On SDK levels 1 and 2 only, message 8 is
     * posted with keyboardHidden and orientation as arguments, replacing any still queued; an SDK
     * string that does not parse counts as 0.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateEdgeLimits();

        int sdkVersion;

        try {
            sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        } catch (Exception e) {
            sdkVersion = 0;
        }

        handler.removeMessages(8);

        if (sdkVersion == 1 || sdkVersion == 2) {
            handler.sendMessage(handler.obtainMessage(8, configuration.keyboardHidden,
                configuration.orientation));
        }
    }

    /**
     * Order matters here: releaseResources drops caches from an earlier editor before the font
     * manager is created again, and editorView must exist before handleIntent, which writes
     * restored selection into it. Handle bitmaps and bubble paths are static and loaded once per
     * process, guarded by handleMove being null.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Context applicationContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        Resources resources = applicationContext.getResources();
        DeviceCompat.detectLargeScreen(applicationContext);
        releaseResources();

        if (Element.handleMove == null) {
            float density = DisplayUtil.getDensity(applicationContext);
            BitmapFactory.Options options = null;

            // Below density 1 the handles are decoded with scaled options from DeviceCompat.
            if (density < 1.0F) {
                options = DeviceCompat.IMPL.createScaledOptions(resources);
            }

            Element.handleMove = BitmapFactory.decodeResource(resources, R.drawable.handle_move, options);
            Element.handleRotate = BitmapFactory.decodeResource(resources, R.drawable.handle_rotate, options);
            Element.handleScale = BitmapFactory.decodeResource(resources, R.drawable.handle_scale, options);
            Element.handleDelete = BitmapFactory.decodeResource(resources, R.drawable.handle_delete, options);
            Element.sPaint = new Paint();

            float handleWidth = Element.handleMove.getWidth();
            Element.handleSize = handleWidth;
            Element.handleHalfSize = handleWidth * 0.5F;
            // Touch targets are 1.5 times the handle width; example: a 32-pixel handle gives
            // touchSize 48 and touchHalfSize 24.
            float touchWidth = 1.5F * Element.handleSize;
            Element.touchSize = touchWidth;
            Element.touchHalfSize = touchWidth * 0.5F;

            TextBubble.presetPath2 = DisplayUtil.loadPath(getResources(), R.raw.bubble_thought);
            TextBubble.presetPath5 = DisplayUtil.loadPath(getResources(), R.raw.bubble_burst);
        }

        if (Element.sFontManager == null) {
            Element.sFontManager = new FontManager(applicationContext);
        }

        this.editorView = new PhotoEditorView(this, this);
        setContentView(this.editorView);
        this.editorView.setId(R.id.main_frame);

        if (prefs.getBoolean("pref_hidestatusbar", true)) {
            // The status bar is hidden unless the preference is turned off.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Nothing to open: leave before any bar or toast is set up.
        if (!handleIntent(bundle)) {
            finish();
            return;
        }

        PhotoEditorView view = this.editorView;
        Context context = view.getContext();

        // Large screens get an action bar; its buttons use group 100 with ids 101 to 105, the same
        // as the options menu, and its tools picker offers clear and tools.
        if (DeviceCompat.isLargeScreen()) {
            ActionBar bar = new ActionBar(context);
            bar.setId(R.id.action_bar);
            bar.addButton(R.string.bar_textsticker, -1, new StubMenuItem(100, 102));
            bar.addButton(R.string.menu_bubble, R.drawable.ic_bar_bubble, new StubMenuItem(100, 101));
            bar.addButton(R.string.bar_sticker, R.drawable.ic_bar_sticker, new StubMenuItem(100, 103));
            bar.addButton(R.string.bar_effects, R.drawable.ic_bar_effects, new StubMenuItem(100, 104));
            bar.addButton(R.string.menu_share, -1, new StubMenuItem(100, 105));

            PickerState spec = new PickerState();
            spec.selectedIndex = 0;
            spec.arrayId = 0;
            spec.clickListener = new OptionItemClickListener(view);
            String[] labels = new String[2];
            labels[0] = view.editor.getString(R.string.menu_clear);
            labels[1] = view.editor.getString(R.string.menu_tools);
            spec.names = labels;
            bar.addItem(R.id.action_bar, -1, R.drawable.ic_bar_tools, spec, false);
            bar.addItem(0, R.string.app_name, R.drawable.ic_bar_home, new ApplyClickListener(view), true);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            view.addView(bar, params);
            bar.requestFocus();
            view.actionBar = bar;
        }

        showFreeSpaceToast(applicationContext, true);
    }

    @Override
    protected void onDestroy() {
        cancelPendingWork();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is only remembered here and handled on release in onKeyUp; other keys go first to
        // the open screen.
        pendingKeyCode = -1;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            pendingKeyCode = keyCode;
            return true;
        }

        if (currentMode != null && currentMode.onKey(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A back release goes to the first of: key handler, open screen, open panel (leaving its
        // sub list if shown, else closing it), running effect operation (cancelled), or
        // confirmExit.
        if (keyCode == KeyEvent.KEYCODE_BACK && pendingKeyCode == keyCode) {
            pendingKeyCode = -1;

            if (keyHandler != null) {
                keyHandler.onKeyDown(keyCode, event);
            } else if (currentMode != null) {
                currentMode.onKey(keyCode, event);
            } else if (overlayView != null) {
                View subList = overlayView.findViewById(R.id.search_results);

                if (subList != null && subList.getVisibility() == View.VISIBLE) {
                    setOverlayVisible(false);
                } else {
                    closePanel(1, true);
                }
            } else if (editorView.operation != null) {
                editorView.finishOperation(false, false);
            } else {
                confirmExit(true);
            }

            return true;
        }

        pendingKeyCode = -1;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BaseScreen mode = currentMode;
        int modeFlags = 0;

        if (mode != null) {
            modeFlags = currentMode.flags;
        }

        if (TextEditScreen.styles != null && modeFlags != 2 && modeFlags != 3) {
            TextEditScreen.styles = null;
        }

        if (TextEditor.styles != null && modeFlags != 4 && modeFlags != 5) {
            TextEditor.styles = null;
        }
    }

    @Override
    protected void onPause() {
        // isFinishing is read before super.onPause; only a finishing editor dismisses its dialog,
        // ignoring errors, and releases its work and the shared caches.
        boolean finishing = isFinishing();
        super.onPause();
        FrameManager.setBusy(false);

        if (finishing) {
            try {
                dismissDialog();
            } catch (Exception e) {
                // Ignore
            }

            cancelPendingWork();
            releaseResources();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // The open screen is rebuilt without animation from its saved mode before super restores
        // view state, so its views exist to receive it; the screen then restores its own state.
        int flags = bundle.getInt("PicSay:dialog");

        if (flags != 0) {
            switch (flags) {
            case 2:
            case 3:
                showTextEditor(flags, false);
                break;
            case 4:
            case 5:
                showTextStickerEditor(flags, false);
                break;
            case 6:
            case 7:
                showStickerChooser(flags, false);
                break;
            default:
                break;
            }
        }

        super.onRestoreInstanceState(bundle);

        BaseScreen mode = currentMode;
        if (mode != null) {
            mode.onRestoreState(bundle);
        }
    }

    @Override
    protected void onResume() {
        // If FrameManager's session changed while this editor was in the background, the editor
        // closes.
        super.onResume();

        if (!isSessionValid()) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Keys match those read by handleIntent and onRestoreInstanceState; the touch point and
        // selected index are saved only when objects are loaded.
        super.onSaveInstanceState(bundle);

        if (sessionId != null) {
            bundle.putString("PicSay:sessionId", sessionId);
        }

        if (hasObjects()) {
            PhotoEditorView editorView = this.editorView;
            float[] position = new float[] {
                editorView.downX, editorView.downY
            };
            bundle.putFloatArray("createOrigin", position);
            bundle.putInt("selectedObject", editorView.currentIndex);
        }

        if (currentMode == null) {
            return;
        }

        bundle.putInt("PicSay:dialog", currentMode.flags);
        currentMode.onSaveState(bundle);
    }

    public void onOptionsMenuClosed(Menu menu) {
        optionsMenuOpen = false;
    }

    /**
     * The loop body runs at most once and only when confirm is set. In edit mode with changes, a
     * save-or-discard dialog is shown and the activity stays; unchanged edit mode sets
     * RESULT_CANCELED and finishes; in every other case the activity finishes directly.
     */
    public final void confirmExit(boolean confirm) {
        boolean wantsConfirm;

        for (wantsConfirm = confirm; wantsConfirm; wantsConfirm = false) {
            if (editMode != 1) {
                break;
            }

            if (!FrameManager.isModified()) {
                setResult(RESULT_CANCELED);
                continue;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.exit_title);
            SaveConfirmListener saveListener = new SaveConfirmListener(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.exit_message);
            builder.setPositiveButton(R.string.exit_save, saveListener);
            builder.setNegativeButton(R.string.exit_discard, saveListener);
            FrameManager.setBusy(true);
            showDialog(builder.create());
            return;
        }

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All items are in group 100 with ids 101 to 107, so onOptionsItemSelected gets actions 1
        // to 7 by subtracting the group; clear and tools live in the action bar on large screens.
        super.onCreateOptionsMenu(menu);
        MenuItem itemBubble = menu.add(100, 101, 0, R.string.menu_bubble);
        itemBubble.setIcon(R.drawable.ic_menu_bubble);
        itemBubble.setShortcut('1', 'b');

        MenuItem itemText = menu.add(100, 102, 0, R.string.menu_textsticker);
        itemText.setIcon(R.drawable.ic_menu_textsticker);
        itemText.setShortcut('2', 't');

        MenuItem itemSticker = menu.add(100, 103, 0, R.string.menu_sticker);
        itemSticker.setIcon(R.drawable.ic_menu_sticker);
        itemSticker.setShortcut('3', 'p');

        MenuItem itemEffects = menu.add(100, 104, 0, R.string.menu_effects);
        itemEffects.setIcon(R.drawable.ic_menu_effects);
        itemEffects.setShortcut('4', 'e');

        menu.add(100, 105, 0, R.string.menu_share).setIcon(android.R.drawable.ic_menu_share);

        if (!DeviceCompat.isLargeScreen()) {
            menu.add(100, 106, 0, R.string.menu_clear);
            menu.add(100, 107, 0, R.string.menu_tools);
        }

        return true;
    }

    /**
     * Builds the menu for the current state and records its group in pendingMenuGroup: 500 for a
     * running effect operation, 800 for an open screen whose hasNoPopup is true, 100 for the plain
     * add menu. Returns false, showing no menu, while input is blocked, a key handler is set, a
     * screen's hasNoPopup is false, or a panel is open.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        pendingMenuGroup = 0;

        if (touchState != -1)
            return false;

        if (keyHandler != null)
            return false;

        // Group 500 and 800 items are removed before being added again, so repeated prepares do
        // not duplicate them.
        if (menu.findItem(502) != null)
            menu.removeGroup(500);

        boolean showAddMenu;
        ImageEffect op = editorView.operation;

        if (op != null) {
            MenuItem applyItem = menu.add(500, 503, 2000, R.string.filter_show_original)
                .setIcon(android.R.drawable.ic_menu_revert);
            menu.add(500, 502, 2005, R.string.cancel)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            // Undo and redo (actions 4 and 5) step through the effect's history.
            menu.add(500, 504, 2001, R.string.filter_undo).setEnabled(op.canUndo());
            menu.add(500, 505, 2002, R.string.filter_redo).setEnabled(op.canRedo());

            pendingMenuGroup = 500;

            // The first effect item toggles between original and effect; it is enabled only when
            // the operation reports an update is needed.
            if (applyItem != null) {
                if (op.needsUpdate()) {
                    applyItem.setEnabled(true);

                    if (op.isReady()) {
                        applyItem.setTitle(R.string.filter_show_original).setIcon(android.R.drawable.ic_menu_revert);
                    } else {
                        applyItem.setTitle(R.string.filter_show_effect).setIcon(R.drawable.ic_menu_show_effect);
                    }
                } else {
                    applyItem.setIcon(android.R.drawable.ic_menu_revert).setEnabled(false);
                }
            }

            showAddMenu = false;
        } else {
            showAddMenu = true;
        }

        if (menu.findItem(801) != null)
            menu.removeGroup(800);

        BaseScreen mode = currentMode;
        if (mode != null) {
            mode.onCreateMenu(menu);

            if (!mode.hasNoPopup()) {
                return false;
            }

            pendingMenuGroup = 800;
            showAddMenu = false;
        }

        if (showAddMenu) {
            if (overlayView != null) {
                return false;
            }

            // Clear is enabled only when at least one object exists.
            if (!DeviceCompat.isLargeScreen() && hasObjects()) {
                MenuItem clearItem = menu.findItem(106);
                boolean hasContent = objects.size() > 0;
                clearItem.setEnabled(hasContent);
            }

            pendingMenuGroup = 100;
        }

        // Group 100 is visible only for the plain add menu.
        menu.setGroupVisible(100, showAddMenu);
        return true;
    }

    /**
     * Accepts an item only from the group the last prepare recorded, once, and only while input is
     * enabled; the action is the item id minus its group. Group 100 adds elements or opens panels,
     * 500 steers the running effect, 800 goes to the open screen, and 900 arrives from
     * onContextItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int expectedGroup = pendingMenuGroup;

        if (expectedGroup == 0) {
            return true;
        }

        pendingMenuGroup = 0;

        if (touchState != -1) {
            return true;
        }

        int group = item.getGroupId();
        int action = item.getItemId() - group;
        PhotoEditorView view = editorView;

        if (expectedGroup != group) {
            return true;
        }

        if (group == 100) {
            // On large screens bar buttons can be hit with a screen or panel open, so that is
            // closed first.
            if (DeviceCompat.isLargeScreen()) {
                if (currentMode != null) {
                    currentMode.postCommand(0, null);
                } else if (overlayView != null) {
                    closePanel(0, true);
                }
            }

            switch (action) {
            case 1:
                if (!optionsMenuOpen) {
                    // Places the bubble in the freest cell of a 3×3 grid: first row and column at
                    // the top or left edge, middle at the cell center, last at the bottom or right
                    // edge. Example: on a 300×600 canvas cell 4 gives downX 150 and downY 300, and
                    // cell 8 gives (300, 600).
                    int cell = findLeastCoveredCell(3, 3);
                    int gridY = cell / 3;
                    int gridX = cell - gridY * 3;

                    float cellHeight = canvasHeight / 3.0F;
                    editorView.downY = cellHeight * gridY;

                    if (gridY > 0) {
                        if (gridY >= 2) {
                            editorView.downY += cellHeight;
                        } else {
                            editorView.downY += cellHeight * 0.5F;
                        }
                    }

                    float cellWidth = canvasWidth / 3.0F;
                    editorView.downX = cellWidth * gridX;

                    if (gridX > 0) {
                        if (gridX >= 2) {
                            editorView.downX += cellWidth;
                        } else {
                            editorView.downX += cellWidth * 0.5F;
                        }
                    }
                }

                showTextEditor(2, true);
                break;

            case 2:
                if (!optionsMenuOpen) {
                    // Text stickers use 7 horizontal bands, centered across the width; example: on
                    // a 700-high canvas band 3 gives downY 350 and band 6 gives 700.
                    int cell = findLeastCoveredCell(7, 1);
                    float cellHeight = canvasHeight / 7.0F;
                    editorView.downY = cellHeight * cell;

                    if (cell > 0) {
                        if (cell >= 6) {
                            editorView.downY += cellHeight;
                        } else {
                            editorView.downY += cellHeight * 0.5F;
                        }
                    }

                    editorView.downX = 0.5F * canvasWidth;
                }

                showTextStickerEditor(4, true);
                break;

            case 3:
                if (!optionsMenuOpen) {
                    // Image stickers start at the canvas center.
                    view.downX = 0.5F * canvasWidth;
                    view.downY = 0.5F * canvasHeight;
                }

                showStickerChooser(6, true);
                break;

            case 4:
                showToolPanel(1, R.string.effects_title);
                break;

            case 5: {
                // Share panel: a save entry, apps that accept an image/jpeg ACTION_SEND, an
                // optional row described by the cached export object, then SEND_MSG and
                // ATTACH_DATA apps.
                Resources res = getResources();
                LayoutInflater inflater = getLayoutInflater();
                PhotoEditorView panelParent = editorView;
                int slideOffset;

                if (DeviceCompat.isLargeScreen()) {
                    int xpos = panelParent.actionBar.getItemX(105);
                    int ypos = panelParent.actionBar.getBottom() - 2;
                    showPopup((ViewGroup) inflater.inflate(R.layout.share_panel, null), xpos, ypos, -480);
                    slideOffset = 0;
                } else {
                    inflater.inflate(R.layout.share_panel, panelParent);
                    slideOffset = 1;
                }

                overlayView = (ViewGroup) findViewById(R.id.overlay);
                ListView controlList = (ListView) findViewById(android.R.id.list);
                controlList.setBackgroundColor(controlList.getCacheColorHint());
                controlList.setAnimationCacheEnabled(false);
                controlList.setScrollingCacheEnabled(false);

                AppListAdapter appListAdapter = new AppListAdapter(this);
                appListAdapter.addSeparator(R.string.share_header_save);

                ResolveItem exportItem = new ResolveItem(null, getText(R.string.share_save_storage), null);
                exportItem.flags = 0;
                exportItem.icon = res.getDrawable(R.drawable.ic_save_storage);
                appListAdapter.addEntry(exportItem);

                Intent queryIntent = new Intent();
                queryIntent.setType("image/jpeg");
                queryIntent.setAction(Intent.ACTION_SEND);

                int entryIndex = appListAdapter.queryIntents("com.ixrerel.picsay", null,
                        queryIntent, 1, R.string.share_header_send);

                // The export row is never inserted at position 0.
                if (entryIndex <= 0) {
                    entryIndex = 1;
                }

                SharedPreferences prefs = this.prefs;
                // A status above 0 allows the export row; it drops to 0 when
                // UpdateChecker.isExcluded is true or the view limit is reached, which stops the
                // row on later opens.
                int exportStatus = prefs.getInt("exportStatus", -1);

                if (exportStatus > 0) {
                    int newStatus = 0;
                    String jsonData = UpdateChecker.readCache(this);

                    if (jsonData != null) {
                        SharedPreferences.Editor editor = null;
                        JSONObject exportObj = null;
                        boolean parsed;

                        try {
                            exportObj = new JSONObject(jsonData).optJSONObject("export");
                            parsed = true;
                        } catch (Exception e) {
                            parsed = false;
                        }

                        if (parsed && exportObj != null) {
                            boolean checked;

                            try {
                                newStatus = UpdateChecker.isExcluded(exportObj, this) ? 0 : exportStatus;
                                checked = true;
                            } catch (Exception e) {
                                newStatus = exportStatus;
                                checked = false;
                            }

                            if (checked) {
                                int viewsTotal = 0;
                                SharedPreferences.Editor viewEditor = null;

                                try {
                                    if (newStatus > 0 && UpdateChecker.isDateActive(exportObj)) {
                                        String label = exportObj.optString("text", null);

                                        if (label != null) {
                                            ResolveItem exportRow = new ResolveItem(
                                                    null,
                                                    label,
                                                    exportObj.optString("subtext", null));

                                            // Flags 4 with maxClicks packed from bit 8 up;
                                            // example: maxClicks 3 gives 4 | 768 = 772.
                                            exportRow.flags = 4;
                                            exportRow.flags |= (exportObj.optInt("maxClicks", 0) << 8);

                                            Bitmap imageBitmap = UpdateChecker.loadBitmap(exportObj, this);

                                            if (imageBitmap != null)
                                                exportRow.icon = new BitmapDrawable(imageBitmap);

                                            exportRow.intent = UpdateChecker.createLaunchIntent(exportObj, this);
                                            appListAdapter.insertEntry(entryIndex, exportRow);

                                            // Each showing adds one to exportViewsTotal and
                                            // exportViews; example: with maxViews 10 the tenth
                                            // showing sets the status to 0.
                                            viewsTotal = 1 + prefs.getInt("exportViewsTotal", 0);
                                            viewEditor = prefs.edit();
                                        }
                                    }
                                } catch (Exception e) {
                                    viewEditor = null;
                                }

                                if (viewEditor != null) {
                                    editor = viewEditor;

                                    try {
                                        viewEditor.putInt("exportViewsTotal", viewsTotal);
                                        viewEditor.putInt("exportViews", 1 + prefs.getInt("exportViews", 0));
                                        int maxViews = exportObj.optInt("maxViews", 0);

                                        if (maxViews > 0 && viewsTotal >= maxViews)
                                            newStatus = 0;
                                    } catch (Exception e) {
                                        // Keep the counters written so far
                                    }
                                }
                            }
                        }

                        // Status and counters are committed together, and only when something
                        // changed or was counted.
                        if (newStatus != exportStatus) {
                            if (editor == null)
                                editor = prefs.edit();
                            editor.putInt("exportStatus", newStatus);
                        }

                        if (editor != null)
                            editor.commit();
                    }
                }

                queryIntent.setAction("android.intent.action.SEND_MSG");
                appListAdapter.queryIntents("com.ixrerel.picsay", null, queryIntent, 3, 0);

                queryIntent.setAction(Intent.ACTION_ATTACH_DATA);
                appListAdapter.queryIntents("com.ixrerel.picsay", null, queryIntent, 2, R.string.share_header_setas);

                controlList.setAdapter(appListAdapter);
                controlList.setOnItemClickListener(shareItemClickListener);
                controlList.requestFocus();
                editorView.prepareAllSlots();
                slideOverlay(slideOffset);
                break;
            }

            case 6:
                // Clearing needs confirmation and is offered only when objects exist.
                if (objects != null && objects.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_attention);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(R.string.clear_confirm_message);
                    builder.setPositiveButton(R.string.ok, new ResetClickListener(this));
                    builder.setNegativeButton(R.string.cancel, null);
                    showDialog(builder.create());
                }

                break;

            case 7: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.menu_tools);
                builder.setAdapter(new ResourceListAdapter(this, dialogItemIds),
                        new MenuDialogClickListener(this));
                showDialog(builder.create());
                break;
            }

            default:
                pendingMenuGroup = 100;
                return false;
            }

            return true;
        }

        if (group == 500) {
            ImageEffect operation = view.operation;

            if (operation != null) {
                switch (action) {
                case 1:
                    view.finishOperation(true, false);
                    break;

                case 2:
                    view.finishOperation(false, false);
                    break;

                case 3:
                    operation.toggleOriginal();
                    view.refreshOperation();
                    break;

                case 4:
                    if (operation.canUndo()) {
                        operation.undo();
                        view.refreshOperation();
                    }
                    break;

                case 5:
                    if (operation.canRedo()) {
                        operation.redo();
                        view.refreshOperation();
                    }
                    break;

                default:
                    break;
                }
            }

            return true;
        } else if (group == 800) {
            // Items of group 800 belong to the open screen, which decides the result.
            return currentMode.onMenuItem(action);
        } else if (group == 900) {
            switch (action) {
            case 10:
                // Action 10 opens the resize dialog for the current image size; 11 starts the crop
                // tool; 12 and 13 open a context menu for the chosen item.
                currentDialog = new ResizeDialogBuilder(this).createDialog(
                        new CanvasSizeListener(this),
                        imageWidth,
                        imageHeight);
                currentDialog.show();
                break;

            case 11:
                view.setOperation(new CropTool(), true);
                break;

            case 12:
            case 13:
                openContextMenuFor(view, item.getItemId());
                break;

            default:
                switch (action) {
                case 3:
                    FrameManager.flip(true, false);
                    view.commitDrag();
                    break;

                case 4:
                    FrameManager.flip(false, true);
                    view.commitDrag();
                    break;

                case 6:
                case 8: {
                    // Actions 6 and 8 rotate by -1 and +1 (action - 7); the view is reset, keeping
                    // the selected index, and laid out again.
                    FrameManager.rotate(action - 7);
                    int selected = view.currentIndex;
                    view.resetState();
                    view.currentIndex = selected;
                    int width = view.getWidth();
                    int height = view.getHeight();
                    view.onSizeChanged(width, height, width, height);
                    break;
                }

                case 7:
                    FrameManager.flip(true, true);
                    view.commitDrag();
                    break;

                default:
                    break;
                }

                // Only the flip and rotate actions reach this; they mark FrameManager busy and
                // redraw.
                FrameManager.setBusy(true);
                view.invalidate();
                break;
            }

            return true;
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles element context menus while input is enabled. Group 200 edits (screen chosen by
        // the element's exact class), deletes or opens item effects; 300 moves the element in the
        // stacking order; 400 changes a rotatable shape; 900 is forwarded to onOptionsItemSelected
        // with pendingMenuGroup set so its group check passes.
        if (touchState != -1) {
            return false;
        }

        int groupId = item.getGroupId();
        int action = item.getItemId() - groupId;
        PhotoEditorView view = editorView;

        if (groupId == 200) {
            if (menuEnabled) {
                switch (action) {
                case 1:
                    if (view.currentIndex >= 0) {
                        Class itemClass = view.currentItem.getClass();

                        if (itemClass.equals(TextBubble.class)) {
                            view.editor.showTextEditor(3, true);
                        } else if (itemClass.equals(TextSticker.class)) {
                            view.editor.showTextStickerEditor(5, true);
                        } else if (itemClass.equals(ImageElement.class)) {
                            view.editor.showStickerChooser(7, true);
                        }
                    }
                    break;
                case 2:
                    if (view.currentIndex >= 0) {
                        // The element is removed from both the editor's list and FrameManager at
                        // the same index before the selection is cleared.
                        view.editor.objects.remove(view.currentIndex);
                        FrameManager.removeAt(view.currentIndex);
                        view.currentItem = null;
                        view.currentIndex = -1;
                        view.dragItem = null;
                        view.invalidateAndRefresh();
                    }
                    break;
                case 3:
                    showToolPanel(1, R.string.item_effects_title);
                    break;
                default:
                    break;
                }
            }

            return true;
        }

        if (groupId == 300) {
            if (menuEnabled) {
                switch (action) {
                case 1:
                    // Moving by the full object count takes the element to one end of the order; 1
                    // and -1 move it one step.
                    view.moveItem(objects.size());
                    break;
                case 2:
                    view.moveItem(1);
                    break;
                case 3:
                    view.moveItem(-1);
                    break;
                case 4:
                    view.moveItem(-objects.size());
                    break;
                default:
                    break;
                }
            }

            return true;
        }

        if (groupId == 400) {
            if (menuEnabled && view.currentIndex >= 0 && view.currentItem instanceof RotatableShape) {
                RotatableShape shape = (RotatableShape) view.currentItem;

                if (action != 12 && action != 13) {
                    if (action == 1) {
                        // Cycle the mode, skipping mode 1
                        shape.mode += 1;

                        if (shape.mode == 1) {
                            shape.mode += 1;
                        }

                        // Example: mode 0 becomes 2 and mode 2 becomes 0, so those two modes
                        // alternate.
                        if (shape.mode >= 3) {
                            shape.mode -= 3;
                        }

                        shape.layoutFor(canvasWidth, canvasHeight);
                        view.invalidate();

                        // The tip shows until bit 8 of pref_tip is set; its checkbox reports to
                        // TipCheckListener.
                        if ((8 & prefs.getInt("pref_tip", 0)) == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.tip_title);
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setMessage(R.string.tip_shape_mode);
                            builder.setPositiveButton(R.string.ok, null);

                            View tipView = LayoutInflater.from(this).inflate(R.layout.tip_dialog, null);
                            CheckBox checkbox = (CheckBox) tipView.findViewById(R.id.tip_check);
                            checkbox.setText(R.string.tip_dont_show);
                            checkbox.setOnCheckedChangeListener(new TipCheckListener(this));
                            builder.setView(tipView);
                            showDialog(builder.create());
                        }
                    } else {
                        switch (action) {
                        case 3:
                            shape.flip(true, false);
                            break;
                        case 4:
                            shape.flip(false, true);
                            break;
                        case 6:
                        case 8: {
                            float[] center = shape.getCenter();
                            Matrix m = new Matrix();
                            // Example: action 6 rotates by -90 degrees and action 8 by +90, around
                            // the shape's center.
                            m.setRotate(90 * (action - 7), center[0], center[1]);
                            shape.applyMatrix(m);
                            break;
                        }
                        case 7:
                            shape.flip(true, true);
                            break;
                        case 9:
                            shape.scaleToFit();
                            break;
                        default:
                            break;
                        }

                        view.refreshItem(view.currentIndex);
                    }
                } else {
                    // Actions 12 and 13 open their own context menu for the item.
                    openContextMenuFor(view, item.getItemId());
                }
            }

            return true;
        }

        if (groupId == 900) {
            pendingMenuGroup = 900;
            return onOptionsItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        contextMenuTarget = -1;
        super.onContextMenuClosed(menu);
    }

    /**
     * Adds view to the main frame as a popup below topMargin. A negative popupHeight is taken in
     * dp and scaled by density; width is 320 plus padding. The height shrinks by however far the
     * popup would pass the frame's bottom, and the left edge stays 10 dp inside the frame and is
     * stored in overlayX. Example: frame 800 wide, density 1.5, center 780, width 340: left 610
     * would end past 785, so overlayX becomes 800 - 15 - 340 = 445.
     */
    public final void showPopup(ViewGroup view, int centerX, int topMargin, int popupHeight) {
        float density = DisplayUtil.getDensity(this);
        view.setBackgroundResource(R.drawable.popup_frame);

        int height;
        if (popupHeight < 0) {
            height = Math.round(density * -popupHeight);
        } else {
            height = popupHeight;
        }

        int width = 320 + view.getPaddingLeft() + view.getPaddingRight();
        int paddedHeight = height + view.getPaddingTop() + view.getPaddingBottom();

        ViewGroup rootView = (ViewGroup) findViewById(R.id.main_frame);
        int rootMaxX = rootView.getWidth();
        int maxY = rootView.getHeight();
        int left = centerX - width / 2;
        int bottomY = height + topMargin;
        int padding = Math.round(density * 10.0F);
        int overflow = bottomY - maxY;
        int finalHeight;

        // Shrink the popup when it would run past the bottom
        if (overflow > 0) {
            finalHeight = paddedHeight - overflow;
        } else {
            finalHeight = paddedHeight;
        }

        int popupX = padding;

        if (left >= padding) {
            if (left + width > rootMaxX - padding) {
                popupX = rootMaxX - padding - width;
            } else {
                popupX = left;
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, finalHeight);
        params.leftMargin = 0;
        params.topMargin = topMargin;
        overlayX = popupX;
        rootView.addView(view, params);
    }

    /**
     * Drives a whole-view animation through the editor view rather than View.startAnimation: lays
     * the view out, allocates a transition bitmap slot the size of the animated view (the panel on
     * large screens), resets the frame clock, then initializes and starts the animation and stores
     * it for the view's drawing.
     */
    final void startAnimation(Animation animation) {
        PhotoEditorView view = editorView;
        view.relayout();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        View target;

        if (DeviceCompat.isLargeScreen()) {
            target = overlayView;
        } else {
            target = view;
        }

        int width = target.getWidth();
        int height = target.getHeight();
        view.transitionBitmapSlot = FrameManager.allocateSlot(width, height);
        lastFrameTime = -1L;
        animation.initialize(width, height, viewWidth, viewHeight);
        view.animTransform.clear();
        view.currentAnimation = animation;
        animation.start();
        view.invalidate();
    }

    /**
     * Blocks input and stores flags. The listener is attached only when no animation was running,
     * so a second call during one replaces the flags but its own animation never reports here. A
     * null animation only sets the flags.
     */
    public final void setAnimationState(Animation animation, int flags) {
        Animation out;

        if (animationState != 0) {
            out = null;
        } else {
            out = animation;
        }

        touchState = 0;
        animationState = flags;

        if (out != null) {
            out.setAnimationListener(this);
        }
    }

    /**
     * true slides the sub list in, false slides back to the tool list.
     */
    final void setOverlayVisible(boolean visible) {
        animateToolSwitch(overlayView, visible);
    }
}
