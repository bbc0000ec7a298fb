/*
 * Zoom-in button listener that multiplies the view's zoom by 1.05 and clamps it to maxZoom. It
 * then rebuilds the pan offsets from the four focusPoint values and applies zoom and offsets
 * together.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class ZoomInClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    ZoomInClickListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Zooms in 5% per click, up to maxZoom, around the focus point. Example: zoom 2 becomes 2.1;
     * sx 100, ex 50 give an offset of -160.
     */
    public final void onClick(View v) {
        float t = view.zoom;
        // focusPoint holds ex and ey in slots 0 and 1 and sx and sy in slots 2 and 3. Each offset
        // is chosen so that sx * t plus the offset equals ex.
        float[] o = view.focusPoint;
        float ex = o[0];
        float ey = o[1];
        float sx = o[2];
        float sy = o[3];

        float x, y;
        t *= 1.05f;
        // Once zoom reaches maxZoom, further clicks keep t fixed and only reapply the same
        // offsets.
        if (t > view.maxZoom) {
            t = view.maxZoom;
        }

        x = sx * t;
        y = sy * t;
        x = x - ex;
        y = y - ey;
        view.applyZoom(t, -x, -y, view.padding);
        view.animateTransform(0L);
    }
}
