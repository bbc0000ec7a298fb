/*
 * Opens phrases.db at schema version 2 with one phrases table holding an id, the phrase text and a
 * catagory number; any upgrade drops and recreates the table, so stored phrases do not survive a
 * version change.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class PhrasesDbHelper extends SQLiteOpenHelper {
	
	PhrasesDbHelper(Context context) {
		super(context, "phrases.db", null, 2);
	}

	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE phrases (_id INTEGER PRIMARY KEY,phrase TEXT,catagory INTEGER);");
	}

	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS phrases");
		db.execSQL("CREATE TABLE phrases (_id INTEGER PRIMARY KEY,phrase TEXT,catagory INTEGER);");
	}
}
