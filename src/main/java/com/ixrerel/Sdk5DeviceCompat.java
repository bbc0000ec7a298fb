/*
 * Replaces the single-pointer fallbacks with MotionEvent's multi-pointer calls, so each pointer's
 * coordinates are read by index; findPointerIndex returns -1 when the given id is not in the
 * event.
 */
package com.ixrerel;

import android.view.MotionEvent;

/**
 * Contains compatibility methods for Android SDK level 5 and later devices
 */
public final class Sdk5DeviceCompat extends Sdk4DeviceCompat {
    @Override
    public final int getPointerIndex(MotionEvent event, int pointerId) {
        return event.findPointerIndex(pointerId);
    }

    @Override
    public final float getPointerX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    @Override
    public final float getPointerY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
