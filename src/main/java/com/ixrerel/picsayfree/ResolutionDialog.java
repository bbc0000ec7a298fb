/*
 * Chooses the size at which an image is loaded and sets the decode sample size in its
 * BitmapFactory options. On a large screen with at least 40 MiB of maximum heap, it fits the image
 * to the display and reports the result straight to the callback. Otherwise it builds three
 * width/height candidates, applies a saved limit and keeps the draw bitmap within 10 MiB. It then
 * reports the third candidate or shows a dialog listing all three. A row click reports the chosen
 * pair once; closing the dialog without a choice reports zero size with null source and argument.
 */
package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.ixrerel.DeviceCompat;

public final class ResolutionDialog implements OnClickListener, OnDismissListener {
	
	public ResolutionDialog(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the shown dialog, or null when the size was reported directly; outWidth and
	 * outHeight in the options must already hold the image's dimensions.
	 */
	public final AlertDialog chooseResolution(ImageInfo source, boolean showNonDefault, ResolutionCallback callback, Object callbackArg) {
		BitmapFactory.Options options = source.options;
		
		int oWidth = options.outWidth;
		int oHeight = options.outHeight;

		if (DeviceCompat.isLargeScreen() && Runtime.getRuntime().maxMemory() >= (40 << 20)) {
			DisplayMetrics screen = context.getResources().getDisplayMetrics();
			int sLong = screen.widthPixels;
			int sShort = screen.heightPixels;
			// Orders the screen sides so that sLong is the longer one, whatever the current
			// rotation.
			if (sLong < sShort) {
				int t = sShort;
				sShort = screen.widthPixels;
				sLong = t;
			}
			
			int displayWidth, displayHeight;
			// The image's longer side is matched to the screen's longer side, and the smaller
			// scale wins. A 4000x3000 image on a 1280x800 screen gives s1 0.32 and s2 about 0.267,
			// so the result is 1067x800.
			if (oWidth > oHeight) {
				float s1 = (float)sLong / (float)oWidth;
				float s2 = (float)sShort / (float)oHeight;
				if (s1 <= s2) {
					displayWidth = sLong;
					displayHeight = Math.round(s1 * (float)oHeight);
				} else {
					displayWidth = Math.round(s2 * (float)oWidth);
					displayHeight = sShort;
				}
			} else {
				float s1 = (float)sShort / (float)oWidth;
				float s2 = (float)sLong / (float)oHeight;
				if (s1 <= s2) {
					displayWidth = sShort;
					displayHeight = Math.round(s1 * (float)oHeight);
				} else {
					displayWidth = Math.round(s2 * (float)oWidth);
					displayHeight = sLong;
				}
			}
			
			float s;
			// The image is never scaled up: a display size larger than the image falls back to the
			// original size at scale 1.
			if (displayWidth > oWidth || displayHeight > oHeight) {
				displayWidth = oWidth;
				displayHeight = oHeight;
				s = 1.0f;
			} else {
				s = (float)displayWidth / (float)oWidth;
			}
			
			// Picks the largest power of two up to 16 whose reciprocal is at least s; a scale of
			// about 0.267 gives 2.
			if (s <= 1.0f / 16.0f) {
				options.inSampleSize = 16;
			} else if (s <= 1.0f / 8.0f) {
				options.inSampleSize = 8;
			} else if (s <= 1.0f / 4.0f) {
				options.inSampleSize = 4;
			} else if (s <= 1.0f / 2.0f) {
				options.inSampleSize = 2;
			} else {
				options.inSampleSize = 1;
			}
			
			callback.onSizeChosen(displayWidth, displayHeight, source, callbackArg);
		} else {
			// Non-portrait sizes are swapped so that oHeight is the longer side. Portrait then
			// sends each long side to index 0 or 1 of its pair, so every pair is stored as the
			// image's real width followed by its height.
			int portrait = oHeight > oWidth ? 1 : 0;
			if (portrait <= 0) {
				int t = oWidth;
				oWidth = oHeight;
				oHeight = t;
			}
			
			// Holds three width/height pairs: a fit to 480x320, a fit to 640x480 and, at indices 4
			// and 5, the default that is reported when no dialog is shown.
			int[] sizes = new int[6];
			// Take a 2048x1536 landscape image, so oHeight is 2048 and oWidth is 1536. Then s is
			// 320/1536, about 0.208, which gives 427x320.
			float s1 = 480.0f / (float)oHeight;
			float s2 = 320.0f / (float)oWidth;
			
			int nSizes = 0;
			float s = s1 < s2 ? s1 : s2;
			// A candidate is added only when the image exceeds its box, and each later candidate
			// only when the one before it also reduced the image.
			if (s < 1.0f) {
				int selectedWidth;
				int selectedHeight;
				
				selectedHeight = Math.round(s * (float)oHeight);
				if (selectedHeight <= 0) selectedHeight = 1;
				selectedWidth = Math.round(s * (float)oWidth);
				if (selectedWidth <= 0) selectedWidth = 1;
						
				sizes[0 + portrait] = selectedHeight;
				sizes[1 - portrait] = selectedWidth;
				
				++nSizes;
				
				s1 = 640.0f / (float)oHeight;
				s2 = 480.0f / (float)oWidth;

				s = s1 < s2 ? s1 : s2;
				if (s < 1.0f) {
					selectedHeight = Math.round(s * (float)oHeight);
					if (selectedHeight <= 0) selectedHeight = 1;
					selectedWidth = Math.round(s * (float)oWidth);
					if (selectedWidth <= 0) selectedWidth = 1;
					
					sizes[2 + portrait] = selectedHeight;
					sizes[3 - portrait] = selectedWidth;
					
					++nSizes;

					// The third candidate scales the area down to 786432 pixels using the square
					// root of the area ratio. 2048x1536 has 3145728 pixels, so s is 0.5 and the
					// pair is 1024x768.
					if (oHeight * oWidth > (786432)) {
						s = FloatMath.sqrt((float)((786432)) / (float)(oHeight * oWidth));
						selectedHeight = Math.round(s * (float)oHeight);
						if (selectedHeight <= 0) selectedHeight = 1;
						selectedWidth = Math.round(s * (float)oWidth);
						if (selectedWidth <= 0) selectedWidth = 1;

						sizes[4 + portrait] = selectedHeight;
						sizes[5 - portrait] = selectedWidth;
	
						++nSizes;
					}
				}	
			}
			
			// With fewer than three candidates the default is the original size; with fewer than
			// two, no dialog is offered.
			if (nSizes < 3) {
				sizes[4 + portrait] = oHeight;
				sizes[5 - portrait] = oWidth;
			
				if (nSizes < 2) showNonDefault = false;
			}
	
			// A saved limit applies only when there are at least two candidates. If none is saved
			// (maxWidth is 0 or maxHeight is not positive), the dialog is always shown.
			if (nSizes >= 2) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					
				int maxWidth = prefs.getInt("pref_resolution_maxWidth", 0);
				int maxHeight = prefs.getInt("pref_resolution_maxHeight", 0);
				if (maxWidth != 0 && maxHeight > 0) {
					// A negative maxWidth means maxHeight is a pixel-count cap, as stored for the
					// third row of RESOLUTION_LIMITS.
					if (maxWidth < 0) {

						// reduce by pixel count
						if (oWidth * oHeight > maxHeight) {
							s = FloatMath.sqrt((float)maxHeight / (float)(oWidth * oHeight));
							int selectedHeight = Math.round(s * (float)oHeight);
							if (selectedHeight <= 0) selectedHeight = 1;
							int selectedWidth = Math.round(s * (float)oWidth);
							if (selectedWidth <= 0) selectedWidth = 1;
							
							sizes[4 + portrait] = selectedHeight;
							sizes[5 - portrait] = selectedWidth;
						}
						
					} else {
						int selectedHeight, selectedWidth;
						// Otherwise the stored pair is a box whose first value bounds the longer
						// side; it replaces the default only when the image exceeds that box.
						s1 = (float)maxWidth / (float)oHeight;
						s2 = (float)maxHeight / (float)oWidth;
						s = s1 < s2 ? s1 : s2;
						if (s < 1.0f) {
							selectedHeight = Math.round(s * (float)oHeight);
							if (selectedHeight <= 0) selectedHeight = 1;
							selectedWidth = Math.round(s * (float)oWidth);
							if (selectedWidth <= 0) selectedWidth = 1;
							
							sizes[4 + portrait] = selectedHeight;
							sizes[5 - portrait] = selectedWidth;
							
						}
						
					}
					
				} else {
					showNonDefault = true;
				}
			}
			
			int drawWidth;
			int drawHeight;
			
			// Sampling follows the default pair's scale along the long side, and (n + k/2) / k
			// rounds to the nearest value. With 1024 of 2048, s is 0.5, so inSampleSize is 2,
			// drawWidth is 768 and drawHeight is 1024.
			s = (float)sizes[4 + portrait] / (float)oHeight;
			
			if (s <= 0.0625f) {
				options.inSampleSize = 16;
				drawWidth = (oWidth + 8) / 16;
				drawHeight = (oHeight + 8) / 16;
			} else if (s <= 0.125f) {
				options.inSampleSize = 8;
				drawWidth = (oWidth + 4) / 8;
				drawHeight = (oHeight + 4) / 8;
			} else if (s <= 0.25f) {
				options.inSampleSize = 4;
				drawWidth = (oWidth + 2) / 4;
				drawHeight = (oHeight + 2) / 4;
			} else if (s <= 0.5f) {
				options.inSampleSize = 2;
				drawWidth = (oWidth + 1) / 2;
				drawHeight = (oHeight + 1) / 2;
			} else {
				options.inSampleSize = 1;
				drawWidth = oWidth;
				drawHeight = oHeight;
			}
			
			// limit the in-memory size of the draw bitmap to 10Mb
			if (4 * drawWidth * drawHeight > (10 << 20)) {
				options.inSampleSize *= 2;
				s = 1.0f / (float)options.inSampleSize;
				int selectedHeight = Math.round(s * (float)oHeight);
				if (selectedHeight <= 0) selectedHeight = 1;
				int selectedWidth = Math.round(s * (float)oWidth);
				if (selectedWidth <= 0) selectedWidth = 1;
				
				sizes[4 + portrait] = selectedHeight;
				sizes[5 - portrait] = selectedWidth;
			}
			
			// ResolutionAdapter reads sizes through this object, and onClick needs callback,
			// source and tag, so all of them are set before the dialog is built.
			if (showNonDefault) {	
				this.callback = callback;
				this.source = source;
				this.tag = callbackArg;
				this.sizes = sizes;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
				View v = LayoutInflater.from(context).inflate(R.layout.resolution_dialog, null);
				
				rememberBox = (CheckBox) v.findViewById(R.id.checkbox);
				rememberBox.setText(R.string.res_save_remember);
				
				if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					rememberBox.setVisibility(View.GONE);
				}
				
				builder.setView(v);
				builder.setTitle(R.string.res_message);
				// Passing this as the adapter's listener makes each row click call onClick with
				// that row's index.
				builder.setAdapter(new ResolutionAdapter(this, context), this);
						
				AlertDialog dialog = builder.create();
				dialog.setOnDismissListener(this);
				dialog.show();
				
				return dialog;
			} else {
				callback.onSizeChosen(sizes[4], sizes[5], source, callbackArg);
			}
		}
		
		return null;
	}

	@Override
	public final void onClick(DialogInterface dialog, int position) {
		if (callback != null) {
			// Clearing callback first means the report happens only once, and onDismiss does not
			// report again when the dialog closes.
			ResolutionCallback saved = callback;
			callback = null;

			int width = sizes[position << 1];
			int height = sizes[(position << 1) + 1];
			
			if (rememberBox != null && rememberBox.isChecked()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				Editor editor = prefs.edit();
				// Saves the limit pair for the chosen row; row 2 stores -1 and 786432, which
				// chooseResolution reads back as a pixel-count cap.
				editor.putInt("pref_resolution_maxWidth", RESOLUTION_LIMITS[position << 1]);
				editor.putInt("pref_resolution_maxHeight", RESOLUTION_LIMITS[(position << 1) + 1]);
				editor.commit();
			}
			
			saved.onSizeChosen(width, height, source, tag);
		}
	}
	
	@Override
	public final void onDismiss(DialogInterface dialog) {
		if (callback != null) {
			callback.onSizeChosen(0, 0, null, null);
		}
	}
	
	private Context context;
	private ImageInfo source;
	public CheckBox rememberBox;
	private Object tag;
	/**
	 * Six ints forming three width/height pairs, read by ResolutionAdapter for the row labels and
	 * by onClick.
	 */
	int[] sizes;
	protected ResolutionCallback callback;
	
	/**
	 * Saved limits for each row, in the same order as the sizes pairs; each first value bounds the
	 * longer side, and -1 marks a pixel-count cap.
	 */
	final static int[] RESOLUTION_LIMITS = {480, 320, 640, 480, -1, 786432};
}
