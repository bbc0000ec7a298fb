/*
 * Screens a diagonal rainbow gradient over the image, with a 0 to 100 value setting its opacity.
 * setBlendMode has to run before draw, since it records the bitmap size and installs the shader.
 * commit paints the same gradient into the image itself.
 */
package com.ixrerel.effects;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.R;

public final class SpectrumEffect extends BaseEffect {
	/**
	 * With null positions, LinearGradient spaces these six colors evenly from red round to
	 * magenta.
	 */
	public static final int[] GRADIENT_COLORS = {
    		0xFFFF0000, 0xFFFFFF00, 0xFF00FF00,
    		0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF
    };

	int visibleAlpha;

	Paint fallbackPaint = new Paint();

    int width;
    int height;

	public SpectrumEffect() {
		super(0x726E6277,32);
	}
	
	
	@Override
	public final void draw(final Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(bitmap, 0, 0, overlayPaint);
		if (visibleAlpha>0) {
			// drawPaint fills the whole clip, so clipping to the bitmap size keeps the gradient on
			// the image.
			canvas.clipRect(0,0, width,height);
			canvas.drawPaint(paint);
		}
		
		canvas.restore();
	}
	
	
	@Override
	public final void setBlendMode(boolean blend) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		
		final Paint paint = this.paint;
		final Shader shader = new LinearGradient(0, 0, width, height, GRADIENT_COLORS, null, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// SCREEN only lightens, so dark areas take on the gradient color most strongly and bright
		// areas change little.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        
        applyEffect();
	}
	
	
	@Override
	public final int getLabelResId() {
		return R.string.effect_color_spectrum;
	}
	
	@Override
	public final void applyEffect() {
		// Value 40 gives about 102. A negative result is never applied to paint, but it still
		// hides the gradient in draw.
		final int alpha = DisplayUtil.round(2.55f*value);
		if (alpha>=0)
			paint.setAlpha(alpha);
		visibleAlpha = alpha;
	}
	
	
	@Override
	public final float getMaxValue() {
		return 100;
	}
	
	@Override
	public final float getMinValue() {
		return 0;
	}
	
	@Override
	public final String getLabel() {
		if (value>0)
			return DisplayUtil.round(value)+"%";
		return "";
	}
	
	
	@Override
	public final void commit() {
		beginDraw(true, true, true)
			.drawPaint(paint);
		recycle();
	}

}
