/*
 * Accepts files whose extension, as returned by DisplayUtil.getExtension, is "pxy" in any letter
 * case; the directory is ignored.
 */
package com.ixrerel.picsayfree;

import com.ixrerel.DisplayUtil;

import java.io.File;
import java.io.FilenameFilter;

final class PxyFileFilter implements FilenameFilter {
	@Override
	public final boolean accept(File dir, String filename) {
		final String suffix = DisplayUtil.getExtension(filename);
		if ("pxy".equalsIgnoreCase(suffix)) return true;
		return false;
	}
}
