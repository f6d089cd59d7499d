/*
 * Sorts files in ascending order of modification time; getZippedLogFiles uses it so the oldest log
 * goes into the archive first.
 */
package se.solbetec.util;

import java.io.File;
import java.util.Comparator;

final class LastModifiedOrderComparator implements Comparator<File> {
	LastModifiedOrderComparator(LogWriter lw) {
		logWriter = lw;
	}

	final LogWriter logWriter;

	public final int compare(File file1, File file2) {
		// ascending by last modified time
		return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
	}
}
