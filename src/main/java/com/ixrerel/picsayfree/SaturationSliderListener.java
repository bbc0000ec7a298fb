/*
 * Applies the saturation slider by blending the picker's base color toward white. It stores the
 * result as rgbColor for the brightness gradient and recolors the swatch with the current
 * brightness factor and alpha.
 */
package com.ixrerel.picsayfree;

import com.ixrerel.DisplayUtil;

final class SaturationSliderListener implements ColorListener {

    final ColorPicker owner;

    SaturationSliderListener(ColorPicker owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final void onValueChanged(float value) {
        owner.saturationSlider.valueLabel = String.valueOf(DisplayUtil.round(value)) + '%';
        // Maps 0 to 100 percent onto 0 to 255.
        int s = DisplayUtil.round(2.55f * value);
        // Each channel moves linearly from 255 at s = 0 to the base channel at s = 255; a base of
        // 0 at s = 128 gives 255 - 128 + 0 = 127.
        int r = (255 - s + s * owner.red / 255);
        int b = (255 - s + s * owner.blue / 255);
        int g = (255 - s + s * owner.green / 255);
        owner.rgbColor = (r << 16) | (g << 8) | b;
        owner.updateBrightnessGradient();
        owner.saturationLevel = s;
        int l = owner.valueScale;
        // valueScale is the 0 to 256 brightness factor set by the brightness slider, applied here
        // as channel * l / 256 per byte.
        owner.setSwatchColor((r * l & 0xFF00) << 8 | (g * l & 0xFF00) | l * b >> 8 | owner.alphaBits);
    }
}
