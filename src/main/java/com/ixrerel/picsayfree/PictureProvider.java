/*
 * Exposes picture files through content URIs of the form ".../<scope>/pictures/<number>", where
 * the scope "external" or "internal" selects one of two FrameManager directories. insert empties
 * both directories, creates an empty file named "<seconds>_<name>" and returns the incoming URI
 * with those seconds appended. Callers then write the bytes through openFile. delete, getType,
 * openFile and query all resolve a URI through getPictureFile, and query answers with one
 * in-memory row rather than a database.
 */
package com.ixrerel.picsayfree;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;

import com.ixrerel.DisplayUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Set;

public class PictureProvider extends ContentProvider {
    public static final Uri PICTURES_EXTERNAL_URI = Uri.parse("content://com.ixrerel.picsayfree/external/pictures");
    public static final Uri PICTURES_INTERNAL_URI = Uri.parse("content://com.ixrerel.picsayfree/internal/pictures");

    private static final int MATCH_PICTURES = 1;
    private static final int MATCH_PICTURE = 2;

    private static final HashMap mimeTypes = new HashMap();
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The "*" segment accepts any scope text, which getPictureFile and insert check later.
        // URIs with one or two trailing numbers both count as a single picture, and only the last
        // number is used for the lookup.
        uriMatcher.addURI("com.ixrerel.picsayfree", "*/pictures", MATCH_PICTURES);
        uriMatcher.addURI("com.ixrerel.picsayfree", "*/pictures/#", MATCH_PICTURE);
        uriMatcher.addURI("com.ixrerel.picsayfree", "*/pictures/#/#", MATCH_PICTURE);

        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("jpeg", "image/jpeg");
        mimeTypes.put("jpe", "image/jpeg");
        mimeTypes.put("png", "image/png");
    }

    /**
     * Returns null when the URI doesn't match, the scope is unknown, the directory is missing or
     * the listing accepts no name. The last segment goes to PrefixFilter and the first listed name
     * is used, though File.list gives no set order. For the collection URI the last segment is the
     * word "pictures" itself.
     */
    private File getPictureFile(Uri uri) {
        Context context = getContext();

        int match = uriMatcher.match(uri);
        if (match == MATCH_PICTURES || match == MATCH_PICTURE) {
            String scope = uri.getPathSegments().get(0);

            File pictureDir;
            if ("external".equals(scope))
                pictureDir = FrameManager.getPictureDir(context, true);
            else if ("internal".equals(scope))
                pictureDir = FrameManager.getPictureDir(context, false);
            else
                pictureDir = null;

            if (pictureDir != null && pictureDir.exists()) {
                String lastName = uri.getLastPathSegment();
                if (lastName != null) {
                    String[] names = pictureDir.list(new PrefixFilter(lastName));
                    if (names != null && names.length > 0) {
                        return new File(pictureDir, names[0]);
                    }
                }
            }
        }

        return null;
    }

    private static String getMimeType(String name) {
        String extension = DisplayUtil.getExtension(name);
        if (extension != null)
            return (String)mimeTypes.get(extension);

        return null;
    }

    /**
     * "image/jpeg" is stored under three keys, so which of "jpg", "jpeg" or "jpe" comes back
     * depends on HashMap iteration order. A null or unknown type gives null, and insert then falls
     * back to "jpg".
     */
    private static String getExtensionForMimeType(String mimeType) {
        if (mimeType != null) {
            for (String extension : (Set<String>)mimeTypes.keySet()) {
                if (((String)mimeTypes.get(extension)).equals(mimeType))
                    return extension;
            }
        }

        return null;
    }

    /**
     * Reads the number that insert writes before the first underscore: "12345_photo.png" gives
     * 12345. A name with no underscore, a leading underscore, or a non-numeric prefix such as
     * "abc_x" gives -1.
     */
    private static long parseIdFromName(String name) {
        long value = -1;
        int pos = name.indexOf('_');
        if (pos > 0) {
            try {
                value = Long.parseLong(name.substring(0, pos));
            } catch (NumberFormatException e) { }
        }

        return value;
    }

    private static final String[] projection = new String[] {
        Images.Media._ID,
        Images.Media.DATA,
        Images.Media.DISPLAY_NAME,
        Images.Media.SIZE,
        Images.Media.MIME_TYPE,
    };

    /**
     * Returns 1 when the resolved regular file is deleted, else 0. Selection and its arguments are
     * ignored.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        File file = getPictureFile(uri);
        if (file != null && (file.exists() && file.isFile())) {
            if (file.delete())
                count++;
        }

        return count;
    }

    /**
     * Collection URIs get a directory type without touching the disk. A single picture gets its
     * extension's MIME type, or null when the file is missing or the extension isn't in the table.
     */
    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case MATCH_PICTURES:
                return "vnd.android.cursor.dir/images";
            case MATCH_PICTURE:
                File file = getPictureFile(uri);
                if (file != null && (file.exists() && file.isFile())) {
                    return getMimeType(file.getName());
                }
                break;
        }

        return null;
    }

    /**
     * Any matching URI is accepted, and the result is that URI with the seconds appended:
     * ".../external/pictures" at 12345 s becomes ".../external/pictures/12345". Returns null for
     * an unknown scope or when the file can't be created.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File pictureDir;

        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH)
            return null;

        String scope = uri.getPathSegments().get(0);
        Context context = getContext();

        // delete any previous pictures of both scopes
        File internalDir = FrameManager.getPictureDir(context, false);
        if (internalDir.exists()) {
            File[] files = internalDir.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++)
                    files[i].delete();
            }
        }

        File externalDir = FrameManager.getPictureDir(context, true);
        if (externalDir.exists()) {
            File[] files = externalDir.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++)
                    files[i].delete();
            }
        }

        // determine which scope we're inserting the picture into
        if ("external".equals(scope))
            pictureDir = externalDir;
        else if ("internal".equals(scope))
            pictureDir = internalDir;
        else
            return null;
        // The result isn't checked; if the directory still doesn't exist, createNewFile throws and
        // insert returns null.
        pictureDir.mkdirs();

        // use the display name if one was given
        String filename = null;
        if (values != null && values.containsKey(Images.Media.DISPLAY_NAME)) {
            filename = values.getAsString(Images.Media.DISPLAY_NAME);
            // Only the last path component is kept, so "a/b/photo.png" becomes "photo.png" inside
            // pictureDir.
            if (filename != null)
                filename = new File(filename).getName();
        }

        // generate a filename from the current time
        long currentTime = System.currentTimeMillis() / 1000;
        if (filename == null) {
            // At 12345 s with MIME type "image/png" this gives "picsay-12345.png". Without a known
            // type the name ends in ".jpg".
            filename = "picsay-" + currentTime + '.';
            String extension = null;
            if (values != null && values.containsKey(Images.Media.MIME_TYPE)) {
                extension = getExtensionForMimeType(values.getAsString(Images.Media.MIME_TYPE));
            }
            if (extension != null)
                filename += extension;
            else
                filename += "jpg";
        }

        // generate a prefix prepending filename, to determine whether there is a name conflict with
        // a file generated at the same time but possibly with a different extension.
        String prefix = String.valueOf(currentTime);
        PrefixFilter filter = new PrefixFilter(prefix);
        while (true) {
            String[] matching = pictureDir.list(filter);
            if (matching == null || matching.length == 0)
                break;

            // if there is a prefix conflict, keep incrementing the time
            currentTime++;
            prefix = String.valueOf(currentTime);
        }

        // For example "12345_picsay-12345.png". parseIdFromName and query's DISPLAY_NAME column
        // split this name at the first underscore.
        File outputFile = new File(pictureDir, prefix + "_" + filename);
        Uri newUri;
        try {
            if (!outputFile.createNewFile())
                return null;
            newUri = ContentUris.withAppendedId(uri, currentTime);
        } catch (Exception e) {
            return null;
        }

        try {
            getContext().getContentResolver().notifyChange(newUri, null);
        } catch (Exception e) { }

        return newUri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The standard mode strings map to these flags. Any other mode, or a URI that resolves to no
     * file, throws FileNotFoundException. getPictureFile only returns listed names, so writers
     * depend on insert having created the empty file first.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getPictureFile(uri);
        if (file != null) {
            int accessFlags;
            if ("r".equals(mode)) {
                accessFlags = ParcelFileDescriptor.MODE_READ_ONLY;
            } else if ("w".equals(mode) || "wt".equals(mode)) {
                accessFlags = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE;
            } else if ("rw".equals(mode)) {
                accessFlags = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
            } else if ("rwt".equals(mode)) {
                accessFlags = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
            } else {
                throw new FileNotFoundException();
            }

            return ParcelFileDescriptor.open(file, accessFlags);
        }

        throw new FileNotFoundException();
    }

    /**
     * Builds one row for the resolved file and puts null in unknown columns. Selection, arguments
     * and sort order are ignored. Returns null when no file is found.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getPictureFile(uri);
        if (file != null && (file.exists() && file.isFile())) {
            String filename = file.getName();
            if (projection == null || projection.length == 0)
                projection = PictureProvider.projection;

            MatrixCursor cursor = new MatrixCursor(projection, 1);
            MatrixCursor.RowBuilder builder = cursor.newRow();

            for (int i = 0; i < projection.length; i++) {
                if (Images.Media._ID.equals(projection[i])) {
                    builder.add(parseIdFromName(filename));
                } else if (Images.Media.DATA.equals(projection[i])) {
                    builder.add(file.getPath());
                } else if (Images.Media.DISPLAY_NAME.equals(projection[i])) {
                    // the format is [id]_[display name]
                    int pos = filename.indexOf('_') + 1;
                    String value = "";
                    if (pos > 0 && pos < filename.length())
                        value = filename.substring(pos);
                    builder.add(value);
                } else if (Images.Media.SIZE.equals(projection[i])) {
                    builder.add(file.length());
                } else if (Images.Media.MIME_TYPE.equals(projection[i])) {
                    builder.add(getMimeType(filename));
                } else {
                    builder.add(null);
                }
            }

            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
