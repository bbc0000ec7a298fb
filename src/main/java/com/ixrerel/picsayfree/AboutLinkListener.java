/*
 * When the view is clicked, asks MainApp for an intent, sets it to ACTION_VIEW and starts it from
 * about; a null intent is ignored.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;
import android.view.View;

final class AboutLinkListener implements View.OnClickListener {
	
	final About about;

	AboutLinkListener(About about) {
		this.about = about;
	}

	public final void onClick(View view) {
		Intent intent = MainApp.createEulaIntent(about);
		if(intent != null) {
			intent.setAction(Intent.ACTION_VIEW);
			about.startActivity(intent);
		}
	}
	
}
