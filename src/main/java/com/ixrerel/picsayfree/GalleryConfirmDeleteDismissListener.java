/*
 * Handles the dismissal of the delete-confirmation dialog in SessionGallery. It forgets the file
 * that was waiting to be deleted and saves the checkbox choice under pref_confirmdelete in the
 * default shared preferences.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

final class GalleryConfirmDeleteDismissListener implements DialogInterface.OnDismissListener {
    final CheckBox checkBox;
    final SessionGallery gallery;

    GalleryConfirmDeleteDismissListener(SessionGallery gallery, CheckBox checkBox) {
        this.gallery = gallery;
        this.checkBox = checkBox;
    }

    public final void onDismiss(DialogInterface dialog) {
        // Every dismissal clears the pending file, whichever button closed the dialog.
        gallery.pendingDeleteFile = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gallery.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // The preference stores the opposite of the checkbox, so a ticked box turns delete
        // confirmation off for later deletes.
        boolean confirm = !checkBox.isChecked();
        editor.putBoolean("pref_confirmdelete", confirm);
        // commit writes synchronously and returns only once the value has been saved, so the new
        // setting is stored before this method returns.
        editor.commit();
    }
}
