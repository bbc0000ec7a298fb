/*
 * Drives the Editor activity under Robolectric as a user would and checks the elements it keeps in
 * objects. start builds the activity from an intent, waits for the picture to load and answers the
 * first-run screen. menu, click, type, tap, drag, doubleTap, key and the dialog pickers each send
 * one input, then call frames. frames advances the main looper and redraws the window, so
 * animations and posted work finish before the next assertion. onScreen converts canvas (element)
 * coordinates into window coordinates, so touches land on elements. FontProvider acts as a
 * font-provider app's content provider for the fonts test.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ixrerel.picture.PictureDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.res.android.Registries;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The Editor's elements, driven as a user would: menu items, clicks and touches on the canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementsTest {

    /** Opens the Editor as another app does (ACTION_EDIT on a 200x150 blue PNG) and waits for it. */
    static Editor open() throws Exception {
        // get() returns the Editor once start has waited for loading and for the first-run screen.
        return start(Intent.ACTION_EDIT, png("in.png", Color.BLUE)).get();
    }

    /** A 200x150 PNG file of one colour. */
    static Uri png(String name, int color) throws Exception {
        // The file is written to the app's cache directory, so a second call with the same name
        // overwrites the earlier picture.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        // PNG is lossless and ignores the quality value, so the pixels read back are exactly
        // color.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(f);
    }

    /** Starts the Editor with an action on a picture file and waits for it. */
    static ActivityController<Editor> start(String action, Uri uri) throws Exception {
        // View animations run as the screen draws, as on a device (frames draws it)
        ShadowView.setUseRealViewAnimations(true);
        // The type is always image/png. setClass sends the intent straight to Editor instead of
        // through intent resolution.
        Intent i = new Intent(action);
        i.setDataAndType(uri, "image/png");
        i.setClass(RuntimeEnvironment.getApplication(), Editor.class);
        // setup() runs create, start, resume and visible; then 300 ms of frames let posted work
        // and animations run.
        ActivityController<Editor> c = Robolectric.buildActivity(Editor.class, i).setup();
        frames(c.get(), 300);
        // The picture loads on its own thread, which a busy machine may not have finished yet
        await(c.get(), () -> c.get().touchState == -1);
        // await polls touchState until it reads -1 and fails after 100 tries. Only then is the
        // first-run screen answered with its done button.
        MainWindowTest.answerEulaScreen(c.get(), R.id.doneButton);
        return c;
    }

    /** Lets ms pass on the clock, drawing the window every 50 ms as the screen would. */
    static Bitmap frames(Editor e, int ms) throws Exception {
        // Each step draws the whole decor view into one window-sized bitmap. The last frame is
        // returned, so tests can sample it at window points from onScreen.
        View decor = e.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // mAttachInfo and its mDrawingTime are private framework fields, reached by reflection.
        // Real view animations take their time from the drawing time, so it is set to the clock
        // before each draw.
        Field fa = View.class.getDeclaredField("mAttachInfo");
        fa.setAccessible(true);
        Object info = fa.get(decor);
        Field ft = info.getClass().getDeclaredField("mDrawingTime");
        ft.setAccessible(true);
        // ms is cut into 50 ms steps, rounding up. frames(e, 16) still runs one step and draws
        // once, while frames(e, 0) draws nothing and returns a blank bitmap.
        for (int t = 0; t < ms; t += 50) {
            // The looper idles before the draw so work posted during that 50 ms runs first and the
            // frame shows its result.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            ft.setLong(info, SystemClock.uptimeMillis());
            decor.draw(new Canvas(frame));
        }
        return frame;
    }

    /** Opens the options menu and picks the item, as the Menu key and a tap do. */
    static boolean menu(Editor e, int id) throws Exception {
        // The menu is opened and the looper drained so the shadow has the options menu built
        // before an item is picked.
        e.openOptionsMenu();
        ShadowLooper.idleMainLooper();
        // performIdentifierAction reports whether an item with that id was found and performed.
        // Its result is returned after 600 ms of frames let the screen it opened settle.
        boolean done = shadowOf(e).getOptionsMenu().performIdentifierAction(id, 0);
        frames(e, 600);
        return done;
    }

    static void click(Editor e, int id) throws Exception {
        // performClick returns true only when a click listener ran, so this also checks that the
        // id has a handler.
        assertTrue(e.findViewById(id).performClick());
        frames(e, 600);
    }

    /** Types text into the field of the open text screen. */
    static void type(Editor e, int id, String text) throws Exception {
        ((EditText) e.findViewById(id)).setText(text);
        // setText triggers the field's text watchers; the frames let any redraw or posted update
        // run before the test reads the result.
        frames(e, 600);
    }

    /** Window point of a canvas point (element units). */
    static float[] onScreen(Editor e, float cx, float cy) {
        // Window point = view location + pan + canvas / displayRatio. For example, with the view
        // at (0, 50), pan (10, 0) and displayRatio 2, canvas point (100, 40) lands at (60, 70).
        PhotoEditorView v = e.editorView;
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new float[] { loc[0] + v.panX + cx / v.displayRatio, loc[1] + v.panY + cy / v.displayRatio };
    }

    static long touch(Editor e, long down, long at, int action, float[] p) {
        // Every event of a gesture carries that gesture's down time and meta state 0. The event is
        // recycled after dispatch because obtain takes it from a pool.
        MotionEvent ev = MotionEvent.obtain(down, at, action, p[0], p[1], 0);
        e.dispatchTouchEvent(ev);
        ev.recycle();
        // Returns the event time so a caller can place the next event after it.
        return at;
    }

    /** Taps a view at a point of its own. */
    static void tapView(Editor e, View v, float x, float y) throws Exception {
        // x and y are in the view's own pixels. Adding the view's window location gives the window
        // point that the activity dispatches.
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        float[] p = { loc[0] + x, loc[1] + y };
        long t = SystemClock.uptimeMillis();
        touch(e, t, t, MotionEvent.ACTION_DOWN, p);
        // The up comes 50 ms after the down, well within the long-press delay, so it counts as a
        // tap.
        touch(e, t, t + 50, MotionEvent.ACTION_UP, p);
        frames(e, 600);
    }

    /** Clicks a row of a list or grid as a tap on it does. */
    static void clickRow(Editor e, AbsListView list, int position) throws Exception {
        // getChildAt counts only visible children, so the position is made relative to the first
        // visible row. The row must be on screen, or row is null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // performItemClick returns true only when an item click listener ran.
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        frames(e, 600);
    }

    /** Waits for work on other threads (loaders) while the screen keeps drawing. */
    static void await(Editor e, Callable<Boolean> done) throws Exception {
        // Up to 100 rounds of a 20 ms real sleep plus 50 ms of looper clock. That gives the other
        // thread about 2 s of real time while the main looper and drawing keep going. The final
        // call fails the test if done is still false.
        for (int n = 0; n < 100 && !done.call(); n++) {
            Thread.sleep(20);
            frames(e, 50);
        }
        assertTrue(done.call());
    }

    /** A finger put down at from, moved to `to` and lifted. */
    static void drag(Editor e, float[] from, float[] to) throws Exception {
        // All events share the down time t. A single move at 100 ms and the up at 150 ms make the
        // view see one jump from the start point to the end point.
        long t = SystemClock.uptimeMillis();
        touch(e, t, t, MotionEvent.ACTION_DOWN, from);
        // The looper idles 100 ms between the down and the move, so callbacks posted by the down
        // run while the finger rests.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        touch(e, t, t + 100, MotionEvent.ACTION_MOVE, to);
        touch(e, t, t + 150, MotionEvent.ACTION_UP, to);
        frames(e, 600);
    }

    /** A short tap on a window point. */
    static void tap(Editor e, float[] p) throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(e, t, t, MotionEvent.ACTION_DOWN, p);
        touch(e, t, t + 50, MotionEvent.ACTION_UP, p);
        frames(e, 600);
    }

    /** Adds a picture sticker through menu 103: the first picture of the birthday pack. */
    static ImageElement addSticker(Editor e) throws Exception {
        // Row 4 of the sample list opens a pack whose grid fills on a loader thread. The count of
        // 5 is awaited before cell 0 is clicked.
        assertTrue(menu(e, 103));
        final SampleChooserScreen chooser = (SampleChooserScreen) e.currentMode;
        clickRow(e, chooser.listView, 4);
        await(e, () -> chooser.gridView.getCount() == 5);
        clickRow(e, chooser.gridView, 0);
        // The new element is the last entry of objects.
        return (ImageElement) e.objects.get(e.objects.size() - 1);
    }

    /** Adds a plain square through the sample list's random colour row. */
    static ImageElement addSquare(Editor e) throws Exception {
        assertTrue(menu(e, 103));
        // Row 7 adds the square directly, with no grid to wait for; randomColourRow shows the
        // chooser has closed by then.
        clickRow(e, ((SampleChooserScreen) e.currentMode).listView, 7);
        return (ImageElement) e.objects.get(e.objects.size() - 1);
    }

    static void key(Editor e, int code) throws Exception {
        // Sends a full press, down then up; the frames let any screen the key closes finish
        // animating.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(e, 600);
    }

    /** Two quick taps on a window point. */
    static void doubleTap(Editor e, float[] p) throws Exception {
        // The second tap starts 150 ms after the first, inside the double-tap window. The looper
        // idles through the gap so the first tap's delayed callbacks run in between.
        long t = SystemClock.uptimeMillis();
        touch(e, t, t, MotionEvent.ACTION_DOWN, p);
        touch(e, t, t + 50, MotionEvent.ACTION_UP, p);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        touch(e, t + 150, t + 150, MotionEvent.ACTION_DOWN, p);
        touch(e, t + 150, t + 200, MotionEvent.ACTION_UP, p);
        frames(e, 400);
    }

    /** Picks an item of the context menu the editor shows. */
    static void contextItem(Editor e, int id) throws Exception {
        // Takes the last dialog that is still showing and expects it to be an AlertDialog with a
        // list.
        AlertDialog d = null;
        for (Dialog x : ShadowDialog.getShownDialogs())
            if (x.isShowing())
                d = (AlertDialog) x;
        ListView list = d.getListView();
        // Rows are matched by MenuItem id, not by position, so the test does not depend on row
        // order. The click passes a null view and uses the position as the id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, i);
                frames(e, 600);
                return;
            }
        }
        // Reached only when no row has that id; the test fails with the id in the message.
        throw new AssertionError("no item " + id);
    }

    /** A picture's gradient follows its own matrix, and a colour given inside its group replaces it. */
    @Test
    public void pictureGradientMatrixAndNestedColour() throws Exception {
        // The test writes a command stream for PictureDecoder with DataOutputStream, so every int
        // and float is big-endian.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(65537);
        out.writeInt(0);
        out.writeFloat(20);
        out.writeFloat(10);
        out.writeInt(131073);
        // Gradient 1: red at x 0 to blue at x 10, moved 10 to the right by its matrix
        out.writeInt(65548);
        out.writeInt(1);
        for (float f : new float[] { 0, 0, 10, 0 })
            out.writeFloat(f);
        out.writeInt(131083);
        out.writeInt(720898);
        for (float f : new float[] { 1, 0, 10, 0, 1, 0 })
            out.writeFloat(f);
        out.writeInt(720897);
        out.writeInt(131073);
        for (int i = 0; i < 2; i++) {
            out.writeInt(65550);
            out.writeFloat(i);
            out.writeInt(i == 0 ? 0xffff0000 : 0xff0000ff);
            out.writeInt(0);
            out.writeInt(0);
        }
        out.writeInt(65539);
        // A group filling with the gradient, holding a square filled green on the left
        out.writeInt(65538);
        out.writeInt(131074);
        out.writeInt(1);
        out.writeInt(131073);
        square(out, 0, 0xff00ff00);
        out.writeInt(65539);
        // A square filled with the gradient on the right
        square(out, 10, 1);
        out.writeInt(65539);

        Bitmap b = new PictureDecoder().decodeBitmap(new ByteArrayInputStream(bytes.toByteArray()), 20);
        // (5, 5) lies in the left square, x 0 to 10. It must be plain green, because the colour
        // set inside the group overrides the group's gradient.
        assertEquals(0xff00ff00, b.getPixel(5, 5));
        // (11, 5) lies 1 unit into the right square. The gradient is shifted 10 right, so red sits
        // at x 10 and blue at x 20. At x 11 it is 10 % of the way to blue, about red 230 and blue
        // 25, which passes red > 200 and blue < 50.
        int start = b.getPixel(11, 5);
        assertTrue(Integer.toHexString(start), Color.red(start) > 200 && Color.blue(start) < 50);
    }

    /** A 10 x 10 square command at x, its fill paint a colour or a gradient id. */
    private static void square(DataOutputStream out, float x, int paint) throws Exception {
        // Writes a command, the square's corners as x, 0, x + 10, 10, then its fill paint. The two
        // callers pass either a colour or the gradient id 1.
        out.writeInt(65540);
        for (float f : new float[] { x, 0, x + 10, 10 })
            out.writeFloat(f);
        out.writeInt(131074);
        out.writeInt(paint);
        out.writeInt(131073);
        out.writeInt(0);
    }

    @Test
    public void textBubbleFromMenu() throws Exception {
        Editor e = open();
        assertTrue(menu(e, 101));
        assertTrue(e.currentMode instanceof TextEditScreen);
        TextEditScreen screen = (TextEditScreen) e.currentMode;
        type(e, R.id.textEdit, "Hello");
        // Typed text reaches the screen's bubble straight away.
        assertEquals("Hello", screen.bubble.text);
        // The styles take fewer columns than the grid is wide: the empty space right of the first
        // row is no cell of the second row
        CustomGridView styles = (CustomGridView) e.findViewById(R.id.gridStyle);
        // right is the x just past the last column of the first row: left padding plus columns
        // times one cell and its spacing. For example, padding 4 and 3 columns of 60 with spacing
        // 5 gives 199.
        int right = styles.paddingLeft + styles.columns * (styles.cellWidth + styles.horizontalSpacing);
        // right + 10 must still fall inside the grid, or the tap would not test the empty space.
        assertTrue(right + 10 < styles.getWidth());
        DrawStyle style = new DrawStyle();
        screen.bubble.exportStyle(style);
        int fill = style.fillColor;
        // The style at index columns, which would be the first cell of a second row, must differ
        // from the current fill. An unchanged fill after the tap then proves that cell was not
        // selected.
        assertNotEquals(((DrawStyle) TextEditScreen.styles.get(styles.columns)).fillColor, fill);
        tapView(e, styles, right + 10, styles.paddingTop + 5);
        screen.bubble.exportStyle(style);
        assertEquals(fill, style.fillColor);
        // A preset style from the grid, then a bubble shape from the shapes grid
        tapView(e, styles, styles.paddingLeft + styles.cellWidth + styles.horizontalSpacing + 5, styles.paddingTop + 5);
        screen.bubble.exportStyle(style);
        assertEquals(((DrawStyle) TextEditScreen.styles.get(1)).fillColor, style.fillColor);
        click(e, R.id.buttonIdeas);
        GridView shapes = (GridView) e.findViewById(R.id.menuContent);
        // performItemClick with a null view picks shape 2, and getShapeType reports the same
        // number.
        shapes.performItemClick(null, 2, 2);
        frames(e, 600);
        assertEquals(2, screen.bubble.getShapeType());
        click(e, R.id.cmd_close);
        assertEquals(null, e.currentMode);
        assertEquals(1, e.objects.size());
        TextBubble bubble = (TextBubble) e.objects.get(0);
        assertEquals("Hello", bubble.text);
        Bitmap after = frames(e, 16);
        float[] p = onScreen(e, bubble.centerX, bubble.centerY);
        // One short frame is drawn; the pixel at the bubble's centre must no longer be the
        // picture's blue.
        assertNotEquals(Color.BLUE, after.getPixel((int) p[0], (int) p[1]));
        // Item 201 from the context menu reopens the text screen on the same bubble, so objects
        // keeps one element and only its text changes.
        doubleTap(e, p);
        contextItem(e, 201);
        assertTrue(e.currentMode instanceof TextEditScreen);
        type(e, R.id.textEdit, "Bye");
        click(e, R.id.cmd_close);
        assertEquals(1, e.objects.size());
        assertEquals(bubble, e.objects.get(0));
        assertEquals("Bye", bubble.text);
    }

    @Test
    public void textStickerFromMenu() throws Exception {
        Editor e = open();
        assertTrue(menu(e, 102));
        TextEditor screen = (TextEditor) e.currentMode;
        type(e, R.id.text_field, "Hi there");
        CustomGridView styles = (CustomGridView) e.findViewById(R.id.sticker_preview);
        // Cell 2 of the preview grid is two cells and spacings in from the padding. Its style's
        // fill must reach the screen's model and then the added sticker.
        tapView(e, styles, styles.paddingLeft + 2 * (styles.cellWidth + styles.horizontalSpacing) + 5, styles.paddingTop + 5);
        assertEquals(((DrawStyle) TextEditor.styles.get(2)).fillColor, screen.model.fillPaint.getColor());
        click(e, R.id.cmd_close);
        assertEquals(null, e.currentMode);
        assertEquals(1, e.objects.size());
        TextSticker sticker = (TextSticker) e.objects.get(0);
        assertEquals("Hi there", sticker.text);
        assertEquals(((DrawStyle) TextEditor.styles.get(2)).fillColor, sticker.fillPaint.getColor());
    }

    @Test
    public void pictureStickerFromMenu() throws Exception {
        Editor e = open();
        assertTrue(menu(e, 103));
        final SampleChooserScreen chooser = (SampleChooserScreen) e.currentMode;
        clickRow(e, chooser.listView, 4); // birthday
        await(e, () -> chooser.gridView.getCount() == 5);
        clickRow(e, chooser.gridView, 0);
        assertEquals(null, e.currentMode);
        assertEquals(1, e.objects.size());
        ImageElement image = (ImageElement) e.objects.get(0);
        assertEquals("birthday/balloon_red.png", image.text);
        assertNotNull(image.bitmap);
        Bitmap after = frames(e, 16);
        float[] c = image.getCenter();
        float[] p = onScreen(e, c[0], c[1]);
        // The centre pixel changing from blue shows the sticker is drawn in the very next frame.
        assertNotEquals(Color.BLUE, after.getPixel((int) p[0], (int) p[1]));
        // Edit on the picture replaces it with a new pick
        doubleTap(e, p);
        contextItem(e, 201);
        final SampleChooserScreen chooser2 = (SampleChooserScreen) e.currentMode;
        assertEquals(7, chooser2.flags);
        clickRow(e, chooser2.listView, 4);
        await(e, () -> chooser2.gridView.getCount() == 5);
        // A drawn picture (.prp): its full picture comes from the pool
        clickRow(e, chooser2.gridView, 4);
        // The new pick replaces the picture inside the same element, so objects still holds one
        // entry, identical to the old one.
        assertEquals(1, e.objects.size());
        assertEquals(image, e.objects.get(0));
        assertEquals("birthday/sun.prp", image.text);
        // The full .prp picture arrives on another thread, so picture is awaited even though text
        // already names the new file.
        await(e, () -> image.picture != null);
    }

    @Test
    public void closingTheSampleListStopsItsLoader() throws Exception {
        Editor e = open();
        assertTrue(menu(e, 103));
        SampleChooserScreen chooser = (SampleChooserScreen) e.currentMode;
        Thread loader = null;
        // Archive reads wait on the asset registry, so the loader is still at its first entry
        // when Back hides the grid and Back again closes the list
        synchronized (Registries.NATIVE_ASSET_REGISTRY) {
            clickRow(e, chooser.listView, 4);
            // The loader thread is found by its type among all live threads, so it can be joined
            // once the lock is released.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof ZipImageLoader)
                    loader = t;
            key(e, KeyEvent.KEYCODE_BACK);
            key(e, KeyEvent.KEYCODE_BACK);
            assertEquals(null, e.currentMode);
        }
        // Leaving the synchronized block lets the loader's reads continue. join waits up to 5 s
        // for it to end, and a pendingCount of 0 shows no work was left queued after the list
        // closed.
        loader.join(5000);
        assertEquals(0, chooser.pendingCount);
    }

    @Test
    public void randomColourRow() throws Exception {
        Editor e = open();
        ImageElement square = addSquare(e);
        assertEquals(null, e.currentMode);
        assertEquals(1, e.objects.size());
        // One opaque colour all over
        float[] m = square.colorMatrix.getArray();
        // In the 4x5 colour matrix, the red, green and blue offsets sit at indices 4, 9 and 14.
        // With full alpha, those offsets give the square's expected colour.
        int colour = Color.rgb((int) m[4], (int) m[9], (int) m[14]);
        float[] c = square.getCenter();
        float[] p = onScreen(e, c[0], c[1]);
        Bitmap frame = frames(e, 16);
        assertEquals(colour, frame.getPixel((int) p[0], (int) p[1]));
        float[] corner = onScreen(e, square.points[0] + 2, square.points[1] + 2);
        // A point 2 units inside corner 0 must show the same colour, so the fill reaches the
        // square's edges and not just its centre.
        assertEquals(colour, frame.getPixel((int) corner[0], (int) corner[1]));
    }

    @Test
    public void selectMoveTurnZoomAndPan() throws Exception {
        Editor e = open();
        ImageElement image = addSticker(e);
        PhotoEditorView v = e.editorView;
        float[] c = image.getCenter();
        tap(e, onScreen(e, c[0], c[1]));
        assertEquals(image, v.currentItem);
        // Its body moves it
        drag(e, onScreen(e, c[0], c[1]), onScreen(e, c[0] + 30, c[1] + 15));
        float[] moved = image.getCenter();
        assertEquals(c[0] + 30, moved[0], 1);
        assertEquals(c[1] + 15, moved[1], 1);
        // Its handle turns and scales it about its centre: a quarter turn, twice as far out
        float hx = Element.handleX - moved[0], hy = Element.handleY - moved[1];
        float[] p = image.points;
        float width = (float) Math.hypot(p[3] - p[1], p[2] - p[0]);
        // (-2 * hy, 2 * hx) is the handle offset turned a quarter turn and doubled. For example,
        // an offset of (40, 0) becomes (0, 80), so the first side's angle goes to 90 degrees and
        // its length doubles.
        drag(e, onScreen(e, Element.handleX, Element.handleY), onScreen(e, moved[0] - 2 * hy, moved[1] + 2 * hx));
        // p is not read again after the drag, so these checks depend on image.points being the
        // same array, changed in place.
        assertEquals(90, Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0])), 1);
        assertEquals(2 * width, (float) Math.hypot(p[3] - p[1], p[2] - p[0]), 1);
        // Double tap on empty canvas zooms in, a drag there pans
        float[] empty = { 160, 60 };
        doubleTap(e, empty);
        // One double tap on the empty canvas sets scale to fillZoom.
        assertEquals(v.fillZoom, v.scale, 0.001f);
        float panX = v.panX;
        drag(e, empty, new float[] { 120, 60 });
        // A 40-pixel drag to the left lowers panX by 40, the same amount in window pixels.
        assertEquals(panX - 40, v.panX, 1);
        // Holding shows the zoom buttons; + zooms in by 5 %
        long t = SystemClock.uptimeMillis();
        touch(e, t, t, MotionEvent.ACTION_DOWN, empty);
        // The finger stays down for 1.3 s without moving, past the long-press delay, before it is
        // lifted. This is what brings up the control panel.
        frames(e, 1300);
        touch(e, t, t + 1300, MotionEvent.ACTION_UP, empty);
        frames(e, 300);
        assertNotNull(v.controlPanel);
        float zoom = v.zoom;
        assertTrue(v.controlPanel.findViewById(R.id.zoom_in_button).performClick());
        // Each + press multiplies zoom by 1.05 and the - press reverses it. For example, 2.0 goes
        // to 2.1 and back to 2.0, within 0.001.
        assertEquals(zoom * 1.05f, v.zoom, 0.001f);
        assertTrue(v.controlPanel.findViewById(R.id.zoom_out_button).performClick());
        assertEquals(zoom, v.zoom, 0.001f);
    }

    @Test
    public void optionsMenuFromTapOnEmptyCanvas() throws Exception {
        Editor e = open();
        // Canvas point (100, 250) is tapped through its window position; a tap on empty canvas
        // leaves the options menu built.
        tap(e, onScreen(e, 100, 250));
        android.view.Menu m = shadowOf(e).getOptionsMenu();
        assertNotNull(m);
        for (int id = 101; id <= 107; id++)
            assertTrue(m.findItem(id).isVisible());
        // Items 101 to 107 are all visible, but 106 is disabled.
        assertTrue(!m.findItem(106).isEnabled());
        assertTrue(m.performIdentifierAction(103, 0));
        frames(e, 600);
        assertTrue(e.currentMode instanceof SampleChooserScreen);
        // The tapped point is where the picture goes
        assertEquals(100, e.editorView.downX, 1);
        assertEquals(250, e.editorView.downY, 1);
        key(e, KeyEvent.KEYCODE_BACK);
        // Back leaves the chooser without adding anything.
        assertEquals(null, e.currentMode);
        assertEquals(0, e.objects.size());
        // 107 opens the image tools dialog, 104 the effects list
        assertTrue(menu(e, 107));
        AlertDialog d = null;
        for (Dialog x : ShadowDialog.getShownDialogs())
            if (x.isShowing())
                d = (AlertDialog) x;
        // The dialog opened by 107 lists four rows; it is dismissed so later dialog lookups do not
        // find it.
        assertEquals(4, d.getListView().getAdapter().getCount());
        d.dismiss();
        assertTrue(menu(e, 104));
        assertNotNull(e.overlayView.findViewById(R.id.control_list));
    }

    @Test
    public void elementContextMenu() throws Exception {
        Editor e = open();
        ImageElement image = addSticker(e);
        assertTrue(menu(e, 101));
        type(e, R.id.textEdit, "Top");
        click(e, R.id.cmd_close);
        TextBubble bubble = (TextBubble) e.objects.get(1);
        float[] c = image.getCenter();
        // The double taps at this point act on the picture, as the arrange check below shows by
        // moving it to the end of objects.
        float[] at = onScreen(e, c[0], c[1] + 60);
        // Arrange: to the front
        doubleTap(e, at);
        contextItem(e, 205);
        contextItem(e, 301);
        assertEquals(image, e.objects.get(1));
        // The mode toggle shows its tip until "don't show" is checked
        doubleTap(e, at);
        contextItem(e, 204);
        contextItem(e, 401);
        // Item 401 under 204 changes the mode: the first time it sets mode 0 and shows a tip
        // dialog.
        assertEquals(0, image.mode);
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        ((android.widget.CheckBox) tip.findViewById(R.id.tip_check)).setChecked(true);
        tip.dismiss();
        // Checking the box and dismissing the tip sets bit 8 of pref_tip. The second toggle then
        // reaches mode 2 with no dialog left showing.
        assertEquals(8, e.prefs.getInt("pref_tip", 0) & 8);
        doubleTap(e, at);
        contextItem(e, 204);
        contextItem(e, 401);
        assertEquals(2, image.mode);
        for (Dialog x : ShadowDialog.getShownDialogs())
            assertTrue(!x.isShowing());
        // Flip, a quarter turn, and reset
        float[] before = image.points.clone();
        doubleTap(e, at);
        contextItem(e, 204);
        contextItem(e, 412);
        contextItem(e, 403);
        // After 412 and then 403, the second corner's x is where the first corner's x was.
        assertEquals(before[0], image.points[2], 0.01f);
        doubleTap(e, at);
        contextItem(e, 204);
        contextItem(e, 413);
        contextItem(e, 408);
        float[] p = image.points;
        // 413 then 408 leave the first side at 90 degrees; abs is taken, so the direction of the
        // turn is not checked.
        assertEquals(90, Math.abs(Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0]))), 0.5);
        doubleTap(e, at);
        contextItem(e, 204);
        contextItem(e, 409);
        // p is not re-read, so this check depends on image.points still being the same array after
        // item 409.
        assertEquals(0, Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0])), 0.5);
        // Delete
        doubleTap(e, at);
        contextItem(e, 202);
        // 202 deletes the picture; the bubble remains, alone at index 0.
        assertEquals(1, e.objects.size());
        assertEquals(bubble, e.objects.get(0));
    }

    @Test
    public void fontsPanel() throws Exception {
        Editor e = open();
        // The bubble screen lists the last five fonts only
        assertTrue(menu(e, 101));
        TextEditScreen bubbleScreen = (TextEditScreen) e.currentMode;
        assertTrue(menu(e, 801));
        ListView some = (ListView) e.findViewById(R.id.fontpicker_list);
        // Opened from the bubble screen, 801 shows a list of six rows.
        assertEquals(6, some.getAdapter().getCount());
        clickRow(e, some, 5);
        // Row 5 of that list must set the bubble's typeface to font 8 of sFontManager.
        assertEquals(Element.sFontManager.getTypeface(8), bubbleScreen.bubble.textPaint.getTypeface());
        click(e, R.id.cmd_back);
        assertTrue(menu(e, 102));
        TextEditor screen = (TextEditor) e.currentMode;
        type(e, R.id.text_field, "Font");
        assertTrue(menu(e, 801));
        ListView fonts = (ListView) e.findViewById(R.id.fontpicker_list);
        // A header, the three asset fonts and six system faces
        assertEquals(10, fonts.getAdapter().getCount());
        clickRow(e, fonts, 2);
        assertEquals(Element.sFontManager.getTypeface(1), screen.model.fillPaint.getTypeface());
        // Picking a font closes the panel, so its list is gone from the window.
        assertEquals(null, e.findViewById(R.id.fontpicker_list));
        // A font-provider app: its row under the header starts it for request 4, and the font
        // it returns is read from its provider
        ComponentName app = new ComponentName("com.ixrerel.fontpack", "com.ixrerel.fontpack.Fonts");
        // The package manager learns of an activity that handles ACTION_PICK for
        // application/x-font, and FontProvider is registered under the same authority. The panel
        // then finds one provider app.
        ShadowPackageManager pm = shadowOf(e.getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/x-font");
        pm.addIntentFilterForActivity(app, filter);
        Robolectric.setupContentProvider(FontProvider.class, "com.ixrerel.fontpack");
        assertTrue(menu(e, 801));
        clickRow(e, (ListView) e.findViewById(R.id.fontpicker_header_list), 0);
        ListView apps = (ListView) e.findViewById(R.id.search_results);
        assertEquals(View.VISIBLE, apps.getVisibility());
        clickRow(e, apps, 0);
        // The app is started for a result with request code 4 and its own component.
        ShadowActivity.IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
        assertEquals(4, pick.requestCode);
        assertEquals(app, pick.intent.getComponent());
        // RESULT_OK comes back with a uri for font 1 of the provider. The editor reads the font
        // and its name through FontProvider.
        shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.ixrerel.fontpack/fonts/1")));
        frames(e, 600);
        Typeface face = screen.model.fillPaint.getTypeface();
        assertNotNull(face);
        assertNotEquals(Element.sFontManager.getTypeface(1), face);
        assertEquals("Pack font", Element.sFontManager.getFontEntry(screen.model.fontIndex).name);
        // The panel now lists that font first, above the built-in ones
        assertTrue(menu(e, 801));
        fonts = (ListView) e.findViewById(R.id.fontpicker_list);
        // The list grows from 10 to 11 rows, and its first row's id is the new font's index.
        assertEquals(11, fonts.getAdapter().getCount());
        assertEquals(screen.model.fontIndex, fonts.getAdapter().getItemId(0));
    }

    @Test
    public void textSizeDialog() throws Exception {
        Editor e = open();
        assertTrue(menu(e, 101));
        TextEditScreen screen = (TextEditScreen) e.currentMode;
        type(e, R.id.textEdit, "Size");
        assertTrue(menu(e, 802));
        dialogRow(e, 3);
        // Row 3 of the size dialog sets the bubble's font size to 28, and the size is kept once
        // the bubble is added.
        assertEquals(28, screen.bubble.getFontSize(), 0.01f);
        click(e, R.id.cmd_close);
        assertEquals(28, ((TextBubble) e.objects.get(0)).getFontSize(), 0.01f);
    }

    @Test
    public void colourPicker() throws Exception {
        Editor e = open();
        assertTrue(menu(e, 101));
        TextEditScreen screen = (TextEditScreen) e.currentMode;
        type(e, R.id.textEdit, "Green");
        // The bubble's colours: text, fill and outline; the fill starts white
        assertTrue(menu(e, 803));
        // Row 1 is the fill. Its picker becomes the editor's key handler until OK clears it.
        dialogRow(e, 1);
        ColorPicker picker = (ColorPicker) e.keyHandler;
        assertNotNull(picker);
        // Hue at a third of its ruler (120 degrees), saturation full, then OK
        slide(e, picker.hueSlider, 1 / 3f);
        slide(e, picker.saturationSlider, 1f);
        assertTrue(picker.mainButton.performClick());
        frames(e, 600);
        assertEquals(null, e.keyHandler);
        int green = screen.bubble.fillPaint.getColor();
        // Hue 120 at full saturation on a white start is pure green; small red and blue values are
        // allowed for rounding.
        assertTrue(Color.alpha(green) == 255 && Color.green(green) == 255 && Color.red(green) < 8 && Color.blue(green) < 8);
        click(e, R.id.cmd_close);
        Bitmap after = frames(e, 16);
        TextBubble bubble = (TextBubble) e.objects.get(0);
        // The pixel is sampled above the bubble's centre by a quarter of bubble.y and must be
        // exactly the picked fill.
        float[] p = onScreen(e, bubble.centerX, bubble.centerY - bubble.y / 4);
        assertEquals(green, after.getPixel((int) p[0], (int) p[1]));
        // A sticker's fill: brightness down to half
        assertTrue(menu(e, 102));
        TextEditor stickerScreen = (TextEditor) e.currentMode;
        type(e, R.id.text_field, "Dim");
        assertTrue(menu(e, 802));
        // The colour dialog is answered with row 0 only when outline, gradient or glow are set.
        // Otherwise 802 opens the picker directly.
        if (stickerScreen.model.outlineWidth > 0 || stickerScreen.model.hasGradient || stickerScreen.model.glowWidth > 0)
            dialogRow(e, 0);
        picker = (ColorPicker) e.keyHandler;
        slide(e, picker.brightnessSlider, 0.5f);
        assertTrue(picker.mainButton.performClick());
        frames(e, 600);
        // Half brightness on white gives a grey near 0x7F. Setting the low bit of each channel
        // lets both 0x7E and 0x7F match.
        assertEquals(0xFF7F7F7F, stickerScreen.model.fillPaint.getColor() | 0x00010101);
    }

    @Test
    public void insertPhrasePlaceOrDate() throws Exception {
        Editor e = open();
        assertTrue(menu(e, 102));
        EditText field = (EditText) e.findViewById(R.id.text_field);
        type(e, R.id.text_field, "Hi there");
        // The cursor sits after "Hi"; the expected result shows a space added before the inserted
        // text.
        field.setSelection(2);
        // The list behind the screen's menu button starts the three text sources
        Class<?>[] sources = { PhraseList.class, TextLocation.class, TextTimeDate.class };
        ShadowActivity.IntentForResult started = null;
        // Each pass reopens the menu and picks one row. Every source starts for request 1 as a
        // text/plain GET_CONTENT, and started ends up holding the date screen's intent.
        for (int row = 0; row < 3; row++) {
            click(e, R.id.cmd_menu);
            dialogRow(e, row);
            started = shadowOf(e).getNextStartedActivityForResult();
            assertEquals(1, started.requestCode);
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
            assertEquals("text/plain", started.intent.getType());
            assertEquals(sources[row].getName(), started.intent.getComponent().getClassName());
        }
        // The date screen's first row comes back and goes in at the cursor
        TextTimeDate dates = Robolectric.buildActivity(TextTimeDate.class, started.intent).setup().get();
        dates.getListView().performItemClick(null, 0, 0);
        String date = shadowOf(dates).getResultIntent().getStringExtra(Intent.EXTRA_TEXT);
        shadowOf(e).receiveResult(started.intent, shadowOf(dates).getResultCode(), shadowOf(dates).getResultIntent());
        frames(e, 600);
        assertEquals("Hi " + date + " there", field.getText().toString());
    }

    @Test
    public void elementsSurviveTheSession() throws Exception {
        ActivityController<Editor> first = start(Intent.ACTION_EDIT, png("in.png", Color.BLUE));
        Editor e = first.get();
        assertTrue(menu(e, 101));
        type(e, R.id.textEdit, "Bubble");
        click(e, R.id.cmd_close);
        assertTrue(menu(e, 102));
        type(e, R.id.text_field, "Sticker");
        CustomGridView styles = (CustomGridView) e.findViewById(R.id.sticker_preview);
        tapView(e, styles, styles.paddingLeft + 2 * (styles.cellWidth + styles.horizontalSpacing) + 5, styles.paddingTop + 5);
        click(e, R.id.cmd_close);
        // The fill comes from cell 2 of the sticker grid and must survive the reopening.
        int yellow = ((TextSticker) e.objects.get(1)).fillPaint.getColor();
        ImageElement image = addSticker(e);
        float[] c = image.getCenter();
        doubleTap(e, onScreen(e, c[0], c[1]));
        contextItem(e, 204);
        contextItem(e, 413);
        contextItem(e, 408);
        addSquare(e);
        // The session id is used as a file path and reopened below with the OPEN action.
        String session = FrameManager.getSessionId();
        // before is rendered at the picture's 200x150 size and must match the render taken after
        // reopening.
        Bitmap before = FrameManager.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        first.pause().stop();
        // Another picture is edited, then the session is opened again from its file
        start(Intent.ACTION_EDIT, png("other.png", Color.RED));
        final Editor again = start("ixrerel.intent.action.OPEN", Uri.fromFile(new File(session))).get();
        // All four elements return in order: bubble, sticker, picture and square.
        assertEquals(4, again.objects.size());
        assertEquals("Bubble", ((TextBubble) again.objects.get(0)).text);
        TextSticker sticker = (TextSticker) again.objects.get(1);
        assertEquals("Sticker", sticker.text);
        assertEquals(yellow, sticker.fillPaint.getColor());
        final ImageElement reread = (ImageElement) again.objects.get(2);
        assertEquals("birthday/balloon_red.png", reread.text);
        // The picture's bitmap reloads on another thread, so it is awaited before the second
        // render.
        await(again, () -> reread.bitmap != null);
        Bitmap after = FrameManager.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // sameAs compares the size, config and every pixel of the two renders.
        assertTrue(before.sameAs(after));
    }

    /** Picks a row of the list dialog on screen. */
    static void dialogRow(Editor e, int row) throws Exception {
        // Uses the latest dialog, which must still be showing. Unlike contextItem, it picks by
        // position and gives the click a real row view built by the adapter.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ListView list = d.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        frames(e, 600);
    }

    /** Touches a colour ruler at a fraction of its track. */
    static void slide(Editor e, ScaleRulerView ruler, float at) throws Exception {
        // rulerBounds is the track, and 2 pixels are kept off each end. at 0 touches left + 2 and
        // at 1 touches right - 2; for example, a track from 10 with width 104 gives 62 at 0.5, on
        // the track's vertical centre.
        android.graphics.Rect r = ruler.rulerBounds;
        tapView(e, ruler, r.left + 2 + (r.width() - 4) * at, r.centerY());
    }

    /** A font-provider app's provider: one font, the bundled Locker font's bytes. */
    public static class FontProvider extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // Every query returns the same single row of four values whatever the uri. The column
            // names come from the caller's projection, so the caller must ask for four.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            c.addRow(new Object[] { 1, "Pack font", "pack", 1 });
            return c;
        }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Each call copies the bundled font asset into the cache and opens the copy read-only.
            // Any read failure is rethrown as FileNotFoundException, the checked exception
            // openFile declares.
            File f = new File(getContext().getCacheDir(), "pack.ttf");
            try (java.io.InputStream in = getContext().getAssets().open("fonts/LOCKERGN.ttf");
                 FileOutputStream out = new FileOutputStream(f)) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            } catch (java.io.IOException x) {
                throw new java.io.FileNotFoundException();
            }
            return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Reports the same font type that the ACTION_PICK filter in fontsPanel declares.
         */
        @Override public String getType(Uri uri) { return "application/x-font"; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }
}
