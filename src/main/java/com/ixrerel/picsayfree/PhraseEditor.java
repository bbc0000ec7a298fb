/*
 * Activity shown only as a dialog for writing a phrase. An edit intent loads the phrase at the
 * intent's data URI through a managed query, an insert intent starts empty, and any other action
 * finishes at once. Saving is handled by PhraseSaveListener. Cancel, or dismissing the dialog,
 * finishes the activity.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Dialog activity for adding or editing a phrase.
 */
public class PhraseEditor extends Activity
implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	EditText phraseEditText;
	Cursor cursor;
	/**
	 * Column 1, "phrase", fills the text field.
	 */
	private static final String[] projection = new String[] { "_id", "phrase" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cursor = null;
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_EDIT)) {
			Uri uri = intent.getData();
			cursor = managedQuery(uri, projection, null, null, null);
			if (cursor == null) {
				finish();
				return;
			}
		} else if (action.equals(Intent.ACTION_INSERT)) {
			
		} else {
			finish();
			return;
		}
		// On recreation the activity restores the managed dialog itself, so it is shown only on a
		// fresh start.
		if (savedInstanceState == null) {
			showDialog(1);
		}
	}

	public void onCancel(DialogInterface dialog) {
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!isFinishing()) {
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		View view = LayoutInflater.from(this).inflate(R.layout.phrase_dialog, null);
		phraseEditText = (EditText) view.findViewById(R.id.text);
		// In edit mode the field is prefilled from the query's first row.
		if (cursor != null) {
			cursor.moveToFirst();
			phraseEditText.setText(cursor.getString(1));
		}
		return new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_dialog_phrases)
			.setTitle((cursor != null)
			? R.string.phrase_edit_title
			: R.string.phrase_add_title)
			.setView(view)
			.setPositiveButton(R.string.button_save, new PhraseSaveListener(
					PhraseEditor.this))
			.setNegativeButton(R.string.button_cancel, this)
			.setOnCancelListener(this)
			.create();
	}
}
