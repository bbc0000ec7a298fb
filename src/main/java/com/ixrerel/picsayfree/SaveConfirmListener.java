/*
 * Handles the answer to the save prompt. On the positive button it gets an output file, an
 * ARGB_8888 bitmap of the editor's image size and a quality value, shows a progress message and
 * starts a BitmapSaveTask on the editor. On any other button, or when no output file can be
 * created, it calls Editor.showFreeSpaceToast, sets RESULT_CANCELED and calls confirmExit(false).
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import java.io.File;

final class SaveConfirmListener implements DialogInterface.OnClickListener {
	
    final Editor editor;

    SaveConfirmListener(Editor editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int buttonId) {
        
        // buttonId also serves as a flag: only starting a save task sets it to 0, and any other
        // button stores a string resource id in it.
        if (buttonId != DialogInterface.BUTTON1) {
            buttonId = R.string.save_canceled_toast;
            
        } else {
            FrameManager.prepare(false);
            String mimeType = FrameManager.getMimeType();
            File target = FrameManager.createOutputFile(mimeType);
            // When target is null, buttonId keeps BUTTON1's value of -1, so the canceled path
            // below runs.
            if (target != null) {
                buttonId = 0;
                
                Editor editor = this.editor;
                editor.setDrawContent(false);
                
                Bitmap bitmap = FrameManager.createBitmap(editor.imageWidth, editor.imageHeight, Bitmap.Config.ARGB_8888);

                int quality;
                // True when mimeType is a suffix of "image/png", such as "image/png" itself; PNG
                // gets 0 and every other type gets 90, and the value is passed to the save task.
                if (mimeType != null && "image/png".endsWith(mimeType)) {
                    quality = 0;
                } else {
                    quality = 90;
                }
                
                editor.editorView.showMessageRes(R.string.save_in_progress_toast);

                editor.touchState = 0;
                editor.runAsync(new BitmapSaveTask(this, quality, target, bitmap));
            }
        }

        // a non-zero value means nothing is being saved
        if (buttonId != 0) {
            Editor.showFreeSpaceToast(editor.getApplicationContext(), true);
            editor.setResult(Editor.RESULT_CANCELED);
            editor.confirmExit(false);
        }
    }
}
