/*
 * Opens the color chooser on a tap that starts away from the preview's top and bottom edges and
 * ends inside the view.
 */
package com.ixrerel.picsayfree;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.ixrerel.DisplayUtil;

final class PicTouchListener implements OnTouchListener {
    final TextEditor editor;

    PicTouchListener(TextEditor editor) {
        this.editor = editor;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int ty = (int)event.getY();
            // Each band is 20 density-scaled pixels. At density 1.5 it is 30 px, so on a 200 px
            // tall view only presses with y from 31 to 169 return true.
            final int bandHeight = (int)(20 * DisplayUtil.getDensity(editor.context));
            return (ty > bandHeight && ty < (v.getHeight() - bandHeight));
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            int tx = (int)event.getX();
            int ty = (int)event.getY();

            if (tx > 0 && ty > 0 && tx < v.getWidth() && ty < v.getHeight()) {
                editor.showColorChooser();
            }
        }

        return true;
    }
}
