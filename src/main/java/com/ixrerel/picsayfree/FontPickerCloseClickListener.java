/*
 * Starts the Editor's switch animation away from the font panel on close, reaching the Editor
 * through the panel container's context.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Handles clicks on the panel's close button while the panel is visible.
 */
final class FontPickerCloseClickListener implements OnClickListener {
    final FontPickerPanel owner;

    FontPickerCloseClickListener(FontPickerPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The container's context must be the Editor for the cast below to succeed.
        final FontPickerPanel owner = this.owner;
        // Ignores clicks once the panel is hidden or removed, so no switch is started twice.
        if (owner.panel != null && owner.panel.getVisibility() == View.VISIBLE) {
            ((Editor)owner.container.getContext()).animateToolSwitch(owner.panel, false);
        }
    }
}
