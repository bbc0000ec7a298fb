/*
 * Accepts file names that start with the given prefix, case-sensitively; the directory is ignored.
 */
package com.ixrerel.picsayfree;

import java.io.File;
import java.io.FilenameFilter;

final class PrefixFilter implements FilenameFilter {

	public PrefixFilter(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public final boolean accept(File dir, String filename) {
		return filename.startsWith(prefix);
	}

	private String prefix;
}
