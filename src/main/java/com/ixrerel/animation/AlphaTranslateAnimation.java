/*
 * Moves a view from its laid-out position by toXDelta and toYDelta pixels while fading its alpha
 * linearly from startAlpha to endAlpha. TranslateAnimation supplies the offset matrix, and the
 * override adds alpha to the same Transformation.
 */
package com.ixrerel.animation;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public final class AlphaTranslateAnimation extends TranslateAnimation {
	private float startAlpha;
	private float endAlpha;

	public AlphaTranslateAnimation(float startAlpha, float endAlpha,
			float toXDelta, float toYDelta) {
		super(0, toXDelta, 0, toYDelta);
		this.startAlpha = startAlpha;
		this.endAlpha = endAlpha;
	}

    @Override
	protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        
        // Fading from 0.2 to 1 gives 0.6 at time 0.5.
        final float alpha = startAlpha + (interpolatedTime * (endAlpha - startAlpha));
        transformation.setAlpha(alpha);
    }
    

    @Override
	public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
    
}
