/*
 * Touch handler for TextEditScreen's style control: a press in the middle band is taken, and a
 * release inside the view opens the style menu. A press in the band near the top or bottom edge is
 * declined, so the view doesn't take that gesture.
 */
package com.ixrerel.picsayfree;

import android.view.MotionEvent;
import android.view.View;

import com.ixrerel.DisplayUtil;

final class ColorMenuTouchListener implements android.view.View.OnTouchListener {
    final TextEditScreen screen;
    ColorMenuTouchListener(TextEditScreen screen) { this.screen = screen; }
    public final boolean onTouch(View view, MotionEvent event) {
        // Presses within 20 dp of the top or bottom edge are not consumed and pass through. At
        // density 1.5 that band is 30 px.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int y = (int)event.getY();
            int limitY = (int)(20 * DisplayUtil.getDensity(screen.context));
            // Both edges are inclusive: with a 30 px band, y 30 and y equal to the height minus 30
            // both pass through.
            if (y <= limitY || y >= (view.getHeight() - limitY)) 
                return false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            // A release inside the view's bounds opens the color menu.
            if (x > 0 && y > 0 && x < view.getWidth() && y < view.getHeight())
                screen.showStyleMenu();
        }
        // Every other event is consumed, including moves and releases outside the view.
        return true;
    }
}
