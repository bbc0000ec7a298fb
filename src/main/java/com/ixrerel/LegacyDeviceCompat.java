/*
 * Fallback for the oldest API levels: bitmap options and typeface loading return null, pointer
 * lookups ignore the pointer and use the event's primary coordinates, the drawable comes straight
 * from Resources, and only five Build fields are reported. Sdk4DeviceCompat extends this class and
 * replaces most of these methods.
 */
package com.ixrerel;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;

import com.ixrerel.picsayfree.R;

import java.io.File;

import org.json.JSONObject;

/**
 * Contains compatibility methods for use with legacy Android devices
 */
public class LegacyDeviceCompat extends DeviceCompat {
    @Override
    public BitmapFactory.Options createDecodeOptions(final Resources res) {
        return null;
    }

    @Override
    public BitmapFactory.Options createScaledOptions(final Resources res) {
        return null;
    }

    @Override
    public Drawable loadDrawable(Resources res) {
        return res.getDrawable(R.drawable.ninepatch);
    }

    @Override
    public BitmapDrawable applyDensity(Resources res, BitmapDrawable bd) {
        return bd;
    }

    @Override
    public float getPointerX(MotionEvent event, int pointerIndex) {
        // The pointer index is ignored, so the result is always the first pointer's x.
        return event.getX();
    }

    @Override
    public float getPointerY(MotionEvent event, int pointerIndex) {
        return event.getY();
    }

    @Override
    public int getPointerIndex(MotionEvent event, int pointerId) {
        // Always -1, the base class's value for unsupported.
        return -1;
    }

    @Override
    public Typeface loadTypeface(File file) {
        return null;
    }

    @Override
    public void putDeviceInfo(JSONObject device) {
        try {
            // putOpt skips entries whose value is null; its checked JSONException is rethrown
            // unchecked.
            device.putOpt("BRAND", Build.BRAND);
            device.putOpt("DEVICE", Build.DEVICE);
            device.putOpt("ID", Build.ID);
            device.putOpt("MODEL", Build.MODEL);
            device.putOpt("SDK", Build.VERSION.SDK);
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
