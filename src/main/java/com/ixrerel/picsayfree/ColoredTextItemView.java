/*
 * Restyles rows bound by AppListAdapter: the title gets black text, and the subtitle, when the row
 * has one, gets grey text.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public final class ColoredTextItemView extends AppListAdapter {

	public ColoredTextItemView(Context context) {
		super(context);
	}

	@Override
	protected final void bindView(View view, ResolveItem item) {
		super.bindView(view, item);

		final TextView text = (TextView) view.findViewById(R.id.title);
		text.setTextColor(Color.BLACK);

		// Only the low byte of flags is compared; 0xFE rows get the bordered background, and every
		// other row gets size 20 text instead.
		if ((item.flags & 0xFF) == 0xFE)
			text.setBackgroundResource(R.drawable.border_read);
		else
			text.setTextSize(20);

		final TextView subtext = (TextView) view.findViewById(R.id.subtitle);
		if (subtext != null)
			subtext.setTextColor(0xFF666666);
	}
}
