package com.zalralor.helpers;

import android.util.Patterns;

import java.util.Calendar;

/**
 * Checks on form input.
 */
public class Validator {

	public static final String TAG = Validator.class.getName();

	/**
	 * @return true if the whole string is an email address.
	 */
	public static boolean validateEmailAddress(String email) {
		return !Utils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * @param month
	 *            zero-based, as the date picker gives it
	 * @return true if someone born on that day is at least minAge years old today.
	 */
	public static boolean validateAge(int minAge, int day, int month, int year) {
		Calendar birthday = Calendar.getInstance();
		// clear() zeroes the time fields, so the comparison is against midnight of the birthday,
		// not the current time of day.
		birthday.clear();
		birthday.set(year, month, day);
		// The birthday plus minAge years is the day the age is reached, and that day itself
		// passes, because only a later moment fails.
		birthday.add(Calendar.YEAR, minAge);
		return !birthday.after(Calendar.getInstance());
	}
}
