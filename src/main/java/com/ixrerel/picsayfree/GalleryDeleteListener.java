/*
 * On a dialog click, deletes the gallery's pending file, drops its row from the current adapter
 * and clears the pending reference.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import java.io.File;

final class GalleryDeleteListener implements OnClickListener {

	GalleryDeleteListener(SessionGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		FrameManager.delete(gallery.pendingDeleteFile);
		
		File[] files = gallery.currentAdapter.files;
		// Only the first entry equal to the deleted file is removed.
		for (int position = 0; position < files.length; ++position) {
			if (files[position].equals(gallery.pendingDeleteFile)) {
				gallery.currentAdapter.removeAt(position);
				break;
			}
		}
		
		gallery.pendingDeleteFile = null;
	}
	
	final SessionGallery gallery;
}
