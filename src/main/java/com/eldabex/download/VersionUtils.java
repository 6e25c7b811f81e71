package com.eldabex.download;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Versions travel as yyyyMMddHHmmss text; a version of several parts (a task's task, file list,
 * program and strategy versions) joins its parts with ",".
 */
final class VersionUtils {
	/**
	 * The version of anything never versioned.
	 */
	public static final Date date1970 = new Date(0);

	private static final String FORMAT = "yyyyMMddHHmmss";

	private VersionUtils() {}

	/**
	 * null gives the text of date1970.
	 */
	public static String toString(Date version) {
		// A new SimpleDateFormat per call, as the class is not thread-safe. It formats in the
		// JVM's default time zone, so the same Date gives different text on servers in different
		// zones.
		return new SimpleDateFormat(FORMAT).format(version != null ? version : date1970);
	}

	/**
	 * Blank or null text gives date1970, never null; text that is not a version throws
	 * IllegalArgumentException.
	 */
	public static Date toDate(String text) {
		if (text == null || (text = text.trim()).length() == 0)
			return date1970;
		// Checked first because SimpleDateFormat.parse stops at the first character it cannot use
		// and accepts a shorter number. Lenient mode is off, so "20261301000000" (month 13) is
		// refused rather than rolled into the next year.
		if (!text.matches("^\\d{14}$"))
			throw new IllegalArgumentException("invalid version[" + text + "]");
		SimpleDateFormat format = new SimpleDateFormat(FORMAT);
		format.setLenient(false);
		try {
			return format.parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("invalid version[" + text + "]");
		}
	}

	/**
	 * The part at that index of a version of several parts; a missing part gives date1970.
	 */
	public static Date toDate(String text, int part) {
		// "20260101000000,,20260102000000" gives date1970 for part 1 (empty) and for part 3
		// (beyond the end). split drops trailing empty parts, and a negative part throws
		// ArrayIndexOutOfBoundsException.
		String[] parts = (text == null) ? new String[0] : text.split(",");
		return toDate(part < parts.length ? parts[part] : null);
	}
}
