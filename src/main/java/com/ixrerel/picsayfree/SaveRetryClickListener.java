/*
 * Dialog button listener that calls editor.saveImageFile with a null name and 0 whichever button
 * was pressed. The which argument is never read.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;

final class SaveRetryClickListener implements DialogInterface.OnClickListener {
    final Editor editor;

    SaveRetryClickListener(Editor editor) {
        this.editor = editor;
    }

    /**
     * Confirming calls saveImageFile with no name and 0; the share list's save entry passes -1.
     */
    public final void onClick(DialogInterface dialog, int which) {
        editor.saveImageFile((String) null, 0);
    }
}
