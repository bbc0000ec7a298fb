/*
 * Deletes the list's selected phrase on a dialog click: it appends selectedId to the data URI of
 * the list's intent and deletes that row through the content resolver.
 */
package com.ixrerel.picsayfree;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;

final class PhraseDeleteListener implements DialogInterface.OnClickListener {
	final PhraseList list;
	PhraseDeleteListener(PhraseList activity) { list = activity; }
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Uri uri = ContentUris.withAppendedId(list.getIntent().getData(), list.selectedId);
		list.getContentResolver().delete(uri, null, null);
	}
}
