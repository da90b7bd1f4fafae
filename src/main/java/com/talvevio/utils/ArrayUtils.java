/*
 * Static lookups over two-column tables, where each row holds a key in column 0 and a value in
 * column 1. Both types of table are scanned linearly and the first matching row wins.
 */
package com.talvevio.utils;

public class ArrayUtils {

	/**
	 * Returns column 1 of the first row whose column 0 equals key, or "" when no row matches.
	 * Every row needs at least two entries.
	 */
	public static String id2name(String key, String[][] values) {
		for (String[] row : values) {
			if (row[0].equals(key)) {
				return row[1];
			}
		}
		return "";
	}
	
	public static int id2name(int key, int[][] values) {
		for (int[] row : values) {
			if (row[0] == key) {
				return row[1];
			}
		}
		return 0;
	}
	
	
	/**
	 * A miss also returns 0, which is the same value as a match in the first row.
	 */
	public static int getIndexOfValue(String val, String[][] values) {
		for (int j = 0, len = values.length; j < len; j++) {
            if (values[j][0].equals(val)) {
                return j;
            }
        }
		return 0;
	}
	
	public static int getIndexOfValue(int val, int[][] values) {
		for (int j = 0, len = values.length; j < len; j++) {
            if (values[j][0] == val) {
                return j;
            }
        }
		return 0;
	}
}
