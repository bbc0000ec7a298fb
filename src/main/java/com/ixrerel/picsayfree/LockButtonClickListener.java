/*
 * Handles a tap on the lock button by building a full-screen dialog around a ColorPicker that
 * starts from the button's current colour, then showing it with a slide-in animation. The picker
 * reports back through a LockColorResultListener. That listener writes the chosen colour to
 * owner's lockButton and dismisses the dialog.
 */
package com.ixrerel.picsayfree;

import android.app.Dialog;
import android.view.View;
import android.widget.RelativeLayout;

final class LockButtonClickListener implements View.OnClickListener {

    /**
     * Supplies the context for the dialog and the picker, and the lockButton whose colour is read
     * here and set later.
     */
    final ResizeDialogBuilder owner;

    LockButtonClickListener(ResizeDialogBuilder owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View button) {

        // Opens a full-screen ColorPicker to choose the lock button's colour.
        Dialog container = new Dialog(owner.context, R.style.DialogFullScreen);

        // A fresh picker and dialog are built on every tap, so no picker state carries over
        // between taps.
        ColorPicker content = new ColorPicker(owner.context);
        // The result listener gets both the picker and the dialog, so it can detach and dismiss.
        content.setListener(new LockColorResultListener(this, content, container));
        content.configure(7, owner.lockButton.color);
        
        // FILL_PARENT in both directions makes the picker cover the whole full-screen dialog.
        container.addContentView(content, new RelativeLayout.LayoutParams(
        
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT));
        container.show();
        
        // Started after show(), once the picker is attached to the dialog.
        content.createSlideAnimation(true, 250);
    }
}
