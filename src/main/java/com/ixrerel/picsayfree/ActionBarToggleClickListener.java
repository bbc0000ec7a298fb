package com.ixrerel.picsayfree;

import android.view.View;

final class ActionBarToggleClickListener implements View.OnClickListener {
    final PhotoEditorView view;

    ActionBarToggleClickListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * Updates the operation's paint, then refreshes it; TopBarToggleClickListener does the same.
     */
    public final void onClick(View v) {
        view.operation.updatePaint();
        view.refreshOperation();
    }
}
