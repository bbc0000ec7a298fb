/*
 * Reacts to hue slider changes in ColorPicker. It writes the degree label, applies the hue, and
 * then redraws the brightness and saturation gradients.
 */
package com.ixrerel.picsayfree;

import com.ixrerel.DisplayUtil;

final class HueSliderListener implements ColorListener {

    final ColorPicker owner;

    HueSliderListener(ColorPicker owner) {
        this.owner = owner;
    }

    /**
     * Dismissal needs no work, because every change was already applied as the slider moved.
     */
    @Override
    public final void onDismiss() {
    }

    @Override
    public final void onValueChanged(float value) {
        // The label shows degrees.
        owner.hueSlider.valueLabel = String.valueOf(DisplayUtil.round(value)) + '\u00B0';
        owner.setHue(value);
        // Both gradient refreshes come after setHue, so they are computed from the new hue.
        owner.updateBrightnessGradient();
        owner.updateSaturationGradient();
    }
}
