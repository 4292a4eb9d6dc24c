package com.raltaro.wasoc.internal;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Zeit-Helfer: aktuelle Zeit und lesbare Zeitstempel fuer das Log.
 */
public class WaSocDateTimeUtilities {

	/** Local date and time with milliseconds, e.g. "2026-12-12 05:40:43.123". */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
			.withZone(ZoneId.systemDefault());

	/**
	 * @return the current time in ms since the epoch
	 */
	public static long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * @param timestampMs a time in ms since the epoch
	 * @return the local date and time with milliseconds
	 */
	public static String getTimeAsString(long timestampMs) {
		// The zone is fixed when the class loads, so a later change of the default time zone does
		// not change the output.
		return TIME_FORMAT.format(Instant.ofEpochMilli(timestampMs));
	}
}
