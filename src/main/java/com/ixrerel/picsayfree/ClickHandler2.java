package com.ixrerel.picsayfree;

import android.view.View;

final class ClickHandler2 implements View.OnClickListener {
    final PhotoEditorView view;

    ClickHandler2(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Ends the operation with false first; ClickHandler passes true.
     */
    public final void onClick(View v) {
        view.finishOperation(false, false);
    }
}
