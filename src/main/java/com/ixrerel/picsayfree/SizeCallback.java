package com.ixrerel.picsayfree;

/**
 * A listener for a selected new size.
 */
public interface SizeCallback {
	/**
	 * ResizeDialogBuilder calls this at most once per dialog, because it clears its listener
	 * first.
	 */
	public void onSizeSelected(int width, int height);
}
