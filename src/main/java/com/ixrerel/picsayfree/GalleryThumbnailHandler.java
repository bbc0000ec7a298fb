/*
 * Delivers finished thumbnail loads to SessionGallery as handler messages. Each BitmapLoadTask is
 * painted into the picture-list ImageView still tagged with its file. Its bitmap is also cached in
 * the task's adapter, at the position where that file now sits. The handler reads the adapter's
 * files, count and bitmaps arrays, so it depends on them matching each other when a message
 * arrives.
 */
package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

final class GalleryThumbnailHandler extends Handler {
    final SessionGallery gallery;

    GalleryThumbnailHandler(SessionGallery gallery) {
        this.gallery = gallery;
    }

    public final void handleMessage(Message msg) {
        // Only message 1 carrying a BitmapLoadTask is handled; anything else is ignored.
        if(msg.what != 1 || msg.obj == null)
        {
            return;
        }
        BitmapLoadTask task = (BitmapLoadTask)msg.obj;
        msg.obj = null;
        // The view is found by its file tag, so a cell recycled for another file is not painted.
        // Clearing the tag marks the cell as served.
        View view = gallery.findViewById(R.id.pictureList).findViewWithTag(task.file);
        if(view != null && view instanceof ImageView)
        {
            view.setTag(null);
            // A null bitmap still clears the tag but leaves the view's current image in place, and
            // nothing is cached.
            if(task.bitmap != null)
            {
                ((ImageView)view).setImageBitmap(task.bitmap);
            }
        }
        // Caching happens even when no visible view matched, so a cell that scrolled away still
        // gets its bitmap stored.
        if(task.bitmap != null)
        {
            ImageFileAdapter holder = task.adapter;
            int listIndex = task.index;
            File file = task.file;
            Bitmap bmp = task.bitmap;
            int index = -1;
            // The list may have been refreshed or shortened since the task was queued. The stored
            // index is used only if it still points at the same file; otherwise a linear search
            // runs. A file no longer listed drops its bitmap.
            if(listIndex < holder.count && file.equals(holder.files[listIndex]))
            {
                index = listIndex;
            } else
            {
                File list[] = holder.files;
                for(int j = 0; j < holder.count; j++)
                {
                    if(!file.equals(list[j]))
                    {
                        continue;
                    }
                    index = j;
                    break;
                }

            }
            if(index >= 0)
            {
                // Example: a task queued at index 3 whose file now sits at index 1 fails the fast
                // check, the search finds it at 1, and bitmaps[1] receives the bitmap.
                holder.bitmaps[index] = bmp;
                return;
            }
        }
    }
}
