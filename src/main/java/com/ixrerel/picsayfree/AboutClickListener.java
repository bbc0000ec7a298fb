/*
 * Opens the About activity from the PicSay activity when the view is clicked, through an explicit
 * intent that uses that activity as context.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;
import android.view.View;

final class AboutClickListener implements View.OnClickListener {
	final PicSay activity;
	AboutClickListener(PicSay activity) { this.activity = activity; }
	@Override
	public final void onClick(View v) {
		Intent intent = new Intent().setClass(activity, About.class);
		activity.startActivity(intent);
	}
}
