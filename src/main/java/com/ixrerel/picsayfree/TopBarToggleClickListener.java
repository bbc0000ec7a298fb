/*
 * Click listener for a top bar button that acts on the PhotoEditorView's current operation.
 * view.operation must be set when it fires, or the call throws.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class TopBarToggleClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    TopBarToggleClickListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Toggles the operation's original and edit, then refreshes it; ActionBarToggleClickListener does the same.
     */
    public final void onClick(View v) {
        view.operation.toggleOriginal();
        view.refreshOperation();
    }
}
