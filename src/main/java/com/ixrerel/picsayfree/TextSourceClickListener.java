/*
 * Dialog item listener that opens a text source activity for a result: a time-and-date picker, a
 * location picker or a phrase list, chosen by the item index. Date and location come from
 * FrameManager's image metadata when present and are passed as extras. The resulting text comes
 * back to the Editor under request code 1, as for any startActivityForResult call.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

final class TextSourceClickListener implements DialogInterface.OnClickListener {

	TextSourceClickListener(ShowMenuClickListener showMenuClickListener) {
		this.parent = showMenuClickListener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Item 2 opens the time and date picker, item 1 the location picker, and any other item
		// the phrase list. All are plain-text requests with request code 1.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("text/plain");
		// The screen's context must be an Editor, or this cast throws.
		Editor editor = (Editor) parent.screen.context;
		if (which == 2) {
			// timestamp
			Bundle exifData = FrameManager.getImageMetadata();
			// The extras are only added when the metadata has the key. Otherwise the picker
			// receives no value.
			if (exifData != null && exifData.containsKey("dateTaken")) {
				intent.putExtra("time", exifData.getLong("dateTaken", 0));
			}
			intent.setClass(editor, TextTimeDate.class);
		} else if (which == 1) {
			// location
			Bundle exifData = FrameManager.getImageMetadata();
			if (exifData != null && exifData.containsKey("latitude")) {
				// Only the presence of latitude is checked, so a missing longitude falls back to
				// 256.0.
				intent.putExtra("latitude", exifData.getDouble("latitude", 256.0));
				intent.putExtra("longitude", exifData.getDouble("longitude", 256.0));
			}
			intent.setClass(editor, TextLocation.class);
		} else {
			// predefined comments
			intent.setClass(editor, PhraseList.class);
		}

		editor.startActivityForResult(intent, 1);
	}

	final ShowMenuClickListener parent;
}
