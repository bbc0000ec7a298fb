/*
 * Fills a grid from the owner's thumbnails array, exposing only the first loadedCount slots.
 * ThumbnailHandler raises that count as more thumbnails become ready. Cells are square ImageViews
 * thumbSize pixels on a side, scaled to fit whole.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Adapter for the thumbnail grid
 */
public final class ThumbnailAdapter extends BaseAdapter {

    final SampleChooserScreen owner;
    private Context context;

    public ThumbnailAdapter(SampleChooserScreen owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final int getCount() {
        // The count is zero until names is set, and after that it is loadedCount. The thumbnails
        // array must therefore hold at least loadedCount slots.
        return owner.names != null ? owner.loadedCount : 0;
    }

    @Override
    public final Object getItem(int position) {
        return owner.thumbnails[position];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageView view;
        if (convertView == null) {
            view = new ImageView(context);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    owner.thumbSize, owner.thumbSize));
            view.setAdjustViewBounds(false);
            // Always show the full image inside the frame
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            view = (ImageView) convertView;
        }
        // Ids are offset by one, so cell 0 gets id 1.
        view.setId(position + 1);
        Bitmap bitmap = owner.thumbnails[position];
        // A null slot leaves the view's current image as it is.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
        return view;
    }

}
