package com.zalralor.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.zalralor.models.DataRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * General-purpose checks used across the app.
 */
public final class Utils {

	public static final String TAG = Utils.class.getName();

	private Utils() {
	}

	/**
	 * @return true if the string is null or has no characters. The string is not trimmed.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * @return true if the collection is null or has no elements.
	 */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/**
	 * @return true if the map is null or has no entries.
	 */
	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	/**
	 * @return true if the device has a connected network.
	 */
	public static boolean isNetworkUp(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService can return null, which is treated as no network.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network.
		return info != null && info.isConnected();
	}

	/**
	 * The header title of a section. The key is an iPhone controller name (e.g.
	 * "NewsViewController") or an Android section name (e.g. "News"). The configured tab display
	 * name is used first, then the section's string resource, then the section name itself.
	 */
	public static String getTitle(String controllerOrSection, Context context) {
		ConfigurationManager confMan = ConfigurationManager.getConfig(context);
		// An empty key gives the app name, or "" when no configuration is loaded.
		if (isEmpty(controllerOrSection)) {
			return confMan != null ? confMan.getAppName() : "";
		}
		String section = controllerOrSection;
		if (confMan != null) {
			// A key with no mapping is used as the section name itself, so "News" and
			// "NewsViewController" reach the same title.
			String mapped = confMan.getIPhoneToAndroidSectionMap().get(controllerOrSection);
			if (!isEmpty(mapped)) {
				section = mapped;
			}
			String displayName = confMan.getAllSections().get(section);
			if (!isEmpty(displayName)) {
				return displayName;
			}
		}
		// Fallback for sections without a configured display name.
		Integer resId = ConfigurationManager.section_titles.get(section);
		if (resId != null) {
			return context.getString(resId);
		}
		// Last resort: the raw section name, never null for a non-empty key.
		return section;
	}

	/**
	 * The header title of the tab at activityIndex (its kTabDisplayName). An index of -1, one out of
	 * range or a tab without a display name falls back to {@link #getTitle(String, Context)}.
	 */
	public static String getTitle(String controllerOrSection, Context context, int activityIndex) {
		ConfigurationManager confMan = ConfigurationManager.getConfig(context);
		// -1 means the caller has no tab index.
		if (confMan != null && activityIndex > -1) {
			ArrayList<DataRow> tabData = confMan.getTabData();
			// A short tab list or a null row falls through to the section lookup instead of
			// throwing.
			if (tabData != null && activityIndex < tabData.size() && tabData.get(activityIndex) != null) {
				String displayName = tabData.get(activityIndex).getValue("kTabDisplayName");
				if (!isEmpty(displayName)) {
					return displayName;
				}
			}
		}
		return getTitle(controllerOrSection, context);
	}

	/**
	 * @return true if the screen is currently in landscape orientation.
	 */
	public static boolean isLandscapeMode(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * @return true if Integer.parseInt accepts the string; false for null.
	 */
	public static boolean isNumeric(String s) {
		if (s == null) {
			return false;
		}
		try {
			// For example, "12" and "-3" pass, while "1.5", " 12", "" and values beyond the int
			// range fail.
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return true if an activity can handle the action on the uri.
	 */
	public static boolean isIntentAvailable(Context context, String action, Uri uri) {
		Intent intent = new Intent(action, uri);
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * @return the package is installed on the device.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Formats a raw price such as "4.5" in the device's currency format ("$4.50"). A price that is
	 * not a plain number is returned as given; null gives "".
	 */
	public static String getCurrencyDisplay(String price) {
		if (isEmpty(price)) {
			return "";
		}
		try {
			// BigDecimal keeps the decimal exact. The trim lets " 4.5 " through. A blank price
			// trims to "", throws, and is returned unchanged.
			return NumberFormat.getCurrencyInstance().format(new BigDecimal(price.trim()));
		} catch (NumberFormatException e) {
			return price;
		}
	}

	/**
	 * Creates the file and any missing parent directory.
	 *
	 * @return true if the file exists afterwards.
	 */
	public static boolean ensureFileExists(String path) {
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				// The result of mkdirs is not checked here; if it fails, createNewFile throws, and
				// the exception is logged below.
				parent.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			// The result is whether the file exists, so a file that already existed also gives
			// true.
			return file.exists();
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.buildString("could not create ", path, ": ", String.valueOf(e)));
			return false;
		}
	}

	/**
	 * Copies src to dst, creating dst's directory if needed. A failure is logged, not thrown.
	 */
	public static void copyFile(String src, String dst) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			// dst is created first so its directory exists. If that fails, no stream is opened.
			if (!ensureFileExists(dst)) {
				return;
			}
			in = new FileInputStream(src);
			// An existing dst is truncated. A copy that fails part way leaves it short.
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of file. Only the n bytes just read are written, because the
			// last read can fill part of the buffer.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.buildString("could not copy ", src, " to ", dst, ": ", String.valueOf(e)));
		} finally {
			// Each stream is closed in its own try, so a failed close of one still lets the other
			// close.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
