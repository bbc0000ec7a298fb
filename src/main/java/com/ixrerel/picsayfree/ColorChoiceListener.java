/*
 * Opens a color picker overlay for the color slot picked in the dialog and seeds it with that
 * slot's current color. The pick then reaches the model through ColorPickCallback.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;

final class ColorChoiceListener implements DialogInterface.OnClickListener {
    final int[] colorKinds;
    final int[] colorValues;
    final TextEditor editor;

    ColorChoiceListener(TextEditor editor, int[] colorKinds, int[] colorValues) {
        this.editor = editor;
        this.colorKinds = colorKinds;
        this.colorValues = colorValues;
    }

    @Override
    public final void onClick(DialogInterface dialog, int option) {
        Editor context = (Editor)editor.context;
        PhotoEditorView editorView = context.editorView;
        // Returns without opening a second picker while any overlay is already showing.
        if (editorView.hasOverlay()) return;

        int colorKind = colorKinds[option];
        ColorPicker picker = new ColorPicker(editor.context);
        picker.setListener(new ColorPickCallback(this, colorKind));
        picker.configure(7, colorValues[option]);
        editorView.showOverlay(picker);
    }
}
