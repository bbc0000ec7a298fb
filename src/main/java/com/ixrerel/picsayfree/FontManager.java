package com.ixrerel.picsayfree;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.ixrerel.DeviceCompat;
import com.ixrerel.DisplayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Owns the font cache. Keys below the length of system_font_names are fixed slots: first the
 * bundled asset fonts, then sans-serif and serif variants. Content and restored fonts take keys
 * counted up from nextKey.
 */
public final class FontManager {
    Context context;

    // Asset access and font cache.
    private AssetManager assets;
    private SparseArray typefaceCache;
    private int nextKey;

    private final String[] systemFontNames;

    // Fonts provided with the app.
    private final String[] builtinFontFiles = new String[] {
        "FOO.ttf",
        "LOCKERGN.ttf",
        "SilverAgeUCLBB.ttf"
    };

    public FontManager(Context context) {
        final String[] systemFonts = context.getResources().getStringArray(R.array.system_font_names);

        systemFontNames = systemFonts;
        // The extra slot leaves room for one dynamically added font before the array has to grow.
        typefaceCache = new SparseArray((systemFonts != null) ? (systemFonts.length + 1) : (4 + 1));
        // Dynamic keys start right after the slots named by system_font_names, so they follow the
        // fixed keys that getFontEntry derives.
        nextKey = (systemFonts != null) ? systemFonts.length : 4;
        assets = context.getAssets();
        this.context = context;
    }

    // Helper function for loading a content font.
    // Returns 1 on success, 0 if the copy failed and -1 if the source could not be opened.
    private static int copyUriToFile(ContentResolver resolver, Uri uri, File file, byte[] buffer) {
        InputStream input;
        FileOutputStream output = null;
        int n;

        try {
            input = resolver.openInputStream(uri);
        } catch (Exception ex) {
            return -1;
        }

        try {
            int k;
            output = new FileOutputStream(file);

            // A read returning -1 at end of stream, or 0, ends the copy.
            while ((k = input.read(buffer)) > 0) {
                output.write(buffer, 0, k);
            }

            output.close();
            n = 1;
        } catch (Exception ex) {
            // Any read or write failure, including a failure to create the file, reports 0 so the
            // caller can retry in another directory.
            n = 0;
        }

        DisplayUtil.closeQuietly(input);
        DisplayUtil.closeQuietly(output);

        return n;
    }

    /**
     * Attempts to load a font based on file name. This only succeeds if the file name matches
     * one of the font files in the assets' fonts folder. The 'displayName' parameter only sets
     * the font name, and this name can be 'null'.
     *
     * @param fileName The (file) name of the font.
     * @param displayName The display name of the font.
     * @return A FontEntry, or null if the font could not be loaded.
     */
    private FontEntry loadAssetFont(String fileName, String displayName) {
        Typeface typeface;

        // Documents may refer to this font by another file name.
        if ("Laffayette_Comic_Pro_PS.ttf".compareToIgnoreCase(fileName) == 0) {
            fileName = "SilverAgeUCLBB.ttf";
        }

        try {
            String[] files;

            typeface = null;

            if ((files = assets.list("fonts")) != null) {
                // Compare the normalized names of the asset files with the requested one.
                final String normalized = DisplayUtil.replaceExtension(fileName, null);

                // Asset names match when their normalized forms are equal ignoring case.
                for (int n = 0, k = files.length; n < k; ++n) {
                    if (files[n] != null) {
                        if (DisplayUtil.replaceExtension(files[n], null)
                            .compareToIgnoreCase(normalized) == 0)
                        {
                            // The asset is opened under the listed name. A failure there is caught
                            // below and yields null.
                            typeface = Typeface.createFromAsset(assets, "fonts/" + files[n]);
                            break;
                        }
                    }
                }
            }
        } catch (Throwable th) {
            typeface = null;
        }

        if (typeface != null) {
            final FontEntry entry = new FontEntry(this);

            entry.name = (displayName == null) ? fileName : displayName;
            entry.typeface = typeface;
            entry.source = fileName;
            entry.style = typeface.getStyle();
            // Bit 1 marks fonts that do not come from a content provider.
            entry.flags |= 1;

            return entry;
        }

        return null;
    }

    /**
     * Attempts to load a font based on an URI. The URI must resolve to font data
     * that can be read through the content resolver.
     *
     * @param uri The URI of the font-object.
     * @return A FontEntry, or null if the font could not be loaded.
     */
    private FontEntry loadContentFont(String uri) {
        final ContentResolver resolver;
        String family, name;
        Typeface typeface;
        Uri path;
        byte[] chunk;
        File file;
        int cpy, flags;

        // We must be on version 4 or higher for this to work.
        if (Integer.parseInt(Build.VERSION.SDK) < 4) {
            return null;
        }

        resolver = context.getContentResolver();

        typeface = null;
        name = family = null;
        flags = 0;

        try {
            path = Uri.parse(uri);

            // Column order matters: indexes 1, 2 and 3 below read display name, family name and
            // flags.
            final Cursor cursor = resolver.query(path,
                new String[]{ "_id", "_display_name", "family_name", "_flags" },
                null, null, null);

            // If nothing is found, then just try loading the data.
            if (cursor != null) {
                // Only the first row is used. With no row, name and family stay null and flags
                // stay 0, and the data is still loaded.
                if (cursor.moveToFirst()) {
                    name = cursor.getString(1);
                    family = cursor.getString(2);
                    flags = cursor.getInt(3);
                }

                cursor.close();
            }

            // Copy the font file to cache-folder.
            chunk = new byte[1024 << 2];
            // Every load copies to the same file name and deletes it afterwards, so one load must
            // finish before the next starts.
            file = new File(context.getCacheDir(), ".tpfcf");
            cpy = copyUriToFile(resolver, path, file, chunk);
        } catch (Throwable th) {
            return null;
        }

        if (cpy == 1) {
            try {
                typeface = DeviceCompat.IMPL.loadTypeface(file);
            } catch (Throwable th) {
                typeface = null;
            }
        }

        // Try to delete.
        try { file.delete(); }
        catch (Exception ex) { }

        // If the copy to the cache folder failed, then copy to storage
        // and load again.
        if (typeface == null && cpy == 0) {
            File storageFile;

            try {
                storageFile = new File(FrameManager.getStorageDir(), ".tpfcf");
                cpy = copyUriToFile(resolver, path, storageFile, chunk);
            } catch (Throwable th) {
                return null;
            }

            if (cpy == 1) {
                try {
                    typeface = DeviceCompat.IMPL.loadTypeface(storageFile);
                } catch (Throwable th) {
                    typeface = null;
                }
            }

            try { storageFile.delete(); }
            catch (Exception ex) { }
        }

        if (typeface != null) {
            final FontEntry entry = new FontEntry(this);

            entry.name = name;
            entry.typeface = typeface;
            entry.source = uri;
            entry.family = family;
            entry.style = typeface.getStyle();
            // Provider flags replace the default value, so bit 1 is only set if the provider sets
            // it.
            entry.flags = flags;

            return entry;
        }

        return null;
    }

    /**
     * Loads a font with given key into memory if not loaded already, and caches it.
     *
     * @param key The index of the font.
     * @return The font at given index.
     */
    public FontEntry getFontEntry(int key) {
        FontEntry item;

        try {
            // Negative keys are never valid. getContentFontKey and restoreFontKey use -1 to mean
            // no font.
            if (typefaceCache == null || key < 0) {
                return null;
            }

            item = (FontEntry) typefaceCache.get(key);
        } catch (Throwable th) {
            return null;
        }

        if (item != null) {
            return item;
        }

        try {
            final String[] fonts = builtinFontFiles;
            final int numBuiltin = ((fonts != null) ? fonts.length : 0);
            // The display name is indexed by the full key, not by the offset computed below.
            String name = (systemFontNames != null && key < systemFontNames.length) ? systemFontNames[key] : null;
            Typeface typeface;

            // Example with three bundled fonts: keys 0 to 2 load assets, and key 3 onward maps to
            // default offset 0 onward.
            if (key < numBuiltin) {
                item = loadAssetFont(fonts[key], name);
            } else {
                final String defFont;
                int flags;

                // Offsets 0 and 1 are sans-serif, 2 and up are serif. Odd offsets are bold, and
                // offsets above 3 are italic. For example, key 7 with three bundled fonts gives
                // offset 4, serif italic.
                key -= numBuiltin;

                // Slots past the bundled fonts map to sans-serif and serif variants.
                defFont = (key > 1) ? "serif" : "sans-serif";
                typeface = (key > 1) ? Typeface.SERIF : Typeface.SANS_SERIF;
                flags = ((key & 1) != 0) ? Typeface.BOLD : 0;
                flags |= (key > 3) ? Typeface.ITALIC : 0;

                if (flags != 0) {
                    typeface = Typeface.create(typeface, flags);
                }

                if (typeface != null) {
                    item = new FontEntry(this);
                    item.typeface = typeface;
                    item.name = (name != null) ? name : defFont;
                    item.family = defFont;
                    item.style = typeface.getStyle();
                    item.flags |= 1;
                }

                // The original key is restored so the entry is cached under the key the caller
                // asked for.
                key += numBuiltin;
            }

            if (item != null) {
                typefaceCache.append(key, item);
            }
        } catch (Throwable th) {
            // Return whatever was loaded so far.
        }

        return item;
    }

    /**
     * Attempts to load a content typeface if a typeface with given URI hasn't been loaded yet.
     * @param uri The URI of the font.
     * @return An index to the font, if it couldn't be found then a negative index is returned.
     */
    public int getContentFontKey(String uri) {
        int key, size;
        FontEntry entry;

        // Only content URIs are accepted. Null, empty or other strings return -1.
        if (uri != null && uri.length() > 0 && uri.startsWith("content://")) {
            // Fetch a previous font, if available.
            size = typefaceCache.size();
            for (int n = 0; n < size; ++n) {
                entry = (FontEntry)typefaceCache.valueAt(n);
                // Sources match ignoring case, so the same URI is loaded only once.
                if (entry.source != null && entry.source.compareToIgnoreCase(uri) == 0) {
                    return typefaceCache.keyAt(n);
                }
            }

            // Load and assign at the end of typefaces.
            if ((entry = loadContentFont(uri)) != null) {
                key = nextKey++;
                typefaceCache.append(key, entry);
                return key;
            }
        }

        return -1;
    }

    /**
     * @return The number of available system fonts.
     */
    public int getSystemFontCount() {
        return (systemFontNames != null) ? systemFontNames.length : 0;
    }

    /**
     * Returns the Typeface associated with given key.
     *
     * @param key The index of the font.
     * @return The associated Typeface, or null.
     */
    public Typeface getTypeface(int key) {
        final FontEntry entry;

        if ((entry = getFontEntry(key)) != null) {
            return entry.typeface;
        }

        return null;
    }

    /**
     * Attempts to restore a font based on the serialized font data, it uses
     * style, source and family to reconstruct the most similar typeface. This can be
     * the exact font, or a default typeface with the stored style.
     *
     * @param input The source for the serialized typeface-data.
     * @return The index of the font, or a negative value if the font wasn't created.
     */
    public int restoreFontKey(DataInput input) {
        int style, size;
        int key, srcLen, famLen, numBuiltin;
        String source, family;
        FontEntry entry;

        try {
            style = input.readInt();
            source = input.readUTF(); srcLen = (source != null) ? source.length() : 0;
            family = input.readUTF(); famLen = (family != null) ? family.length() : 0;

            numBuiltin = (builtinFontFiles != null) ? builtinFontFiles.length : 0;
            entry = null;
            key = -1;

            // Present the previous font if possible.
            size = typefaceCache.size();
            // An empty source, as writeFontInfo writes for null, skips the lookup by source.
            if (source != null && source.length() > 0) {
                for (int n = 0; n < size; ++n) {
                    entry = (FontEntry)typefaceCache.valueAt(n);
                    if (entry.source != null && entry.source.compareToIgnoreCase(source) == 0) {
                        return typefaceCache.keyAt(n);
                    }
                }

                // If this begins with content://, then we will load it in here.
                // Otherwise it may map to one of the bundled font files.
                if (source.startsWith("content://")) {
                    entry = loadContentFont(source);
                } else {
                    final String[] fonts = builtinFontFiles;
                    for (int n = 0; n < numBuiltin; ++n) {
                        // A bundled name returns its fixed key only if that slot actually loads.
                        // Otherwise it falls through to loading from the assets.
                        if (source.compareToIgnoreCase(fonts[n]) == 0 && getFontEntry(n) != null) {
                            return n;
                        }
                    }

                    // Otherwise try loading it from the assets.
                    entry = loadAssetFont(source, null);
                }
            }

            // We don't have any clue about this typeface...
            if (entry == null) {
                // Recreate the font from its family and style.
                style &= (Typeface.BOLD | Typeface.ITALIC);

                // Look for a cached font with the same source, family and style.
                if ((size = typefaceCache.size()) > 0) {
                    for (int n = 0; n < size; ++n) {
                        final int entrySrcLen, entryFamLen;

                        entry = (FontEntry)typefaceCache.valueAt(n);

                        entrySrcLen = (entry.source != null) ? entry.source.length() : 0;
                        entryFamLen = (entry.family != null) ? entry.family.length() : 0;
                        // Lengths are compared first, so an empty family or source matches only an
                        // empty one. Non-empty ones must be equal ignoring case.
                        if (entry.style == style &&
                            (entrySrcLen == srcLen) &&
                            (entryFamLen == famLen) &&
                            (entryFamLen == 0 || entry.family.compareToIgnoreCase(family) == 0) &&
                            (entrySrcLen == 0 || entry.source.compareToIgnoreCase(source) == 0)) {
                            return typefaceCache.keyAt(n);
                        }
                    }
                }

                Typeface typeface;

                // If the font falls back to 'sans-serif' or 'serif',
                // then we may just pick one of the default slots.
                if (famLen > 0) {
                    // Maps to the fixed default offsets: sans-serif gives 0 or 1 (bold), and
                    // italic is ignored. Serif gives 2 to 5, for example bold italic gives 2 + 2 +
                    // 1 = 5, which is key 8 with three bundled fonts.
                    size = -1;
                    if (family.equalsIgnoreCase("sans-serif")) {
                        if ((style & Typeface.BOLD) != 0) {
                            ++size;
                        }

                        ++size;
                    } else if (family.equalsIgnoreCase("serif")) {
                        size = 2;
                        if ((style & Typeface.ITALIC) != 0) {
                            size += 2;
                        }

                        if ((style & Typeface.BOLD) != 0) {
                            ++size;
                        }
                    }

                    if (size >= 0) {
                        size += numBuiltin;
                        if (getFontEntry(size) != null) {
                            return size;
                        }

                        // If the default slot fails to load, the entry falls back to
                        // Typeface.DEFAULT or DEFAULT_BOLD.
                        typeface = null;
                    } else {
                        try {
                            // Recreate font for family and style.
                            typeface = Typeface.create(family, style);
                        } catch (Throwable th) {
                            typeface = null;
                        }
                    }
                } else {
                    typeface = null;
                }

                // Assign a Typeface, cannot be null.
                entry = new FontEntry(this);
                // The fallback keeps only boldness. Italic is still recorded in entry.style.
                entry.typeface = (typeface == null) ? ((style & Typeface.BOLD) != 0) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT : typeface;
                entry.name = null;
                entry.family = family;
                entry.style = style;
                entry.source = source;
                entry.flags |= 1;
            }

            // Append the entry.
            if (entry != null) {
                key = nextKey++;
                typefaceCache.append(key, entry);
            }

            return key;
        } catch (Throwable th) {
            // Lets IOException from the input, such as end of stream, leave this method without a
            // throws clause.
            throw FontManager.<RuntimeException>rethrowUnchecked(th);
        }
    }

    /**
     * Writes information about this typeface, by id. The ordering of written data
     * is the same as read by 'restoreFontKey'.
     * @param output Where the associated font-info is written.
     * @param key The key of the font to dump.
     */
    public void writeFontInfo(DataOutput output, int key) throws IOException {
        final String source;
        final String family;
        int style;
        FontEntry entry;

        try {
            entry = (typefaceCache != null) ? (FontEntry)typefaceCache.get(key) : null;
        } catch (Throwable th) {
            entry = null;
        }

        if (entry != null) {
            style = entry.style;
            source = entry.source;
            family = entry.family;
        } else {
            style = 0;
            source = null;
            family = null;
        }

        output.writeInt(style);
        output.writeUTF((source != null) ? source : "");
        output.writeUTF((family != null) ? family : "");
    }

    /**
     * Removes the content typefaces with the lowest keys that are not listed in 'keys',
     * so that at most 'limit' of those unlisted content typefaces remain.
     */
    final void pruneContentFonts(int[] keys, int length, int limit) {
        final int slots;
        final SparseArray typefaces;
        int[] entries;
        int n, k, pos, idx;
        boolean matched;

        // Read all current indices.
        typefaces = typefaceCache;
        pos = 0;

        // Find occurences of 'content://'.
        n = 0;
        slots = typefaces.size();
        // The cache size is the most content keys that can be found.
        entries = new int[slots];

        for (n = 0; n < slots; ++n) {
            FontEntry entry;

            entry = (FontEntry)typefaces.valueAt(n);
            if (entry.source != null && entry.source.startsWith("content://")) {
                // If the key is not part of the 'preserve' set, then insert the key
                // in an ordered list.
                idx = typefaces.keyAt(n);
                k = 0;
                matched = false;
                while (k < length) {
                    if (keys[k++] == idx) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    // Insertion-sort by index.
                    k = 0;
                    // Keeps the collected keys ascending, so the lowest come first. For example,
                    // unlisted keys 9, 7 and 12 with limit 1 become 7, 9, 12, and 7 and 9 are
                    // removed.
                    while (k < pos && entries[k] < idx) {
                        ++k;
                    }

                    for (int i = pos; i > k; --i) {
                        entries[i] = entries[i - 1];
                    }

                    entries[k] = idx;
                    ++pos;
                }
            }
        }

        n = 0;
        // Removal waits until the scan ends because removing entries shifts the positions that
        // valueAt and keyAt read.
        k = pos - limit;
        while (n < k) {
            // Extract a key.
            typefaces.remove(entries[n++]);
        }
    }

    /**
     * Finds all content typeface indices.
     * @return An array of indices, or null if there are none.
     */
    final int[] getExtraFontIds() {
        final int slots;
        final SparseArray typefaces;
        final int[] result;
        int[] entries;
        int n, k;

        // Read all current indices.
        typefaces = typefaceCache;
        n = k = 0;

        // Find occurences of 'content://'.
        n = 0;
        slots = typefaces.size();
        entries = new int[slots];

        for (n = 0; n < slots; ++n) {
            FontEntry entry;

            entry = (FontEntry)typefaces.valueAt(n);
            if (entry.source != null && entry.source.startsWith("content://")) {
                entries[k++] = typefaces.keyAt(n);
            }
        }

        if (k <= 0) {
            return null;
        }

        n = 0;
        // Trims the scratch array to the number of content keys found.
        result = new int[k];
        while (n < k) {
            result[n] = entries[n];
            ++n;
        }

        return result;
    }

    // Propagates checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
