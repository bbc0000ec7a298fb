/*
 * Runs FrameManager.cleanUp with a null file, then FrameManager.purgeCache, and returns null.
 */
package com.ixrerel.picsayfree;

import com.ixrerel.BackgroundTask;

import java.io.File;

final class ClearCacheTask extends BackgroundTask {

	@Override
	public final Object doInBackground(Object[] args) {
		FrameManager.cleanUp((File) null);
		FrameManager.purgeCache();
		return null;
	}
}
