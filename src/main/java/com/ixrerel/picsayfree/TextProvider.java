package com.ixrerel.picsayfree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.ixrerel.provider.PhrasesContract;

import java.util.HashMap;

/**
 * Content provider over the "phrases" table. Every change notifies observers of the request URI,
 * or of the new row's URI on insert.
 */
public class TextProvider extends ContentProvider {
    /**
     * A projection map used to select columns from the database
     */
    private static HashMap projectionMap;

    /**
     * The incoming URI matches the phrases URI pattern
     */
    private static final int PHRASES = 1;

    /**
     * The incoming URI matches the phrases ID URI pattern
     */
     private static final int PHRASES_ID = 2;

    /**
     * A UriMatcher instance
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.ixrerel.textprovider", "phrases", PHRASES);
        // "#" matches digits only, so the id segment concatenated into SQL below is always a
        // number.
        uriMatcher.addURI("com.ixrerel.textprovider", "phrases/#", PHRASES_ID);

        projectionMap = new HashMap();
        projectionMap.put("_id", "_id");
        projectionMap.put("phrase", "phrase");
        // The column is spelled "catagory" throughout this provider, and the map, the defaults and
        // the callers' values must match it.
        projectionMap.put("catagory", "catagory");
    }

    private SQLiteOpenHelper dbHelper;

    /**
     * Delete records from the database. deletedRows may be 0 if the
     * where clause didn't match any records.
     *
     * @param uri The content:// URI of the deletion request.
     * @param where An optional restriction to apply to the deletion. Passing
     * null will delete all rows.
     * @param whereArgs An array of string arguments optionally
     * included in a where expression with ?s.
     * @return The number of rows deleted.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows;

        switch (uriMatcher.match(uri)) {
            case PHRASES:
                deletedRows = db.delete("phrases", where, whereArgs);
                break;

            case PHRASES_ID:
                // Segment 1 is the numeric id from "phrases/#".
                String phraseId = uri.getPathSegments().get(1);
                // Example: id 5 with where "phrase=?" gives "_id=5 AND (phrase=?)". The
                // parentheses keep an OR in the caller's clause inside the id restriction.
                deletedRows = db.delete("phrases",
                        "_id=" + phraseId +
                                (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Notifies even when no rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedRows;
    }

    /**
     * Return the MIME type for the phrase list or a single phrase.
     *
     * @param uri the URI to be checked
     * @return The MIME type of the URI
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case PHRASES:
                return "vnd.android.cursor.dir/vnd.ixrerel.phrase";
            case PHRASES_ID:
                return "vnd.android.cursor.item/vnd.ixrerel.phrase";

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    /**
     * Insert a new record into the database provider.
     *
     * @param uri The content:// URI of the insertion request.
     * @param initialValues A set of column_name/value pairs to add to the database.
     * @return The URI of the inserted row
     * @throws SQLException if the insertion fails
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

        // Validate the requested URI
        if (uriMatcher.match(uri) != PHRASES) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Missing columns default to category 0 and an empty phrase.
        if (!values.containsKey("catagory"))
            values.put("catagory", 0);
        if (!values.containsKey("phrase"))
            values.put("phrase", "");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // "phrase" is the null column hack, which lets an otherwise empty row be inserted.
        long rowId = db.insert("phrases", "phrase", values);

        // If the insert succeeded, the row ID exists.
        if (rowId > 0) {
            // The row URI is built on PhrasesContract.CONTENT_URI rather than on the request URI.
            Uri phraseUri = ContentUris.withAppendedId(PhrasesContract.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(phraseUri, null);
            return phraseUri;
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throw an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Create the provider and the database helper backing the provider
     *
     * @return true for a successful creation
     */
    @Override
    public boolean onCreate() {
        dbHelper = new PhrasesDbHelper(getContext());
        return true;
    }

    /**
     * Query the provider for records
     *
     * @param uri The URL to query
     * @param projection The list of columns to put into the cursor. If
     * null all columns are included
     * @param selection A selection string used to filter which rows are
     * included in the cursor.
     * @param selectionArgs An array of arguments for the selection clause
     * @param orderBy How the rows in the cursor should be sorted.
     * @return A cursor to the rows matching the query
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String orderBy) {
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case PHRASES:
                qBuilder.setTables("phrases");
                // The projection map applies only to the list URI. Single-row queries pass
                // projections through unmapped.
                qBuilder.setProjectionMap(projectionMap);
                break;
            case PHRASES_ID:
                qBuilder.setTables("phrases");
                qBuilder.appendWhere("_id" +
                    "=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Without an order, rows are sorted by phrase ascending.
        if (TextUtils.isEmpty(orderBy))
            orderBy = "phrase ASC";

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Lets the cursor be told of later changes to this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Update the database with new values.
     *
     * @param uri the URI of the rows to update
     * @param values A map from column names to new column values
     * (NULL is a valid value).
     * @param where An optional restriction to apply to the update. Passing
     * null will update all rows.
     * @param whereArgs An array of string arguments optionally included in
     * the where clause
     * @return the number of rows affected.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updatedRows;

        switch (uriMatcher.match(uri)) {
            case PHRASES:
                updatedRows = db.update("phrases", values, where, whereArgs);
                break;

            case PHRASES_ID:
                String phraseId = uri.getPathSegments().get(1);
                // Same id-and-where combination as in delete.
                updatedRows = db.update("phrases", values,
                        "_id=" + phraseId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Notifies even when no rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return updatedRows;
    }
}
