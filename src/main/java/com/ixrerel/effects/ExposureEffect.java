/*
 * Brightens or darkens the image by multiplying red, green and blue by one shared factor that
 * applyToMatrix derives from the slider value through the ColorMatrixEffect hook.
 */
package com.ixrerel.effects;

import android.graphics.ColorMatrix;

import com.ixrerel.picsayfree.R;

public final class ExposureEffect extends ColorMatrixEffect {
   public ExposureEffect() {
      super(1702391919);
   }

   @Override
   public final int getLabelResId() {
      return R.string.effect_expo;
   }

   @Override
   protected final void applyToMatrix(ColorMatrix matrix, float value) {
      // Scales RGB and leaves alpha as is. Value 50 gives 1.5; value -100 gives 0, which is black.
      float scale = 1.0F + 0.01F * value;
      matrix.setScale(scale, scale, scale, 1.0F);
   }
}
