/*
 * Zoom-out button listener that divides the view's zoom by 1.05 and clamps it to minZoom. It then
 * rebuilds the pan offsets from focusPoint, just as the zoom-in listener does.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class ZoomOutClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    ZoomOutClickListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Zooms out by 1.05 per click, down to minZoom. Example: zoom 2.1 becomes 2; sx 100, ex 50
     * give an offset of -150.
     */
    public final void onClick(View v) {
        float t = view.zoom;
        // Slots 0 and 1 are ex and ey, slots 2 and 3 are sx and sy. Each offset makes sx * t plus
        // the offset equal ex at the new zoom.
        float[] o = view.focusPoint;
        float ex = o[0];
        float ey = o[1];
        float sx = o[2];
        float sy = o[3];

        float x, y;

        t /= 1.05f;
        // Once zoom reaches minZoom, further clicks leave t unchanged and only reapply the
        // offsets.
        if (t < view.minZoom) {
            t = view.minZoom;
        }

        x = sx * t;
        y = sy * t;
        x = x - ex;
        y = y - ey;
        view.applyZoom(t, -x, -y, view.padding);
        view.animateTransform(0L);
    }
}
