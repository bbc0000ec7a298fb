/*
 * Fills the rows of the text color dialog that TextEditScreen.showStyleMenu opens. Row i shows the
 * label of color group indices[i] next to a swatch tinted with values[i], and the
 * OptionClickListener given to the same dialog reads its slot and color arrays at that same row
 * index. Only the first count entries of the arrays become rows.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class ChoiceAdapter extends BaseAdapter {

    /**
     * Context of the application.
     */
    protected final Context context;

    /**
     * The layout inflater.
     */
    protected final LayoutInflater inflater;
    
    /**
     * Labels for the color groups
     */
    protected CharSequence[] labels;
    
    /**
     * Color group index and color value for each row
     */
    final int[] indices, values;
    
    /**
     * Count
     */
    final int count;

    /**
     * The arrays may be longer than count: showStyleMenu passes six-entry arrays with the number
     * of colors it actually collected, and getCount caps the list there.
     */
    public ChoiceAdapter(Context context, int[] indices, int[] values, int count) {
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.indices = indices;
        this.values = values;
        this.count = count;
        // Each indices entry must be a valid index into this color_groups array, or getView
        // throws.
        labels = context.getResources().getTextArray(R.array.color_groups);
    }
    
    /**
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public final int getCount() {
        return count;
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public final Object getItem(int index) {
        return null; // Not used
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public final long getItemId(int index) {
        return index;
    }
    
    /**
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public final View getView(int index, View view, ViewGroup container) {
        // A recycled row keeps its inflated layout and only gets new text and a new swatch.
        if (view == null)
            view = inflater.inflate(R.layout.color_swatch_item, container, false);
        ((TextView)view.findViewById(R.id.label)).setText(labels[indices[index]]);
        ImageView swatch = (ImageView)view.findViewById(R.id.swatch);
        // A row layout without a swatch view still gets its label.
        if (null != swatch) {
            Resources r = context.getResources();
            // Both bitmaps are decoded again each time a row is bound, so every row owns its own
            // drawable.
            MaskedBitmapDrawable icon = new MaskedBitmapDrawable(r,
                    BitmapFactory.decodeResource(r, R.drawable.rgb_icon),
                    BitmapFactory.decodeResource(r, R.drawable.rgb_icon_mask));
            icon.overlayColor = values[index];
            swatch.setImageDrawable(icon);
            // CENTER draws the icon at its own size in the middle of the view instead of
            // stretching it.
            swatch.setScaleType(ImageView.ScaleType.CENTER);
        }
        return view;
    }

}
