/*
 * Scales a view from full size (1.0) toward toX and toY about the given pivot, and fades its alpha
 * linearly from startAlpha to endAlpha over the same time. ScaleAnimation fills in the matrix, and
 * the override then sets alpha on the same Transformation.
 */
package com.ixrerel.animation;

import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public final class AlphaScaleAnimation extends ScaleAnimation {
	private float startAlpha;
	private float endAlpha;

	public AlphaScaleAnimation(float startAlpha,float endAlpha,
			float toX, float toY,float pivotX, float pivotY) {
		super(1.0f, toX, 1.0f, toY, pivotX, pivotY);
		this.startAlpha = startAlpha;
		this.endAlpha = endAlpha;
	}

	
    @Override
	protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        
        // The ramp is linear in interpolated time: fading from 1 to 0 gives 0.75 at time 0.25.
        final float alpha = startAlpha + (interpolatedTime * (endAlpha - startAlpha));
        transformation.setAlpha(alpha);
    }
    

    @Override
	public final void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }
    
}
