/*
 * Supplies square thumbnail views for the files in one directory that PxyFileFilter accepts,
 * sorted with FileComparator. refresh rescans the directory and keeps the cached bitmaps of files
 * that are still present, and removeAt drops one entry. Both keep files, bitmaps and count as
 * parallel state. getView shows a cached bitmap when there is one. Otherwise it tags the view with
 * its file and posts a BitmapLoadTask to the gallery's background handler, and that task reports
 * back through gallery.thumbnailHandler.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixrerel.DisplayUtil;

import java.io.File;
import java.util.Arrays;

public final class ImageFileAdapter extends BaseAdapter {
    final File directory;
    /**
     * Sorted listing. Only the first count entries are valid, and after removeAt the trailing
     * slots are null.
     */
    File files[];
    /**
     * Parallel to files. A null entry means the thumbnail has not been loaded yet.
     */
    Bitmap bitmaps[];
    /**
     * The number of valid entries, which can be smaller than the arrays' length after removeAt.
     */
    int count;
    final SessionGallery gallery;
    private final Context context;

    public ImageFileAdapter(SessionGallery gallery, Context context, String path) {
        this.gallery = gallery;
        this.context = context;
        directory = FrameManager.getDirectory(path);
    }

    /**
     * A null listing, such as for an unreadable directory, is treated as empty. The arrays are
     * only rebuilt when the count or any file at the same index differs. For example, old [a, b,
     * c] and new [a, c] rebuild, and a and c keep their bitmaps through a nested search.
     */
    final void refresh() {
        File list[] = directory.listFiles(new PxyFileFilter());
        int newCount;
        if(list != null && list.length > 0)
        {
            Arrays.sort(list, new FileComparator());
            newCount = list.length;
        } else
        {
            newCount = 0;
        }
        boolean changed = false;
        if(newCount != count)
        {
            changed = true;
        } else
        if(newCount > 0)
        {
            // With equal counts, files are compared index by index, so the same files in a new
            // order also count as a change.
            for(int i = 0; i < newCount; i++)
            {
                if(list[i].equals(files[i]))
                {
                    continue;
                }
                changed = true;
                break;
            }

        }
        if(changed)
        {
            Bitmap newBitmaps[] = null;
            if(newCount > 0)
            {
                newBitmaps = new Bitmap[newCount];
                if(count > 0)
                {
                    for(int i = 0; i < newCount; i++)
                    {
                        File curFile = list[i];
                        for(int j = 0; j < count; j++)
                        {
                            if(!curFile.equals(files[j]))
                            {
                                continue;
                            }
                            newBitmaps[i] = bitmaps[j];
                            break;
                        }

                    }

                }
            }
            // With zero files, bitmaps becomes null and count 0 keeps getView from being asked for
            // rows.
            count = newCount;
            files = list;
            bitmaps = newBitmaps;
            notifyDataSetChanged();
        }
    }

    /**
     * Later entries shift down one slot while the arrays keep their length, and the freed last
     * slot is nulled. For example, count 3 with removeAt(0) gives [b, c, null] and count 2.
     * Positions at or past count are ignored.
     */
    final void removeAt(int position) {
        if(position >= count) {
            return;
        }
        File list[] = files;
        Bitmap btmps[] = bitmaps;
        count--;
        for(int i = position; i < count; i++)
        {
            list[i] = list[i + 1];
            btmps[i] = btmps[i + 1];
        }

        list[count] = null;
        btmps[count] = null;
        notifyDataSetChanged();
    }

    public final int getCount() {
        return count;
    }

    public final Object getItem(int position) {
        return files[position];
    }

    public final long getItemId(int position) {
        // Ids are positions plus one, the same value getView sets on the view.
        return position + 1;
    }

    public final View getView(int position, View convertView, ViewGroup view_group) {
        View view = null;
        if(convertView == null)
        {
            view = new DrawableImageView(context);
        } else
        {
            view = convertView;
        }
        int viewId = position + 1;
        View view_result = view;
        ImageView imageview = (ImageView)view;
        if(imageview == null) {
            return view_result;
        }
        float f = DisplayUtil.getDensity(context);
        // Cells are 92 dp square with 3 dp padding. At density 1.5 that is 138 px with padding
        // Math.round(4.5) = 5.
        int widthHeight = (int)(92F * f);
        int padding = Math.round(3F * f);
        imageview.setAdjustViewBounds(false);
        imageview.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        imageview.setLayoutParams(new android.widget.AbsListView.LayoutParams(widthHeight, widthHeight));
        imageview.setPadding(padding, padding, padding, padding);
        view_result.setId(viewId);
        int index = viewId - 1;
        Bitmap bitmap = bitmaps[index];
        // For a missing thumbnail, the view is tagged with its file so GalleryThumbnailHandler can
        // find it. The old image of a recycled view is cleared and a load is queued. The loader
        // thread is made once, at background priority.
        if(bitmap == null)
        {
            imageview.setTag(files[index]);
            imageview.setImageDrawable(null);
            if(gallery.handlerThread == null)
            {
                gallery.handlerThread = new HandlerThread("", Process.THREAD_PRIORITY_BACKGROUND);
                gallery.handlerThread.start();
                gallery.threadHandler = new Handler(gallery.handlerThread.getLooper());
            }
            // Each call for an uncached position posts its own task, carrying the file and the
            // position index.
            gallery.threadHandler.post(new BitmapLoadTask(gallery, files[index], this, index));
            return view;
        } else
        {
            imageview.setImageBitmap(bitmap);
            // The tag is cleared, so a recycled view that now shows a cached bitmap no longer
            // carries a pending file.
            imageview.setTag(null);
            return view_result;
        }
    }
}
