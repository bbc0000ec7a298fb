/*
 * Applies the brightness slider by storing a 0 to 256 factor on the ColorPicker. It scales the
 * base red/green/blue into argbColor for the saturation gradient and recolors the swatch from the
 * saturated rgbColor with the same factor and the current alpha.
 */
package com.ixrerel.picsayfree;

import com.ixrerel.DisplayUtil;

final class BrightnessSliderListener implements ColorListener {

    final ColorPicker owner;

    BrightnessSliderListener(ColorPicker owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss() {
    }

    @Override
    public final void onValueChanged(float value) {
        owner.brightnessSlider.valueLabel = String.valueOf(DisplayUtil.round(value)) + '%';
        // At 100% the factor is 256, which the >> 8 below divides back out, so each channel is
        // left unchanged.
        int pivot = DisplayUtil.round(2.56f * value);
        int r = (owner.rgbColor >> 16) & 0xFF;
        int g = (owner.rgbColor >> 8) & 0xFF;
        int b = owner.rgbColor & 0xFF;
        owner.valueScale = pivot;
        // Each channel becomes channel * pivot / 256 in its own byte; for example, red 255 at
        // pivot 128 gives 32640 & 0xFF00 = 0x7F00, which is then shifted to 0x7F0000.
        owner.argbColor = (pivot * owner.red & 0xFF00) << 8 | (pivot * owner.green & 0xFF00) | pivot * owner.blue >> 8;
        owner.updateSaturationGradient();
        // Uses rgbColor, the saturation slider's output, so brightness is applied on top of
        // saturation.
        owner.setSwatchColor((r * pivot & 0xFF00) << 8 | (g * pivot & 0xFF00) | pivot * b >> 8 | owner.alphaBits);
    }
}
