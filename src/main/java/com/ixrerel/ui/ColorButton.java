/*
 * Extends BarButton to show a colour swatch on its primary drawable. onSizeChanged centers a
 * rectangle the size of an overlay bitmap inside the drawable's bounds, and drawContent fills it
 * with the colour, adds a shadow and multiplies the overlay on top. The swatch is skipped while an
 * alternate drawable is shown. The colour survives instance-state saves through SavedState.
 */
package com.ixrerel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.ixrerel.picsayfree.R;

public class ColorButton extends BarButton {
	Rect clipBounds;

	public int color;

	Bitmap shadowBitmap;
	Paint shadowPaint = new Paint();

	Paint overlayPaint = new Paint();
	Bitmap overlayBitmap;

	public ColorButton(Context context) {
		this(context, null);
	}

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		shadowBitmap = BitmapFactory.decodeResource(res, R.drawable.colorbutton_shadow);
		overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		overlayBitmap = BitmapFactory.decodeResource(res, R.drawable.colorbutton_overlay);
	}

	public final void setColor(int c) {
		color = c;
		invalidate();
	}

	protected final void drawContent(Canvas canvas) {
		super.drawContent(canvas);
		if ((drawables == null) || (drawable == drawables[0])) {
			canvas.clipRect(clipBounds);
			// The fill is always opaque; the colour's own alpha only sets the shadow's strength.
			canvas.drawColor(0xFF000000 | color);
			// Gives 255 minus the colour's alpha: an opaque colour gets no shadow, while alpha
			// 0x40 gets 191.
			int alpha = 0xFF & (0xFFFFFFFF ^ color) >> 24;
			if (alpha > 0) {
				shadowPaint.setAlpha(alpha);
				canvas.drawBitmap(shadowBitmap, clipBounds.left, clipBounds.top, shadowPaint);
			}
			canvas.drawBitmap(overlayBitmap, clipBounds.left, clipBounds.top, overlayPaint);
		}
	}

	public void onRestoreInstanceState(Parcelable state) {
		// Any other state type is handed to the parent unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());

		setColor(savedState.color);
	}

	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.color = color;
		return ss;
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable d = drawable;
		if (d != null) {
			Rect b = d.copyBounds();

			int cw = overlayBitmap.getWidth();
			int ch = overlayBitmap.getHeight();
			// With drawable bounds from 30 to 70 and a 24-wide overlay, the clip runs from 38 to
			// 62.
			b.left += (b.width() - cw) / 2;
			b.top += (b.height() - ch) / 2;
			b.right = (b.left + cw);
			b.bottom = (b.top + ch);
			clipBounds = b;
		}
	}

	public static class SavedState extends View.BaseSavedState {
		/**
		 * Required by Parcelable to rebuild the state from a parcel.
		 */
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
		{
			public Object createFromParcel(Parcel in) {
				return new ColorButton.SavedState(in);
			}

			public Object[] newArray(int size) {
				return new ColorButton.SavedState[size];
			}
		};
		int color;

		/**
		 * Reads the parent's fields and then the colour, in the same order that writeToParcel
		 * writes them.
		 */
		private SavedState(Parcel in) {
			super(in);
			color = in.readInt();
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(color);
		}
	}
}
