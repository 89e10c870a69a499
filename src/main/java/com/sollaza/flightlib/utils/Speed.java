package com.sollaza.flightlib.utils;

/**
 * Small library of efficient method implementations for parsing ints
 */
public class Speed {
	/**
	 * Reads the first len characters as plain digits, with no sign or checking. For "42": -4, then
	 * -42, and 42 is returned.
	 */
	public static int fastParseInt(String s, int len) {
		int num = 0;

		// Accumulate the negated value digit by digit
		for (int i = 0; i < len; i++) {
			num = num * 10 + ZERO - s.charAt(i);
		}

		return -num;
	}

	public static int fastParseInt(String s) {
		return fastParseInt(s, s.length());
	}

	private static final int ZERO = 0x30;
}
