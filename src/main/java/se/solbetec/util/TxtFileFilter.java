/*
 * Accepts files whose name ends in ".txt", case-sensitive; getZippedLogFiles uses it to pick the
 * logs to zip.
 */
package se.solbetec.util;

import java.io.File;
import java.io.FileFilter;

final class TxtFileFilter implements FileFilter {
	TxtFileFilter(LogWriter lw) {
		logWriter = lw;
	}

	final LogWriter logWriter;

	public final boolean accept(File file) {
		return file.getName().endsWith(".txt");
	}
}
