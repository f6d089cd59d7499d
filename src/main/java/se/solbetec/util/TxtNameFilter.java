/*
 * Accepts names ending in ".txt" in any case, e.g. "LOG.TXT"; openLogFile uses it to find files to
 * rotate.
 */
package se.solbetec.util;

import java.io.File;
import java.io.FilenameFilter;

final class TxtNameFilter implements FilenameFilter {
	TxtNameFilter(LogWriter lw) {
		logWriter = lw;
	}

	final LogWriter logWriter;

	public final boolean accept(File file, String filename) {
		String d = filename.toLowerCase();
		return d.endsWith(".txt");
	}
}
