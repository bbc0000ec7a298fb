package com.ixrerel.effects;

public abstract class ToggleEffect extends ImageEffect {
	/**
	 * This starts true. The first redo flips it to false, so canRedo turns true and isReady
	 * turns false.
	 */
	boolean enabled = true;

	public ToggleEffect(int id, int flags) {
		super(id, flags);
	}
	
	@Override
	public final boolean onTouchEvent(boolean started, float x, float y) {
		return false;
	}
	
	@Override
	public final boolean isReady() {
		return enabled;
	}

	@Override
	public final boolean needsUpdate() {
		return true;
	}
	
	@Override
	public final boolean isAdjustable() {
		return false;
	}
	
	@Override
	public final boolean onTouchEnd() {
		return false;
	}
	
	@Override
	public final boolean canRedo() {
		return !enabled;
	}
	
	@Override
	public final boolean canUndo() {
		return enabled;
	}
	

	@Override
	public final void redo() {
		toggleOriginal();
	}
	
	@Override
	public final void undo() {
		toggleOriginal();
	}
	
	@Override
	public void toggleOriginal() {
		// Every redo and undo flips the flag, so redo and undo calls have to come in pairs to
		// keep the state in step.
		enabled = !enabled;
	}

}
