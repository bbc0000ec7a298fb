package com.ixrerel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.io.File;

import org.json.JSONObject;

/**
 * Contains methods that are dependent upon the Android API version,
 * device make, or other compile-time or run-time feature.
 */
public abstract class DeviceCompat {
    /**
     * Dynamically selected {@link DeviceCompat} implementation at runtime
     */
    public static final DeviceCompat IMPL;

    static {
        // A non-numeric SDK string throws here, which fails initialization of this class.
        int sdk = getSdkVersion();

        // Levels up to 3 get the legacy fallbacks, level 4 adds density-aware decoding, and level
        // 5 and later add per-pointer touch access.
        if (sdk <= 3)
            IMPL = new LegacyDeviceCompat();
        else if (sdk <= 4)
            IMPL = new Sdk4DeviceCompat();
        else
            IMPL = new Sdk5DeviceCompat();
    }

    static {
        // Stays false until detectLargeScreen runs; this block may precede the declaration because
        // it only assigns.
        largeScreen = false;
    }

    static boolean largeScreen;

    /**
     * Returns the SDK API level installed on this device.
     *
     * @return This device's SDK version
     */
    public static int getSdkVersion() {
        // Parses the string form of the level; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(Build.VERSION.SDK);
    }

    /**
     * Detects whether the screen measures at least 600 by 800 dp.
     *
     * @param context
     *            A valid {@link Context} with which to determine the screen
     *            size.
     */
    public static void detectLargeScreen(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The names start crossed, but the swap below always leaves screenWidth as the shorter
        // side and screenHeight as the longer, so rotation does not change the result.
        int screenHeight = dm.widthPixels;
        int screenWidth = dm.heightPixels;
        if (screenWidth > screenHeight) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }

        // Converts pixels to dp; for example, 1200 px at density 2.0 gives 600 dp.
        int screenWidthDP = Math.round((float) screenWidth / dm.density);
        int screenHeightDP = Math.round((float) screenHeight / dm.density);

        // Both sides must qualify: 600 x 1024 dp counts as large, 480 x 854 dp does not. The flag
        // is static, so the last call wins for the whole process.
        largeScreen = (screenWidthDP >= 600) && (screenHeightDP >= 800);
    }

    /**
     * Returns true if this device has a large screen.
     *
     * @return true if this device has a large screen.
     */
    public static boolean isLargeScreen() {
        // Returns false until detectLargeScreen has been called with a context.
        return largeScreen;
    }

    /**
     * Finds the index of a pointer within a motion event.
     *
     * @param event
     *            A {@link MotionEvent}
     * @param pointerId
     *            The identifier of the pointer that generated the event
     * @return the index of the pointer, or -1 where unsupported or not found
     */
    public abstract int getPointerIndex(MotionEvent event, int pointerId);

    /**
     * Acquires a {@link BitmapFactory.Options} that decodes without scaling
     * at the display density
     *
     * @param res
     *            The {@link Resources} collection associated with the
     *            {@link Context}
     * @return a {@link BitmapFactory.Options}, or null where unsupported
     */
    public abstract BitmapFactory.Options createDecodeOptions(Resources res);

    /**
     * Acquires a {@link BitmapFactory.Options} that scales from medium
     * density (160 dpi) to the display density
     *
     * @param res
     *            The {@link Resources} collection associated with the
     *            {@link Context}
     * @return a {@link BitmapFactory.Options}, or null where unsupported
     */
    public abstract BitmapFactory.Options createScaledOptions(Resources res);

    /**
     * Loads a {@link Drawable} from the applicable resource
     *
     * @param res
     *            The applicable {@link Resources} collection
     * @return a {@link Drawable} from the applicable resource, or null on fail
     */
    public abstract Drawable loadDrawable(Resources res);

    /**
     * Sets the target density of a {@link BitmapDrawable} to the display
     * density where supported.
     *
     * @param res
     *            The applicable {@link Resources} collection
     * @param bd
     *            The {@link BitmapDrawable} to configure
     * @return the same {@link BitmapDrawable}
     */
    public abstract BitmapDrawable applyDensity(Resources res, BitmapDrawable bd);

    /**
     * Returns the x coordinate of the designated touch pointer
     *
     * @param event
     *            The {@link MotionEvent}
     * @param pointerIndex
     *            The index of the pointer within the event
     * @return the x coordinate of the designated touch pointer
     */
    public abstract float getPointerX(MotionEvent event, int pointerIndex);

    /**
     * Returns the y coordinate of the designated touch pointer
     *
     * @param event
     *            The {@link MotionEvent}
     * @param pointerIndex
     *            The index of the pointer within the event
     * @return the y coordinate of the designated touch pointer
     */
    public abstract float getPointerY(MotionEvent event, int pointerIndex);

    /**
     * Constructs a {@link Typeface} object from a file
     *
     * @param file
     *            The {@link Typeface} data file to load
     * @return a {@link Typeface} object loaded from the specified file, or
     *         null where unsupported
     */
    public abstract Typeface loadTypeface(File file);

    /**
     * Puts fields of {@link android.os.Build} into a {@link JSONObject}; the
     * fields available depend on the API level.
     *
     * @param info
     *            The {@link JSONObject} into which to put the device info
     */
    public abstract void putDeviceInfo(JSONObject info);
}
