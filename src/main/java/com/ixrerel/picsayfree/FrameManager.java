/*
 * Holds one editing session in static fields and runs it through a fixed cycle. A session starts
 * from a decoded image (applyResolution, which may finish on a background thread) or from a .pxy
 * file (loadSession). It is then changed by geometry calls and commit frames, each of which sets
 * flag bits, and saveIfDirty writes it back when it is paused, replaced or closed. Every image
 * change goes through setBase; those that change the aspect also call computeCanvas and move the
 * elements by a Matrix so they keep their place on the picture. closeSession resets every pool and
 * session field before a new session starts, and isLoaded tells when the one other thread, the
 * scaling thread, has finished.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.ixrerel.BufferedDataOutput;
import com.ixrerel.BundleReader;
import com.ixrerel.BundleWriter;
import com.ixrerel.DisplayUtil;
import com.ixrerel.ExposedByteStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The picture being edited, as process-wide static state: one session with its base image, its
 * element list, its metadata and its session file, plus the bitmap pool the editor renders
 * through.
 * <p>
 * <b>Pool.</b> {@link #bitmaps}, {@link #rects} and {@link #canvases} share one index space of
 * fixed size. Index 0
 * is the base image at full resolution with {@code rects[0]} its bounds; every other index is
 * handed out by one of the allocation calls: layer slots ({@link #renderSlots}, tile sized),
 * snapshots ({@link #allocateSlot}, view sized and recycled by FrameManager), effect buffers
 * (tile sized) and element cells ({@link #cellIndexOf}). The commit frame
 * ({@link #frameBitmap}) is a separate image-sized bitmap.
 * <p>
 * <b>Coordinates.</b> Elements live in canvas units ({@link #canvasWidth} x {@link #canvasHeight},
 * the longer side {@value #CANVAS_SIZE}), independent of the image resolution, so resizing the
 * image leaves them as they are. Tiles ({@link #tileWidth} x {@link #tileHeight}) are the image
 * scaled to fit the view.
 * <p>
 * <b>Session files.</b> A session lives in the "recent" folder as {@code name.pxy} plus the base
 * image {@code name.png}. The .pxy holds, big-endian: the int 'pxys', the int format version, an
 * int length and that many bytes of a PNG thumbnail, a length-prefixed header block (image width
 * and height, canvas width and height, the modified flag, source mime type, source name and the
 * metadata bundle), then the element count and for each element its type ('wrdb' TextBubble,
 * 'text' TextSticker, 'prop' ImageElement) and a length-prefixed block of its writeFields.
 */
public final class FrameManager {
    /**
     * All state is static, so no instance is ever made.
     */
    private FrameManager() {
    }

    // ------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------

    /** Longer side of the canvas in element units. */
    static final float CANVAS_SIZE = 480f;

    /** Number of pool indices, the base image included. */
    static final int POOL_SIZE = 24;

    /** Snapshots kept at once; an older one is dropped when a new one is made. */
    static final int MAX_SNAPSHOTS = 2;

    /** Longer side of the thumbnail stored in a session file. */
    static final int THUMB_SIZE = 256;

    // Pool index kinds; the numbers are what closeGroup takes.
    static final int KIND_FREE = 0;
    static final int KIND_LAYER = 1;
    static final int KIND_SNAPSHOT = 2;
    static final int KIND_BUFFER = 3;
    static final int KIND_CELL = 4;
    /**
     * Marks index 0 only: every pool loop starts at 1, so allocIndex never hands out the base
     * image and freeIndex never frees it.
     */
    static final int KIND_BASE = -1;

    // Session flag bits, as setFlags and requestUpdate take them.
    /** The picture differs from what was opened. */
    static final int FLAG_MODIFIED = 0x1;
    /** The elements changed since the session file was written. */
    static final int FLAG_ELEMENTS = 0x4;
    /** The session file needs writing. */
    static final int FLAG_SESSION = 0x10;
    /** The base image changed since its file was written. */
    static final int FLAG_IMAGE = 0x100;
    /**
     * Any of these bits makes saveIfDirty write the session, and a successful save clears only
     * these. FLAG_MODIFIED alone never triggers a save, because it is stored in the file rather
     * than marking the file stale.
     */
    private static final int DIRTY = FLAG_ELEMENTS | FLAG_SESSION | FLAG_IMAGE;

    private static final int MAGIC = 0x70787973; // 'pxys'
    /**
     * Written into every session file, and passed on to each element's readFields when a file is
     * loaded.
     */
    private static final int VERSION = 1;

    /**
     * Tags as written by an element's getType and mapped back by newElement; a tag not listed here
     * makes loadSession skip that element's block.
     */
    private static final int TYPE_BUBBLE = 0x77726462; // 'wrdb'
    private static final int TYPE_STICKER = 0x74657874; // 'text'
    private static final int TYPE_IMAGE = 0x70726f70; // 'prop'

    /**
     * Builds the storage and cache paths under Android/data on external storage.
     */
    private static final String PACKAGE = "com.ixrerel.picsayfree";

    // ------------------------------------------------------------------
    // Pool
    // ------------------------------------------------------------------

    /** Pool bitmaps; index 0 is the base image. */
    public static final Bitmap[] bitmaps = new Bitmap[POOL_SIZE];

    /** Region of each pool index inside its bitmap; [0] is the base image bounds. */
    public static final Rect[] rects = new Rect[POOL_SIZE];

    /** Canvas drawing on each pool bitmap (none for the base image). */
    public static final Canvas[] canvases = new Canvas[POOL_SIZE];

    /**
     * Kind of each pool index, KIND_FREE when unused; after start-up only allocIndex and freeIndex
     * change it.
     */
    private static final int[] kinds = new int[POOL_SIZE];
    /** Element range of each layer slot; a from of -1 means the base image is underneath. */
    private static final int[] rangeFrom = new int[POOL_SIZE];
    /**
     * Last element index of each layer slot, inclusive; removeAt and resetSlots keep it in step
     * with the element list.
     */
    private static final int[] rangeTo = new int[POOL_SIZE];
    /** Creation order of the snapshots, oldest lowest. */
    private static final long[] snapshotSerials = new long[POOL_SIZE];
    /**
     * Counter behind snapshotSerials; it only grows, so a larger serial always means a newer
     * snapshot.
     */
    private static long snapshotSerial;

    /** Released tile bitmaps kept for the next layer or buffer of the same size. */
    private static final ArrayList<Bitmap> spareTiles = new ArrayList<Bitmap>();

    /** Shared bitmap paint; setHighQuality switches its filtering. */
    public static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /** Paint for renderings that are kept (exports, thumbnails): always filtered. */
    private static final Paint exportPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /** Copies pixels as they are, alpha included. */
    private static final Paint copyPaint = new Paint();
    /** Draws underneath what a canvas already holds. */
    private static final Paint underPaint = new Paint();

    static {
        // Each Rect is made once and reused; pool code only sets or empties it, so rects[i] is
        // never null.
        for (int i = 0; i < POOL_SIZE; i++)
            rects[i] = new Rect();
        kinds[0] = KIND_BASE;
        // SRC replaces the target pixels, alpha included, so the frame becomes an exact copy of
        // the base image.
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // DST_OVER puts the new drawing behind existing pixels; endFrame uses it to slip the old
        // image under the frame.
        underPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    }

    /** Tile size in pixels: the image scaled to fit the view. */
    public static int tileWidth;
    /**
     * Zero until loadTiles runs, and again after closeSession; renderSlots returns early while it
     * is zero, and obtainBuffer falls back to the full image size.
     */
    public static int tileHeight;

    /** Canvas size in element units. */
    public static float canvasWidth;
    /**
     * Zero means no canvas yet; drawLayer and createBitmap then draw no elements, and
     * computeCanvas fills it in.
     */
    public static float canvasHeight;

    /**
     * Picks exportPaint over bitmapPaint when obtainBuffer copies the image.
     */
    private static boolean highQuality = true;

    // ------------------------------------------------------------------
    // Commit frame
    // ------------------------------------------------------------------

    /** The image-sized frame an effect commits into; see beginFrame. */
    public static Bitmap frameBitmap;
    /** Canvas drawing on {@link #frameBitmap}. */
    public static Canvas frameCanvas;
    /**
     * Remembered from beginFrame so endFrame knows whether to put the old image underneath.
     */
    private static boolean frameBlend;

    // ------------------------------------------------------------------
    // Current element cell
    // ------------------------------------------------------------------

    /** The element drawn from its cell while selected; set by cellIndexOf. */
    public static Element currentElement;
    /**
     * -1 for none; index 0 is never a cell, so the checks below test for an index above 0.
     */
    private static int currentCell = -1;

    // ------------------------------------------------------------------
    // Session
    // ------------------------------------------------------------------

    private static String sessionId;
    /**
     * Replaced, never cleared, when a session starts or closes, so a list taken from getObjects
     * earlier stays the old session's list.
     */
    private static ArrayList<Element> objects = new ArrayList<Element>();
    private static Bundle metadata = new Bundle();
    private static String mimeType;
    private static String sourceName;
    /**
     * Combination of the FLAG_ bits.
     */
    private static int flags;

    private static boolean loading;
    /**
     * Volatile because the scaling thread clears it while the UI thread polls it through isLoaded.
     */
    private static volatile boolean preparing;
    private static boolean readOnly;

    /**
     * Path of the newest session file; saveSession and refreshRecent keep it current.
     */
    private static String recentFile;

    /**
     * One-time set-up at process start: the shared paints and the recent session.
     */
    public static void init() {
        setHighQuality(true);
        // Scans the recent folder, so hasRecent is right before any session is saved in this
        // process.
        refreshRecent();
    }

    // ==================================================================
    // Session lifecycle
    // ==================================================================

    /**
     * Makes the .pxy file at path the current session. With reuse, a session with that id already
     * in memory is kept as it is, unsaved changes included. Returns false when the file cannot be
     * read or its image is missing.
     */
    public static boolean loadSession(String path, boolean reuse) {
        if (path == null)
            return false;
        // The id is the path, so an equal path is the same session; the shortcut is not taken
        // while a background scaling runs.
        if (reuse && path.equals(sessionId) && bitmaps[0] != null && !preparing)
            return true;

        File file = new File(path);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // A wrong header returns false before anything in memory is touched.
            if (in.readInt() != MAGIC)
                return false;
            int version = in.readInt();
            // Skip the thumbnail
            in.readFully(new byte[in.readInt()]);

            // The header sits in its own length-prefixed block, so parsing it can never run into
            // the element data that follows.
            byte[] block = new byte[in.readInt()];
            in.readFully(block);
            DataInputStream head = new DataInputStream(new ByteArrayInputStream(block));
            head.readInt(); // image width, taken from the image itself
            head.readInt(); // image height
            float cw = head.readFloat();
            float ch = head.readFloat();
            // Only the modified bit is taken over; the dirty bits start cleared, since memory now
            // matches the file.
            int modified = head.readInt() & FLAG_MODIFIED;
            String mime = head.readUTF();
            String source = head.readUTF();
            Bundle meta = new Bundle();
            new BundleReader(head).readBundle(meta);

            int count = in.readInt();
            // A negative count sizes the list at 0, and the loop below then runs no times.
            ArrayList<Element> list = new ArrayList<Element>(count > 0 ? count : 0);
            for (int i = 0; i < count; i++) {
                int type = in.readInt();
                block = new byte[in.readInt()];
                in.readFully(block);
                Element e = newElement(type);
                // Unknown types are skipped whole.
                if (e != null) {
                    // Each element reads from its own copied block, so it cannot run past its data
                    // into the next element's.
                    e.readFields(new DataInputStream(new ByteArrayInputStream(block)), version);
                    list.add(e);
                }
            }

            // All reading is done before the current session is touched, so a failure up to here
            // leaves the open session as it was.
            Bitmap image = decodeFile(imageFileFor(path));
            if (image == null)
                return false;

            // Opening another session writes the old one first; for the same path, changes held in
            // memory are dropped in favour of the file.
            if (!path.equals(sessionId))
                saveIfDirty();
            // This also zeroes tileWidth and tileHeight, so the caller must call loadTiles again
            // before layers can be rendered.
            closeSession();
            sessionId = path;
            objects = list;
            metadata = meta;
            // saveSession writes null as an empty string, so an empty string reads back as null.
            mimeType = (mime.length() > 0) ? mime : null;
            sourceName = (source.length() > 0) ? source : null;
            flags = modified;
            setBase(image);
            canvasWidth = cw;
            canvasHeight = ch;
            // A file without a canvas size gets one from the image aspect, e.g. a 1200x900 image
            // gives 480 x 360.
            if (cw <= 0 || ch <= 0)
                computeCanvas(image.getWidth(), image.getHeight());
            loading = false;
            readOnly = false;
            return true;
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        } finally {
            DisplayUtil.closeQuietly(in);
        }
    }

    /** Id of the current session: the path of its .pxy file, or null when there is none. */
    public static String getSessionId() {
        return sessionId;
    }

    /** The live element list of the current session, bottom to top. */
    public static ArrayList<Element> getObjects() {
        return objects;
    }

    /**
     * Called after the element at index was removed from {@link #getObjects()}: layer ranges above
     * it move down one, the removed element's cell is dropped and the session is marked changed.
     */
    public static void removeAt(int index) {
        // Example: slots with ranges 0..2 and 3..5, after removing index 1, become 0..1 and 2..4.
        // A slot whose whole range was that element, 1..1, becomes 1..0 and then draws nothing.
        // The pixels stay as they were until the slots are redrawn.
        for (int i = 1; i < POOL_SIZE; i++) {
            if (kinds[i] == KIND_LAYER) {
                if (rangeFrom[i] > index)
                    rangeFrom[i]--;
                if (rangeTo[i] >= index)
                    rangeTo[i]--;
            }
        }
        // The removed element is recognised by no longer being in the list, since only its index
        // is passed in.
        if (currentElement != null && !objects.contains(currentElement))
            dropCurrent();
        // FLAG_ELEMENTS is one of the DIRTY bits, so the next saveIfDirty writes the shorter list.
        flags |= FLAG_ELEMENTS | FLAG_MODIFIED;
    }

    /**
     * Marks the start (true) or reset (false) of an image load. A starting load saves and closes
     * the previous session, so its state cannot mix with the new image.
     */
    public static void setLoading(boolean value) {
        if (value) {
            // Saving must come before closeSession, which throws away the session without writing
            // it.
            saveIfDirty();
            closeSession();
        }
        loading = value;
    }

    /** Whether an image load has started and not yet produced the session's image. */
    public static boolean isLoading() {
        return loading;
    }

    /** Whether no image preparation runs in the background (see applyResolution). */
    public static boolean isLoaded() {
        return !preparing;
    }

    /**
     * Receives the undecoded head of the image file before it is decoded: keeps a copy in
     * info.rawData for applyResolution and reads the location from its EXIF data into
     * info.latitude/longitude (info.hasLocation tells that one was found).
     */
    public static void loadBuffer(ImageInfo info, byte[] buffer, int offset, int length) {
        // A null or empty buffer leaves info unchanged.
        if (buffer == null || length <= 0)
            return;
        // The range is copied, so info keeps its bytes whatever the caller later does with buffer.
        info.rawData = Arrays.copyOfRange(buffer, offset, offset + length);
        info.length = length;
        info.cached = true;
        // Parses the copied bytes; when they cannot be parsed, no location is set.
        ExifInterface exif = readExif(info);
        if (exif != null) {
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                info.latitude = latLong[0];
                info.longitude = latLong[1];
                info.hasLocation = true;
            }
        }
    }

    /**
     * Starts a new session on the decoded bitmap at the chosen size width x height, turned upright
     * by the EXIF orientation. Returns 1 when the image is ready, 0 on failure, and -1 when the
     * image is being scaled in the background: {@link #isLoaded()} then turns true when it is done,
     * with {@code bitmaps[0]} set on success and null on failure.
     */
    public static int applyResolution(Editor editor, final Bitmap bitmap, ImageInfo info, final int width,
            final int height) {
        if (bitmap == null || width <= 0 || height <= 0)
            return 0;

        // Closes the previous session without saving it; only setLoading(true) saves first.
        closeSession();
        ExifInterface exif = readExif(info);
        final int orientation = (exif != null)
                ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                : ExifInterface.ORIENTATION_NORMAL;

        metadata = new Bundle();
        if (exif != null) {
            // The original capture time is preferred and the plain date-time is the fallback; -1
            // means absent or unparseable.
            long date = parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
            if (date < 0)
                date = parseExifDate(exif.getAttribute(ExifInterface.TAG_DATETIME));
            if (date >= 0)
                metadata.putLong("dateTaken", date);
        }
        if (info.hasLocation) {
            metadata.putDouble("latitude", info.latitude);
            metadata.putDouble("longitude", info.longitude);
        }
        mimeType = (info.options != null) ? info.options.outMimeType : null;
        sourceName = getSourceName(editor, info.uri);
        // The new session exists only in memory until the first save; FLAG_SESSION and FLAG_IMAGE
        // make that save write both files.
        sessionId = newSessionPath();
        objects = new ArrayList<Element>();
        flags = FLAG_SESSION | FLAG_IMAGE;
        readOnly = false;
        canvasWidth = 0;
        canvasHeight = 0;

        // Fast path: when no scaling is needed and the orientation is normal or unknown (0), the
        // decoded bitmap itself becomes the base image.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height
                && orientation <= ExifInterface.ORIENTATION_NORMAL) {
            setBase(bitmap);
            computeCanvas(width, height);
            loading = false;
            return 1;
        }

        // Scaling a large image takes a while, so it runs off the UI thread.
        bitmaps[0] = null;
        rects[0].setEmpty();
        // Set before the thread starts, so isLoaded is already false when -1 is returned; with
        // bitmaps[0] null, loadTiles and saveSession refuse meanwhile.
        preparing = true;
        new Thread(new Runnable() {
            public void run() {
                Bitmap result = null;
                try {
                    // Throwable is caught so that running out of memory ends as a null result
                    // rather than killing the thread.
                    result = transformImage(bitmap, width, height, orientation);
                } catch (Throwable t) {
                    result = null;
                }
                // On failure bitmaps[0] stays null, which is how callers see the failure once
                // isLoaded is true.
                if (result != null) {
                    setBase(result);
                    computeCanvas(result.getWidth(), result.getHeight());
                }
                loading = false;
                // Cleared last, after the base image and canvas are set, so a poller that sees
                // isLoaded true also sees them.
                preparing = false;
            }
        }, "FrameManager").start();
        return -1;
    }

    /**
     * Resamples the base image to w x h. When the aspect changes the canvas follows it and the
     * elements are scaled along.
     */
    public static void setSize(int w, int h) {
        Bitmap base = bitmaps[0];
        if (base == null || w <= 0 || h <= 0)
            return;
        // replaceBase scales the elements when the aspect changes. Example: 800x600 to 600x600
        // takes the canvas from 480x360 to 480x480, so elements scale by 1 across and about 1.33
        // down.
        replaceBase(Bitmap.createScaledBitmap(base, w, h, true));
        flags |= FLAG_IMAGE | FLAG_ELEMENTS | FLAG_SESSION | FLAG_MODIFIED;
    }

    /**
     * Cuts the base image to the rectangle left, top, right, bottom (image pixels, clamped to the
     * image). The canvas follows the new aspect and the elements move and scale with the cut, so
     * they stay over the same part of the picture.
     */
    public static void crop(int left, int top, int right, int bottom) {
        Bitmap base = bitmaps[0];
        if (base == null)
            return;
        int iw = base.getWidth();
        int ih = base.getHeight();
        // The rectangle is clamped to the image; for instance a negative left becomes 0.
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        right = Math.min(right, iw);
        bottom = Math.min(bottom, ih);
        int w = right - left;
        int h = bottom - top;
        // An empty rectangle, or one covering the whole image, leaves everything unchanged.
        if (w < 1 || h < 1 || (w == iw && h == ih))
            return;
        float oldWidth = canvasWidth;
        float oldHeight = canvasHeight;
        setBase(Bitmap.createBitmap(base, left, top, w, h));
        computeCanvas(w, h);
        // Without an earlier canvas there is no element geometry to map.
        if (oldWidth > 0 && oldHeight > 0) {
            // Canvas units per image pixel before the cut
            float ux = oldWidth / iw;
            float uy = oldHeight / ih;
            Matrix m = new Matrix();
            m.setTranslate(-left * ux, -top * uy);
            m.postScale(canvasWidth / (w * ux), canvasHeight / (h * uy));
            transformElements(m);
        }
        flags |= FLAG_IMAGE | FLAG_ELEMENTS | FLAG_SESSION | FLAG_MODIFIED;
    }

    /**
     * Mirrors the picture, the base image and the element geometry, horizontally and/or
     * vertically; both is a half turn.
     */
    public static void flip(boolean horizontal, boolean vertical) {
        Bitmap base = bitmaps[0];
        if (base == null || !(horizontal || vertical))
            return;
        float sx = horizontal ? -1 : 1;
        float sy = vertical ? -1 : 1;
        Matrix m = new Matrix();
        m.setScale(sx, sy);
        // A mirror needs no resampling, so filtering is off.
        setBase(Bitmap.createBitmap(base, 0, 0, base.getWidth(), base.getHeight(), m, false));
        // Mirrors about the canvas centre, so elements stay on the canvas: with a width of 480, x
        // 100 becomes 380.
        m.setScale(sx, sy, 0.5f * canvasWidth, 0.5f * canvasHeight);
        transformElements(m);
        flags |= FLAG_IMAGE | FLAG_ELEMENTS | FLAG_SESSION | FLAG_MODIFIED;
    }

    /**
     * Turns the picture by quarter turns, positive clockwise: the base image, the canvas (whose
     * sides swap for odd turns) and the element geometry.
     */
    public static void rotate(int quarterTurns) {
        Bitmap base = bitmaps[0];
        // Masking wraps any count into 0..3: -1 becomes 3 (a quarter turn anticlockwise) and 5
        // becomes 1.
        int q = quarterTurns & 3;
        if (base == null || q == 0)
            return;
        Matrix m = new Matrix();
        m.setRotate(90 * q);
        // Bitmap.createBitmap places the rotated result in its own bounds, so the image needs no
        // translation; only the element matrix does.
        setBase(Bitmap.createBitmap(base, 0, 0, base.getWidth(), base.getHeight(), m, false));

        // Turn about the origin, then move the result back into the positive quadrant.
        float w = canvasWidth;
        float h = canvasHeight;
        // Example, q 1 on a 480x360 canvas: the rotation maps (x, y) to (-y, x), and adding (360,
        // 0) gives (360 - y, x). The top-left corner lands top-right on the 360x480 canvas.
        if (q == 1)
            m.postTranslate(h, 0);
        else if (q == 2)
            m.postTranslate(w, h);
        else
            m.postTranslate(0, w);
        // The sides are swapped only after the translations above, which need the old width and
        // height.
        if ((q & 1) != 0) {
            canvasWidth = h;
            canvasHeight = w;
        }
        transformElements(m);
        flags |= FLAG_IMAGE | FLAG_ELEMENTS | FLAG_SESSION | FLAG_MODIFIED;
    }

    /**
     * Called after every element was removed: drops the layer renderings and the element cell,
     * and marks the session changed.
     */
    public static void reset() {
        // Snapshots and buffers hold no element ranges, so they are left alone.
        releaseKind(KIND_LAYER);
        dropCurrent();
        flags |= FLAG_ELEMENTS | FLAG_SESSION | FLAG_MODIFIED;
    }

    /** Whether the picture differs from what was opened. */
    public static boolean isModified() {
        return (flags & FLAG_MODIFIED) != 0;
    }

    /**
     * true marks session changes as pending; false writes pending changes to the session files
     * now (the editor does so when it pauses and before an export).
     */
    public static void setBusy(boolean busy) {
        // Only the flag is set here; nothing is written until a later save.
        if (busy)
            flags |= FLAG_SESSION;
        else
            saveIfDirty();
    }

    /**
     * Records a change to the elements: the given flag bits (4 for the element list) are added to
     * the session flags, and the picture counts as modified.
     */
    public static void requestUpdate(int changeFlags) {
        flags |= changeFlags | FLAG_MODIFIED;
    }

    /**
     * Brings the session files up to date with the picture, so they can be shared. With rerender
     * the live layer slots are first rendered again for the current geometry.
     */
    public static void refresh(boolean rerender) {
        if (rerender)
            resetSlots();
        saveIfDirty();
    }

    /**
     * Renders again the layer slots that contain any element from first to last, after those
     * elements got their images.
     */
    public static void refresh(int first, int last) {
        redrawLayers(first, last);
    }

    /**
     * Adds session flag bits: 0x1 modified, 0x4 elements changed, 0x10 session file to write,
     * 0x100 image changed.
     */
    public static void setFlags(int value) {
        flags |= value;
    }

    /**
     * Replaces the base image with the picture in file (an extension app's result). With adopt the
     * file itself becomes the session's image file; without, it is only read. Elements are kept;
     * when the aspect changes the canvas follows it and the elements are scaled along.
     */
    public static void loadFile(boolean adopt, File file) {
        // Cleared first, so a call that fails below leaves isReadOnly false.
        readOnly = false;
        if (file == null || bitmaps[0] == null)
            return;
        Bitmap image = decodeFile(file);
        if (image == null)
            return;
        replaceBase(image);
        flags |= FLAG_IMAGE | FLAG_SESSION | FLAG_MODIFIED;
        // The old image file is deleted and the given file renamed in its place. When the rename
        // works, the file already matches the new base, so FLAG_IMAGE is cleared; otherwise the
        // next save writes the image.
        if (adopt && sessionId != null) {
            File target = imageFileFor(sessionId);
            target.delete();
            if (file.renameTo(target))
                flags &= ~FLAG_IMAGE;
        }
        readOnly = !adopt;
    }

    /**
     * Whether the last loadFile replaced the image from a file it only read; false when it failed
     * or took the file over.
     */
    public static boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Keeps the newest count snapshot slots and releases the older ones; 0 releases them all, as
     * the item screens do once their slide snapshots are no longer shown.
     */
    public static void keepNewestSnapshots(int count) {
        int kept = 0;
        for (int i = 1; i < POOL_SIZE; i++)
            if (kinds[i] == KIND_SNAPSHOT)
                kept++;
        // Example: three snapshots with count 2 frees the one with the smallest serial; a negative
        // count frees all of them, the kept > 0 test ending the loop.
        while (kept > count && kept > 0) {
            freeIndex(oldestSnapshot(), false);
            kept--;
        }
    }

    /**
     * Releases every pool index of one kind: 1 layer slots, 2 snapshots, 3 effect buffers, 4
     * element cells (the text editor drops the sticker's cell before its font list opens).
     */
    public static void closeGroup(int kind) {
        if (kind == KIND_CELL) {
            // Goes through dropCurrent so currentElement is cleared together with its cell.
            dropCurrent();
        }
        releaseKind(kind);
    }

    /**
     * The picture's metadata: "dateTaken" (long, ms) and "latitude"/"longitude" (double) when the
     * image had them.
     */
    public static Bundle getImageMetadata() {
        return metadata;
    }

    // ==================================================================
    // Element cell
    // ==================================================================

    /**
     * Makes element the current one and returns the index of its cell, a pool index whose bitmap
     * holds its rendering; the previous current element's cell is released. For the current
     * element it returns its existing cell. -1 when no cell can be had.
     */
    public static int cellIndexOf(Element element) {
        // The kind check makes sure the cell was not freed and handed out again in the meantime.
        if (element == currentElement && currentCell > 0 && kinds[currentCell] == KIND_CELL)
            return currentCell;
        dropCurrent();
        // Cells are square with the longer tile side, capped: tiles of 800x450 give 800, 1600x900
        // give 1024, and with no tiles yet the side is 256.
        int size = Math.max(tileWidth, tileHeight);
        if (size <= 0)
            size = THUMB_SIZE;
        if (size > 1024)
            size = 1024;
        // Not taken as a tile, so the cell never comes from or goes back to the spare tiles.
        int i = allocIndex(KIND_CELL, size, size, false);
        if (i < 0)
            return -1;
        setCurrent(element, i);
        return i;
    }

    /**
     * Frees an element cell; when it was the current element's, there is no current element any
     * more.
     */
    public static void releaseCell(int index) {
        if (index <= 0 || index >= POOL_SIZE || kinds[index] != KIND_CELL)
            return;
        if (index == currentCell)
            setCurrent(null, -1);
        freeIndex(index, false);
    }

    /**
     * Renders the current element's picture into its cell again after its content changed. An
     * element without a picture cannot be drawn from a cell, so it stops being current.
     */
    public static void updateCurrentElement() {
        Element e = currentElement;
        if (e == null)
            return;
        Picture p = null;
        // Only these two element types carry a picture; any other current element loses its cell
        // below.
        if (e instanceof ImageElement)
            p = ((ImageElement) e).picture;
        else if (e instanceof TextSticker)
            p = ((TextSticker) e).picture;
        if (p == null || currentCell <= 0 || kinds[currentCell] != KIND_CELL) {
            dropCurrent();
            return;
        }
        // Redraws the picture into the cell's own pool bitmap, using the same index that
        // cellIndexOf returned.
        RotatableShape.drawPictureInto(currentCell, p);
    }

    private static void setCurrent(Element e, int cell) {
        currentElement = e;
        currentCell = cell;
    }

    private static void dropCurrent() {
        // Cleared before freeing, so the current element never points at a freed cell.
        int cell = currentCell;
        setCurrent(null, -1);
        if (cell > 0 && kinds[cell] == KIND_CELL)
            freeIndex(cell, false);
    }

    // ==================================================================
    // Layer slots, snapshots, tiles
    // ==================================================================

    /**
     * Renders elements from..to into a new tile-sized slot and returns its index (above 0). A from
     * of -1 puts the base image underneath and renders elements 0..to; otherwise the elements go
     * on transparent. When no slot can be had, -1 (or 0, the plain base image, for from -1).
     */
    public static int renderSlots(int from, int to) {
        // From -1 falls back to 0, the base image alone, so the caller still has something to
        // show.
        int fallback = (from < 0) ? 0 : -1;
        if (bitmaps[0] == null || tileWidth <= 0 || tileHeight <= 0)
            return fallback;
        int i = allocIndex(KIND_LAYER, tileWidth, tileHeight, true);
        if (i < 0)
            return fallback;
        // The range is recorded before drawing, because drawLayer and later redraws read it from
        // these arrays.
        rangeFrom[i] = from;
        rangeTo[i] = to;
        drawLayer(i);
        return i;
    }

    /**
     * Frees a layer slot. kind tells which layer it held: -1 one over the base image, 0 one on
     * transparent. An index that no longer holds a layer of that kind is left alone.
     */
    public static void releaseSlot(int slot, int kind) {
        if (slot <= 0 || slot >= POOL_SIZE || kinds[slot] != KIND_LAYER)
            return;
        // Example: releaseSlot(s, -1) on a slot that renders on transparent does nothing, so an
        // index handed out again to another layer is not freed by a stale owner.
        if ((kind < 0) != (rangeFrom[slot] < 0))
            return;
        // The bitmap goes to the spare tiles when it still has the tile size.
        freeIndex(slot, true);
    }

    /**
     * Renders every live layer slot again, at the current tile size and for the current element
     * order (after a reorder or new tiles).
     */
    public static void resetSlots() {
        // Trims ranges that reach past the list; with an empty list last is -1, and the slot then
        // holds the base image or nothing.
        int last = objects.size() - 1;
        for (int i = 1; i < POOL_SIZE; i++) {
            if (kinds[i] != KIND_LAYER)
                continue;
            if (rangeTo[i] > last)
                rangeTo[i] = last;
            Bitmap b = bitmaps[i];
            // A slot made for an older tile size gets a new bitmap; the old one is simply dropped,
            // not kept as a spare.
            if (b == null || b.getWidth() != tileWidth || b.getHeight() != tileHeight) {
                Bitmap nb = obtainBitmap(tileWidth, tileHeight, true);
                if (nb == null) {
                    // Without memory for the new size the slot is freed, so its kind no longer
                    // reads as a layer.
                    freeIndex(i, false);
                    continue;
                }
                bitmaps[i] = nb;
                canvases[i] = new Canvas(nb);
                rects[i].set(0, 0, tileWidth, tileHeight);
            }
            drawLayer(i);
        }
    }

    /**
     * Called after elements first..last were edited: renders again the layer slots containing
     * them and marks the session changed.
     */
    public static void invalidateRange(int first, int last) {
        flags |= FLAG_ELEMENTS | FLAG_MODIFIED;
        redrawLayers(first, last);
    }

    /**
     * Returns a view-sized snapshot slot, cleared to transparent, or -1. Snapshots are never
     * released by their users: only the newest {@value #MAX_SNAPSHOTS} are kept, and a dropped one
     * reads back as a null bitmap.
     */
    public static int allocateSlot(int width, int height) {
        if (width <= 0 || height <= 0)
            return -1;
        // Not taken as a tile: snapshot sizes follow the view, not the tiles.
        int i = allocIndex(KIND_SNAPSHOT, width, height, false);
        if (i < 0) {
            // Make room from the oldest snapshot and try again.
            int old = oldestSnapshot();
            if (old < 0)
                return -1;
            freeIndex(old, false);
            i = allocIndex(KIND_SNAPSHOT, width, height, false);
            if (i < 0)
                return -1;
        }
        // The serial is given before trimming, so the new snapshot is the newest and is always
        // kept: a third allocation drops the oldest of the earlier two.
        snapshotSerials[i] = ++snapshotSerial;
        keepNewestSnapshots(MAX_SNAPSHOTS);
        return i;
    }

    /** Drops every snapshot slot (their size follows the view). */
    public static void releaseSnapshots() {
        releaseKind(KIND_SNAPSHOT);
    }

    /**
     * Computes the tiles for a view of viewWidth x viewHeight: the image scaled to fit it, never
     * enlarged. Returns false when there is no image (or it is still being prepared).
     */
    public static boolean loadTiles(int viewWidth, int viewHeight) {
        Bitmap base = bitmaps[0];
        if (base == null || preparing || viewWidth <= 0 || viewHeight <= 0)
            return false;
        int w = base.getWidth();
        int h = base.getHeight();
        // Example: a 2000x1500 image in an 800x800 view gives s = min(0.4, 0.533) = 0.4 and tiles
        // of 800x600; a 300x200 image keeps s at 1 and tiles of 300x200.
        float s = Math.min((float) viewWidth / w, (float) viewHeight / h);
        if (s > 1f)
            s = 1f;
        tileWidth = Math.max(1, Math.round(w * s));
        tileHeight = Math.max(1, Math.round(h * s));
        if (canvasWidth <= 0 || canvasHeight <= 0)
            computeCanvas(w, h);
        // obtainBitmap reuses only an exact size, so spares of any other size would only hold
        // memory.
        for (int i = spareTiles.size() - 1; i >= 0; i--) {
            Bitmap b = spareTiles.get(i);
            if (b.getWidth() != tileWidth || b.getHeight() != tileHeight)
                spareTiles.remove(i);
        }
        return true;
    }

    /** Filtered (true) or fast (false) drawing of the pool bitmaps. */
    public static void setHighQuality(boolean value) {
        highQuality = value;
        // Filtering and dithering are switched together.
        bitmapPaint.setFilterBitmap(value);
        bitmapPaint.setDither(value);
    }

    /**
     * Renders the whole picture, the base image and every element, into a new width x height
     * bitmap, at full quality (the current element is drawn from its content, not its cell).
     */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap out = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(out);
        Bitmap base = bitmaps[0];
        if (base != null)
            canvas.drawBitmap(base, rects[0], new Rect(0, 0, width, height), exportPaint);
        if (canvasWidth > 0 && canvasHeight > 0) {
            // Maps canvas units to output pixels, e.g. 480x360 units onto 1600x1200 pixels scales
            // by 3.33 each way.
            canvas.scale(width / canvasWidth, height / canvasHeight);
            Element current = currentElement;
            int cell = currentCell;
            // currentElement is cleared only for the loop, with the cell index kept so nothing is
            // freed, and finally restores both even when a draw throws.
            setCurrent(null, cell);
            try {
                for (int i = 0, n = objects.size(); i < n; i++)
                    objects.get(i).draw(canvas);
            } finally {
                setCurrent(current, cell);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------
    // Commit frame
    // ------------------------------------------------------------------

    /**
     * Opens the image-sized commit frame: {@link #frameBitmap} and {@link #frameCanvas}. allowClear
     * clears it to transparent first; reInit copies the base image into it (without, it keeps
     * what it held, for a caller that overwrites every pixel). allowBlend lets the old image show
     * through the frame's transparent pixels when it is committed; without, the frame replaces it.
     */
    public static void beginFrame(boolean allowBlend, boolean allowClear, boolean reInit) {
        Bitmap base = bitmaps[0];
        if (base == null)
            return;
        int w = base.getWidth();
        int h = base.getHeight();
        Bitmap f = frameBitmap;
        // A new bitmap is made when there is none, when it is the base image itself, when it is
        // immutable, or when its size differs from the image.
        if (f == null || f == base || !f.isMutable() || f.getWidth() != w || f.getHeight() != h)
            f = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frameBitmap = f;
        frameCanvas = new Canvas(f);
        frameBlend = allowBlend;
        // Clearing comes before the copy, so with both set the frame ends up holding just the
        // image.
        if (allowClear)
            f.eraseColor(0);
        if (reInit)
            frameCanvas.drawBitmap(base, 0, 0, copyPaint);
    }

    /**
     * Commits the frame as the new base image and marks the image changed. The old image stays
     * underneath when the frame was opened with allowBlend.
     */
    public static void endFrame() {
        Bitmap f = frameBitmap;
        if (f == null)
            return;
        Bitmap base = bitmaps[0];
        // Drawn underneath with DST_OVER, so the old image shows only where the frame is
        // transparent or partly so.
        if (frameBlend && base != null)
            frameCanvas.drawBitmap(base, rects[0], new Rect(0, 0, f.getWidth(), f.getHeight()), underPaint);
        // The fields are cleared before the frame becomes the base, and beginFrame also refuses a
        // frame equal to the base, so the next frame never draws into the live image.
        frameBitmap = null;
        frameCanvas = null;
        setBase(f);
        // The canvas is recomputed only when the size changes, so a commit of the same size keeps
        // the canvas and the elements as they were.
        if (base == null || base.getWidth() != f.getWidth() || base.getHeight() != f.getHeight())
            computeCanvas(f.getWidth(), f.getHeight());
        flags |= FLAG_IMAGE | FLAG_SESSION | FLAG_MODIFIED;
    }

    /** Discards the frame without touching the image. */
    public static void releaseFrame() {
        frameBitmap = null;
        frameCanvas = null;
    }

    // ------------------------------------------------------------------
    // Effect buffers
    // ------------------------------------------------------------------

    /**
     * Returns a tile-sized buffer index holding the base image at tile size (copyImage) or
     * cleared to transparent.
     */
    public static int obtainBuffer(boolean copyImage) {
        Bitmap base = bitmaps[0];
        int w = tileWidth;
        int h = tileHeight;
        // Before loadTiles has run, the buffer takes the full image size.
        if (w <= 0 || h <= 0) {
            if (base == null)
                return -1;
            w = base.getWidth();
            h = base.getHeight();
        }
        int i = allocIndex(KIND_BUFFER, w, h, true);
        if (i < 0)
            return -1;
        Canvas c = canvases[i];
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        if (copyImage && base != null)
            c.drawBitmap(base, rects[0], rects[i], highQuality ? exportPaint : bitmapPaint);
        return i;
    }

    /** Frees a buffer from {@link #obtainBuffer(boolean)}. */
    public static void releaseBuffer(int index) {
        if (index <= 0 || index >= POOL_SIZE || kinds[index] != KIND_BUFFER)
            return;
        freeIndex(index, true);
    }

    // ------------------------------------------------------------------
    // Pool internals
    // ------------------------------------------------------------------

    /**
     * Takes the lowest free index for kind with a mutable w x h bitmap (a spare tile when tile is
     * set and one fits), its canvas and its region; -1 when the pool is full or memory runs out.
     */
    private static int allocIndex(int kind, int w, int h, boolean tile) {
        // The first free index wins, so freed low indices are reused first.
        for (int i = 1; i < POOL_SIZE; i++) {
            if (kinds[i] != KIND_FREE)
                continue;
            Bitmap b = obtainBitmap(w, h, tile);
            // A bitmap that cannot be had ends the search at once; no other index is tried.
            if (b == null)
                return -1;
            kinds[i] = kind;
            bitmaps[i] = b;
            canvases[i] = new Canvas(b);
            rects[i].set(0, 0, w, h);
            return i;
        }
        return -1;
    }

    private static Bitmap obtainBitmap(int w, int h, boolean tile) {
        if (tile) {
            // Only an exact size match is reused, and it is erased because it still holds the
            // pixels of its previous use.
            for (int i = spareTiles.size() - 1; i >= 0; i--) {
                Bitmap b = spareTiles.get(i);
                if (b.getWidth() == w && b.getHeight() == h) {
                    spareTiles.remove(i);
                    b.eraseColor(0);
                    return b;
                }
            }
        }
        try {
            return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // On running out of memory the spare tiles are let go, freeing memory for later calls;
            // this call still returns null without retrying.
            spareTiles.clear();
            return null;
        }
    }

    /** Frees a pool index; a tile-sized bitmap is kept for reuse when keepTile is set. */
    private static void freeIndex(int i, boolean keepTile) {
        if (i <= 0 || i >= POOL_SIZE)
            return;
        Bitmap b = bitmaps[i];
        // At most four spares are kept, and only at the current tile size; any other bitmap is
        // dropped, not recycled.
        if (keepTile && b != null && b.getWidth() == tileWidth && b.getHeight() == tileHeight
                && spareTiles.size() < 4)
            spareTiles.add(b);
        // Freeing the current cell also ends the current element, so currentElement never refers
        // to a freed index.
        if (i == currentCell)
            setCurrent(null, -1);
        kinds[i] = KIND_FREE;
        bitmaps[i] = null;
        canvases[i] = null;
        rects[i].setEmpty();
    }

    private static void releaseKind(int kind) {
        for (int i = 1; i < POOL_SIZE; i++)
            if (kinds[i] == kind)
                freeIndex(i, false);
    }

    private static int oldestSnapshot() {
        int oldest = -1;
        // -1 when there is no snapshot.
        for (int i = 1; i < POOL_SIZE; i++)
            if (kinds[i] == KIND_SNAPSHOT && (oldest < 0 || snapshotSerials[i] < snapshotSerials[oldest]))
                oldest = i;
        return oldest;
    }

    /** Draws layer slot i from its recorded range. */
    private static void drawLayer(int i) {
        Canvas c = canvases[i];
        Rect r = rects[i];
        // Cleared on every draw, so pixels from an earlier range or element order never remain.
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        Bitmap base = bitmaps[0];
        // Drawn with the shared paint, so setHighQuality(false) makes this fast but unfiltered.
        if (rangeFrom[i] < 0 && base != null)
            c.drawBitmap(base, rects[0], r, bitmapPaint);
        if (canvasWidth <= 0 || canvasHeight <= 0)
            return;
        // A from of -1 means the elements start at 0 over the base image; the range is also
        // clamped to the current list.
        int first = Math.max(rangeFrom[i], 0);
        int last = Math.min(rangeTo[i], objects.size() - 1);
        if (first > last)
            return;
        int save = c.save();
        c.translate(r.left, r.top);
        // Maps canvas units to tile pixels: a 480x360 canvas on 800x600 tiles scales by about 1.67
        // each way.
        c.scale(r.width() / canvasWidth, r.height() / canvasHeight);
        for (int n = first; n <= last; n++)
            objects.get(n).draw(c);
        c.restoreToCount(save);
    }

    private static void redrawLayers(int first, int last) {
        for (int i = 1; i < POOL_SIZE; i++) {
            if (kinds[i] != KIND_LAYER)
                continue;
            int from = Math.max(rangeFrom[i], 0);
            // Redraws only slots whose range overlaps first..last: a slot for 0..3 overlaps an
            // edit of 2..5, while a slot for 4..6 does not overlap an edit of 0..3.
            if (rangeTo[i] >= first && from <= last)
                drawLayer(i);
        }
    }

    /** Makes b the base image. */
    private static void setBase(Bitmap b) {
        // b must not be null; tiles and layer slots are not refreshed here.
        bitmaps[0] = b;
        rects[0].set(0, 0, b.getWidth(), b.getHeight());
    }

    /**
     * Makes image the base image with the canvas at its aspect; when the aspect changes the
     * elements are scaled along.
     */
    private static void replaceBase(Bitmap image) {
        float oldWidth = canvasWidth;
        float oldHeight = canvasHeight;
        setBase(image);
        computeCanvas(image.getWidth(), image.getHeight());
        // With an unchanged aspect the elements keep their canvas units and are not moved.
        if (oldWidth > 0 && oldHeight > 0 && (oldWidth != canvasWidth || oldHeight != canvasHeight)) {
            Matrix m = new Matrix();
            m.setScale(canvasWidth / oldWidth, canvasHeight / oldHeight);
            transformElements(m);
        }
    }

    /** Sets the canvas to the image's aspect, the longer side {@value #CANVAS_SIZE} units. */
    private static void computeCanvas(int w, int h) {
        // A zero or negative size leaves the canvas as it was.
        if (w <= 0 || h <= 0)
            return;
        // Example: 1200x900 gives 480 x 360, and 900x1200 gives 360 x 480.
        if (w >= h) {
            canvasWidth = CANVAS_SIZE;
            canvasHeight = CANVAS_SIZE * h / w;
        } else {
            canvasHeight = CANVAS_SIZE;
            canvasWidth = CANVAS_SIZE * w / h;
        }
    }

    private static void transformElements(Matrix m) {
        for (int i = 0, n = objects.size(); i < n; i++)
            objects.get(i).applyMatrix(m);
    }

    /** Drops the session in memory and everything in the pool, without saving. */
    private static void closeSession() {
        // Frees without keeping spares and then empties the spare list, so no bitmap of the old
        // session stays in memory; no file is written or deleted.
        for (int i = 1; i < POOL_SIZE; i++)
            freeIndex(i, false);
        spareTiles.clear();
        setCurrent(null, -1);
        releaseFrame();
        bitmaps[0] = null;
        rects[0].setEmpty();
        sessionId = null;
        objects = new ArrayList<Element>();
        metadata = new Bundle();
        mimeType = null;
        sourceName = null;
        flags = 0;
        readOnly = false;
        canvasWidth = 0;
        canvasHeight = 0;
        tileWidth = 0;
        tileHeight = 0;
    }

    /**
     * Scales src to w x h and turns it upright by the EXIF orientation (1 to 8).
     */
    private static Bitmap transformImage(Bitmap src, int w, int h, int orientation) {
        Matrix m = new Matrix();
        // Scaling comes before the orientation, so w x h is the size before turning: a quarter
        // turn of a 2000x1500 scale yields 1500x2000. Bitmap.createBitmap moves the result into
        // its bounds, so negative coordinates from flips and turns need no translation.
        m.setScale((float) w / src.getWidth(), (float) h / src.getHeight());
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.postRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.postRotate(270);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.postRotate(270);
                break;
            default:
                break;
        }
        // Filtered, since the image is resampled.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    private static ExifInterface readExif(ImageInfo info) {
        if (info == null || info.rawData == null)
            return null;
        try {
            // Any parse failure gives null, which callers treat as having no EXIF data.
            return new ExifInterface(new ByteArrayInputStream(info.rawData));
        } catch (Exception e) {
            return null;
        }
    }

    /** Parses an EXIF date "yyyy:MM:dd HH:mm:ss" (local time) to ms, or -1. */
    private static long parseExifDate(String value) {
        if (value == null)
            return -1;
        // The ParsePosition form returns null instead of throwing; text after the seconds is
        // ignored, and the default time zone applies.
        Date date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(value, new ParsePosition(0));
        return (date != null) ? date.getTime() : -1;
    }

    /** The display name of the opened image without its extension, or null. */
    private static String getSourceName(Context context, Uri uri) {
        if (uri == null)
            return null;
        String name = null;
        // Content Uris are asked for their display name; if the query fails or finds nothing, the
        // last path segment is used instead.
        if ("content".equals(uri.getScheme()) && context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                    name = cursor.getString(0);
            } catch (Exception e) {
                name = null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (name == null)
            name = uri.getLastPathSegment();
        if (name == null || name.length() == 0)
            return null;
        // new File(name).getName() drops any folder part before the extension is taken off.
        return DisplayUtil.replaceExtension(new File(name).getName(), null);
    }

    private static Element newElement(int type) {
        switch (type) {
            case TYPE_BUBBLE:
                return new TextBubble();
            case TYPE_STICKER:
                return new TextSticker();
            case TYPE_IMAGE:
                return new ImageElement();
            default:
                return null;
        }
    }

    private static Bitmap decodeFile(File file) {
        if (file == null || !file.isFile())
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded at full size as ARGB_8888, without dithering.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file), 64 * 1024);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            DisplayUtil.closeQuietly(in);
        }
    }

    // ==================================================================
    // Session files
    // ==================================================================

    private static void saveIfDirty() {
        if ((flags & DIRTY) != 0)
            saveSession();
    }

    /**
     * Writes the current session: the base image file when it changed (or is missing), then the
     * .pxy with a fresh thumbnail. Each file is written under a temporary name first.
     */
    private static boolean saveSession() {
        Bitmap base = bitmaps[0];
        // Nothing is written without a session and image, or while the scaling thread may still
        // replace the image.
        if (sessionId == null || base == null || preparing)
            return false;
        File file = new File(sessionId);
        File dir = file.getParentFile();
        // mkdirs is needed on first use, since the recent folder may not exist yet.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            return false;
        try {
            if (dir != null) {
                // Keeps the media scanner out of the session images.
                File noMedia = new File(dir, ".nomedia");
                if (!noMedia.exists())
                    noMedia.createNewFile();
            }

            File image = imageFileFor(sessionId);
            // The image file is rewritten only when it changed or is missing; the .pxy below is
            // always rewritten.
            if ((flags & FLAG_IMAGE) != 0 || !image.exists()) {
                File temp = new File(image.getPath() + ".tmp");
                RandomAccessFile raf = new RandomAccessFile(temp, "rw");
                try {
                    raf.setLength(0);
                    PngWriter.writePng(base, null, 1, raf);
                } finally {
                    raf.close();
                }
                // The old file is deleted first. A failed rename returns false with FLAG_IMAGE
                // still set, so the next save tries again.
                image.delete();
                if (!temp.renameTo(image))
                    return false;
                flags &= ~FLAG_IMAGE;
            }

            File temp = new File(sessionId + ".tmp");
            RandomAccessFile raf = new RandomAccessFile(temp, "rw");
            try {
                raf.setLength(0);
                raf.writeInt(MAGIC);
                raf.writeInt(VERSION);

                // Thumbnail, its length patched in afterwards
                long lengthPos = raf.getFilePointer();
                raf.writeInt(0);
                int tw = THUMB_SIZE;
                int th = THUMB_SIZE;
                // The thumbnail keeps the image aspect: a 1000x750 image gives 256x192, and a
                // 750x1000 image gives 192x256.
                if (base.getWidth() >= base.getHeight())
                    th = Math.max(1, THUMB_SIZE * base.getHeight() / base.getWidth());
                else
                    tw = Math.max(1, THUMB_SIZE * base.getWidth() / base.getHeight());
                PngWriter.writePng(createBitmap(tw, th, Bitmap.Config.ARGB_8888), null, 6, raf);
                long end = raf.getFilePointer();
                raf.seek(lengthPos);
                // The length counts only the PNG bytes, those after the length int itself.
                raf.writeInt((int) (end - lengthPos - 4));
                raf.seek(end);

                // The header and elements are built in memory and written in one go after the
                // thumbnail.
                ExposedByteStream bytes = new ExposedByteStream();
                BufferedDataOutput out = new BufferedDataOutput(bytes);
                out.beginLengthPrefix();
                out.writeInt(base.getWidth());
                out.writeInt(base.getHeight());
                out.writeFloat(canvasWidth);
                out.writeFloat(canvasHeight);
                out.writeInt(flags & FLAG_MODIFIED);
                out.writeUTF(mimeType != null ? mimeType : "");
                out.writeUTF(sourceName != null ? sourceName : "");
                new BundleWriter(out).writeBundle(metadata);
                out.endLengthPrefix();

                out.writeInt(objects.size());
                for (int i = 0, n = objects.size(); i < n; i++) {
                    Element e = objects.get(i);
                    // The tag written here must be one newElement knows, or loadSession will skip
                    // the element.
                    out.writeInt(e.getType());
                    out.beginLengthPrefix();
                    e.writeFields(out);
                    out.endLengthPrefix();
                }
                out.flush();
                raf.write(bytes.toByteArray(), 0, bytes.size());
            } finally {
                raf.close();
            }
            // The .pxy is replaced only once the temporary file is complete; an interrupted save
            // leaves a .tmp file, which cleanUp deletes.
            file.delete();
            if (!temp.renameTo(file))
                return false;
            // The modified bit stays, since it describes the picture, not the file.
            flags &= ~DIRTY;
            recentFile = sessionId;
            return true;
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }

    /** The base image file of the session file at path. */
    private static File imageFileFor(String path) {
        return new File(DisplayUtil.replaceExtension(path, "png"));
    }

    /** The current time as a file name part, e.g. 20261216-071500. */
    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    /** A new, unused session file path in the "recent" folder, named by the current time. */
    private static String newSessionPath() {
        File dir = getDirectory("recent");
        String stamp = timeStamp();
        File file = new File(dir, stamp + ".pxy");
        // Example: if stamp.pxy or stamp.png exists, stamp-2.pxy is tried, then stamp-3.pxy, so an
        // image left behind is never taken over.
        for (int n = 2; file.exists() || imageFileFor(file.getPath()).exists(); n++)
            file = new File(dir, stamp + "-" + n + ".pxy");
        return file.getPath();
    }

    /**
     * Reads the thumbnail stored in a session file, or null. Safe on any thread.
     */
    public static Bitmap loadThumbnail(File file) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            if (in.readInt() != MAGIC)
                return null;
            // The version is skipped; the thumbnail comes first, so the rest of the file is never
            // read.
            in.readInt();
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            DisplayUtil.closeQuietly(in);
        }
    }

    /**
     * Deletes a session file and its image file. Deleting the session in memory closes it, so an
     * editor still showing it finishes when it resumes.
     */
    public static void delete(File file) {
        if (file == null)
            return;
        String path = file.getPath();
        // Closing without saving keeps the deleted files from being written again by a later save.
        if (path.equals(sessionId))
            closeSession();
        file.delete();
        imageFileFor(path).delete();
        // Only when the deleted file was the recent one does the folder need scanning again.
        if (path.equals(recentFile))
            refreshRecent();
    }

    /** Deletes the session with this id (its .pxy path), see {@link #delete(File)}. */
    public static void deleteSession(String id) {
        if (id != null)
            delete(new File(id));
    }

    /** Finds the most recently written session file again. */
    public static void refreshRecent() {
        // listFiles returns null when the folder is missing, and the result is then no recent
        // session.
        File[] files = getDirectory("recent").listFiles(new PxyFileFilter());
        File newest = null;
        if (files != null) {
            for (File f : files) {
                if (newest == null || f.lastModified() > newest.lastModified())
                    newest = f;
            }
        }
        recentFile = (newest != null) ? newest.getPath() : null;
    }

    /** Whether there is a recent session. */
    public static boolean hasRecent() {
        return recentFile != null;
    }

    /** Thumbnail of the recent session, or null. */
    public static Bitmap getRecentBitmap() {
        return (recentFile != null) ? loadThumbnail(new File(recentFile)) : null;
    }

    /** Id (.pxy path) of the recent session, or null. */
    public static String getRecentFile() {
        return recentFile;
    }

    /** file: Uri of the recent session, which the editor opens as a session, or null. */
    public static Uri getRecentUri() {
        // A file Uri for a path in external storage.
        return (recentFile != null) ? Uri.fromFile(new File(recentFile)) : null;
    }

    /** file: Uri of the current session's image file, or null when it is not written. */
    public static Uri getUri() {
        if (sessionId == null)
            return null;
        File image = imageFileFor(sessionId);
        return image.exists() ? Uri.fromFile(image) : null;
    }

    // ------------------------------------------------------------------
    // Folders and names
    // ------------------------------------------------------------------

    /** The app's folder on external storage. */
    public static File getStorageDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/files");
    }

    /** The app's cache folder on external storage, where other apps can hand files back; made when missing. */
    public static File getCacheDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/cache");
        // The result of mkdirs is not checked; the folder is returned either way.
        dir.mkdirs();
        return dir;
    }

    /** A named folder in the app's storage folder, e.g. "recent" for the sessions. */
    public static File getDirectory(String name) {
        return new File(getStorageDir(), name);
    }

    /** Root of the export folder: the shared pictures folder. */
    public static File getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /** Name of the export folder inside {@link #getDirectory()}. */
    public static String getFolderName() {
        return "Edited";
    }

    /** Default export name: the opened image's name, or the time, as a .jpg. */
    public static String getDefaultName() {
        String base = sourceName;
        // Without a source name, as after loadSession for a file with none, the current time is
        // used.
        if (base == null)
            base = timeStamp();
        return base + ".jpg";
    }

    /**
     * Folder of PictureProvider's scope: on external storage, or in the app's private cache.
     */
    public static File getPictureDir(Context context, boolean external) {
        if (external)
            return new File(getCacheDir(), "pictures");
        return new File(context.getCacheDir(), "pictures");
    }

    /** Mime type of the opened image, or null. */
    public static String getMimeType() {
        return mimeType;
    }

    /**
     * Creates a new empty file in the export folder for a picture of this mime type (.png for
     * "image/png", else .jpg), or returns null.
     */
    public static File createOutputFile(String mime) {
        File dir = new File(getDirectory(), getFolderName());
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        String extension = "image/png".equals(mime) ? "png" : "jpg";
        String base = DisplayUtil.replaceExtension(getDefaultName(), null);
        File file = new File(dir, base + '.' + extension);
        // Example: with Edited/photo.jpg taken, photo2.jpg is tried, then photo3.jpg.
        for (int n = 2; file.exists(); n++)
            file = new File(dir, base + n + '.' + extension);
        try {
            // createNewFile returns false if the file appeared meanwhile, and the result is then
            // null.
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Frees transient pool memory (snapshots, spare tiles, the commit frame) before a full-size
     * rendering; with saveFirst, pending session changes are written before.
     */
    public static void prepare(boolean saveFirst) {
        // Saving comes first, because the session thumbnail is itself a rendering.
        if (saveFirst)
            saveIfDirty();
        releaseSnapshots();
        spareTiles.clear();
        releaseFrame();
    }

    /**
     * Deletes leftover temporary files of interrupted saves and session images whose session file
     * is gone, in folder (the sessions folder when null).
     */
    public static void cleanUp(File folder) {
        File dir = (folder != null) ? folder : getDirectory("recent");
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String name = f.getName();
            String extension = DisplayUtil.getExtension(name);
            // Both .png.tmp and .pxy.tmp files end in tmp, so both are caught here.
            if ("tmp".equalsIgnoreCase(extension))
                f.delete();
            else if ("png".equalsIgnoreCase(extension)
                    && !new File(DisplayUtil.replaceExtension(f.getPath(), "pxy")).exists())
                f.delete();
        }
    }

    /**
     * Deletes everything in the external cache folder (PictureProvider's external pictures and
     * files handed back by other apps).
     */
    public static void purgeCache() {
        File[] files = getCacheDir().listFiles();
        if (files == null)
            return;
        for (File f : files)
            DisplayUtil.deleteDirectory(f);
    }
}
