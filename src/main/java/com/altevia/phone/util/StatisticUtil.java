/*
 * Reports app events to MobclickAgent and logs each one. initChannel must set the analytics
 * channel from UtilBase.getChannel and returns the id segment. onEvent and onEventValue send an
 * event id with optional key-value attributes, the latter with a duration. The constants supply
 * the event ids and the result attribute name and values.
 */
package com.altevia.phone.util;

import android.content.Context;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class StatisticUtil {
	public static final String EventIdRootStart = "RootBegan";
	public static final String EventIdRootResult = "RootResult";
	public static final String EventIdFlashStart = "FlashBegan";
	public static final String EventIdFlashResult = "FlashResult";
	public static final String EventIdRmRootStart = "RemoveRootBegan";
	public static final String EventIdRmRootResult = "RemoveRootResult";
	public static final String EventArgResultName = "Result";
	public static final String EventArgResultSucceed = "SUCCEED";
	public static final String EventArgResultFAILED = "FAILED";

	/**
	 * Expects "<id>_<name>"; fewer than two "_" segments is replaced by "1000_official". Example:
	 * "2001_store" returns "2001", and "store" sets channel "1000_official" and returns "1000".
	 * Debug mode follows Settings.Debug.
	 */
	public static String initChannel(Context context) {
		String channel = UtilBase.getChannel(context);
		String[] channelSegments = channel.split("_");
		MLog.d("-----------channel:" + channel);
		if (channelSegments.length < 2) {
			channel = "1000_official";
		}
		String channel_id = channel.split("_")[0];
		AnalyticsConfig.setChannel(channel);
		MobclickAgent.setDebugMode(Settings.Debug);
		return channel_id;
	}

	public static void onEvent(Context context, String eventID,
			Map<String, String> values) {
		// A null map sends the event without attributes.
		if (values == null) {
			MobclickAgent.onEvent(context, eventID);
		} else {
			MobclickAgent.onEvent(context, eventID, values);
		}
		MLog.d("----OnEvent{ eventID:" + eventID
				+ " , value:"
				+ (values != null ? values.toString() : "") + "}");
	}

	public static void onEvent(Context context, String eventID,
			String key, String value) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(key, value);
		onEvent(context, eventID, values);
	}

	/**
	 * Wraps a single key and value in a new map for the map-based overload.
	 */
	public static void onEventValue(Context context, String eventID,
			String key, String value, int duration) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(key, value);
		onEventValue(context, eventID, values, duration);
	}

	public static void onEventValue(Context context, String eventID,
			Map<String, String> values, int duration) {
		// A null map becomes empty because this form of the call always passes a map along with
		// the duration.
		if (values == null) {
			values = new HashMap<String, String>();
		}
		MobclickAgent.onEventValue(context, eventID, values, duration);
		MLog.d("---- OnEvent{ eventID:"
				+ eventID
				+ " , value:"
				+ (values != null ? values.toString() : "")
				+ "}" + "  duration:" + duration);
	}
}
