/*
 * Static facade: each call writes to the Android log under the tag prefixed with "*****-" and,
 * when fileLogger is set, forwards the tag and message to that LogWriter. debug goes only to the
 * Android log.
 */
package se.solbetec.util;

import android.util.Log;

/**
 * Logs to the Android log and, when set, to the file logger.
 */
public final class Logger {
	/**
	 * Null until assigned; while null, only the Android log receives messages.
	 */
	public static LogWriter fileLogger;
	
	public final static void error(String tag, final String msg) {
		Log.e("*****-" + tag, msg);
		if ( fileLogger != null ) {
			fileLogger.error(tag + " " + msg);
		}
	}

	public final static void error(String tag, final String msg, Throwable e) {
		Log.e("*****-" + tag, msg, e);
		if ( fileLogger != null ) {
			String s = AppInfo.stackTraceToString(e);
			// The exception's toString follows msg with no separator, then the stack trace starts
			// on the next line.
			fileLogger.error(tag + " " + msg + e + "\n" + s);
		}
	}

	public final static void warn(String tag, final String msg) {
		Log.w("*****-" + tag, msg);
		if ( fileLogger != null ) {
			fileLogger.warn(tag + " " + msg);
		}
	}

	public final static void info(String tag, final String msg) {
		Log.i("*****-" + tag, msg);
		if ( fileLogger != null ) {
			fileLogger.info(tag + " " + msg);
		}
	}

	public final static void debug(String tag, final String msg) {
		Log.d("*****-" + tag, msg);
	}
}
