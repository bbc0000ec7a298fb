/*
 * Adds density-aware bitmap decoding, typeface loading from files and two more Build fields for
 * API level 4. loadDrawable decodes with createDecodeOptions, then picks a nine-patch or plain
 * drawable from the decoded bitmap's chunk. Its methods are final, so Sdk5DeviceCompat inherits
 * them unchanged.
 */
package com.ixrerel;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.ixrerel.picsayfree.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Contains compatibility methods for Android SDK level 4 devices
 */
public class Sdk4DeviceCompat extends LegacyDeviceCompat {
    @Override
    public final BitmapFactory.Options createDecodeOptions(final Resources res) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        // Ensure that the decoded density matches the display density.
        opts.inScaled = false;
        // With inDensity equal to inTargetDensity the bitmap keeps its pixel size while being
        // tagged with the display density.
        final int targetDensity = res.getDisplayMetrics().densityDpi;
        opts.inTargetDensity = targetDensity;
        opts.inDensity = targetDensity;

        return opts;
    }

    @Override
    public final BitmapFactory.Options createScaledOptions(
            final Resources res) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        // Scale from medium density (160 dpi) to the display density.
        opts.inScaled = true;
        opts.inDensity = DisplayMetrics.DENSITY_MEDIUM;
        // Example: on a 240 dpi display a bitmap 100 pixels wide decodes 150 pixels wide, since
        // 240 divided by 160 is 1.5.
        opts.inTargetDensity = res.getDisplayMetrics().densityDpi;

        return opts;
    }

    @Override
    public final Drawable loadDrawable(final Resources res) {
        final BitmapFactory.Options opts = createDecodeOptions(res);

        Bitmap bmp = null;
        Rect padding = new Rect();
        InputStream is = null;
        try {
            TypedValue value = new TypedValue();
            is = res.openRawResource(R.drawable.ninepatch, value);
            // The decoder fills padding from the nine-patch data. An exception from opening or
            // decoding propagates, and the finally block still closes any stream that was opened.
            bmp = BitmapFactory.decodeResourceStream(res, value, is, padding, opts);
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
        }

        // A bitmap that failed to decode yields null, as the base class declares.
        if (bmp == null)
            return null;

        byte[] ninePatchChunk = bmp.getNinePatchChunk();
        // A valid chunk gives a stretchable NinePatchDrawable with the decoded padding; otherwise
        // the bitmap is wrapped as a plain BitmapDrawable.
        if (ninePatchChunk != null
                && NinePatch.isNinePatchChunk(ninePatchChunk))
            return new NinePatchDrawable(res, bmp, ninePatchChunk, padding,
                    null);
        else
            return new BitmapDrawable(res, bmp);
    }

    @Override
    public final BitmapDrawable applyDensity(final Resources res,
            final BitmapDrawable bd) {
        // Makes the drawable scale its bitmap from the bitmap's density to the display density
        // when drawn.
        bd.setTargetDensity(res.getDisplayMetrics());
        return bd;
    }

    @Override
    public final Typeface loadTypeface(File file) {
        return Typeface.createFromFile(file);
    }

    @Override
    public final void putDeviceInfo(JSONObject device) {
        try {
            // The base class's five fields go in first, then the two available from this level.
            super.putDeviceInfo(device);
            device.putOpt("CPU_ABI", Build.CPU_ABI);
            device.putOpt("MANUFACTURER", Build.MANUFACTURER);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
