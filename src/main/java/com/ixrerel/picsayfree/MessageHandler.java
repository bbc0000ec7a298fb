/*
 * Handles messages for a text editor dialog: code 1 or a null message copies the trimmed text into
 * the model and redraws the picture view, while code 2 shows a long failure toast. Other codes are
 * ignored.
 */
package com.ixrerel.picsayfree;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class MessageHandler extends Handler
{
    final TextEditor dialog;
    
    MessageHandler (TextEditor dialog)
    {
        this.dialog = dialog;
    }
    
    @Override
    public final void handleMessage (Message msg)
    {
        if (msg == null || msg.what == 1)
        {
            dialog.model.updateText (dialog.textField.getText ().toString ().trim (), -1, null);
            dialog.picView.invalidate ();
        } else
        if (msg.what == 2)
        { // Error 
            Toast.makeText (dialog.context, dialog.context.getString (R.string.photo_import_failed), Toast.LENGTH_LONG).show ();
        }
    }
}
