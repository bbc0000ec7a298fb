/*
 * Decodes an image stream on a background thread and hands the result to the editor. A buffered
 * input still at position 0 first has its buffer loaded into the frame manager. The stream is then
 * decoded with the given options and closed. Back on the main thread, the editor's work is
 * finished. A null bitmap ends the session with -1; otherwise the bitmap becomes frame 0 and, when
 * the image width is positive, is reported as the chosen size.
 */
package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrerel.BackgroundTask;
import com.ixrerel.BufferedInput;
import com.ixrerel.DisplayUtil;

import java.io.InputStream;

final class ShowTask extends BackgroundTask {
    private InputStream stream;
    private final ImageInfo options;
    final Editor editor;

    ShowTask(Editor editor, InputStream stream, ImageInfo options) {
        this.editor = editor;
        this.stream = stream;
        this.options = options;
    }

    private Bitmap decodeBitmap() {
        if (stream instanceof BufferedInput) {
            BufferedInput in = (BufferedInput) stream;
            if (in.getPosition() == 0) {
                FrameManager.loadBuffer(options, in.getBuffer(), 0, in.getCount());
                // A cancel noticed after the buffer load closes the stream and returns null, which
                // ends the session.
                if (isCancelled()) { DisplayUtil.closeQuietly(stream); stream = null; return null; }
            }
        }
        try {
            return BitmapFactory.decodeStream(stream, null, options.options);
        } catch (Throwable e) {
            // Any decode failure, including running out of memory, yields null.
            return null;
        } finally {
            DisplayUtil.closeQuietly(stream);
            stream = null;
        }
    }

    @Override
    public final Object doInBackground(Object[] params) {
        return decodeBitmap();
    }

    @Override
    public final void onPostExecute(Object result) {
        Bitmap bitmap = (Bitmap) result;

        Editor.finishWork();

        if (bitmap == null) {
            editor.finishSession(-1);
        } else {
            FrameManager.bitmaps[0] = bitmap;
            if (editor.imageWidth > 0) {
                editor.onSizeChosen(editor.imageWidth, editor.imageHeight, options, null);
            }
        }
    }
}
