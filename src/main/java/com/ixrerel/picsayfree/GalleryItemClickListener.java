/*
 * Finishes the gallery with RESULT_OK and an intent whose data is a file URI for the clicked item.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class GalleryItemClickListener implements OnItemClickListener {
	
	GalleryItemClickListener(SessionGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public final void onItemClick(AdapterView parent, View v, int position, long id) {
		Intent i = new Intent();
		// The clicked position is used directly as an index into recentAdapter.files.
		i.setData(Uri.fromFile(gallery.recentAdapter.files[position]));
		gallery.setResult(Activity.RESULT_OK, i);
		gallery.finish();
	}
	
	final SessionGallery gallery;
}
