/*
 * Click handler holding the PhotoEditorView whose operation it flips; the refresh must follow the
 * toggle so the view shows the new state.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class ActionBarToggleClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    ActionBarToggleClickListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Toggles the operation's original and edit, then refreshes it; TopBarToggleClickListener does the same.
     */
    public final void onClick(View v) {
        view.operation.toggleOriginal();
        view.refreshOperation();
    }
}
