/*
 * Top bar OK listener that finishes the PhotoEditorView's current operation by calling
 * finishOperation(true, false); the clicked view is ignored.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class TopBarOkClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    TopBarOkClickListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Ends the operation with true and false, the same as ActionBarApplyClickListener.
     */
    public final void onClick(View v) {
        view.finishOperation(true, false);
    }
}
