/*
 * Formats a date with a SimpleDateFormat pattern, using a new formatter on each call.
 */
package com.taltatro.dbsync.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static String parseDateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
