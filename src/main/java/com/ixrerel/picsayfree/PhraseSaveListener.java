/*
 * Saves the editor's text on a dialog click and always finishes the editor. With an open cursor,
 * it updates the row at the intent's URI, or deletes that row when the text is empty. Without a
 * cursor, it inserts a new row, and empty text inserts nothing.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class PhraseSaveListener implements DialogInterface.OnClickListener {  
	final PhraseEditor editor;
	PhraseSaveListener(PhraseEditor activity) { editor = activity; }
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = editor.getIntent();
		ContentResolver resolver = editor.getContentResolver();

		String text = editor.phraseEditText.getText().toString();
		int len = text.length();
		Uri uri = intent.getData();
		if (editor.cursor != null) {  // Edit
			editor.cursor.close();
			editor.stopManagingCursor(editor.cursor);

			if (len > 0) {
				ContentValues values = new ContentValues(1);
				values.put("phrase", text);
				resolver.update(uri, values, null, null);
			} else {
				resolver.delete(uri, null, null);
			}
			editor.setResult(Activity.RESULT_OK);
		} else {  // Insert
			if (len > 0) {
				ContentValues values = new ContentValues(1);
				values.put("phrase", text);
				// RESULT_OK is set only when insert returns a URI; an empty or failed insert
				// leaves the result unset.
				if (resolver.insert(uri, values) != null)
					editor.setResult(Activity.RESULT_OK);
			}
		}
		editor.finish();
	}
}
