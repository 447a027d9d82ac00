/*
 * Stand-in for the analytics SDK's MobclickAgent: no analytics service is reached; each call is
 * written to android.util.Log under the tag "MobclickAgent", so a run shows what would be sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    static final String TAG = "MobclickAgent";

    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "setDebugMode " + debug);
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
        Log.i(TAG, "onEvent " + eventId + " " + values);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> values, int value) {
        Log.i(TAG, "onEventValue " + eventId + " " + values + " " + value);
    }
}
