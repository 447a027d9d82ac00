/*
 * Stand-in for the analytics SDK's AnalyticsConfig (not served with setChannel): no analytics
 * service is reached; each call is written to android.util.Log under the tag "MobclickAgent".
 */
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
    public static void setChannel(String channel) {
        Log.i(MobclickAgent.TAG, "setChannel " + channel);
    }
}
