/*
 * Drives the editor, the main window and the session gallery under Robolectric with native
 * graphics, using generated PNG and JPEG files and checking pixel colours, sizes, EXIF metadata
 * and saved session files. The helpers build red and blue pictures and start an editor. They then
 * pump the main looper until the background decoding has given a session id and a tile width.
 * FrameManager's static state carries over between steps; endProcess clears it so that a restart
 * has to read the session back from disk. A session is a .pxy file in the "recent" directory with
 * a .png file of the same name beside it, and the deleting and damage tests rely on that pair.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import com.ixrerel.BufferedDataOutput;
import com.ixrerel.BundleReader;
import com.ixrerel.BundleWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

/** Opening pictures and sessions, the resolution choice, keeping sessions, the recent button, the session gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
    /**
     * The editor's own action for opening an image file or a .pxy session; the main window's
     * started intents are compared against it.
     */
    private static final String OPEN = "ixrerel.intent.action.OPEN";

    /** A w x h picture, left half red and right half blue, written as PNG (or JPEG). */
    private static File picture(int w, int h, boolean jpeg) throws Exception {
        // The whole picture is filled blue first, and only the clipped left part is painted red.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Canvas c = new Canvas(b);
        // The clip is [0, w/2), so for w = 300 columns 0 to 149 turn red; with an odd width the
        // red half is one column narrower.
        c.clipRect(0, 0, w / 2, h);
        c.drawColor(Color.RED);
        // The file goes in the app's cache directory so the editor can reach it through a file
        // Uri, and the suffix matches the chosen format.
        File f = File.createTempFile("pic", jpeg ? ".jpg" : ".png", RuntimeEnvironment.getApplication().getCacheDir());
        FileOutputStream out = new FileOutputStream(f);
        // Quality 95 only affects JPEG; PNG is lossless, so exact Color.RED and Color.BLUE survive
        // for the equality checks, while the JPEG test uses colour thresholds.
        b.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
        out.close();
        return f;
    }

    /** Runs the main looper until the condition holds (background decoding and scaling run on threads). */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Each round sleeps 10 ms of real time so worker threads can progress, then advances the
        // looper 10 ms to run what they posted; 500 rounds cap the wait at about 5 s.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        // Checked again so that a timeout fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private static Intent editorIntent(String action, Uri uri) {
        // The explicit Editor component means the action string alone never decides which activity
        // receives the intent.
        return new Intent(action, uri, RuntimeEnvironment.getApplication(), Editor.class);
    }

    /** Starts the editor and waits until its picture is shown (or it finished). */
    private static ActivityController<Editor> startEditor(Intent intent, Bundle state) throws Exception {
        // setup() runs create, start and resume; with a bundle it also restores that saved state.
        ActivityController<Editor> c = Robolectric.buildActivity(Editor.class, intent);
        if (state != null)
            c.setup(state);
        else
            c.setup();
        Editor e = c.get();
        // Finishing counts as done, so a failed open returns at once for the isFinishing
        // assertions; otherwise the wait lasts until a session id is set and the tile width is
        // positive.
        idleUntil(() -> e.isFinishing() || (e.sessionId != null && FrameManager.tileWidth > 0));
        // Answers the first-run licence screen with its done button; startMainWindow later asserts
        // that firstRun is false, which relies on this step.
        MainWindowTest.answerEulaScreen(e, R.id.doneButton);
        return c;
    }

    private static int leftQuarterPixel(Editor e) {
        PhotoEditorView v = e.editorView;
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        // A quarter of the width at half the height falls in the picture's left half, so the test
        // pictures should show red there.
        return shot.getPixel(v.getWidth() / 4, v.getHeight() / 2);
    }

    /**
     * Serializes an element's fields so that two elements can be compared by content, whatever
     * their equals does.
     */
    private static byte[] fields(Element e) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        e.writeFields(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** Ends the editor and drops the session from memory, as a new process would find it. */
    private static void endProcess(ActivityController<Editor> c) {
        c.pause().stop().destroy();
        FrameManager.setLoading(true);
        FrameManager.setLoading(false);
    }

    // ------------------------------------------------------------------ job 9

    /** A 300 x 200 JPEG whose EXIF data holds a date and a place. */
    private static File photo() throws Exception {
        // At 300 x 200 the picture stays below the size that opens the resolution dialog.
        File f = picture(300, 200, true);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:05:06 07:08:09");
        // Degrees, minutes and seconds as rationals: 48 + 30/60 gives 48.5 north, and 3 + 15/60
        // with the W reference gives -3.25, which assertPhotoMetadata expects.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "48/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "3/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        return f;
    }

    private static void assertPhotoMetadata(Bundle meta) throws Exception {
        // The expected milliseconds come from parsing the same string in the JVM's default time
        // zone, so the check holds only if the app also reads the EXIF time as local time.
        assertEquals(new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2020:05:06 07:08:09").getTime(),
                meta.getLong("dateTaken"));
        assertEquals(48.5, meta.getDouble("latitude"), 1e-4);
        assertEquals(-3.25, meta.getDouble("longitude"), 1e-4);
    }

    @Test
    public void sendOpensPictureWithItsMetadata() throws Exception {
        // ACTION_SEND carries the picture in EXTRA_STREAM instead of the intent data, so this
        // covers the editor's second way of getting its input.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), Editor.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo()));

        Editor e = startEditor(send, null).get();

        assertFalse(e.isFinishing());
        assertEquals(300, FrameManager.bitmaps[0].getWidth());
        assertEquals(200, FrameManager.bitmaps[0].getHeight());
        int shown = leftQuarterPixel(e);
        // JPEG is lossy, so the left-quarter sample is checked against thresholds instead of exact
        // red.
        assertTrue(Color.red(shown) > 200 && Color.blue(shown) < 60);
        assertPhotoMetadata(FrameManager.getImageMetadata());
    }

    @Test
    public void openWithOwnActionLoadsAnImageFile() throws Exception {
        File f = picture(120, 80, false);
        Editor e = startEditor(editorIntent(OPEN, Uri.fromFile(f)), null).get();
        assertFalse(e.isFinishing());
        assertEquals(120, FrameManager.bitmaps[0].getWidth());
    }

    @Test
    public void unreadablePictureEndsTheEditor() throws Exception {
        // The file is never created; the editor must finish instead of waiting, and startEditor's
        // wait stops as soon as it does.
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png");
        assertTrue(startEditor(editorIntent(Intent.ACTION_EDIT, Uri.fromFile(missing)), null).get().isFinishing());
    }

    // ------------------------------------------------------------------ job 10

    @Test
    public void largePhotoAsksForResolutionAndRemembersIt() throws Exception {
        // At 2000 x 1500 the picture is large enough that the editor asks for a resolution before
        // loading.
        Uri big = Uri.fromFile(picture(2000, 1500, false));
        // startEditor isn't used here, because its wait would time out while the dialog blocks the
        // load.
        ActivityController<Editor> c = Robolectric.buildActivity(Editor.class, editorIntent(Intent.ACTION_EDIT, big)).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        ListView rows = dialog.getListView();
        assertEquals(3, rows.getAdapter().getCount());
        // Picking row 0 gives 427 x 320, which keeps 4:3, since 2000 × 320/1500 ≈ 426.7 and
        // becomes 427.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Editor e = c.get();
        idleUntil(() -> e.isFinishing() || FrameManager.tileWidth > 0);
        assertFalse(e.isFinishing());
        assertEquals(427, FrameManager.bitmaps[0].getWidth());
        assertEquals(320, FrameManager.bitmaps[0].getHeight());
        c.pause().stop().destroy();

        // The remembered choice applies without asking.
        Editor again = startEditor(editorIntent(Intent.ACTION_EDIT, big), null).get();
        assertFalse(again.isFinishing());
        // The latest dialog is still the first one, which shows that no new question was shown.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(427, FrameManager.bitmaps[0].getWidth());
        assertEquals(320, FrameManager.bitmaps[0].getHeight());
    }

    @Test
    public void dismissingTheResolutionDialogEndsTheEditor() throws Exception {
        ActivityController<Editor> c = Robolectric.buildActivity(Editor.class,
                editorIntent(Intent.ACTION_EDIT, Uri.fromFile(picture(1000, 800, false)))).setup();
        // Cancelling stands for pressing back or touching outside; idle() runs the cancel handling
        // that makes the editor finish.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().isFinishing());
    }

    // ------------------------------------------------------------------ job 31

    /** One element of each type, made as the editor's item screens make them. */
    private static ArrayList<Element> elements(Editor e) {
        DrawStyle style = new DrawStyle();
        // Starts from the default style, so every element is built from the same known settings.
        style.reset();
        TextBubble template = new TextBubble();
        template.setShapeType(0);
        template.applyStyle(style);
        // The template holds the shape, style and text, and placeFrom copies them into a bubble at
        // (100, 60), bounded by the canvas size less 10.
        template.updateContent("Hello there", 16f, 0, style, false);
        TextBubble bubble = new TextBubble();
        bubble.placeFrom(100f, 60f, template, e.canvasWidth - 10f, e.canvasHeight - 10f);
        TextSticker sticker = new TextSticker();
        sticker.updateText(200f, 150f, "Sticker", 30f, style);
        ImageElement image = new ImageElement();
        Bitmap clip = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        clip.eraseColor(Color.GREEN);
        image.text = "clip";
        image.bitmap = clip;
        // A 40 x 20 green clip centred at (300, 100) at scale 1.5 becomes 60 x 30 canvas units;
        // the rotate test traces this centre.
        image.place(300f, 100f, 1.5f);
        ArrayList<Element> list = new ArrayList<Element>();
        list.add(bubble);
        list.add(sticker);
        list.add(image);
        return list;
    }

    @Test
    public void pauseKeepsSessionAndRestartRestoresIt() throws Exception {
        Intent intent = editorIntent(Intent.ACTION_EDIT, Uri.fromFile(photo()));
        ActivityController<Editor> c = startEditor(intent, null);
        Editor e = c.get();
        ArrayList<Element> made = elements(e);
        for (Element item : made)
            e.editorView.addItem(item);
        Bundle state = new Bundle();
        // Pausing writes the .pxy session, and saveInstanceState fills the bundle that the restart
        // gets.
        c.pause().saveInstanceState(state);
        String id = FrameManager.getSessionId();
        // The session id is the path of the .pxy file itself.
        File pxy = new File(id);
        assertEquals(FrameManager.getDirectory("recent"), pxy.getParentFile());
        assertTrue(pxy.getName().endsWith(".pxy"));
        assertTrue(pxy.isFile());
        // The snapshot taken before the restart must match the one taken after it exactly, which
        // works because the saved image is PNG.
        int[] before = new int[300 * 200];
        FrameManager.bitmaps[0].getPixels(before, 0, 300, 0, 0, 300, 200);
        endProcess(c);
        assertNull(FrameManager.bitmaps[0]);

        // The same intent plus the saved bundle stands for the system bringing the editor back in
        // a new process.
        Editor restored = startEditor(intent, state).get();

        assertFalse(restored.isFinishing());
        assertEquals(id, FrameManager.getSessionId());
        int[] after = new int[300 * 200];
        FrameManager.bitmaps[0].getPixels(after, 0, 300, 0, 0, 300, 200);
        assertArrayEquals(before, after);
        assertPhotoMetadata(FrameManager.getImageMetadata());
        ArrayList<Element> objects = FrameManager.getObjects();
        assertEquals(3, objects.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(made.get(i).getClass(), objects.get(i).getClass());
            // Class and serialized fields must match for each element in order, bubble then
            // sticker then image.
            assertArrayEquals(fields(made.get(i)), fields(objects.get(i)));
        }
        assertEquals(objects, restored.objects);
    }

    @Test
    public void recreatedEditorKeepsTheSessionInMemory() throws Exception {
        ActivityController<Editor> c = startEditor(editorIntent(Intent.ACTION_EDIT, Uri.fromFile(picture(200, 100, false))), null);
        Element sticker = elements(c.get()).get(1);
        c.get().editorView.addItem(sticker);
        String id = FrameManager.getSessionId();
        // recreate() runs without endProcess, so FrameManager keeps the session in memory and the
        // new activity takes it over.
        c.recreate();
        Editor again = c.get();
        idleUntil(() -> FrameManager.tileWidth > 0);
        assertFalse(again.isFinishing());
        assertEquals(id, again.sessionId);
        assertEquals(1, again.objects.size());
        assertEquals(sticker, again.objects.get(0));
    }

    @Test
    public void damagedOrIncompleteSessionEndsTheEditor() throws Exception {
        ActivityController<Editor> c = startEditor(editorIntent(Intent.ACTION_EDIT, Uri.fromFile(picture(200, 100, false))), null);
        c.get().editorView.addItem(elements(c.get()).get(0));
        c.pause();
        File pxy = new File(FrameManager.getSessionId());
        endProcess(c);
        Intent open = editorIntent(OPEN, Uri.fromFile(pxy));

        // Cut short
        byte[] whole = java.nio.file.Files.readAllBytes(pxy.toPath());
        // Dropping the last 5 bytes leaves the session incomplete.
        java.nio.file.Files.write(pxy.toPath(), java.util.Arrays.copyOf(whole, whole.length - 5));
        assertTrue(startEditor(open, null).get().isFinishing());
        // Without its image
        java.nio.file.Files.write(pxy.toPath(), whole);
        // Restores the .pxy file but deletes the .png beside it, so the session exists without its
        // picture.
        assertTrue(new File(pxy.getPath().replace(".pxy", ".png")).delete());
        assertTrue(startEditor(open, null).get().isFinishing());
        // Missing
        assertTrue(pxy.delete());
        assertTrue(startEditor(open, null).get().isFinishing());
    }

    @Test
    public void viewAndExportDrawElementsOverThePicture() throws Exception {
        Editor e = startEditor(editorIntent(Intent.ACTION_EDIT, Uri.fromFile(picture(200, 100, false))), null).get();
        e.editorView.addItem(elements(e).get(2));

        // The canvas is 480 x 240, so an export at 400 x 200 scales it by 5/6; the clip's 270..330
        // by 85..115 canvas area becomes about 225..275 by 71..96, which holds (250, 83).
        Bitmap out = FrameManager.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        assertEquals(Color.RED, out.getPixel(20, 100));
        assertEquals(Color.BLUE, out.getPixel(380, 180));
        assertEquals(Color.GREEN, out.getPixel(250, 83));

        PhotoEditorView v = e.editorView;
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        int green = 0;
        for (int y = 0; y < shot.getHeight(); y++)
            for (int x = 0; x < shot.getWidth(); x++)
                if (shot.getPixel(x, y) == Color.GREEN)
                    green++;
        assertTrue(green > 0);
    }

    @Test
    public void rotateAndFlipTurnPictureAndElements() throws Exception {
        Editor e = startEditor(editorIntent(Intent.ACTION_EDIT, Uri.fromFile(picture(200, 100, false))), null).get();
        ImageElement image = (ImageElement) elements(e).get(2);
        e.editorView.addItem(image);
        // A 200 x 100 picture gets a 480 x 240 canvas, so element positions are in canvas units
        // and not picture pixels.
        assertEquals(480f, FrameManager.canvasWidth, 0f);
        assertEquals(240f, FrameManager.canvasHeight, 0f);

        // One clockwise turn moves the red left half to the top, and a centre (x, y) becomes (240
        // − y, x): (300, 100) goes to (140, 300).
        FrameManager.rotate(1);
        Bitmap base = FrameManager.bitmaps[0];
        assertEquals(100, base.getWidth());
        assertEquals(200, base.getHeight());
        assertEquals(Color.RED, base.getPixel(50, 20));
        assertEquals(Color.BLUE, base.getPixel(50, 180));
        assertEquals(240f, FrameManager.canvasWidth, 0f);
        assertEquals(480f, FrameManager.canvasHeight, 0f);
        assertArrayEquals(new float[] { 140f, 300f }, image.getCenter(), 0.01f);

        // A vertical flip of the 480-high canvas maps y to 480 − y: 300 becomes 180, and blue
        // moves to the top.
        FrameManager.flip(false, true);
        base = FrameManager.bitmaps[0];
        assertEquals(Color.BLUE, base.getPixel(50, 20));
        assertArrayEquals(new float[] { 140f, 180f }, image.getCenter(), 0.01f);

        // Turning back counter-clockwise maps (x, y) to (y, 240 − x): (140, 180) becomes (180,
        // 100), and the blue top moves to the left.
        FrameManager.rotate(-1);
        base = FrameManager.bitmaps[0];
        assertEquals(200, base.getWidth());
        assertEquals(Color.BLUE, base.getPixel(20, 50));
        assertArrayEquals(new float[] { 180f, 100f }, image.getCenter(), 0.01f);
        assertTrue(FrameManager.isModified());
    }

    // ------------------------------------------------------------------ job 3

    /** Writes a session as the editor does and leaves it on disk only. */
    private static String savedSession() throws Exception {
        // Each call makes a new session with its own .pxy file; the gallery test calls this twice
        // and expects the later one listed first.
        ActivityController<Editor> c = startEditor(editorIntent(Intent.ACTION_EDIT, Uri.fromFile(picture(200, 100, false))), null);
        c.pause();
        String id = FrameManager.getSessionId();
        endProcess(c);
        return id;
    }

    /** Starts the main window; the saved session's editor had the first-run licence accepted. */
    private static ActivityController<PicSay> startMainWindow() {
        assertFalse(MainApp.firstRun);
        return Robolectric.buildActivity(PicSay.class).setup();
    }

    /** Long-presses the view and picks the context menu entry at position. */
    private static void contextItem(android.view.View v, int position) {
        // The long press opens the context menu as an AlertDialog list; delete is entry 1 on the
        // recent button and entry 2 on a gallery cell.
        assertTrue(v.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recentButtonOpensTheSessionInTheEditor() throws Exception {
        String id = savedSession();
        PicSay main = startMainWindow().get();
        com.ixrerel.ui.ImageButton recent = main.findViewById(R.id.editor_button_recent);
        assertEquals(android.view.View.VISIBLE, recent.getVisibility());
        Bitmap button = Bitmap.createBitmap(recent.getWidth(), recent.getHeight(), Bitmap.Config.ARGB_8888);
        recent.draw(new Canvas(button));
        // The recent button draws the session's picture; 4 px inside the left padding at half
        // height falls in its red half.
        assertEquals(Color.RED, button.getPixel(recent.getPaddingLeft() + 4, recent.getHeight() / 2));

        recent.performClick();

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OPEN, open.getAction());
        assertEquals(Uri.fromFile(new File(id)), open.getData());
        assertEquals(Editor.class.getName(), open.getComponent().getClassName());
        Editor e = startEditor(open, null).get();
        assertFalse(e.isFinishing());
        assertEquals(id, e.sessionId);
        assertEquals(200, FrameManager.bitmaps[0].getWidth());
    }

    @Test
    public void deletingRecentAsksFirstUnlessTurnedOff() throws Exception {
        String first = savedSession();
        ActivityController<PicSay> c = startMainWindow();
        PicSay main = c.get();
        android.view.View recent = main.findViewById(R.id.editor_button_recent);

        contextItem(recent, 1);
        assertTrue(new File(first).exists());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes both the .pxy file and its .png, and hides the button while keeping
        // its place in the layout.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(first).exists());
        assertFalse(new File(first.replace(".pxy", ".png")).exists());
        assertEquals(android.view.View.INVISIBLE, recent.getVisibility());

        // Without the question (settings: confirm delete off)
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_confirmdelete", false).commit();
        String second = savedSession();
        // Pausing and resuming makes the main window look again and show the new recent session.
        c.pause().resume();
        assertEquals(android.view.View.VISIBLE, recent.getVisibility());
        contextItem(recent, 1);
        // The earlier confirm dialog stays closed and the file goes at once; afterwards hasRecent
        // reports that no session is left.
        assertFalse(confirm.isShowing());
        assertFalse(new File(second).exists());
        assertFalse(FrameManager.hasRecent());
        assertEquals(android.view.View.INVISIBLE, recent.getVisibility());
    }

    // ------------------------------------------------------------------ job 30

    /** Robolectric's stand-ins keep a tab host out of the window; these let the framework's own tab code run. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Test
    @Config(shadows = { RealTabActivity.class, RealTabHost.class, RealTabSpec.class })
    public void galleryListsSessionsDeletesOneAndOpensThePick() throws Exception {
        String older = savedSession();
        String newer = savedSession();
        PicSay main = startMainWindow().get();
        // Menu item 1 starts the gallery for a result with request code 1; its intent is replayed
        // below to build the gallery activity.
        shadowOf(main).clickMenuItem(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        ActivityController<SessionGallery> c = Robolectric.buildActivity(SessionGallery.class, request.intent).setup();
        SessionGallery gallery = c.get();
        GridView grid = gallery.findViewById(R.id.session_grid_recent);
        ImageFileAdapter adapter = (ImageFileAdapter) grid.getAdapter();
        assertEquals(2, adapter.getCount());
        // The newer session comes first.
        assertEquals(new File(newer), adapter.getItem(0));
        // Thumbnails load in the background, so the wait lasts until both cells show a drawable.
        idleUntil(() -> ((android.widget.ImageView) grid.getChildAt(0)).getDrawable() != null
                && ((android.widget.ImageView) grid.getChildAt(1)).getDrawable() != null);

        // Entry 2 on the second cell deletes the older session after the confirmation below.
        contextItem(grid.getChildAt(1), 2);
        assertTrue(new File(older).exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(older).exists());
        assertEquals(1, adapter.getCount());

        // Picking the one remaining cell finishes the gallery with RESULT_OK and that session's
        // file Uri.
        grid.performItemClick(grid.getChildAt(0), 0, adapter.getItemId(0));
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf((Activity) gallery).getResultCode());
        Intent picked = shadowOf((Activity) gallery).getResultIntent();
        assertEquals(Uri.fromFile(new File(newer)), picked.getData());

        // Handing the result back makes the main window start the editor with OPEN on the picked
        // .pxy file.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OPEN, open.getAction());
        Editor e = startEditor(open, null).get();
        assertFalse(e.isFinishing());
        assertEquals(newer, e.sessionId);
    }

    /** The session writer keeps a long string and skips a value of a type it has no tag for. */
    @Test
    public void sessionWriterKeepsLongStringsAndSkipsUnknownValues() throws Exception {
        // 1000 copies of "abé" give 3000 characters; é takes two bytes in modified UTF-8, so the
        // string is written as 4000 bytes.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 1000; i++)
            text.append("ab\u00e9");
        Bundle bundle = new Bundle();
        // An int array has no tag in the writer, so "a" is skipped while "b" after it still
        // arrives.
        bundle.putIntArray("a", new int[] { 1, 2 });
        bundle.putString("b", "after");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BufferedDataOutput out = new BufferedDataOutput(bytes);
        out.writeUTF(text.toString());
        new BundleWriter(out).writeBundle(bundle);
        out.writeInt(7);
        // Flushed before the bytes are taken, since BufferedDataOutput keeps its buffer until
        // then.
        out.flush();

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Reading back with the standard DataInputStream shows that writeUTF uses the same format.
        assertEquals(text.toString(), in.readUTF());
        Bundle read = new Bundle();
        new BundleReader(in).readBundle(read);
        assertEquals("after", read.getString("b"));
        assertFalse(read.containsKey("a"));
        // Reading the trailing 7 correctly shows that the bundle reader consumed exactly the
        // bundle's bytes.
        assertEquals(7, in.readInt());
    }
}
