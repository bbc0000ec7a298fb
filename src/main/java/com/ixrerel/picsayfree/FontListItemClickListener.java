/*
 * Handles clicks on the font list and on the header list, which shares this listener. A header row
 * (id -1) hands control back to the Editor's tool switch, and any other row passes its item id,
 * narrowed to int, to the panel's select listener.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class FontListItemClickListener implements OnItemClickListener {
    final FontPickerPanel owner;

    FontListItemClickListener(FontPickerPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        final FontPickerPanel owner = this.owner;
        // hide sets panel to null, so clicks that arrive after the panel has been removed are
        // ignored.
        if (owner.panel != null) {
            if (id == -1) {
                // The header was clicked; let the Editor switch away from the panel.
                final Editor editor = ((Editor)owner.container.getContext());

                editor.animateToolSwitch(owner.panel, true);
            } else if (owner.listener != null) {
                owner.listener.onSelect(owner, (int)id);
            }
        }
    }
}
