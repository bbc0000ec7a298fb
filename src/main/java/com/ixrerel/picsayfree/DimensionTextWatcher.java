/*
 * Reacts to edits of one size field in the resize dialog. It parses the typed number, limits it,
 * and, while the aspect ratio is kept, writes the matching number into the other field. The
 * updating flag on the ResizeDialogBuilder is shared with its focus handler and with createDialog,
 * and it silences this watcher while either of them sets field text.
 */
package com.ixrerel.picsayfree;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class DimensionTextWatcher implements TextWatcher {

	final ResizeDialogBuilder owner;
	/**
	 * 0 is the width field and 1 is the height field; 1 - sideIndex selects the other one.
	 */
	final int sideIndex;

	public DimensionTextWatcher(ResizeDialogBuilder owner, int sideIndex) {
	        this.owner = owner;
	        this.sideIndex = sideIndex;
	}

	public final void afterTextChanged(Editable editable) {

	        // Without the updating check, the setText on the opposite field would re-enter that
	        // field's watcher and the two fields would keep rewriting each other.
	        if (sideIndex >= 0 && !owner.updating) {

	                String text = editable.toString();
	                // Empty or non-numeric text leaves the value at 0, and the limits below raise
	                // it to 1.
	                int value = 0;
	                if (text != null && text.length() > 0) {
	                    try {
	                        value = Integer.valueOf(text);
	                    } catch (NumberFormatException exception) {
	                        // ignore user input errors
	                    }
	                }

	                // On large high-memory screens, a side may reach the long screen side only
	                // while the other side is not above the short screen side; otherwise it is
	                // capped at the short side.
	                if (owner.highMemory) {
	                
	                        int opposite = owner.dimensions[(1 - sideIndex)];
	                        if (value <= 0) {
	                                value = 1;
	                                
	                        } else if (opposite > owner.shortSide) {
	                                if (value > owner.shortSide) {
	                                    value = owner.shortSide;
	                                }
	                                
	                        } else if (value > owner.longSide) {
	                                value = owner.longSide;
	                        }
	                } else if (value <= 0) {
	                        value = 1;
	                } else if (value > 4096) {
	                	value = 4096;
	                }

	                // Bit 2 of mode keeps the aspect ratio; from dimensions 800x600, typing a
	                // width of 400 gives a scale of 0.5 and sets the height field to 300.
	                if ((owner.mode & 2) != 0) {
	                        float scale = (float)value / owner.dimensions[sideIndex];
	                        int opposite = Math.round(scale * owner.dimensions[1 - sideIndex]);
	                        if (opposite <= 0) {
	                                opposite = 1;
	                        }

	                        // The limited value is not written back into the edited field here;
	                        // onFocusChange does that when the field loses focus.
	                        owner.updating = true;

	                        TextView oppositeField = owner.sizeFields[1 - sideIndex];
	                        oppositeField.setText(String.valueOf(opposite));

	                        owner.updating = false;
	                }
	        }
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
