/*
 * Darkens the image outside a circle by filling a black path made of the bitmap rectangle with a
 * circular hole. The strength, 0 to 100, sets the paint's opacity, and the preview skips the path
 * at 0. It starts at center 0.5, 0.5 with radius 0.4 and strength 75, and commit draws the same
 * path into the image.
 */
package com.ixrerel.effects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.R;

public final class VignetteEffect extends PointerEffect {
	
	Path vignettePath = new Path();


	VignetteEffect() {
		super(0x73706F74,32);
		centerX = 0.5f;
		centerY = 0.5f;
		radius = 0.4f;
		angle = 0;
		value = 75;
	}


	@Override
	public final void draw(final Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(bitmap, 0, 0, overlayPaint);
		if (value != 0) {
			canvas.clipRect(0, 0, width, height);
			canvas.drawPath(vignettePath, paint);
		}
		super.draw(canvas);
	}
	
	@Override
	public final void setBlendMode(boolean blend) {
		Paint paint = this.paint;
		paint.setColor(Color.BLACK);
		// SRC_ATOP paints black only where the image already has pixels, so transparent areas stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		paint.setAntiAlias(true);
        
        super.setBlendMode(blend);
	}


	@Override
	public final int getLabelResId() {
		return R.string.effect_vignette;
	}
	


	@Override
	protected final void applyEffect() {
		final Path vignettePath = this.vignettePath;
		
		// rewind clears the old shape but keeps its storage for reuse.
		vignettePath.rewind();
		vignettePath.addRect(0, 0, width, height, Path.Direction.CCW);
		// The rectangle and the circle run in opposite directions, so under the default winding
		// fill the inside of the circle counts zero and stays unpainted.
		vignettePath.addCircle(centerX, centerY, radius, Path.Direction.CW);
		
		// Value 75 gives alpha 191.
		paint.setAlpha( (int)(2.55f*value) );
        
        super.applyEffect();
	}

	
	@Override
	public final float getMinValue() {
		return 0;
	}
	
	@Override
	public final float getMaxValue() {
		return 100;
	}
	
	
	@Override
	public final String getLabel() {
		final int strength = DisplayUtil.round( value );
		if (strength!=0)
			return String.valueOf(strength);
		return "";
	}
	
	@Override
	public final void commit() {
		beginDraw(false, true, true)
			.drawPath(vignettePath, paint);
		recycle();
	}


}
