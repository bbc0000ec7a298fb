/*
 * Clears every object from the editor when the dialog button is pressed. It drops the current and
 * dragged items, sets the slot indexes back to their empty values, redraws the view, and then
 * resets the frame manager.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
    final Editor editor;

    ResetClickListener(Editor editor) {
        this.editor = editor;
    }

    public final void onClick(DialogInterface dialog, int which) {
        final PhotoEditorView view = editor.editorView;
        view.editor.objects.clear();
        view.currentItem = null;
        view.currentIndex = -1;
        view.dragItem = null;
        view.prevSlot = 0;
        view.nextSlot = -1;
        view.invalidateAndRefresh();
        FrameManager.reset();
    }
}
