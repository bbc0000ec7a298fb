/*
 * Finishes the given TextLocation whenever the dialog this listener is attached to is dismissed.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;

final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    final TextLocation location;

    FinishOnDismissListener(TextLocation location) {
        this.location = location;
    }

    public final void onDismiss(DialogInterface dialog) {
        location.finish();
    }
}
