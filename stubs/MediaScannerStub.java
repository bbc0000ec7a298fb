/*
 * Stand-in for the device's media store under Robolectric, which has none: it answers the media
 * scanner. MediaScannerConnection scans a file through a "scan_file" call to the "media"
 * authority and takes the Uri the call returns; this provider, registered by a test with
 * Robolectric.setupContentProvider(MediaScannerStub.class, "media"), remembers each path and
 * returns content://media/external/images/media/N, counting N from 1. Nothing else is served.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MediaScannerStub extends ContentProvider {
    public static final List<String> scanned = new ArrayList<String>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        synchronized (scanned) {
            scanned.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + scanned.size()));
            return out;
        }
    }

    @Override public boolean onCreate() { synchronized (scanned) { scanned.clear(); } return true; }
    /**
     * Queries always give null in this stub, whereas the device's media provider answers them with
     * a cursor.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
