package com.ixrerel.picsayfree;

import android.graphics.Bitmap;

import java.io.File;

final class BitmapLoadTask implements Runnable {
    final File file;
    final ImageFileAdapter adapter;
    final int index;
    final SessionGallery gallery;
    Bitmap bitmap;

    public BitmapLoadTask(SessionGallery gallery, File file, ImageFileAdapter adapter, int index) {
        this.gallery = gallery;
        bitmap = null;
        this.file = file;
        this.adapter = adapter;
        this.index = index;
    }

    /**
     * Runs on the thread of the handler it was posted to. The result is handed to thumbnailHandler as
     * message 1 with this task as obj, even when loading gave null.
     */
    public final void run() {
        bitmap = FrameManager.loadThumbnail(file);
        gallery.thumbnailHandler.sendMessage(gallery.thumbnailHandler.obtainMessage(1, this));
    }
}
