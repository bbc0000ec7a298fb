/*
 * Receives the ColorPicker result. A nonzero command carries the chosen color as an Integer, which
 * is stored in the bubble's slot before its shader is rebuilt and the preview redrawn. The overlay
 * is hidden whatever the command.
 */
package com.ixrerel.picsayfree;

final class OptionResultCallback implements CommandListener {
    final int colorSlot; final OptionClickListener parent;
    OptionResultCallback(OptionClickListener parent, int colorSlot) {
        this.parent = parent;
        this.colorSlot = colorSlot;
    }
    @Override
    public final void onCommand(int command, Object data) {
        if (command != 0) {
            parent.screen.bubble.setColorSlot(colorSlot, ((Integer)data).intValue());
            parent.screen.bubble.updateShader();
            parent.screen.picView.invalidate();
        }
        Editor editor = (Editor)parent.screen.context;
        editor.editorView.hideOverlay(true);
    }
}
