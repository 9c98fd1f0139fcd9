/*
 * Compares names by chunk number alone.
 */
package com.lanrera.embedbrow;

import java.util.Comparator;

/**
 * Orders "gchunk" pieces by their number, so gchunk2.app.bdb comes before gchunk10.app.bdb.
 */
public class GComparator implements Comparator<String> {
	/**
	 * Reads the digits right after the six-character gchunk prefix: gchunk10.app.bdb gives 10, and
	 * a name with no digits there gives 0. The prefix itself is not checked.
	 */
	static int chunkNumber(String name) {
		int start = "gchunk".length();
		int end = start;
		while (end < name.length() && Character.isDigit(name.charAt(end)))
			end++;
		return end > start ? Integer.parseInt(name.substring(start, end)) : 0;
	}

	public int compare(String a, String b) {
		return chunkNumber(a) - chunkNumber(b);
	}
}
