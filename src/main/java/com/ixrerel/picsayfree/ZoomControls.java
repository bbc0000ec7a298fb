/*
 * Vertical panel holding a zoom-in and a zoom-out button on a translucent black background that is
 * rounded on one side. Each button is drawn from a vector path loaded from a raw resource and
 * tinted per button state. The mirror flag decides which corners are rounded and from which side
 * slideIn and slideOut move the panel. Callers attach behavior through the click-listener and
 * enable setters, and the panel consumes every touch that reaches it.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ZoomButton;

import com.ixrerel.DisplayUtil;

/**
 * Zoom out/in buttons on a rounded background, with slide in/out animations.
 */
public final class ZoomControls extends LinearLayout {

    /**
     * Zoom-in button: it gets the zoom_in path below.
     */
    private final ZoomButton zoomInButton;
    /**
     * Zoom-out button: it gets the zoom_out path.
     */
    private final ZoomButton zoomOutButton;
    /**
     * When true, the left-hand corners are rounded and the panel enters and leaves toward the
     * right; when false, the right-hand corners are rounded and it moves toward the left.
     */
    private final boolean mirrored;

    private ZoomControls(Context context, boolean mirror) {
        super(context, null);

        setFocusable(false);
        setOrientation(VERTICAL);

        mirrored = mirror;

        Resources res = getResources();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the buttons are inflated directly into this layout and
        // findViewById below finds them.
        inflater.inflate(R.layout.zoom_controls, this, true);

        zoomInButton = (ZoomButton) findViewById(R.id.zoom_in_button);
        zoomOutButton = (ZoomButton) findViewById(R.id.zoom_out_button);

        float density = DisplayUtil.getDensity(context);

        // Both paths get the same 10-unit shift inside the 50x50 space that PathShape scales to
        // the drawable's bounds.
        Matrix matrix = new Matrix();
        matrix.setTranslate(10.f, 10.f);
        // 50 dp in pixels, used as the intrinsic width and height of every state drawable.
        int size = Math.round(50 * density);

        Path path = DisplayUtil.loadPath(res, R.raw.zoom_out);
        path.transform(matrix);
        PathShape shape = new PathShape(path, 50, 50);
        StateListDrawable state = new StateListDrawable();
        // StateListDrawable picks the first matching entry, so pressed-and-enabled must come
        // before enabled and the empty set must come last; disabled buttons fall through to the
        // half-transparent white.
        addStateShape(state, shape, size, size, PRESSED_ENABLED_STATE_SET, 0xFFFFA800);
        addStateShape(state, shape, size, size, ENABLED_STATE_SET, 0xFFFFFFFF);
        addStateShape(state, shape, size, size, EMPTY_STATE_SET, 0x80FFFFFF);
        zoomOutButton.setBackgroundDrawable(state);

        path = DisplayUtil.loadPath(res, R.raw.zoom_in);
        path.transform(matrix);
        shape = new PathShape(path, 50, 50);
        state = new StateListDrawable();
        addStateShape(state, shape, size, size, PRESSED_ENABLED_STATE_SET, 0xFFFFA800);
        addStateShape(state, shape, size, size, ENABLED_STATE_SET, 0xFFFFFFFF);
        addStateShape(state, shape, size, size, EMPTY_STATE_SET, 0x80FFFFFF);
        zoomInButton.setBackgroundDrawable(state);

        // Alpha 0xB0 gives a mostly opaque black panel.
        PaintDrawable empty = new PaintDrawable(0xB0000000);
        float radius = 12 * density;
        if (mirror) {
            // Radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left;
            // mirrored rounds the two left corners, otherwise the two right corners are rounded.
            empty.setCornerRadii(new float[] { radius, radius, 0, 0, 0, 0, radius, radius });
        } else {
            empty.setCornerRadii(new float[] { 0, 0, radius, radius, radius, radius, 0, 0 });
        }
        setBackgroundDrawable(empty);
    }

    /**
     * The byte argument is ignored.
     */
    public ZoomControls(Context context, boolean mirror, byte unused) {
        this(context, mirror);
    }

    /**
     * The animation runs from endOffset to startOffset in units of this view's width, so slideIn
     * (0, 1) starts one width away and ends in place, and slideOut (1, 0) does the reverse.
     */
    private void slide(int endVisible, float startOffset, float endOffset) {

        // when not mirrored, slide in from the opposite side
        if (!mirrored) {
            // Negating the offsets puts the off-screen position to the left instead of the right.
            startOffset = -startOffset;
            endOffset = -endOffset;
        }

        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, endOffset, Animation.RELATIVE_TO_SELF,
                startOffset, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        slide.setDuration(250);
        startAnimation(slide);
        // Visibility changes right after the 250 ms animation starts, not when it ends.
        setVisibility(endVisible);
    }

    private final static void addStateShape(StateListDrawable state, PathShape shape, int width, int height, int[] stateSpec, int color) {
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        drawable.getPaint().setColor(color);
        state.addState(stateSpec, drawable);
    }

    /**
     * Clears the 'zoom speed' of repeating the zoom operation upon events.
     */
    public final void clearZoomSpeed() {
        zoomInButton.setZoomSpeed(0);
        zoomOutButton.setZoomSpeed(0);
    }

    public final void setZoomInClickListener(View.OnClickListener listener) {
        zoomInButton.setOnClickListener(listener);
    }

    public final void setZoomInEnabled(boolean enabled) {
        zoomInButton.setEnabled(enabled);
    }

    public final void slideIn() {
        slide(VISIBLE, 0, 1);
    }

    public final void setZoomOutClickListener(View.OnClickListener listener) {
        zoomOutButton.setOnClickListener(listener);
    }

    public final void setZoomOutEnabled(boolean enabled) {
        zoomOutButton.setEnabled(enabled);
    }

    public final void slideOut() {
        slide(GONE, 1, 0);
    }

    /**
     * Don't allow touch input to propagate.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
