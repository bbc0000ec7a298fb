/*
 * Reads each file's modification time on every comparison; the name tiebreak is String order,
 * which is case-sensitive.
 */
package com.ixrerel.picsayfree;

import java.io.File;
import java.util.Comparator;

/**
 * Orders session files newest first by modification time; files with the same time are ordered
 * by name, so the order is stable between refreshes.
 */
final class FileComparator implements Comparator<File> {
    @Override
    public final int compare(File a, File b) {
        long ta = a.lastModified();
        long tb = b.lastModified();
        if (ta != tb)
            return (ta > tb) ? -1 : 1;
        return a.getName().compareTo(b.getName());
    }
}
