/*
 * Confirms the ColorPicker's choice to its listener on click; a selected swatch takes priority
 * over the alpha value.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class ColorPickerOkClickListener implements View.OnClickListener {

    final ColorPicker owner;

    ColorPickerOkClickListener(ColorPicker owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // With a swatch selected, this sends command -1 with its colour. Otherwise it sends
        // command 2 with the current alpha bits.
        if (owner.swatch != null) {
            owner.listener.onCommand(-1, owner.swatch.overlayColor);
            // Returns so that the alpha command isn't sent as well.
            return;
        }
        owner.listener.onCommand(2, owner.alphaBits);
    }
}
