/*
 * Builds the resize dialog and turns the entered width and height into a new image size for a
 * SizeCallback. The constructor picks the limits: on a large screen with at least 40 MiB of heap,
 * sides are bounded by the screen's long and short sides; otherwise each side is bounded by 4096
 * and, on confirm, the total by 786432 pixels. createDialog must run first. It fills both fields,
 * attaches one DimensionTextWatcher per field and registers this object as focus and OK listener;
 * the watchers and onFocusChange keep the fields in proportion, coordinated through the shared
 * updating flag. onClick reads both fields, fits them and hands the result to the callback once.
 */
package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixrerel.DeviceCompat;
import com.ixrerel.ui.ColorButton;

public final class ResizeDialogBuilder implements DialogInterface.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Bit flags: 2 keeps the aspect ratio and 1 enables the lock button; createDialog sets the
	 * value to 2.
	 */
	protected int mode;
	final Context context;
	/**
	 * The original width and height, used as the reference for every aspect-ratio calculation.
	 */
	protected int[] dimensions;
	/**
	 * Cleared in onClick, so each createDialog delivers at most one size.
	 */
	protected SizeCallback listener;

	ColorButton lockButton;
	TextView[] sizeFields;

	/**
	 * True while fields are set from code, so the watchers ignore those changes; it starts true
	 * and createDialog clears it only after the initial setText calls.
	 */
	boolean updating;

	/**
	 * Screen sides in pixels with shortSide <= longSide; they are assigned only when highMemory
	 * becomes true.
	 */
	int shortSide;
	int longSide;
	boolean highMemory;

	public ResizeDialogBuilder(Context context) {
                this.dimensions = new int[2];
		this.sizeFields = new TextView[2];
		this.updating = true;

		highMemory = false;
		this.context = context;

		// 41943040 bytes is 40 MiB of maximum heap.
		if (DeviceCompat.isLargeScreen() && Runtime.getRuntime().maxMemory() >= 41943040L) {
			DisplayMetrics d = context.getResources().getDisplayMetrics();
			int width = d.widthPixels;
			int height = d.heightPixels;
			// The sides are swapped so width holds the larger one in either orientation; an
			// 800x1280 portrait display gives longSide 1280 and shortSide 800.
			if (width < height) {
				int temp = width;
				width = height;
				height = temp;
			}
			
			longSide = width;
			shortSide = height;
			highMemory = true;
		}
	}

	public final Dialog createDialog(SizeCallback callback, int initialWidth, int initialHeight) {

		Context context = this.context;
		// Only bit 2 is set, so the fields stay proportional and the lock check below takes its
		// else branch and hides the lock label.
		int scaleMode = 2;
		this.mode = scaleMode;
		this.listener = callback;
		dimensions[0] = initialWidth;
		dimensions[1] = initialHeight;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.resize_dialog, null);

		TextView textField;
		textField = (TextView) content.findViewById(R.id.width);
		sizeFields[0] = textField;
		// This text is set before the watchers are attached and while updating is still true, so
		// it triggers no proportional update.
		textField.setText(String.valueOf(initialWidth));
		textField.setOnFocusChangeListener(this);

		textField = (TextView) content.findViewById(R.id.height);
		sizeFields[1] = textField;
		textField.setText(String.valueOf(initialHeight));
		textField.setOnFocusChangeListener(this);

		if ((scaleMode & 2) != 0) {
		        sizeFields[0].addTextChangedListener(new DimensionTextWatcher(this, 0));
		        sizeFields[1].addTextChangedListener(new DimensionTextWatcher(this, 1));
		}

		ColorButton button = (ColorButton) content.findViewById(R.id.lock);
		lockButton = button;
		button.setColor(0x00000000);

		if ((scaleMode & 1) != 0) {
		        button.setOnClickListener(new LockButtonClickListener(this));
		        
		} else {
		        View lockLabel = content.findViewById(R.id.lock_label);
		        lockLabel.setVisibility(View.GONE);
		}

		builder.setView(content);
		builder.setTitle(R.string.resize_dialog_header);
		builder.setIcon(R.drawable.ic_sidebar_about);
		builder.setPositiveButton(R.string.ok, this);
		// Cancel has no listener, so canceling never calls the callback.
		builder.setNegativeButton(R.string.cancel, null);

		Dialog dialog = builder.create();

		updating = false;
		return dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

	        SizeCallback callback = listener;
		if (callback != null) {
		        // Clearing the listener first means a repeated click delivers no second size.
		        listener = null;

		        TextView widthView = sizeFields[0];
		        String widthText = widthView.getText().toString();
		        // Empty or non-numeric text leaves the value at 0.
		        int width = 0;
		        if (widthText != null && widthText.length() > 0) {
		            try {
		                width = Integer.valueOf(widthText);
		            } catch (NumberFormatException exception) {
		                // ignore user input errors
		            }
		        }
		        
		        TextView heightView = sizeFields[1];
		        String heightText = heightView.getText().toString();
		        int height = 0;
		        if (heightText != null && heightText.length() > 0) {
		            try {
		                height = Integer.valueOf(heightText);
		            } catch (NumberFormatException exception) {
		                // ignore user input errors
		            }
		        }

		        // apply aspect ratio scaling
		        if ((mode & 2) != 0) {

		                // With the ratio kept, the smaller scale factor wins, so neither side
		                // exceeds what was entered; from 800x600, an entry of 400x600 gives ratios
		                // 0.5 and 1.0 and results in 400x300.
		                float widthRatio = (float)width / dimensions[0];
		                float heightRatio = (float)height / dimensions[1];
		                if (widthRatio != heightRatio) {

		                    float scale = widthRatio < heightRatio ? widthRatio : heightRatio;
		
		                    width = Math.round(scale * dimensions[0]);
		                    if (width <= 0) {
		                        width = 1;
		                    }
		                    height = Math.round(scale * dimensions[1]);
		                    if (height <= 0) {
		                        height = 1;
		                    }
		                }
		        }

		        if (highMemory) {
		        
		                // scale down so the shorter side fits the short screen side
		                int compare = width > height ? height : width;
		                // The short-side pass runs before the long-side pass, and the second pass
		                // only shrinks, so the result fits both; with a 1280x800 screen, 2000x1000
		                // becomes 1600x800 here and then 1280x640.
		                if (compare > shortSide) {

		                    float scale = (float)shortSide / compare;
		                    
		                    width = Math.round(scale * width);
		                    if (width <= 0) {
		                        width = 1;
		                    }
		                    height = Math.round(scale * height);
		                    if (height <= 0) {
		                        height = 1;
		                    }
		                }
		                
		                // scale down so the longer side fits the long screen side
		                compare = width > height ? width : height;
		                if (compare > longSide) {
		
		                    float scale = (float)longSide / compare;
		                    
		                    width = Math.round(scale * width);
		                    if (width <= 0) {
		                        width = 1;
		                    }
		                    height = Math.round(scale * height);
		                    if (height <= 0) {
		                        height = 1;
		                    }
		                }
		        } else {
		                // scale to at most 786432 pixels
		                int imageSizeLimit = 786432;
		                // 786432 is 1024 x 768.
		                int offscreenPixels = width * height;
		                if (offscreenPixels > imageSizeLimit) {
		                    
		                    // Scaling both sides by the square root of the pixel ratio scales the
		                    // area by the ratio itself; 2048x1536 has 3145728 pixels, a ratio of
		                    // 0.25 and a factor of 0.5, giving 1024x768.
		                    float sqrt = FloatMath.sqrt(((float)imageSizeLimit) / offscreenPixels);
		                    width = Math.round(sqrt * width);
		                    if (width <= 0) {
		                        width = 1;
		                    }
		                    height = Math.round(sqrt * height);
		                    if (height <= 0) {
		                        height = 1;
		                    }
		                }
		        }
		
		        callback.onSizeSelected(width, height);
                }
	}

	public final void onFocusChange(View view, boolean hasFocus) {
                // Any view other than the width field is treated as the height field.
                final int sideIndex = view.equals(sizeFields[0]) ? 0 : 1;
                // Work happens only when a field loses focus; while typing, only the watcher runs.
                if (!hasFocus) {
                        // Set before the setText calls below so the watchers skip them and do not
                        // recompute from the field just written.
                        updating = true;
                
                        TextView textField = sizeFields[sideIndex];
                        String text = textField.getText().toString();
                        int value = 0;
                        if (text != null && text.length() > 0) {
                            try {
                                value = Integer.valueOf(text);
                            } catch (NumberFormatException exception) {
                                // ignore user input errors
                            }
                        }

                        // Kept so the field is rewritten only when limiting changed the number;
                        // empty text counts as 0 and is rewritten as 1.
                        int originalValue = value;

                        // limit input range
                        if (value <= 0) {
                                value = 1;
                                
                        } else if (highMemory) {
                                // These are the same limits the watcher applies, so the field ends
                                // up with the value the watcher already used for the other side.
                                if (dimensions[(1 - sideIndex)] > shortSide) {
                                    if (value > shortSide) {
                                        value = shortSide;
                                    }
                                    
                                } else if (value > longSide) {
                                    value = longSide;
                                }
                        } else if (value > 4096) {
                                value = 4096;
                        }

                        if (originalValue != value) {
                                sizeFields[sideIndex].setText(String.valueOf(value));
                        }

                        // The other field is rewritten in proportion to the limited value; without
                        // the high-memory limits, from 1000x500, a typed width of 5000 becomes
                        // 4096 and the height becomes 2048.
                        if ((mode & 2) != 0) {
                                float scale = (float)value / dimensions[sideIndex];
                                int opposite = Math.round(scale * dimensions[1 - sideIndex]);
                                if (opposite <= 0) {
                                        opposite = 1;
                                }
                                TextView oppositeView = sizeFields[1 - sideIndex];
                                oppositeView.setText(String.valueOf(opposite));
                        }

                        // Cleared so that later typing is handled by the watchers again.
                        updating = false;
                }
	}
}
