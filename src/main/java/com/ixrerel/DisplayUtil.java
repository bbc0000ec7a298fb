/*
 * Static helpers with no shared state between them. They cover density lookup, rounding, applying
 * and comparing Android colour matrices, file name and directory handling, external storage space,
 * reading a path resource through PictureDecoder, and package and device queries. Each method
 * stands alone. The only ordering inside one of them is that loadPath closes its resource stream
 * after decoding, whether decoding returns or throws.
 */
package com.ixrerel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.Path;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.ixrerel.picture.PictureDecoder;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Small static helpers shared by the whole app: display density, rounding, colour matrices, file
 * names, path resources, storage and device facts.
 */
public final class DisplayUtil {
    /**
     * The constructor is private so the class cannot be instantiated, and every member is static.
     */
    private DisplayUtil() {
    }

    // ------------------------------------------------------------------
    // Density and rounding
    // ------------------------------------------------------------------

    /**
     * Returns the display density, the dp to px factor: 1.0 at 160 dpi, 1.5 at 240 dpi.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds to the nearest int, halves up: 2.5 gives 3 and -254.99998 gives -255.
     */
    public static int round(float value) {
        return Math.round(value);
    }

    // ------------------------------------------------------------------
    // Colour matrices
    // ------------------------------------------------------------------

    /**
     * Applies a 4x5 colour matrix, as given by {@link ColorMatrix#getArray()}, to one ARGB colour.
     * Each channel is clamped to 0..255, alpha included: R' = m0*R + m1*G + m2*B + m3*A + m4, and
     * so on for G (m5..m9), B (m10..m14) and A (m15..m19).
     */
    public static int applyColorMatrix(int argb, float[] m) {
        // The unsigned shift keeps alpha in 0..255, where a signed shift would give a negative
        // value for any alpha above 127. The other channels are masked, so their sign bits do not
        // matter.
        final float a = (argb >>> 24);
        final float r = (argb >> 16) & 0xff;
        final float g = (argb >> 8) & 0xff;
        final float b = argb & 0xff;

        // Each row reads the original r, g, b and a, never a channel already rewritten, so the
        // order of the four rows does not matter. For example, the identity matrix with m4 = 300
        // gives red 255 after clamping.
        final int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
        final int ng = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
        final int nb = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
        final int na = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);

        return (na << 24) | (nr << 16) | (ng << 8) | nb;
    }

    private static int clamp(float v) {
        // Rounds before clamping, so 255.4 gives 255 and -0.4 gives 0.
        int i = Math.round(v);
        if (i < 0)
            return 0;
        if (i > 255)
            return 255;
        return i;
    }

    /**
     * Compares two colour matrices by their 20 values. Two nulls are equal; a null and a matrix
     * are not.
     */
    public static boolean colorMatricesEqual(ColorMatrix a, ColorMatrix b) {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        // Compares by value through the arrays from getArray, so two separately built matrices
        // with the same 20 entries are equal.
        return Arrays.equals(a.getArray(), b.getArray());
    }

    // ------------------------------------------------------------------
    // File names and files
    // ------------------------------------------------------------------

    /**
     * Returns the extension of the last path segment without its dot, or null when that segment
     * has no dot: "a/b.c.jpg" gives "jpg", "a.b/c" gives null.
     */
    public static String getExtension(String name) {
        if (name == null)
            return null;
        // Comparing the last dot with the last slash keeps a dot in a directory name from
        // counting. With no slash, slash is -1, so a name without any dot (dot -1) also returns
        // null. A trailing dot, as in "a.", gives an empty string.
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        if (dot <= slash)
            return null;
        return name.substring(dot + 1);
    }

    /**
     * Replaces the extension of the last path segment. A null extension strips it: "a.jpg" gives
     * "a"; ("a2", "jpg") gives "a2.jpg". Never returns null for a non-null name.
     */
    public static String replaceExtension(String name, String extension) {
        // Uses the same slash and dot test as getExtension, so a dot that appears only in a
        // directory name leaves the name whole. A null name throws NullPointerException here.
        int slash = name.lastIndexOf('/');
        int dot = name.lastIndexOf('.');
        String base = (dot > slash) ? name.substring(0, dot) : name;
        if (extension == null)
            return base;
        return base + '.' + extension;
    }

    /**
     * Closes the stream, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. Returns whether the top entry is gone.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory == null)
            return false;
        // listFiles returns null for a plain file or an unreadable directory, and then only the
        // entry itself is deleted. Children go first because File.delete fails on a non-empty
        // directory, and their results are ignored.
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory())
                    deleteDirectory(child);
                else
                    child.delete();
            }
        }
        // Also true when the entry did not exist at all, since delete then fails but exists is
        // false.
        return directory.delete() || !directory.exists();
    }

    /**
     * Returns the bytes available on external storage, or -1 when it is not mounted or cannot be
     * measured.
     */
    public static long getFreeSpace() {
        try {
            // Returns -1 early when the storage is not mounted, and any exception from StatFs also
            // yields -1.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                return -1L;
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are widened to long before multiplying, so large volumes do not
            // overflow int: 1,000,000 blocks of 4096 bytes give 4,096,000,000.
            return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (Exception e) {
            return -1L;
        }
    }

    // ------------------------------------------------------------------
    // Resources
    // ------------------------------------------------------------------

    /**
     * Reads a path resource: the bare payload of the picture format's path command (opcode bytes
     * 'M'/'L' with 2 floats, 'C' with 6, 'Q' with 4, 'Z'/'z' with none, ending with 'e'), decoded
     * by {@link PictureDecoder#decodePath(InputStream)}.
     */
    public static Path loadPath(Resources res, int resId) {
        // The raw stream is wrapped in a BufferedInputStream for decoding, but the raw stream is
        // what the finally block closes. It is closed even when decodePath throws.
        InputStream in = res.openRawResource(resId);
        try {
            return new PictureDecoder().decodePath(new BufferedInputStream(in));
        } finally {
            closeQuietly(in);
        }
    }

    // ------------------------------------------------------------------
    // Device
    // ------------------------------------------------------------------

    /**
     * Returns whether the package is installed on this device.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks only for basic package info. The returned info is discarded, and only
            // whether the lookup throws decides the result.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the device's ANDROID_ID, or null when it has none.
     */
    public static String getDeviceId(ContentResolver resolver) {
        return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }
}
