/*
 * Keeps one static Context that this package's helpers read through getContext. BaseActivity
 * stores the application context here in onCreate, and the tests set it in their setup. Until
 * setContext runs, getContext gives null and the helpers that use it throw NullPointerException.
 */
package com.altevia.phone.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Holds the application context for the library's static code.
 */
public class UtilBase {
	private static Context sContext;

	public static void setContext(Context context) {
		sContext = context;
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * The app's versionName, or null when it can't be read.
	 */
	public static String getVersion() {
		try {
			// Flags 0 ask only for the basic package info, which holds versionName.
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			MLog.e(e);
			return null;
		}
	}

	/**
	 * The manifest's UMENG_CHANNEL meta-data, as "id_name"; "" when it has none.
	 */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
				return info.metaData.get("UMENG_CHANNEL").toString();
			}
		} catch (NameNotFoundException e) {
			MLog.e(e);
		}
		return "";
	}
}
