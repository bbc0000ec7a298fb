package com.ixrerel.picsayfree;

import android.content.DialogInterface;

final class OptionClickListener implements DialogInterface.OnClickListener {
    final int[] options, optionValues;
    final TextEditScreen screen;
    OptionClickListener(TextEditScreen screen, int[] slots, int[] ids) {
        this.screen = screen;
        options = slots;
        optionValues = ids;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the chooser row, or 0 when the only slot is applied directly. Opens the color
        // picker for that slot, seeded with its current color. Ignored while another overlay is
        // showing.
        Editor editor = (Editor)screen.context;
        PhotoEditorView root = editor.editorView;
        if (!root.hasOverlay()) {
            int colorSlot = options[which];
            ColorPicker dialog2 = new ColorPicker(screen.context);
            dialog2.setListener(new OptionResultCallback(this, colorSlot));
            dialog2.configure(7,
                    optionValues[which]);
            root.showOverlay(dialog2);
        }
    }
}
