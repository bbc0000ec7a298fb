/*
 * Turns a tap in the options list into a menu selection in group 100. Position 0 maps to item 106,
 * position 1 to item 107, and any other position to 0. The group is stored as the editor's pending
 * menu group before the editor handles a fresh stub item.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;

final class OptionItemClickListener implements AdapterView.OnItemClickListener {
    final PhotoEditorView view;

    OptionItemClickListener(PhotoEditorView view) {
        this.view = view;
    }

    public final void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        int item = 0;
        switch (position) {
            case 0: item = 106; break;
            case 1: item = 107; break;
        }
        StubMenuItem menu = new StubMenuItem(100, item);
        view.editor.pendingMenuGroup = menu.groupId;
        view.editor.onOptionsItemSelected(new StubMenuItem(menu.groupId, menu.itemId));
    }
}
