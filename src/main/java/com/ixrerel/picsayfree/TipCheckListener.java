/*
 * Mirrors a checkbox into the bit with value 8 of the pref_tip integer preference, keeping the
 * other bits and writing only when the value changes. For example, a stored 5 becomes 13 when
 * checked and stays 5 when unchecked.
 */
package com.ixrerel.picsayfree;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class TipCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Editor editor;

    TipCheckListener(Editor editor) {
        this.editor = editor;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final SharedPreferences prefs = editor.prefs;
        int oldTips = prefs.getInt("pref_tip", 0);
        int newTips = oldTips & ~8;
        if (isChecked) newTips |= 8;
        if (oldTips != newTips) {
            SharedPreferences.Editor pe = prefs.edit();
            pe.putInt("pref_tip", newTips);
            pe.commit();
        }
    }
}
