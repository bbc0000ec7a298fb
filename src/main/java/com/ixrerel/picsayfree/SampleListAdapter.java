/*
 * Supplies one row view for each entry of the shared static sampleEntries table. Column 0 of each
 * entry is an id and column 1 a title string resource. A negative id also shows a fixed
 * description and an icon.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SampleListAdapter extends BaseAdapter {

    final SampleChooserScreen owner;
    protected final Context context;
    protected final LayoutInflater inflater;

    public SampleListAdapter(SampleChooserScreen owner, Context context) {
        this.owner = owner;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final int getCount() {
        // A null table gives an empty list instead of failing when the entries are read.
        return SampleChooserScreen.sampleEntries != null ? SampleChooserScreen.sampleEntries.length : 0;
    }

    @Override
    public final Object getItem(int position) {
        return SampleChooserScreen.sampleEntries[position][0];
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // New rows get a minimum height of 64dp converted to pixels, so at density 2.0 that is
            // 128 px.
            view = inflater.inflate(R.layout.sample_list_item, parent, false);
            // Apply minimum height
            ((LinearLayout) view).setMinimumHeight(Math.round(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                            context.getResources().getDisplayMetrics())));
        } else {
            view = convertView;
        }

        int id = SampleChooserScreen.sampleEntries[position][0];

        TextView textView = (TextView) view.findViewById(R.id.title);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        textView.setText(SampleChooserScreen.sampleEntries[position][1]);
        textView = (TextView) view.findViewById(R.id.description);
        // The layout may lack a description view, in which case that step is skipped.
        if ( textView != null ) {
            if ( id < 0 ) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.randomColorDesc);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
        
        // Both branches set visibility because a recycled row keeps whatever visibility its
        // previous entry left.
        if (id < 0) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setBackgroundResource(R.drawable.favicon);
        } else {
            imageView.setVisibility(View.GONE);
        }
        return view;
    }

}
