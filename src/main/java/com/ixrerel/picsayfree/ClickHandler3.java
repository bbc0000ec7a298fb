package com.ixrerel.picsayfree;

import android.view.View;

final class ClickHandler3 implements View.OnClickListener {
    final PhotoEditorView view;

    ClickHandler3(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Toggles the operation's original and edit, then refreshes it; ClickHandler4 does the same.
     */
    public final void onClick(View v) {
        view.operation.toggleOriginal();
        view.refreshOperation();
    }
}
