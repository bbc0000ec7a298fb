package com.ixrerel.picsayfree;

import android.view.View;

final class TopBarToggleClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    TopBarToggleClickListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Updates the operation's paint, then refreshes it; ActionBarToggleClickListener does the same.
     */
    public final void onClick(View v) {
        view.operation.updatePaint();
        view.refreshOperation();
    }
}
