/*
 * Times are static and shared. getDuration is end minus start, so 1000 and 1250 give 250, and it
 * gives 0 before any call.
 */
package com.talrivio.user.util;

/**
 * Measures how long a reply takes to parse, in milliseconds.
 */
public class Duration {

	private static long mStart = 0;

	private static long mEnd = 0;

	public static void setStart() {
		mStart = System.currentTimeMillis();
	}

	public static void setEnd() {
		mEnd = System.currentTimeMillis();
	}

	public static long getDuration() {
		return mEnd - mStart;
	}
}
