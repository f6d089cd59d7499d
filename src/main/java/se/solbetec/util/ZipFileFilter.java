/*
 * Accepts files whose name ends in ".zip"; removeOldZipFiles uses it to pick the archives to
 * delete.
 */
package se.solbetec.util;

import java.io.File;
import java.io.FileFilter;

final class ZipFileFilter implements FileFilter {
	ZipFileFilter(LogWriter lw) {
		logWriter = lw;
	}

	final LogWriter logWriter;

	public final boolean accept(File file) {
		return file.getName().endsWith(".zip");
	}
}
