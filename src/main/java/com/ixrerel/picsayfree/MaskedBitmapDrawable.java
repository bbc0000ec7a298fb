/*
 * Draws a solid fill, then the bitmap, then optionally multiplies a mask bitmap over both. The
 * overlay color's RGB becomes the fill, and its alpha sets how much of the bitmap is hidden: alpha
 * 0xFF hides the bitmap completely and alpha 0 shows it at full opacity.
 */
package com.ixrerel.picsayfree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.ixrerel.DeviceCompat;

public final class MaskedBitmapDrawable extends BitmapDrawable {
    
	/**
	 * Its alpha is inverted when drawing; an overlay alpha of 0x40 draws the bitmap at alpha 0xBF.
	 */
	public int overlayColor;
	
    /**
     * Kept equal to the bounds by onBoundsChange, so the fill and the mask cover exactly the
     * drawable's area.
     */
    Rect clipRect;
    Bitmap maskBitmap;
    Paint maskPaint;

    public MaskedBitmapDrawable(Resources resources, Bitmap bitmap, Bitmap mask) {
        super(bitmap);

        clipRect = new Rect();
        DeviceCompat.IMPL.applyDensity(resources, this);
        maskBitmap = mask;
        if (mask != null) {
            maskPaint = new Paint();
            // MULTIPLY darkens everything beneath wherever the mask is dark; without a mask, no
            // paint is created and the mask step in draw is skipped.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        }
    }

    @Override
    public final void draw(Canvas canvas) {
    	// Saving and restoring the clip keeps the fill inside the bounds and leaves later drawing
    	// on this canvas unclipped.
    	canvas.save(Canvas.CLIP_SAVE_FLAG);
    	canvas.clipRect(clipRect);
        // ORing in 0xFF000000 makes the fill opaque whatever the overlay alpha is.
        canvas.drawColor(0xFF000000 | overlayColor);
        canvas.restore();
        
        // inverted alpha of the overlay color
        int alpha = (0xFF & ((0xFFFFFFFF ^ overlayColor) >> 24));
        // At alpha 0 the bitmap is not drawn at all; setAlpha leaves its value on the drawable's
        // paint for later draws.
        if (alpha > 0) {
        	setAlpha(alpha);
            super.draw(canvas);
        }
        
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, null, clipRect, maskPaint);
        }
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        clipRect.set(bounds);
    }
}
