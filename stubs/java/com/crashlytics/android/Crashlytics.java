// Stand-in for Crashlytics crash reporting (not served): records only to logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void setInt(String key, int value) {
        Log.d(TAG, "setInt " + key + "=" + value);
    }

    public static void setString(String key, String value) {
        Log.d(TAG, "setString " + key + "=" + value);
    }
}
