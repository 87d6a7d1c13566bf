package com.zalralor.helpers;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the server's date strings into display text.
 */
public class DateUtil {

	public static final String TAG = DateUtil.class.getName();

	/**
	 * Date forms the feeds use: the server timestamp, RSS (RFC 822) and ISO 8601. A plain number is
	 * read as seconds since the epoch.
	 */
	private static final String[] PATTERNS = {
			"yyyy-MM-dd HH:mm:ss",
			"EEE, dd MMM yyyy HH:mm:ss Z",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd"
	};

	/**
	 * @return the time since the date as relative text, e.g. "5 minutes ago". A date that cannot be
	 *         read is returned as given; null gives "".
	 */
	public static String getTimeElapsed(String date) {
		Date d = parse(date);
		if (d == null) {
			return date == null ? "" : date;
		}
		// The resolution is one minute, so spans shorter than that are shown in minutes.
		return DateUtils.getRelativeTimeSpanString(d.getTime(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * @param dateStyle
	 *            a java.text.DateFormat style (e.g. DateFormat.MEDIUM = 2)
	 * @param timeStyle
	 *            a java.text.DateFormat style (e.g. DateFormat.SHORT = 3)
	 * @return the date in the device locale's format. A date that cannot be read is returned as
	 *         given; null gives "".
	 */
	public static String getDateTimeFormatted(String date, int dateStyle, int timeStyle) {
		Date d = parse(date);
		if (d == null) {
			return date == null ? "" : date;
		}
		return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(d);
	}

	private static Date parse(String date) {
		if (Utils.isEmpty(date)) {
			return null;
		}
		String s = date.trim();
		// All digits are read as epoch seconds: "90" becomes 90000 ms. More than 19 digits
		// overflow parseLong, which gives null.
		if (s.matches("\\d+")) {
			try {
				return new Date(Long.parseLong(s) * 1000L);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// The first pattern that parses wins. parse reads from the start and ignores trailing
		// text, so "yyyy-MM-dd" must stay last. Placed earlier, it would take "2011-05-01
		// 12:30:00" and drop the time.
		for (String pattern : PATTERNS) {
			try {
				// A new SimpleDateFormat is made on each call because instances are not
				// thread-safe. Locale.US lets RFC 822 day and month names parse on any device
				// language.
				return new SimpleDateFormat(pattern, Locale.US).parse(s);
			} catch (ParseException e) {
				// try the next form
			}
		}
		Logger.logd(TAG, StringHelper.buildString("unreadable date: ", s));
		return null;
	}
}
