package com.ixrerel.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * BaseColumns supplies the standard _ID and _COUNT column names for this table.
 */
public final class PhrasesContract implements BaseColumns {

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.ixrerel.textprovider/phrases");
}
