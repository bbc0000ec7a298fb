/*
 * Keeps a two-slot undo/redo history of one float effect value and redraws through the subclass's
 * applyEffect. Slider releases call commitState, which stores the value, drops the oldest slot
 * when both are full and discards redo entries. undo, redo and toggleOriginal move currentIndex,
 * restore that slot and reapply. Index -1 stands for the unedited image, which resetValue
 * restores.
 */
package com.ixrerel.effects;

import com.ixrerel.DisplayUtil;

public abstract class BaseEffect extends ImageEffect {
	/**
	 * History slots; a subclass that keeps extra state per slot must give it the same length, two.
	 */
	private float[] savedValues = new float[2];
	/**
	 * Highest slot redo can reach; each commit sets it to currentIndex, which drops any later
	 * entries.
	 */
	private int lastSaved = -1;
	private int currentIndex = -1;
	/**
	 * Latest slot whose value passed isReady; toggleOriginal returns there, and needsUpdate is
	 * true while it is 0 or more.
	 */
	private int dirtyIndex = -1;
	float value = 0;

	BaseEffect(int effectId, int flags) {
		super(effectId, flags|1);
	}

	// must set values of all elements when restoring
	protected void restoreValue(int i) {
		this.value = savedValues[i];
	}

	protected void saveState(int i) {
		savedValues[i] = value;
	}

	protected void shiftStates(int i) {
		float[] data = savedValues;
		for (int j = 0; j < i; j++) {
			data[j] = data[j+1];
		}
	}
	
	protected void commitState(boolean commit) {
		if (commit) {
			// When both slots are full, slot 0 is dropped and the new value goes into the last
			// slot, e.g. slots [a, b] at index 1 plus a commit of c gives [b, c].
			if (currentIndex == savedValues.length - 1) {
				shiftStates(currentIndex);
				if (dirtyIndex >= 0) {
					dirtyIndex--;
				}
			} else {
				currentIndex++;
			}
			saveState(currentIndex);

			lastSaved = currentIndex;
			if (isReady()) {
				dirtyIndex = currentIndex;
			} else {
				// A non-ready commit at or below the dirty slot invalidates it.
				if (dirtyIndex >= lastSaved) {
					dirtyIndex = -1;
				}
			}
		}
	}

	@Override
	public final boolean canRedo() {
		return (currentIndex < lastSaved) ? true : false;
	}

	@Override
	public final boolean canUndo() {
		return (currentIndex >= 0) ? true : false;
	}

	// must set initial values when cleared
	protected void resetValue() {
		value = 0;
	}
	
	@Override
	public final void toggleOriginal() {
		if (currentIndex >= 0) {
			currentIndex = -1;
			resetValue();
		} else {
			currentIndex = dirtyIndex;
			restoreValue(currentIndex);
		}
		applyEffect();
	}

	@Override
	public final void redo() {
		if (currentIndex < lastSaved) {
			currentIndex++;
			restoreValue(currentIndex);
			if (isReady()) {
				dirtyIndex = currentIndex;
			}
			applyEffect();
		}
	}

	@Override
	public boolean isAdjustable() {
		return false;
	}

	@Override
	public boolean onTouchEnd() {
		return false;
	}

	@Override
	public final void undo() {
		if (currentIndex >= 0) {
			currentIndex--;
			if (currentIndex >= 0) {
				restoreValue(currentIndex);
				if (isReady()) {
					dirtyIndex = currentIndex;
				}
			} else {
				resetValue();
			}
			applyEffect();
		}
	}

	@Override
	public boolean needsUpdate() {
		return dirtyIndex < 0 ? false : true;
	}

	@Override
	public boolean setValue(float value) {
		if (value == this.value) {
			return false;
		}
		this.value = value;
		applyEffect();
		return true;
	}

	protected abstract void applyEffect();

	@Override
	public boolean onTouchEvent(boolean start, float x, float y) {
		return false;
	}
	
	@Override
	public void setBlendMode(boolean enabled) {
		super.setBlendMode(enabled);
		applyEffect();
	}

	@Override
	public boolean isReady() {
		return value != 0;
	}

	@Override
	public boolean onSliderReleased() {
		// At the original image, only a ready (non-zero) value is committed; otherwise only a
		// value that differs from the current slot.
		boolean reset = (currentIndex < 0) ? isReady() : (value != savedValues[currentIndex]);
		commitState(reset);
		return false;
	}

	@Override
	public float getValue() {
		return this.value;
	}

	// DISPLAY
	@Override
	public String getLabel() {
		int value = DisplayUtil.round(this.value);
		if (value > 0) {
			return "+" + value;
		} else if (value < 0) {
			return String.valueOf(value);
		}
		return "";
	}
	@Override
	public float getMinValue() {
		return -100f;
	}
	@Override
	public float getMaxValue() {
		return 100f;
	}

	@Override
	public int getLabelColor() {
		// Alpha grows with the rounded magnitude: +100 or -100 gives 255 and +1 gives 156, while
		// zero gives fully transparent white.
		int tmp = DisplayUtil.round(this.value);
		if (tmp > 0) {
			tmp += 155;
			return tmp << 24 | 0xffffff;
		} else if (tmp < 0) {
			tmp = 155 - tmp;
			return tmp << 24 | 0xffffff;
		}
		return 0xffffff;
	}
}
