/*
 * Item click listener that holds one editor, one AppListAdapter and a send and an attach intent,
 * all fixed at construction. On each click it passes the same four values to setupExtensionList
 * and never reads the clicked position, view or id.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * A tap at any position rebuilds the extension list in target from the two stored intents.
 */
final class ShowExtensionsClickListener implements AdapterView.OnItemClickListener {
    final Editor editor;
    final AppListAdapter target;
    final Intent sendIntent;
    final Intent attachIntent;

    ShowExtensionsClickListener(Editor editor, AppListAdapter target, Intent sendIntent, Intent attachIntent) {
        this.editor = editor;
        this.target = target;
        this.sendIntent = sendIntent;
        this.attachIntent = attachIntent;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editor.setupExtensionList(target, sendIntent, attachIntent);
    }
}
