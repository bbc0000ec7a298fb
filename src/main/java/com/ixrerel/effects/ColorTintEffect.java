/*
 * Moves red and blue together and green the other way, built on the same two curves as the
 * red-and-blue shift it extends. For positive level, red and blue take a halfway blend of the
 * darkening curve with the original value, and green takes the full lift; the alt tables used for
 * negative level swap those roles. The buffer handling, draw and reset are inherited, while the
 * tables, pixel mix, preview filling and commit are its own.
 */
package com.ixrerel.effects;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ixrerel.picsayfree.FrameManager;
import com.ixrerel.picsayfree.R;

public final class ColorTintEffect extends ColorBlendEffect {

	final int[] altPosTable = new int[256];
	final int[] altNegTable = new int[256];

	public ColorTintEffect() {
		// The parent constructor used here skips buildTables, so this call runs after the alt
		// arrays exist. If a parent constructor made the call, this override would find them still
		// null.
		buildTables();
	}
	
	
	
	@Override
	protected final void buildTables() {
		final int[] altPosTable = this.altPosTable;
		final int[] altNegTable = this.altNegTable;

		final int[] posTable = this.posTable;
		final int[] negTable = this.negTable;

		for (int i=0; i<256; i++) {
			final float p = i / 255f;
			final float p2 = p * p;
			
			float s = 0.6f * p * (1 - p2);
			float pt = (1f - (1-p)*(1-p) - s*0.25f);
			float nt = (p2 + s*0.25f);
			
			altPosTable[i] = (int) (255f * (0.5f*pt + 0.5f*p));
			altNegTable[i] = (int) (255f * (nt));

			// At i 128, posTable gives 103 and negTable 177, while altPosTable gives 152 and
			// altNegTable 78.
			posTable[i] = (int) (255f * (0.5f*nt + 0.5f*p));
			negTable[i] = (int) (255f * (pt));
		}
	}
	
	@Override
	final void blend(final Bitmap source, final Bitmap target, int[] posTable, int[] negTable, final int level) {
		final int width = source.getWidth();
		final int height = source.getHeight();
		
		final int[] pixels = new int[STEP*STEP];
		// Copies are scaled, so the tables the previews and later commits read stay as built.
		posTable = posTable.clone();
		negTable = negTable.clone();
		// green uses an 8-bit weight, red and blue a 16-bit one
		final int la = (level<<8)/255;
		// la and l0 sum to 256, and l1 and l2 sum to 65536. Level 255 makes la 256 and l1 65536,
		// which yields pure table values.
		final int l0 = 256-la;
		final int l1 = (level<<16)/255;
		final int l2 = 65536-l1;
		
		for (int i=0; i<(1<<8); i++) {
			posTable[i] *= l1;
			negTable[i] *= la;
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
					final int g = (p>>8) & 0xFF;
					final int b = p & 0xFF;
					p &=0xFF000000;
					p |= (l2*r+posTable[r]) & 0xFF0000;
					// The 8-bit mix is at most 255*256, so masking with 0xFF00 takes its integer
					// part straight into the green byte without spilling into red.
					p |= (l0*g+negTable[g]) & 0xFF00;
					// Red and blue both read the posTable argument, so within one blend they move
					// the same way.
					p |= (l2*b+posTable[b]) >> 16;
					pixels[i] = p;
				}
				target.setPixels(pixels, 0, dX, x, y, dX, dY);
			}
		}
	}
	

	@Override
	public final void setBlendMode(boolean blend) {
		final int[] altPosTable = this.altPosTable;
		final int[] altNegTable = this.altNegTable;

		final int[] posTable = this.posTable;
		final int[] negTable = this.negTable;
		
		posIndex = FrameManager.obtainBuffer( true );
		negIndex = FrameManager.obtainBuffer( false );
		
		// As in the parent, the first buffer is read and rewritten in place block by block. It
		// gets the positive tables, and the second buffer gets the alt ones.
		final Bitmap source = FrameManager.bitmaps[posIndex];
		final Rect sourceRect = FrameManager.rects[posIndex];
		
		final Bitmap destPos = FrameManager.bitmaps[posIndex];
		final Rect posRect = FrameManager.rects[posIndex];
		
		final Bitmap destNeg = FrameManager.bitmaps[negIndex];
		final Rect negRect = FrameManager.rects[negIndex];
		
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
					final int g = (p>>8) & 0xFF;
					final int b = p & 0xFF;
					p &=0xFF000000;
					pixelsPos[i] = p | (posTable[r]<<16) | (negTable[g]<<8) | posTable[b];
					pixelsNeg[i] = p | (altPosTable[r]<<16) | (altNegTable[g]<<8) | altPosTable[b];
				}
				destPos.setPixels(pixelsPos, 0, dX, posRect.left+x, posRect.top+y, dX, dY);
				destNeg.setPixels(pixelsNeg, 0, dX, negRect.left+x, negRect.top+y, dX, dY);
			}
		}

        applyEffect();
	}
	


	@Override
	public final int getLabelResId() {
		return R.string.effect_colored_glow;
	}
	
	
	@Override
	public final void commit() {
		beginDraw(true, false, false);
		// The table choice matches draw: positive level uses the tables behind the first buffer,
		// and negative level uses the alt tables behind the second.
		if (level>0)
			blend(bitmap, cachedBitmap, posTable, negTable, level);
		else
			blend(bitmap, cachedBitmap, altPosTable, altNegTable, -level);
		recycle();
	}


}
