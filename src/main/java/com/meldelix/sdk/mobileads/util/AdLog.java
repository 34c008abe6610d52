package com.meldelix.sdk.mobileads.util;

import android.util.Log;

/**
 * Logging for the ads code. It is on when the "AdLog" tag is loggable at DEBUG
 * (adb shell setprop log.tag.AdLog DEBUG).
 */
public class AdLog {
    private static final String TAG = "AdLog";

    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }
}
