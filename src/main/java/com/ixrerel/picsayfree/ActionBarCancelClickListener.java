/*
 * Ends the PhotoEditorView's current operation when clicked, through the view it was built with;
 * the clicked view itself is ignored.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class ActionBarCancelClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    ActionBarCancelClickListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Ends the operation with false first; ActionBarApplyClickListener passes true.
     */
    public final void onClick(View v) {
        view.finishOperation(false, false);
    }
}
