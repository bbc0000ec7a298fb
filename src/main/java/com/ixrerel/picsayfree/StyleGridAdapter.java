/*
 * Supplies the eight cells of the bubble shape grid that TextEditScreen.onClick shows. Each cell
 * is a PicObjectView drawing a fresh TextBubble whose shape type equals the cell position,
 * labelled with that shape's name and drawn in the currentStyle typeface. TextEditScreen updates
 * currentStyle when the typeface changes and retypes the cells already on screen.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public final class StyleGridAdapter extends BaseAdapter {
    final TextEditScreen screen;
    Context context;
    /**
     * The position indexes both this array and the shape type, so the uneven order (6 before 5, 4
     * after them) decides which label each shape shows.
     */
    private int[] styleNames = new int[] {
            R.string.text_insert_style_1, R.string.text_insert_style_2,
            R.string.text_insert_style_3, R.string.text_insert_style_6,
            R.string.text_insert_style_5, R.string.text_insert_style_4,
            R.string.text_insert_style_7, R.string.text_insert_style_8, };
    public int currentStyle;

    public StyleGridAdapter(TextEditScreen screen, Context context, int style) {
        this.screen = screen;
        this.context = context;
        currentStyle = style;
    }

    @Override
    public final int getCount() {
        // Matches the eight entries of styleNames.
        return 8;
    }

    @Override
    public final Object getItem(int position) {
        return null; // Not used
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View previousView,
            ViewGroup container) {
        PicObjectView view = null;
        if (previousView == null)
            view = new PicObjectView(context);
        else
            view = (PicObjectView) previousView;

        float density = screen.picView.scale;

        view.scale = density;
        int availWidth = container.getWidth();
        int availHeight = container.getHeight();
        final int sizeX;
        final int sizeY;
        // A wide container gets 110-unit-wide cells in two rows with one 12-unit gap; otherwise
        // cells are 152 wide in four rows with three gaps. Example: height 800 at scale 2 gives
        // (800 - 3*24)/4 = 182 pixels per cell.
        if (availWidth > availHeight) {
            sizeX = (int)(110 * density);
            sizeY = ((availHeight - (int)(12 * density)) / 2);
        } else {
            sizeX = (int)(152 * density);
            sizeY = ((availHeight - 3 * (int)(12 * density)) / 4);
        }
        
        // A new bubble is built on every call, even for a recycled view, so the cell always shows
        // the current typeface.
        TextBubble style = new TextBubble();
        style.setFontSize(14.0F);
        style.text = context.getString(styleNames[position]);
        style.setShapeType(position);
        style.resetStyle();
        style.setTypeface(currentStyle);
        view.element = style;
        view.setLayoutParams(new AbsListView.LayoutParams(sizeX, sizeY));
        return view;
    }

}
