package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * The name the application start and the effects use for FrameManager's bitmap pool. The arrays
 * are FrameManager's own (they are never replaced), and a buffer index is a pool index: drawing
 * bitmaps[i] from bounds[i] into the tile rect after scaling by the tile-to-image factor shows it
 * over the image, as with FrameManager's layer slots.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    /** FrameManager's pool bitmaps. */
    public static final Bitmap[] bitmaps = FrameManager.bitmaps;
    /** Same as {@link #bitmaps}. */
    public static final Bitmap[] bufferBitmaps = FrameManager.bitmaps;

    /** FrameManager's pool regions: the part of bitmaps[i] a buffer covers. */
    public static final Rect[] bounds = FrameManager.rects;
    /** Same as {@link #bounds}. */
    public static final Rect[] bitmapRects = FrameManager.rects;
    /** Same as {@link #bounds}. */
    public static final Rect[] bufferRects = FrameManager.rects;

    /** FrameManager's pool canvases, each drawing on the whole of bitmaps[i]. */
    public static final Canvas[] canvases = FrameManager.canvases;

    /**
     * One-time set-up at process start, before any activity: FrameManager's paints and its recent
     * session.
     */
    public static void init() {
        FrameManager.init();
    }

    /**
     * Reserves a tile-sized buffer and returns its index. With prefill it holds the current image
     * at tile size; without, it is cleared for the caller to fill.
     */
    public static int acquireBuffer(boolean prefill) {
        return FrameManager.obtainBuffer(prefill);
    }

    /** Same as {@link #acquireBuffer(boolean)}. */
    public static int obtainIndex(boolean prefill) {
        return acquireBuffer(prefill);
    }

    /** Same as {@link #acquireBuffer(boolean)}. */
    public static int acquireSlot(boolean prefill) {
        return acquireBuffer(prefill);
    }

    /** Returns a buffer from {@link #acquireBuffer(boolean)} to the pool. */
    public static void releaseBuffer(int index) {
        FrameManager.releaseBuffer(index);
    }

    /** Same as {@link #releaseBuffer(int)}. */
    public static void releaseIndex(int index) {
        releaseBuffer(index);
    }

    /** Same as {@link #releaseBuffer(int)}. */
    public static void releaseSlot(int index) {
        releaseBuffer(index);
    }
}
