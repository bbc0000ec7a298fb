package com.ixrerel.picsayfree;

final class ColorPickCallback implements CommandListener {
    final int colorKind;
    final ColorChoiceListener parent;

    ColorPickCallback(ColorChoiceListener parent, int colorKind) {
        this.parent = parent;
        this.colorKind = colorKind;
    }

    @Override
    public final void onCommand(int command, Object extra) {
        // Command 0 leaves every color untouched, but the overlay is hidden on every outcome.
        // Otherwise extra must be an Integer color. Kind 2 maps to outlinePaint and kind 3 to
        // glowPaint.
        if (command != 0) {
            TextSticker model = parent.editor.model;
            int c = (Integer)extra;
            // color kinds as set up in TextEditor.showColorChooser
            switch (colorKind) {
                case 0:
                    model.fillPaint.setColor(c);
                    break;
                case 1:
                    model.gradientColor = c;
                    break;
                case 3:
                    model.glowPaint.setColor(c);
                    break;
                case 2:
                    model.outlinePaint.setColor(c);
                    break;
            }
            parent.editor.model.updateText(null, -1, null);
            parent.editor.picView.invalidate();
        }
        ((Editor)parent.editor.context).editorView.hideOverlay(true);
    }
}
