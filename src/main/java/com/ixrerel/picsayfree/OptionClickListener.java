/*
 * Handles a click in the text color dialog by opening a ColorPicker overlay for that color slot,
 * preset to the slot's current color. The picker's result goes to an OptionResultCallback that
 * holds this listener and the slot.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;

final class OptionClickListener implements DialogInterface.OnClickListener {
    final int[] slots, colors;
    final TextEditScreen screen;
    OptionClickListener(TextEditScreen screen, int[] slots, int[] colors) {
        this.screen = screen;
        this.slots = slots;
        this.colors = colors;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Editor editor = (Editor)screen.context;
        PhotoEditorView root = editor.editorView;
        // While another overlay is showing, the click does nothing.
        if (!root.hasOverlay()) {
            // which is a dialog row, or 0 when showStyleMenu calls directly with a null dialog for
            // a single color.
            int colorSlot = slots[which];
            ColorPicker picker = new ColorPicker(screen.context);
            picker.setListener(new OptionResultCallback(this, colorSlot));
            picker.configure(7,
                    colors[which]);
            root.showOverlay(picker);
        }
    }
}
