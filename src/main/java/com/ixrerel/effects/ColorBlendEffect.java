/*
 * Moves red and blue in opposite directions along two tone curves, with a signed level setting
 * both direction and strength. setBlendMode fills two shared FrameManager buffers with the
 * full-strength result for each sign, and draw fades the matching one over the image using paint
 * alpha. commit instead mixes the curves into cachedBitmap pixel by pixel, and both buffers stay
 * held until reset.
 */
package com.ixrerel.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.FrameManager;
import com.ixrerel.picsayfree.R;

public class ColorBlendEffect extends BaseEffect {
	// edge length of the pixel blocks processed at once
	static final int STEP = 32;

	int level;

	final int[] posTable = new int[256];
	final int[] negTable = new int[256];
	
	int posIndex = -1;
	int negIndex = -1;
	

	/**
	 * Does not build the tables, so a subclass using this constructor has to call buildTables
	 * itself.
	 */
	ColorBlendEffect() {
		super(0x74696E74, 0);
	}
	
	public ColorBlendEffect(byte dummy) {
		super(0x74656D70, 0);
		buildTables();
	}
	
	/**
	 * For p = i/255, posTable is 1-(1-p)^2 and negTable is p^2, each shifted by a quarter of s.
	 * Inputs 0 and 255 map to themselves, and 128 gives 177 and 78.
	 */
	protected void buildTables() {
		final int[] posTable = this.posTable;
		final int[] negTable = this.negTable;

		for (int i=0; i<256; i++) {
			final float p = i / 255f;
			final float p2 = p * p;
			
			float s = 0.6f * p * (1 - p2);
			posTable[i] = (int) (255f * (1f - (1-p)*(1-p) - s*0.25f));
			negTable[i] = (int) (255f * (p2 + s*0.25f));
		}
	}
	
	
	void blend(final Bitmap source, final Bitmap target, int[] posTable, int[] negTable, final int level) {
		final int width = source.getWidth();
		final int height = source.getHeight();
		
		final int[] pixels = new int[STEP*STEP];
		// Copies are scaled, so the tables the previews and later commits read stay as built.
		posTable = posTable.clone();
		negTable = negTable.clone();
		// level as a 16.16 fixed-point weight
		final int l0 = (level<<16)/255;
		// l0 and l1 sum to 65536, so each channel becomes a weighted mix of its old value and the
		// table value. Level 255 gives l0 65536 and l1 0, which yields pure table values.
		final int l1 = 65536-l0;
		
		// The copies are scaled by l0, so each pixel mix needs just one multiply-add.
		for (int i=0; i<(1<<8); i++) {
			posTable[i] *= l0;
			negTable[i] *= l0;
		}
		
		for (int y=0; y<height; y+=STEP) {
			int dY = y+STEP;
			if (dY>height) dY = height;
			dY -= y;
			for (int x=0; x<width; x+=STEP) {
				int dX = x+STEP;
				if (dX>width) dX = width;
				dX -= x;
				source.getPixels(pixels, 0, dX, x, y, dX, dY);
				final int c = dX * dY;
				for (int i=0; i<c; i++) {
					int p = pixels[i];
					final int r = (p>>16) & 0xFF;
					final int b = p & 0xFF;
					p &=0xFF00FF00;
					// The mixed sum is at most 255*65536, so the mask keeps only its integer part,
					// already sitting in the red byte. At level 128 (l0 32896), red 128 with table
					// value 177 becomes 152.
					p |= (l1*r+posTable[r]) & 0xFF0000;
					// Shifting by 16 drops the fraction and lands the result in the blue byte;
					// alpha and green pass through from the mask above.
					p |= (l1*b+negTable[b]) >> 16;
					pixels[i] = p;
				}
				target.setPixels(pixels, 0, dX, x, y, dX, dY);
			}
		}
	}
	

	@Override
	public final void draw(final Canvas canvas) {
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(bitmap, 0, 0, overlayPaint);
		canvas.scale(offsetX, offsetY);
		// At level 0 only the image is drawn; otherwise the buffer for the level's sign is faded
		// over it at paint alpha.
		if (level>0) {
			canvas.drawBitmap(FrameManager.bitmaps[posIndex], FrameManager.rects[posIndex], srcRect, paint);
		} else if (level<0) {
			canvas.drawBitmap(FrameManager.bitmaps[negIndex], FrameManager.rects[negIndex], srcRect, paint);
		}
		canvas.restore();
	}
	
	
	@Override
	public void setBlendMode(boolean blend) {
		posIndex = FrameManager.obtainBuffer( true );
		negIndex = FrameManager.obtainBuffer( false );
		
		// The first buffer is both read and overwritten. Each block is read before either buffer
		// is written, so it is converted in place.
		final Bitmap source = FrameManager.bitmaps[posIndex];
		final Rect sourceRect = FrameManager.rects[posIndex];
		
		final Bitmap destPos = FrameManager.bitmaps[posIndex];
		final Rect posRect = FrameManager.rects[posIndex];
		
		final Bitmap destNeg = FrameManager.bitmaps[negIndex];
		final Rect negRect = FrameManager.rects[negIndex];
		
		final int[] posTable = this.posTable;
		final int[] negTable = this.negTable;
		
		final int width = sourceRect.width();
		final int height = sourceRect.height();
		
		final int[] pixelsPos = new int[STEP*STEP];
		final int[] pixelsNeg = new int[STEP*STEP];
		

		for (int y=0; y<height; y+=STEP) {
			int dY = y+STEP;
			if (dY>height) dY = height;
			dY -= y;
			for (int x=0; x<width; x+=STEP) {
				int dX = x+STEP;
				if (dX>width) dX = width;
				dX -= x;
				source.getPixels(pixelsPos, 0, dX, sourceRect.left+x, sourceRect.top+y, dX, dY);
				final int c = dX * dY;
				for (int i=0; i<c; i++) {
					int p = pixelsPos[i];
					final int r = (p>>16) & 0xFF;
					final int b = p & 0xFF;
					p &=0xFF00FF00;
					// The unscaled tables hold 0 to 255, so a shift of 16 places red; the two
					// buffers swap which curve red and blue take.
					pixelsPos[i] = p | (posTable[r]<<16) | negTable[b];
					pixelsNeg[i] = p | (negTable[r]<<16) | posTable[b];
				}
				destPos.setPixels(pixelsPos, 0, dX, posRect.left+x, posRect.top+y, dX, dY);
				destNeg.setPixels(pixelsNeg, 0, dX, negRect.left+x, negRect.top+y, dX, dY);
			}
		}

        applyEffect();
	}
	

	@Override
	public int getLabelResId() {
		return R.string.effect_glow;
	}
	

	@Override
	public final void applyEffect() {
		// paint alpha takes the magnitude while level keeps the sign. Value -40 gives level about
		// -102 and paint alpha about 102, so draw picks the second buffer.
		int alpha = DisplayUtil.round(2.55f*value);
		if (alpha>=0)
			paint.setAlpha(alpha);
		else
			paint.setAlpha(-alpha);
		level = alpha;
	}
	
	
	@Override
	public void commit() {
		beginDraw(true, false, false);
		// A negative level swaps the tables, so red takes the darkening curve and blue the lifting
		// one, at weight -level.
		if (level>0)
			blend(bitmap, cachedBitmap, posTable, negTable, level);
		else
			blend(bitmap, cachedBitmap, negTable, posTable, -level);
		recycle();
	}
	
	
	@Override
	public final void reset() {
		// Setting each index to -1 after release keeps a second reset from releasing the same
		// buffer again.
		if (posIndex>=0) {
			FrameManager.releaseBuffer(posIndex);
			posIndex = -1;
		}
		if (negIndex>=0) {
			FrameManager.releaseBuffer(negIndex);
			negIndex = -1;
		}
	}
	

	@Override
	public final void onReset() {
		reset();
	}


}
