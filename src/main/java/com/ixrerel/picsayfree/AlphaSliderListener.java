/*
 * Turns the alpha slider's percentage into the alpha byte on the owning ColorPicker. When a swatch
 * exists, it recolors the swatch with the new alpha and keeps the swatch's RGB.
 */
package com.ixrerel.picsayfree;

import com.ixrerel.DisplayUtil;

final class AlphaSliderListener implements ColorListener {

    final ColorPicker owner;

    AlphaSliderListener(ColorPicker owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final void onValueChanged(float value) {
        owner.alphaSlider.valueLabel = String.valueOf(DisplayUtil.round(value)) + '%';
        // Maps 0 to 100 percent onto 0 to 255 and shifts the result into the top byte, so 100
        // gives 0xFF000000.
        int newAlpha = DisplayUtil.round(2.55f * value) << 24;
        // An alpha of zero is stored as 1, so alphaBits is never 0 after this listener runs.
        if (newAlpha == 0) {
            newAlpha = 0x01000000;
        }

        // The swatch is only recolored when the rounded alpha actually changes.
        if (owner.alphaBits != newAlpha) {
            owner.alphaBits = newAlpha;
            if (owner.swatch != null) {
                // keep the swatch's RGB, only change alpha
                owner.setSwatchColor(newAlpha | (owner.swatch.overlayColor & 0x00FFFFFF));
            }
        }
    }
}
