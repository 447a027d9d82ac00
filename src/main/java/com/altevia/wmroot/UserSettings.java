/*
 * Keeps the first-run flag in the private "user_settings" preferences, reached through the Context
 * held by UtilBase. setFirstRun uses commit, so the write finishes on the caller's thread before
 * it returns.
 */
package com.altevia.wmroot;

import android.content.Context;
import android.content.SharedPreferences;

import com.altevia.phone.util.UtilBase;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class UserSettings {
    private static final String PREFS_NAME = "user_settings";
    private static final String KEY_FIRST_RUN = "first_run";

    private static SharedPreferences getPreferences() {
        return UtilBase.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until setFirstRun(false).
     */
    public static boolean isFirstRun() {
        return getPreferences().getBoolean(KEY_FIRST_RUN, true);
    }

    public static void setFirstRun(boolean firstRun) {
        getPreferences().edit().putBoolean(KEY_FIRST_RUN, firstRun).commit();
    }
}
