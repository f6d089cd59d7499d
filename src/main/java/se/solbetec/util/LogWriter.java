/*
 * Appends formatted log lines to a rotating text file in a package-named directory on external
 * storage, and bundles those text logs into a zip. getInstance creates one shared instance, whose
 * constructor picks or rotates the file and opens an append writer. info, warn and error all go
 * through the synchronized writeLog, which drops lines below the level. getZippedLogFiles flushes,
 * sorts the .txt files oldest first and zips them into a new temp file, and removeOldZipFiles
 * deletes .zip files from the log directory. When external storage is not mounted the writer stays
 * null and every write is a no-op.
 */
package se.solbetec.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Simple logger that uses the SD card
 */
public class LogWriter {
	private final static String TAG = LogWriter.class.getSimpleName();
	
	private PrintWriter writer;
	/**
	 * The constructor replaces this with INFO, so only DEBUG would be filtered out.
	 */
	private LogLevel level = LogLevel.ERROR;
	private String packageName;
	private File logFile;
	/**
	 * Prints the zone name, then the date and time; it is used only inside the synchronized
	 * writeLog.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("z yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	/**
	 * Created by the first getInstance call, so the first context's application package fixes the
	 * directory and the line prefix.
	 */
	private static LogWriter instance = null;
	
	/** Ends lines with "\r\n" instead of the platform line separator. */
	private static boolean useCrLf = false;
	
	public static LogWriter getInstance(Context context) {
		if ( instance == null ) {
			instance = new LogWriter(context);
		}
		return instance;
	}
	
	private LogWriter(Context context) {
		String package_ = context.getApplicationContext().getPackageName(); 
		LogLevel level = LogLevel.INFO;
		
		if ( writer != null ) {
			writer.flush();
			writer.close();
			writer = null;
		}

		this.packageName = package_;
		// openLogFile builds its directory from packageName, so packageName must be assigned
		// first.
		this.logFile = openLogFile();
		this.level = level;
	}
	
	/**
	 * After close, writeLog finds a null writer and drops every line; the singleton is not
	 * reopened.
	 */
	public final void close() {
		if ( writer != null ) {
			writer.flush();
			writer.close();
			writer = null;
		}
	}

	public final void info(String message, Object... args) {
		writeLog(LogLevel.INFO, message, args);
	}

	public final void warn(String message, Object... args) {
		writeLog(LogLevel.WARN, message, args);
	}


	public final void error(String message, Object... args) {
		writeLog(LogLevel.ERROR, message, args);
	}

	/**
	 * Returns true when every .zip is deleted or none exist, stops at the first failed delete with
	 * false, and returns false with a warning when no log file was opened.
	 */
	public final boolean removeOldZipFiles() {
		boolean result = false;
		
		if ( logFile == null ) {
			Logger.warn(TAG, "removeOldZipFiles()Not initialize logger");
		} else {
			File dir = logFile.getParentFile();
			File[] files = dir.listFiles(new ZipFileFilter(this));
			result = true;
			for ( File file : files ) {
				if ( file.delete() == false ) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}

	public final File getZippedLogFiles() {
		File result = null;
		
		if ( logFile == null ) {
			Logger.warn(TAG, "getZippedLogFiles()Logfile not intialized.");
		} else {
			// Flushes buffered text into the file so the archive holds the latest lines.
			if ( writer != null ) {
				writer.flush();
			}
			File dir = logFile.getParentFile();
			File[] files = dir.listFiles(new TxtFileFilter(this));
			// With no .txt files the result stays null, as it does when zipping throws
			// IOException.
			if ( files == null || files.length == 0 ) {
				// skip
			} else {
				// oldest file first
				Arrays.sort(files, new LastModifiedOrderComparator(this));
				try {
					result = zipFiles(files);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private File zipFiles(File[] files) throws IOException {
		File zipFile = null;
		File dir = Environment.getExternalStoragePublicDirectory(packageName);
		// createTempFile adds a unique part to "logfiles", so each call leaves a new archive until
		// removeOldZipFiles deletes it.
		File temp = File.createTempFile("logfiles", ".zip", new File(dir.getAbsolutePath()));
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp));
		try {
			for (File file : files) {
				ZipEntry zipEntry = new ZipEntry(file.getName());
				// Entries use only the file name, so the archive is flat.
				out.putNextEntry(zipEntry);
				copyStream(out, file);
				out.closeEntry();
			}
			out.finish();
		} finally {
			// The stream is closed even when a copy fails; a partly written temp file then stays
			// on disk.
			out.close();
		}

		zipFile = temp;
		return zipFile;
	}

	private static void copyStream(OutputStream out, File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			// Copies in 8096-byte chunks until read returns -1 at end of file.
			byte[] buffer = new byte[8096];
			int length;
			while ((length = in.read(buffer)) >= 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
		}
	}

	
	private synchronized void writeLog(LogLevel level, String message, Object... args) {
		// A null writer means storage was unavailable or close was called; the line is silently
		// dropped.
		if ( writer == null || level.ordinal() < this.level.ordinal() ) {
			return;
		}

		Date now = new Date();

		// Layout: "<date> <LEVEL> <package> <thread>(id=<id>,prio=<prio>) :<message>".
		writer.print(dateFormat.format(now));
		writer.print(" ");
		writer.print(level.toString());
		writer.print(" ");
		writer.print(packageName);
		writer.print(" ");
		writer.print(Thread.currentThread().getName());
		writer.print("(id=");
		writer.print(Thread.currentThread().getId());
		writer.print(",prio=");
		writer.print(Thread.currentThread().getPriority());
		writer.print(")");
		writer.print(" :");
		// MessageFormat runs only when args are given, so braces and quotes in plain messages,
		// such as those Logger passes, print verbatim.
		if ( args.length > 0 ) {
			writer.print(MessageFormat.format(message, args));
		} else {
			writer.print(message);
		}

		if ( useCrLf ) {
			writer.print("\r\n"); 
		} else {
			writer.println();
		}
	}

	private File openLogFile() {
		File file = null;
		try {
			String extStorageState = Environment.getExternalStorageState();
			// Only a mounted external storage gets a log file; any other state is logged and null
			// is returned.
			if ( extStorageState.equals(Environment.MEDIA_MOUNTED) ) {
				File dir = new File(Environment.getExternalStorageDirectory(), packageName);
				dir.mkdirs();

				// list() returns null when the path is not a directory, for example when mkdirs
				// failed.
				String[]list = dir.list();
				if ( list == null ) {
					Logger.error(TAG, "rotate()Is no directory:dir=" + dir.getAbsolutePath());
				} else {
					// max counts every entry in the directory, zips included: two .txt files and
					// one .zip give eventlog-3.txt.
					int max = list.length;
					String filename = null;

					File[] files = dir.listFiles(new TxtNameFilter(this));
					// Sorted oldest first, so files[0] is the one to replace.
					Arrays.sort(files, new LastModifiedComparator(this));
					// With ten or more entries, the oldest .txt, if any, is deleted and its name
					// reused.
					if ( max >= 10 && files.length > 0 ) {
						// reuse the name of the oldest log file
						String oldest = files[0].getAbsolutePath();
						// Deleting before reuse means the reused name starts as an empty file.
						boolean deleted = files[0].delete(); 
						if ( deleted ) {
							file = new File( oldest );
						} else {
							Logger.error(TAG, "rotate()Can't delete file file=" + oldest);
							// If the delete fails, logging goes on in a fixed fallback file,
							// appended to across runs.
							file = new File( dir, "eventlogx.txt" );
						}
					} else {
						// For example, 3 entries give eventlog-3.txt. An existing file of that name
						// is appended to.
						filename = "eventlog-" + max + ".txt";
						file = new File( dir, filename );
					}
				}
				if ( file != null) {
					// FileWriter opens in append mode, and autoFlush makes each println flush.
					writer = new PrintWriter(new FileWriter(file, true), true);
				}
			}
			else
			{
				Logger.error(TAG, "getLogfile()Could not create log file because external storage state=" + extStorageState);
			}
		} catch(IOException e) {
			// On IOException the method returns null, so logFile stays null and the zip methods
			// only warn.
			Logger.error(TAG, "getLogfile()Failed", e);
			file = null;
		}

		return file;
	}
	
}
