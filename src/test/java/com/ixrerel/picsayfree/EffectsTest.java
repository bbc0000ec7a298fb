/*
 * Robolectric tests that drive the Editor the way a user would. A PNG is opened through
 * ACTION_EDIT, effects are started from the options menu and the effects list, touches and slider
 * drags are dispatched, and OK, toggle, undo or Back is pressed before pixels of
 * FrameManager.bitmaps[0] are checked. The helpers at the end are used in one order: startEditor,
 * then menu or startEffect, then input, then click, with frames after each step so the looper and
 * view animations catch up. Native graphics mode makes the pixel checks run on real bitmap data.
 * Picture coordinates become view coordinates as pan plus picture position times zoom.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixrerel.effects.ColorTintEffect;
import com.ixrerel.effects.EffectRegistry;
import com.ixrerel.effects.RotationEffect;
import com.ixrerel.ui.BarButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Effects on the whole picture (menu 104, job 22) and on one element (context item 203, job 23),
 * from the menu item to the pixels of the base image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectsTest {
    /**
     * The channels 0x33, 0x66 and 0x99 leave room below 0xff, so adding 100 (0x64) never clips;
     * for example 0x99 + 0x64 = 0xfd.
     */
    static final int COLOUR = 0xff336699;

    // Rows of the effects list (EffectRegistry.ALL_ROWS)
    static final int ROW_VIGNETTE = 1, ROW_MARK = 2, ROW_BLUR = 3, ROW_CONTRAST = 5, ROW_BRIGHTNESS = 9, ROW_INVERT = 15,
            ROW_MORE = 16;

    @Test
    public void invertTurnsTheColourIntoItsInverse() throws Exception {
        Editor e = startEditor(plain(40, 30, COLOUR));
        startEffect(e, ROW_INVERT);
        assertTrue(e.editorView.inOperation);
        click(e, R.id.ok);
        assertNull(e.editorView.operation);
        // Invert subtracts each channel from 0xff, so 0x33, 0x66 and 0x99 become 0xcc, 0x99 and
        // 0x66.
        assertEquals(0xffcc9966, FrameManager.bitmaps[0].getPixel(20, 15));
        assertTrue(FrameManager.isModified());
    }

    @Test
    public void everyEffectRowChangesThePicture() throws Exception {
        // A gradient rather than one flat colour, so every effect has differing pixels to change.
        Editor e = startEditor(gradient(40, 30));
        PhotoEditorView v = e.editorView;
        for (int row = 0; row < ROW_MORE; row++) {
            Bitmap before = FrameManager.bitmaps[0];
            startEffect(e, row);
            // Brush rows need a stroke, slider rows are moved near their right end, and the
            // remaining rows are committed as they start.
            boolean brush = row == ROW_MARK || row == ROW_BLUR;
            if (brush) {
                // A stroke across the middle of the picture, from x 10 to 30
                float y = v.panY + 15 * v.zoom;
                drag(e, v, v.panX + 10 * v.zoom, y, v.panX + 30 * v.zoom, y);
            } else if (v.findViewById(R.id.slider) != null) {
                slide(e, 0.9f);
            }
            click(e, R.id.ok);
            assertNull("row " + row, v.operation);
            Bitmap after = FrameManager.bitmaps[0];
            assertEquals("row " + row, before.getWidth(), after.getWidth());
            assertTrue("row " + row + " changed nothing", changed(before, after) > 0);
            if (brush) {
                // The stroke runs along picture row 15, so pixel (20, 15) changes while row 2,
                // above the stroke, stays the same.
                assertNotEquals("row " + row, before.getPixel(20, 15), after.getPixel(20, 15));
                assertEquals("row " + row, before.getPixel(20, 2), after.getPixel(20, 2));
            }
        }
    }

    @Test
    public void dragMovesThePointerEffectsCircle() throws Exception {
        Editor e = startEditor(plain(40, 30, COLOUR));
        PhotoEditorView v = e.editorView;
        // The vignette darkens outside a circle about the middle; dragging its middle 10 pixels
        // to the left darkens the right side instead of the left.
        startEffect(e, ROW_VIGNETTE);
        // The middle of the 40 x 30 picture, at picture point (20, 15), expressed in view
        // coordinates.
        float x = v.panX + 20 * v.zoom, y = v.panY + 15 * v.zoom;
        drag(e, v, x, y, x - 10 * v.zoom, y);
        click(e, R.id.ok);
        // Pixel 6 lies near the moved centre at (10, 15) and keeps its colour, while pixel 34 is
        // now far from the centre and is darkened.
        assertEquals(COLOUR, FrameManager.bitmaps[0].getPixel(6, 15));
        assertNotEquals(COLOUR, FrameManager.bitmaps[0].getPixel(34, 15));
    }

    @Test
    public void colourEffectOnTheSelectedElementOnly() throws Exception {
        Editor e = startEditor(plain(40, 30, COLOUR));
        ImageToolsTest.addText(e, "Hi");
        TextSticker text = (TextSticker) e.objects.get(0);
        // New text starts with a white fill, which makes the inverse easy to check.
        assertEquals(0xffffffff, text.fillPaint.getColor());
        PhotoEditorView v = e.editorView;
        RectF bounds = text.getBounds(new RectF());
        // The bounds are divided by displayRatio and shifted by pan to reach the view coordinates
        // the touches need.
        float x = bounds.centerX() / v.displayRatio + v.panX, y = bounds.centerY() / v.displayRatio + v.panY;
        // A double tap on the text selects it and opens its context menu; "Effects" is its
        // second row.
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        frames(e, 5);
        // currentIndex 0 is the text, the only element in objects.
        assertEquals(0, v.currentIndex);
        ImageToolsTest.pickContextItem(e, 1);
        ListView list = e.overlayView.findViewById(R.id.control_list);
        // For a single element the list shows SPECIAL_ROWS rather than the full effects list.
        assertEquals(EffectRegistry.SPECIAL_ROWS.length, list.getCount());
        Bitmap before = FrameManager.bitmaps[0];
        // The last special row; the assertion below shows that it inverts the text.
        int pos = list.getCount() - 1;
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        frames(e, 10);
        click(e, R.id.ok);
        // The text is inverted, white to black; the picture stays as it was.
        assertEquals(0xff000000, text.fillPaint.getColor());
        // It is the same Bitmap object, so the base image was never replaced.
        assertSame(before, FrameManager.bitmaps[0]);
        assertEquals(COLOUR, before.getPixel(20, 15));
    }

    @Test
    public void cancelLeavesThePictureUnchanged() throws Exception {
        Editor e = startEditor(plain(40, 30, COLOUR));
        PhotoEditorView v = e.editorView;
        Bitmap before = FrameManager.bitmaps[0];
        // A slider effect, and a brush whose finished strokes already went into the frame
        for (int row : new int[] {ROW_BRIGHTNESS, ROW_MARK}) {
            // Each effect is cancelled with Back once it is ready, and afterwards the picture must
            // still be the same object.
            startEffect(e, row);
            if (row == ROW_MARK)
                drag(e, v, v.panX + 10 * v.zoom, v.panY + 15 * v.zoom, v.panX + 30 * v.zoom, v.panY + 15 * v.zoom);
            else
                slide(e, 1f);
            // isReady confirms there is a change that could be committed, so the Back below is a
            // real cancel.
            assertTrue(v.operation.isReady());
            e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            frames(e, 10);
            assertNull(v.operation);
            assertSame(before, FrameManager.bitmaps[0]);
            assertEquals(COLOUR, before.getPixel(20, 15));
        }
        // Two cancels in a row leave the modified flag unset.
        assertFalse(FrameManager.isModified());
    }

    @Test
    public void sliderEndsGiveTheEffectsLimits() throws Exception {
        Editor e = startEditor(plain(40, 30, COLOUR));
        // Brightness at its right end adds 100 to every channel.
        startEffect(e, ROW_BRIGHTNESS);
        slide(e, 1f);
        click(e, R.id.ok);
        // 0x33 + 100 = 0x97, 0x66 + 100 = 0xca and 0x99 + 100 = 0xfd.
        assertEquals(0xff97cafd, FrameManager.bitmaps[0].getPixel(20, 15));
        // Contrast at its left end flattens the picture to mid grey.
        startEffect(e, ROW_CONTRAST);
        slide(e, 0f);
        click(e, R.id.ok);
        int grey = FrameManager.bitmaps[0].getPixel(20, 15);
        // Shifts 0, 8 and 16 pick blue, green and red, and the 0.5 tolerance accepts either 127 or
        // 128.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(127.5, (grey >> shift) & 0xff, 0.5);
    }

    @Test
    public void beforeAfterToggleAndUndo() throws Exception {
        Editor e = startEditor(plain(40, 30, COLOUR));
        Bitmap before = FrameManager.bitmaps[0];
        // Showing the original, OK commits nothing.
        startEffect(e, ROW_BRIGHTNESS);
        slide(e, 1f);
        click(e, R.id.toggle);
        click(e, R.id.ok);
        // Still the object from before the effect, so pressing OK while the original is shown
        // leaves the base image as it was.
        assertSame(before, FrameManager.bitmaps[0]);
        // Undo (menu 504) steps back to the first setting, and OK commits that one.
        startEffect(e, ROW_BRIGHTNESS);
        slide(e, 1f);
        // Two settings, the right end and then the left end. Undo returns to the first, so the
        // brightened colour is expected.
        slide(e, 0f);
        menu(e, 504);
        click(e, R.id.ok);
        assertEquals(0xff97cafd, FrameManager.bitmaps[0].getPixel(20, 15));
    }

    @Test
    public void smallScreenToggleWaitsForAChangeThenShowsBeforeAndAfter() throws Exception {
        Editor e = startEditor(plain(40, 30, COLOUR));
        PhotoEditorView v = e.editorView;
        startEffect(e, ROW_BRIGHTNESS);
        View toggle = v.findViewById(R.id.toggle);
        assertTrue(toggle instanceof BarButton);
        // The toggle starts disabled and becomes enabled only once the effect has made a change.
        assertFalse(toggle.isEnabled());
        slide(e, 1f);
        assertTrue(toggle.isEnabled());
        // The original, turned over; then the change again, turned back.
        click(e, R.id.toggle);
        // canUndo is false while the original is shown and becomes true again when the change is
        // shown.
        assertFalse(v.operation.canUndo());
        // targetRotation is read by reflection: -180 while the original is turned over, 0 when it
        // is turned back.
        assertEquals(-180f, (float) ReflectionHelpers.getField(toggle, "targetRotation"), 0f);
        click(e, R.id.toggle);
        assertTrue(v.operation.canUndo());
        assertEquals(0f, (float) ReflectionHelpers.getField(toggle, "targetRotation"), 0f);
        click(e, R.id.ok);
        assertEquals(0xff97cafd, FrameManager.bitmaps[0].getPixel(20, 15));
    }

    @Test
    public void moreRowOpensHelp() throws Exception {
        Editor e = startEditor(plain(40, 30, COLOUR));
        menu(e, 104);
        frames(e, 10);
        ListView list = e.overlayView.findViewById(R.id.control_list);
        // Header rows come before ROW_MORE in the list, so their count is added to reach its
        // position.
        int pos = list.getHeaderViewsCount() + ROW_MORE;
        list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
        Intent help = Shadows.shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help request is an ACTION_VIEW intent whose data carries the tag query checked here.
        assertEquals("2", help.getData().getQueryParameter("tag"));
        // The more row opens help without starting any operation.
        assertNull(e.editorView.operation);
    }

    @Test
    public void brushUndoTakesBackTheLastStrokeOnly() throws Exception {
        Editor e = startEditor(plain(40, 60, COLOUR));
        PhotoEditorView v = e.editorView;
        startEffect(e, ROW_MARK);
        // Strokes along picture rows 10 and 50, far enough apart to tell which one survives the
        // undo.
        for (int y : new int[] {10, 50})
            drag(e, v, v.panX + 5 * v.zoom, v.panY + y * v.zoom, v.panX + 35 * v.zoom, v.panY + y * v.zoom);
        // Undo removes only the second stroke, at row 50.
        menu(e, 504);
        click(e, R.id.ok);
        assertNotEquals(COLOUR, FrameManager.bitmaps[0].getPixel(20, 10));
        assertEquals(COLOUR, FrameManager.bitmaps[0].getPixel(20, 50));
    }

    @Test
    public void brushStrokeWhileTheViewAnimatesKeepsThePictureInItsFrame() throws Exception {
        Editor e = startEditor(plain(40, 60, COLOUR));
        PhotoEditorView v = e.editorView;
        startEffect(e, ROW_MARK);
        // As the view does when an animation of the picture starts
        v.operation.setState(true, true);
        drag(e, v, v.panX + 5 * v.zoom, v.panY + 50 * v.zoom, v.panX + 35 * v.zoom, v.panY + 50 * v.zoom);
        // The frame the brush shows the picture from
        Bitmap frame = FrameManager.bitmaps[(int) ReflectionHelpers.getField(v.operation, "cacheSlot")];
        // The frame is sampled at the view position of picture point (20, 20), away from the
        // stroke at row 50, where the picture colour must still show.
        assertEquals(COLOUR, frame.getPixel(Math.round(v.panX + 20 * v.zoom), Math.round(v.panY + 20 * v.zoom)));
    }

    @Test
    public void colourEffectsGiveTheSameResultWhenRunAgain() throws Exception {
        // The hue turn at 0 degrees leaves colours as they are, however often it is set up.
        RotationEffect turn = new RotationEffect((byte) 0);
        turn.paint = new Paint();
        // Calling setActive twice must not stack up a turn, so the matrix stays identity within
        // 1e-4.
        turn.setActive(false);
        turn.setActive(false);
        turn.applyEffect();
        assertArrayEquals(new ColorMatrix().getArray(), turn.getColorMatrix().getArray(), 1e-4f);
        // The tint committed twice onto the same picture gives the same colour twice.
        Bitmap picture = plain(8, 8, COLOUR);
        ColorTintEffect tint = new ColorTintEffect();
        tint.paint = new Paint();
        tint.setValue(50f);
        int[] results = new int[2];
        for (int i = 0; i < 2; i++) {
            // Slot 0 and the effect's bitmap are set back to the same picture before each commit.
            FrameManager.bitmaps[0] = picture;
            tint.bitmap = picture;
            tint.commit();
            results[i] = FrameManager.bitmaps[0].getPixel(4, 4);
        }
        assertNotEquals(COLOUR, results[0]);
        assertEquals(results[0], results[1]);
    }

    @Test
    public void barButtonShowsADrawableGivenAfterLayout() throws Exception {
        Editor e = startEditor(plain(40, 30, COLOUR));
        BitmapDrawable red = new BitmapDrawable(e.getResources(), plain(10, 10, 0xffff0000));
        BitmapDrawable green = new BitmapDrawable(e.getResources(), plain(10, 10, 0xff00ff00));
        // One button gets its drawable after layout, the other, without a background, switches
        // to its alternate drawable.
        BarButton given = new BarButton(e);
        BarButton switched = new BarButton(e);
        switched.setAlternateDrawable(green);
        // Both buttons are laid out before any drawable is given, which is the case under test.
        for (BarButton b : new BarButton[] {given, switched})
            b.layout(0, 0, 40, 20);
        given.setDrawable(red);
        switched.selectDrawable(1, false, 0L);
        // A single shot bitmap is reused, and the second draw covers the first at the checked
        // pixel.
        Bitmap shot = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        given.draw(new Canvas(shot));
        assertEquals(0xffff0000, shot.getPixel(20, 10));
        switched.draw(new Canvas(shot));
        assertEquals(0xff00ff00, shot.getPixel(20, 10));
    }

    // ------------------------------------------------------------------
    // Helpers

    static Bitmap plain(int w, int h, int colour) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    static Bitmap gradient(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Red rises with x, green with y, and blue stays at 0x66. For (20, 15) in 40 x 30, 20 *
        // 255 / 40 = 127 and 15 * 255 / 30 = 127, giving 0xff7f7f66.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, 0xff000066 | (x * 255 / w) << 16 | (y * 255 / h) << 8);
        return b;
    }

    /** Starts the Editor as another app would: ACTION_EDIT on a PNG file, then waits for the load. */
    static Editor startEditor(Bitmap picture) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(file), "image/png")
                .setClass(RuntimeEnvironment.getApplication(), Editor.class);
        // Cleared so the wait below can tell when the new picture has arrived.
        FrameManager.bitmaps[0] = null;
        Editor e = Robolectric.buildActivity(Editor.class, intent).setup().get();
        // Up to 100 rounds of 10 ms, about one second, until slot 0 is filled and touchState is
        // back to -1.
        for (int i = 0; i < 100 && (FrameManager.bitmaps[0] == null || e.touchState != -1); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The EULA screen is answered before any test input.
        MainWindowTest.answerEulaScreen(e, R.id.doneButton);
        frames(e, 5);
        // The loaded picture must keep the source width, so the picture coordinates the tests use
        // match the file.
        assertEquals(picture.getWidth(), FrameManager.bitmaps[0].getWidth());
        return e;
    }

    /** Lets time pass and draws the window as the display would, which runs the view animations. */
    static void frames(Editor e, int n) {
        View decor = e.getWindow().getDecorView();
        // One off-screen bitmap the size of the window is reused for every frame.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            // Each frame advances the main looper clock by 60 ms.
            ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
            // The drawing time a frame gives the views
            ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime",
                    SystemClock.uptimeMillis());
            // Drawing the window runs each view's animation step at the drawing time set just
            // above.
            decor.draw(new Canvas(screen));
        }
        // A final idle runs anything the last draw posted.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the options menu as the menu key does and picks the item. */
    static void menu(Editor e, int itemId) {
        RoboMenu menu = new RoboMenu(e);
        // A fresh menu is built on each call, and onPrepareOptionsMenu must return true, as it
        // must for the menu to show.
        e.onCreateOptionsMenu(menu);
        assertTrue(e.onPrepareOptionsMenu(menu));
        e.onOptionsItemSelected(menu.findItem(itemId));
        frames(e, 2);
    }

    /** Menu 104, then the row of the effects list; waits until the effect is live. */
    static void startEffect(Editor e, int row) {
        menu(e, 104);
        frames(e, 5);
        ListView list = e.overlayView.findViewById(R.id.control_list);
        // Header views count as list positions, so their number is added to the row.
        int pos = list.getHeaderViewsCount() + row;
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        frames(e, 10);
    }

    static void click(Editor e, int id) {
        // performClick returns true only when a click listener ran, so a button without one fails
        // here.
        assertTrue(e.editorView.findViewById(id).performClick());
        frames(e, 10);
    }

    /** Drags the slider's thumb to a fraction of the slider's width (0 and 1 go past its ends). */
    static void slide(Editor e, float fraction) {
        View slider = e.editorView.findViewById(R.id.slider);
        float y = slider.getHeight() / 2f;
        // Down at the middle, then move and up at the fraction of the width; 0 and 1 put the thumb
        // at the slider's left and right edges.
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() * fraction, y);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * fraction, y);
        frames(e, 2);
    }

    static void drag(Editor e, View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // Eight evenly spaced moves. For example, from 10 to 30 they land at 12.5, 15 and so on up
        // to 30.
        for (int i = 1; i <= 8; i++)
            touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        frames(e, 5);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Meta state 0 means no modifier keys are held.
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(ev);
        // Each event is built fresh for one dispatch, so it is recycled straight after.
        ev.recycle();
        // 20 ms pass after each touch, so consecutive events carry later times.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /**
     * Counts differing pixels over the size of a, so b must be at least as large.
     */
    static int changed(Bitmap a, Bitmap b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getPixel(x, y) != b.getPixel(x, y))
                    n++;
        return n;
    }
}
