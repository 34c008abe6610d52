/*
 * Stand-in for Unity's UnityPlayer (the Unity engine is the host and is not part of this
 * repository). It holds the current activity and logs every message sent to a game object under
 * the tag "Unity", as "<gameObject>.<method>(<message>)".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
