/*
 * Paints with a low-resolution copy of the image. setBlendMode shrinks the bitmap into
 * scaledBitmap, installs it as a clamped shader on the brush paint and sets patternScale. The
 * inherited BrushTool then stores strokes in the small copy's coordinates and scales them back up
 * when drawing, and reset frees the copy.
 */
package com.ixrerel.effects;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader.TileMode;
import android.util.FloatMath;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.R;

public final class BlurBrushTool extends BrushTool {

	BlurBrushTool() {
		super(1885960300);
		flags &= ~8;
	}

	@Override
	public final void setBlendMode(boolean overlay) {
		super.setBlendMode(overlay);

		Bitmap bm = bitmap;
		int dw = bm.getWidth();
		int dh = bm.getHeight();

		// The longer side is mapped to 427/scale pixels: an 854x480 bitmap without overlay gives
		// factor 16*2=32, so the copy is ceil(26.69)=27 by 15.
		float scale = (overlay) ? 64 : 16;
		float factor;
		
		if (dw > dh) {
			factor = scale * (dw / 427f);
		} else {
			factor = scale * (dh / 427f);
		}
		int width = (int)FloatMath.ceil(dw / factor);
		int height = (int)FloatMath.ceil(dh / factor);
		
		Rect dstRect = new Rect(0, 0, width, height);

		scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Config.ARGB_8888);
		Canvas blurCanvas = new Canvas(scaledBitmap);
		blurCanvas.drawBitmap(bm, null, dstRect, null);

		// brushPaint is changed in place, so stored paths sharing it get the new shader too.
		brushPaint.setShader(new BitmapShader(scaledBitmap, TileMode.CLAMP, TileMode.CLAMP));
		patternScale = factor;
		patternScaled = true;
	}
	
	Bitmap scaledBitmap;

	@Override
	public final void loadSettings(SharedPreferences prefs) {
		super.loadSettings(prefs);
		// Replaces the loaded brush size with 40 density units.
		this.brushSize = DisplayUtil.getDensity(view.getContext()) * 40;
	}
	
	@Override
	public final int getLabelResId() {
		return R.string.blur_brush_button_title;
	}

	@Override
	public final void reset() {
		if (scaledBitmap != null) {
			scaledBitmap.recycle();
			scaledBitmap = null;
		}
	}

}
