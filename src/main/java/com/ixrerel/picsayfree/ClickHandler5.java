package com.ixrerel.picsayfree;

import android.view.View;

final class ClickHandler5 implements View.OnClickListener {
    final PhotoEditorView view;

    ClickHandler5(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Ends the operation with true and false, the same as ClickHandler.
     */
    public final void onClick(View v) {
        view.finishOperation(true, false);
    }
}
