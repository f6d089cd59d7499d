/*
 * Severities in ascending order; LogWriter compares ordinals to drop levels below its threshold.
 */
package se.solbetec.util;

public enum LogLevel {
	DEBUG, INFO, WARN, ERROR
}
