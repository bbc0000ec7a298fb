package com.ixrerel.picsayfree;

import android.view.View;

final class ClickHandler implements View.OnClickListener {
    final PhotoEditorView view;

    ClickHandler(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Ends the operation with true first; ClickHandler2 passes false.
     */
    public final void onClick(View v) {
        view.finishOperation(true, false);
    }
}
