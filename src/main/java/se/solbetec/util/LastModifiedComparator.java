/*
 * Orders files by last-modified time, oldest first, so openLogFile can take files[0] as the oldest
 * log.
 */
package se.solbetec.util;

import java.io.File;
import java.util.Comparator;

final class LastModifiedComparator implements Comparator<File> {
	LastModifiedComparator(LogWriter lw) {
		logWriter = lw;
	}

	final LogWriter logWriter;

	public final int compare(File file1, File file2) {
		return Long.valueOf(file1.lastModified()).compareTo(file2.lastModified());
	}
}
