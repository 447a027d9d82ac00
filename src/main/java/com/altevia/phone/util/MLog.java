/*
 * Wraps android.util.Log; each one-argument form passes Settings.TAG to the tagged form. Messages
 * go through String.valueOf, so a null message logs as the text "null".
 */
package com.altevia.phone.util;

import android.util.Log;

/**
 * Writes to android.util.Log, under Settings.TAG when no tag is given.
 */
public class MLog {
	public static void d(String msg) {
		d(Settings.TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		i(Settings.TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String msg) {
		w(Settings.TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(Settings.TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(Throwable tr) {
		// The throwable's message becomes the log text, with its stack trace attached; tr must not
		// be null, because getMessage is called on it.
		e(Settings.TAG, tr.getMessage(), tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void v(String msg) {
		v(Settings.TAG, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}
}
