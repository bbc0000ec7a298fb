/*
 * Exercises how the Editor hands a finished picture on: the share panel, saving to the export
 * folder, returning a result to the calling app, round trips through an extension, and the app's
 * picture content provider, plus the storage warnings shown when an editor starts. Every test gets
 * its editor from open, which writes the two-colour picture into the cache, starts the editor on a
 * file Uri, waits for it to load and passes any first-run EULA screen. Actions go through small
 * helpers that call the menu, dialog and key handlers directly. After each action waitFor runs the
 * main looper so that background work can post back. assertPicture samples two points, so lossy
 * jpeg output still passes.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaScannerStub;

/**
 * Output jobs: the share panel, save to the card, the result for a calling app, editor extensions,
 * PictureProvider and the storage warnings. Each editor works on a 64x48 picture, red on the left
 * half and blue on the right, named "photo".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutputTest {
    /**
     * The application context, used for the content resolver, the package manager and string
     * lookups.
     */
    private Context context;

    @Before
    public void setUp() {
        // Mounted storage is the default so saving works; only the storage-warning test changes
        // it.
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The stub is registered under the media authority, so scans and media inserts reach it,
        // and it records the scanned paths in MediaScannerStub.scanned.
        Robolectric.setupContentProvider(MediaScannerStub.class, "media");
    }

    // ---- job 26: share panel ----

    @Test
    public void shareSendsRenderedJpegWithSignatureAndSubject() throws Exception {
        // An activity answering SEND for any image, which makes it show up as a row in the share
        // panel.
        installApp("com.google.android.gm", "com.google.android.gm.Compose", Intent.ACTION_SEND, "image/*");
        // The editor is opened with SEND here; after sending, the test checks that it finishes.
        Editor editor = open(Intent.ACTION_SEND, "image/png");
        editor.prefs.edit().putString("pref_signature", "-- sent from my phone")
            .putString("pref_subject", "A picture").commit();

        ListView panel = sharePanel(editor);
        // The app's own Editor answers SEND too, but is left out.
        assertEquals(Arrays.asList(null, "com.google.android.gm"), rowPackages(panel));
        // Picking the row sends the rendered picture straight to that activity.
        clickRow(panel, "com.google.android.gm");

        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.Compose"), sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The send goes out as jpeg although the source was png, with the stored signature and
        // subject as the text and subject extras.
        assertEquals("image/jpeg", sent.getType());
        assertEquals("-- sent from my phone", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A picture", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream points at the app's own provider rather than at a file; read through the
        // resolver, it gives the unflipped 64x48 picture.
        assertEquals("com.ixrerel.picsayfree", uri.getAuthority());
        assertPicture(read(context.getContentResolver().openInputStream(uri)), 64, 48, false);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void attachToContactsSendsSquareDataUriAndKeepsEditorOpen() throws Exception {
        // An activity answering ATTACH_DATA, which takes the attach path rather than the send
        // path.
        installApp("com.android.contacts", "com.android.contacts.AttachPhoto", Intent.ACTION_ATTACH_DATA, "image/*");
        Editor editor = open(Intent.ACTION_EDIT, "image/png");

        clickRow(sharePanel(editor), "com.android.contacts");

        Intent sent = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_ATTACH_DATA, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        assertEquals("image/jpeg", sent.getStringExtra("mimeType"));
        // The picture is reached through the intent's data Uri rather than a stream extra.
        Bitmap picture = read(context.getContentResolver().openInputStream(sent.getData()));
        // The 64x48 source comes out as a 480 by 480 square, and unlike the SEND case the editor
        // stays open.
        assertEquals(480, picture.getWidth());
        assertEquals(480, picture.getHeight());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void shareWithoutStorageShowsAlert() throws Exception {
        installApp("com.google.android.gm", "com.google.android.gm.Compose", Intent.ACTION_SEND, "image/*");
        Editor editor = open(Intent.ACTION_EDIT, "image/png");
        // A file in place of either pictures folder makes both inserts fail.
        for (File dir : new File[] { FrameManager.getPictureDir(editor, true), FrameManager.getPictureDir(editor, false) }) {
            // mkdirs on the parent followed by createNewFile leaves a plain file where the
            // pictures folder should be.
            dir.getParentFile().mkdirs();
            assertTrue(dir.createNewFile());
        }

        clickRow(sharePanel(editor), "com.google.android.gm");

        // Nothing is started; an alert with the storage-problem text shows instead.
        assertNull(shadowOf(editor).getNextStartedActivity());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(editor.getString(R.string.storage_problem_text), shadowOf(alert).getMessage().toString());
    }

    // ---- job 27: save to the card ----

    @Test
    public void saveToCardWritesJpegScansItAndToastsPath() throws Exception {
        Editor editor = open(Intent.ACTION_EDIT, "image/png");

        // null picks the save row, the one with no package.
        clickRow(sharePanel(editor), null);

        // The file is named after the source, "photo", with a jpg ending inside the export folder.
        File saved = new File(exportDir(), "photo.jpg");
        assertPicture(read(new FileInputStream(saved)), 64, 48, false);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file really is jpeg and not just
        // named so.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head(saved, 2));
        // The {0} placeholder in the done message is replaced by the full saved path.
        assertEquals(editor.getString(R.string.save_done_format).replace("{0}", saved.getPath()),
            ShadowToast.getTextOfLatestToast());
        // Scanning finishes in the background, so the test waits until the stub records the path
        // and then checks that nothing else was scanned.
        waitFor(() -> MediaScannerStub.scanned.contains(saved.getPath()));
        assertEquals(Arrays.asList(saved.getPath()), MediaScannerStub.scanned);
    }

    @Test
    public void saveToCardCountsPastTakenName() throws Exception {
        Editor editor = open(Intent.ACTION_EDIT, "image/png");
        // A one-byte file already holds photo.jpg. The save must leave it untouched and count on
        // to photo2.jpg.
        File taken = new File(exportDir(), "photo.jpg");
        taken.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(taken)) { out.write(1); }

        clickRow(sharePanel(editor), null);

        // Still one byte long, so the old file was not overwritten.
        assertEquals(1, taken.length());
        assertPicture(read(new FileInputStream(new File(exportDir(), "photo2.jpg"))), 64, 48, false);
    }

    @Test
    public void saveToCardWriteErrorOffersRetry() throws Exception {
        Editor editor = open(Intent.ACTION_EDIT, "image/png");
        File dir = exportDir();
        // A plain file in place of the export folder makes the write fail and shows the
        // write-error dialog.
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());

        clickRow(sharePanel(editor), null);

        assertEquals(editor.getString(R.string.save_error_write),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The blocking file is removed before the retry, so the positive button's second attempt
        // can write the picture.
        assertTrue(dir.delete());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(dir, "photo.jpg").length() > 0);
    }

    // ---- job 28: return to the caller ----

    @Test
    public void editedJpegReturnsScannedUri() throws Exception {
        Editor editor = open(Intent.ACTION_EDIT, "image/jpeg");
        // Flipping changes the picture, so back asks whether to save it.
        flip(editor);

        pressBack(editor);
        // Accepting the save writes the file, scans it and then finishes with a result.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(editor::isFinishing);

        File saved = new File(exportDir(), "photo.jpg");
        // The source was jpeg, so the saved copy stays jpeg, and it comes back flipped.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head(saved, 2));
        assertPicture(read(new FileInputStream(saved)), 64, 48, true);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(Arrays.asList(saved.getPath()), MediaScannerStub.scanned);
        // The result carries the Uri the media stub gave for the scanned file, not a file Uri.
        assertEquals(Uri.parse("content://media/external/images/media/1"), shadowOf(editor).getResultIntent().getData());
    }

    @Test
    public void editedPngReturnsPng() throws Exception {
        Editor editor = open(Intent.ACTION_EDIT, "image/png");
        flip(editor);

        pressBack(editor);
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(editor::isFinishing);

        File saved = new File(exportDir(), "photo.png");
        // Every PNG file starts with 0x89 'P' 'N' 'G', so a png source is saved as png.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head(saved, 4));
        assertPicture(read(new FileInputStream(saved)), 64, 48, true);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void backWithoutSavingCancels() throws Exception {
        Editor unchanged = open(Intent.ACTION_EDIT, "image/png");
        pressBack(unchanged);
        // An unchanged picture closes without any dialog and reports a cancel.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(unchanged.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unchanged).getResultCode());

        Editor declined = open(Intent.ACTION_EDIT, "image/png");
        flip(declined);
        pressBack(declined);
        // Declining the save also reports a cancel.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
        // Passes if the export folder was never made or is still empty: nothing was written.
        assertFalse(exportDir().exists() && exportDir().list().length > 0);
    }

    // ---- job 29: editor extensions ----

    @Test
    public void extensionGetsPictureAndItsResultIsLoaded() throws Exception {
        // An extension is any activity answering EDIT on the image/picsay type.
        installApp("com.example.frames", "com.ixrerel.extension.Frames", Intent.ACTION_EDIT, "image/picsay");
        Editor editor = open(Intent.ACTION_EDIT, "image/png");

        // Menu 104 opens the extension list. Clicking the first row there and then the first row
        // of the search results picks the installed extension.
        openMenu(editor, 104);
        ((ListView) editor.findViewById(R.id.extension_list)).performItemClick(null, 0, 0);
        ((ListView) editor.findViewById(R.id.search_results)).performItemClick(null, 0, 0);

        ShadowActivity.IntentForResult sent = shadowOf(editor).getNextStartedActivityForResult();
        // The extension is started with request code 5 and its own component. Its data is a file
        // Uri holding the current, unflipped picture.
        assertEquals(5, sent.requestCode);
        assertEquals(new ComponentName("com.example.frames", "com.ixrerel.extension.Frames"), sent.intent.getComponent());
        assertPicture(read(new FileInputStream(sent.intent.getData().getPath())), 64, 48, false);

        // The extension writes a green picture where it was told to and hands it back.
        File result = new File(Uri.parse(sent.intent.getStringExtra("uri_destination")).getPath());
        // The destination folder already exists, so the extension can write there at once.
        assertTrue(result.getParentFile().isDirectory());
        Bitmap green = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (OutputStream out = new FileOutputStream(result)) { green.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // RESULT_OK with the file Uri makes the editor load that file, so FrameManager.bitmaps[0]
        // then holds the green picture.
        shadowOf(editor).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(result)));

        assertEquals(Color.GREEN, FrameManager.bitmaps[0].getPixel(10, 10));
        assertFalse(editor.isFinishing());
    }

    // ---- job 33b: PictureProvider ----

    @Test
    public void providerInsertsWritesQueriesAndDeletesOnePicture() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Images.Media.DISPLAY_NAME, "card.png");
        // Insert returns a row Uri whose last segment is the id that the query reports.
        Uri first = resolver.insert(PictureProvider.PICTURES_INTERNAL_URI, values);
        // Three bytes are written, which the size column and the backing file must both show.
        try (OutputStream out = resolver.openOutputStream(first)) { out.write(new byte[] { 1, 2, 3 }); }

        try (Cursor row = resolver.query(first, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(Long.parseLong(first.getLastPathSegment()), row.getLong(row.getColumnIndex(Images.Media._ID)));
            assertEquals("card.png", row.getString(row.getColumnIndex(Images.Media.DISPLAY_NAME)));
            // The size comes from the file on disk, and a display name ending in .png gives the
            // image/png type.
            assertEquals(3, row.getLong(row.getColumnIndex(Images.Media.SIZE)));
            assertEquals("image/png", row.getString(row.getColumnIndex(Images.Media.MIME_TYPE)));
            // DATA is the path of the backing file, so its length can be checked directly.
            assertEquals(3, new File(row.getString(row.getColumnIndex(Images.Media.DATA))).length());
        }
        // Skipping two bytes lands on the third byte written, whose value is 3.
        try (InputStream in = resolver.openInputStream(first)) { assertEquals(2, in.skip(2)); assertEquals(3, in.read()); }
        assertEquals("image/png", resolver.getType(first));
        // The collection Uri has the dir type, while a single row has its image type.
        assertEquals("vnd.android.cursor.dir/images", resolver.getType(PictureProvider.PICTURES_EXTERNAL_URI));

        // A new picture in the other scope replaces the first one.
        Uri second = resolver.insert(PictureProvider.PICTURES_EXTERNAL_URI, null);
        assertNull(resolver.query(first, null, null, null, null));
        // With no values given, the new picture is typed jpeg.
        assertEquals("image/jpeg", resolver.getType(second));
        // Deleting removes exactly one row; afterwards the row has no type.
        assertEquals(1, resolver.delete(second, null, null));
        assertNull(resolver.getType(second));
    }

    @Test
    public void providerRefusesUnknownUris() {
        ContentResolver resolver = context.getContentResolver();
        // An unknown path, a scope the provider does not serve, and a row id that was never
        // inserted.
        Uri unknown = Uri.parse("content://com.ixrerel.picsayfree/external/albums");
        Uri otherScope = Uri.parse("content://com.ixrerel.picsayfree/sdcard/pictures");
        Uri missing = Uri.withAppendedPath(PictureProvider.PICTURES_EXTERNAL_URI, "12345");

        assertNull(resolver.insert(unknown, null));
        assertNull(resolver.insert(otherScope, null));
        assertNull(resolver.getType(unknown));
        assertNull(resolver.getType(missing));
        assertNull(resolver.query(missing, null, null, null, null));
        // Deleting a missing row removes nothing and does not throw.
        assertEquals(0, resolver.delete(missing, null, null));
        // Opening a stream is the one case that fails by throwing FileNotFoundException rather
        // than returning null.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(unknown));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
    }

    // ---- job 37: storage warnings ----

    @Test
    public void editorWarnsOfMissingOrFullStorage() throws Exception {
        File card = Environment.getExternalStorageDirectory();
        // The arguments are path, block count, free blocks and available blocks. With every block
        // free no toast shows; with 100 of 100000 free the low-storage toast shows.
        ShadowStatFs.registerStats(card, 100000, 100000, 100000);
        open(Intent.ACTION_EDIT, "image/png");
        assertEquals(0, ShadowToast.shownToastCount());

        ShadowStatFs.registerStats(card, 100000, 100, 100);
        open(Intent.ACTION_EDIT, "image/png");
        assertEquals(context.getString(R.string.storage_low), ShadowToast.getTextOfLatestToast());

        // Removed storage shows the unavailable message instead of the low-storage one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open(Intent.ACTION_EDIT, "image/png");
        assertEquals(context.getString(R.string.storage_unavailable), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Writes the test picture as png or jpeg and opens the Editor on it as another app would. */
    private Editor open(String action, String mime) throws Exception {
        // Any mime type other than image/png writes the picture as jpeg.
        boolean png = "image/png".equals(mime);
        File file = new File(context.getCacheDir(), png ? "photo.png" : "photo.jpg");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A red fill, then a clip to the right half, x from 32 to 64, which is painted blue.
        picture.eraseColor(Color.RED);
        Canvas canvas = new Canvas(picture);
        canvas.clipRect(32, 0, 64, 48);
        canvas.drawColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the jpeg colours well inside the isRed and isBlue thresholds.
            picture.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        Intent intent = new Intent(action).setDataAndType(Uri.fromFile(file), mime);
        Editor editor = Robolectric.buildActivity(Editor.class, intent).setup().get();
        // waitFor idles the main looper between checks, so the editor's background load can post
        // its result.
        waitFor(() -> editor.touchState == -1);
        // On a first run the editor itself requests the EULA screen; accepting it here lets every
        // test start from an editor past it.
        MainWindowTest.answerEulaScreen(editor, R.id.doneButton);
        // Drops the EULA start and any other recorded starts, so later getNextStartedActivity
        // calls only see what the test triggered.
        shadowOf(editor).clearNextStartedActivities();
        return editor;
    }

    /** An app with an activity that answers action on type. */
    private void installApp(String pkg, String activity, String action, String type) throws Exception {
        ComponentName name = new ComponentName(pkg, activity);
        // Registers the component with Robolectric's package manager before attaching the filter.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is added because implicit activity starts only match filters that
        // declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** Selects an options menu item as the menu does: create, prepare, select. */
    private static void openMenu(Editor editor, int itemId) {
        // RoboMenu collects the items the editor adds; the item is looked up only after create and
        // prepare, so it exists by then.
        RoboMenu menu = new RoboMenu(editor);
        editor.onCreateOptionsMenu(menu);
        assertTrue(editor.onPrepareOptionsMenu(menu));
        editor.onOptionsItemSelected(menu.findItem(itemId));
    }

    /** Opens the share panel (menu 105). */
    private static ListView sharePanel(Editor editor) {
        openMenu(editor, 105);
        // The panel is the editor's own list view.
        return editor.findViewById(android.R.id.list);
    }

    /** Package of each row that can be picked, null for the save row. */
    private static List<String> rowPackages(ListView panel) {
        List<String> packages = new ArrayList<String>();
        for (int i = 0; i < panel.getCount(); i++) {
            // The save row has no resolveInfo and is reported as null; disabled rows are skipped.
            ResolveItem item = (ResolveItem) panel.getItemAtPosition(i);
            if (panel.getAdapter().isEnabled(i))
                packages.add(item.resolveInfo == null ? null : item.resolveInfo.activityInfo.packageName);
        }
        return packages;
    }

    /** Clicks the row of package pkg, or the save row for null. */
    private static void clickRow(ListView panel, String pkg) throws Exception {
        for (int i = 0; i < panel.getCount(); i++) {
            ResolveItem item = (ResolveItem) panel.getItemAtPosition(i);
            if (panel.getAdapter().isEnabled(i)
                    && Objects.equals(pkg, item.resolveInfo == null ? null : item.resolveInfo.activityInfo.packageName)) {
                // The position is also passed as the row id.
                panel.performItemClick(null, i, i);
                // With a condition that is already true, waitFor skips its loop and idles the main
                // looper once, running what the click posted.
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no row for " + pkg);
    }

    /** Flip horizontally, as picked from the editor's transform menu. */
    private static void flip(Editor editor) {
        // onContextItemSelected has to return true, showing that the editor handled the item.
        assertTrue(editor.onContextItemSelected(new StubMenuItem(900, 903)));
    }

    /** Clicks a button of the dialog on top. */
    private static void answer(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the looper once so the dialog's posted work runs before the caller checks.
        waitFor(() -> true);
    }

    private static void pressBack(Editor editor) {
        // Both the down and the up event are sent, as a real key press delivers them.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static File exportDir() {
        // The export folder is the name from FrameManager.getFolderName inside the base directory
        // from FrameManager.getDirectory.
        return new File(FrameManager.getDirectory(), FrameManager.getFolderName());
    }

    private static Bitmap read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            // The stream is closed after decoding. decodeStream returns null for data it cannot
            // read, which assertPicture then catches.
            return BitmapFactory.decodeStream(stream);
        }
    }

    private static byte[] head(File file, int n) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[n];
            // A short read fails the test instead of leaving zero bytes at the end.
            assertEquals(n, in.read(bytes));
            return bytes;
        }
    }

    /** The test picture at width x height: red left and blue right, or the other way when flipped. */
    private static void assertPicture(Bitmap picture, int width, int height, boolean flipped) {
        assertNotNull(picture);
        assertEquals(width, picture.getWidth());
        assertEquals(height, picture.getHeight());
        // The samples sit a quarter and three quarters across at mid-height, away from the colour
        // border in the middle; on 64x48 they are (16,24) and (48,24).
        int left = picture.getPixel(width / 4, height / 2);
        int right = picture.getPixel(width * 3 / 4, height / 2);
        assertTrue(Integer.toHexString(left), flipped ? isBlue(left) : isRed(left));
        assertTrue(Integer.toHexString(right), flipped ? isRed(right) : isBlue(right));
    }

    private static boolean isRed(int c) {
        // Loose thresholds allow for jpeg's colour shifts; isBlue uses the same limits with the
        // channels swapped.
        return Color.red(c) > 200 && Color.blue(c) < 60;
    }

    private static boolean isBlue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 60;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of an idle plus a 20 ms sleep, about five seconds. On timeout it
        // returns quietly and leaves the failure to the caller's asserts.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs work that was posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
