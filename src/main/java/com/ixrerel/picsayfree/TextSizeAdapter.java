/*
 * Fills the rows of the text size dialog. Row i shows label i of text_sizes rendered at
 * TextEditScreen.textSizes[i], so each label previews its own size, in the bubble's typeface when
 * one is given. TextSizeClickListener reads the same array at the tapped row.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public final class TextSizeAdapter extends BaseAdapter {

    /**
     * Context of the application.
     */
    protected final Context context;

    /**
     * The layout inflater.
     */
    protected final LayoutInflater inflater;
    
    /**
     * Labels for the text sizes
     */
    protected final CharSequence[] labels;
    
    /**
     * Typeface used to preview the sizes
     */
    protected final Typeface typeface;
    
    final TextEditScreen screen;
    
    public TextSizeAdapter(TextEditScreen screen, Context context, Typeface typeface) {
        this.screen = screen;
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        labels = context.getResources().getTextArray(R.array.text_sizes);
        this.typeface = typeface;
    }
    
    /**
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public final int getCount() {
        // The row count follows textSizes, so text_sizes needs at least that many labels.
        return TextEditScreen.textSizes.length;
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
        if (view == null)
            view = inflater.inflate(R.layout.text_size_item, container, false);
        TextView text = ((TextView)view.findViewById(R.id.label)); 
        text.setText(labels[index]);
        // The value is in scaled pixels, the TextView default unit, so the preview follows the
        // user's font scale.
        text.setTextSize(TextEditScreen.textSizes[index]);
        // With a null typeface, the row keeps the typeface from its layout.
        if (null != typeface)
            text.setTypeface(typeface);
        return view;
    }

}
