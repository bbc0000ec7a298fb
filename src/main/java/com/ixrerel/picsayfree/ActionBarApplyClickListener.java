/*
 * Ends the PhotoEditorView's current operation when clicked, through the view it was built with;
 * the clicked view itself is ignored.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class ActionBarApplyClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    ActionBarApplyClickListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Ends the operation with true first; ActionBarCancelClickListener passes false.
     */
    public final void onClick(View v) {
        view.finishOperation(true, false);
    }
}
