/*
 * Passes a click on to the editor held by the given view by calling its confirmExit with true.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class ApplyClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    ApplyClickListener(PhotoEditorView view) {
        this.view = view;
    }

    public final void onClick(View v) {
        view.editor.confirmExit(true);
    }
}
