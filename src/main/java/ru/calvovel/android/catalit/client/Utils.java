/*
 * Two static helpers with no shared state: one reads the installed package's version name through
 * the PackageManager, and the other compares the running API level with Gingerbread.
 */
package ru.calvovel.android.catalit.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Helpers the client needs about the device and the app.
 */
public class Utils {

	/**
	 * Returns the app's versionName, or "" when the package info cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package yields an empty string here; the success branch returns
			// versionName as the platform gives it.
			return "";
		}
	}

	/**
	 * True below API 9, where the client unzips replies itself.
	 */
	public static boolean isSdkLessGingerbread() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD;
	}
}
