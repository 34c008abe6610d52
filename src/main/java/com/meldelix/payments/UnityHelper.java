/*
 * Delivers each billing result to a Unity game object as one JSON string through
 * UnityPlayer.UnitySendMessage, naming the Unity method to call. Every public method fixes the
 * success flag, code, message and data for one kind of result and passes them to send. send has
 * message build the JSON envelope and then sends its text. If building the envelope throws a
 * JSONException, the failure is logged and Unity receives nothing for that call.
 */
package com.meldelix.payments;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends billing results to Unity: UnitySendMessage(gameObjectName, callback, json), where json is
 * {"callback":..., "success":true|false, "code":..., "message":..., "data":{...}}.
 */
public class UnityHelper
{

private static final String LOG_TAG = "UnityHelper";
// Code of a message that reports an exception thrown in the Java code.
static final int NATIVE_EXCEPTION = 10001;

/**
 * A success always carries code 0 and no message, so its "message" key holds JSON null.
 */
public static void UnitySendSuccessMessage (String gameObjectName, String callback, Map<String, Object> data) {
  send(gameObjectName, callback, true, 0, null, data);
}

public static void UnitySendErrorMessage (String gameObjectName, String callback, int code) {
  send(gameObjectName, callback, false, code, null, null);
}

public static void UnitySendErrorMessage (String gameObjectName, String callback, int code, String message) {
  send(gameObjectName, callback, false, code, message, null);
}

public static void UnitySendErrorMessage (String gameObjectName, String callback, int code, Map<String, Object> data) {
  send(gameObjectName, callback, false, code, null, data);
}

/**
 * Diagnostics go in the "message" field, the same slot that the three-argument error overload
 * fills.
 */
public static void UnitySendErrorWithDiagnostics (String gameObjectName, String callback, int code, String diagnostics) {
  send(gameObjectName, callback, false, code, diagnostics, null);
}

/**
 * The message is the exception's toString, a space, then the diagnostics. For example, an
 * IllegalStateException("x") with null diagnostics gives "java.lang.IllegalStateException: x
 * null", because Java concatenation turns null into "null".
 */
public static void UnitySendNativeException (String gameObjectName, String callback, Exception e, String diagnostics) {
  send(gameObjectName, callback, false, NATIVE_EXCEPTION, e + " " + diagnostics, null);
}

/**
 * The line is written to the Android log at the given level under the caller's tag. Unity gets the
 * code and message as separate fields, with tag and level in "data". The message is sent with
 * success true whatever the level.
 */
public static void UnitySendLogMessage (String gameObjectName, String callback, String tag, int level, int code, String message) {
  Log.println(level, tag, code + " " + message);
  Map<String, Object> data = new HashMap<>();
  data.put("tag", tag);
  data.put("level", level);
  send(gameObjectName, callback, true, code, message, data);
}

/**
 * Only JSONException is caught here; anything that UnitySendMessage itself throws reaches the
 * caller.
 */
private static void send (String gameObjectName, String callback, boolean success, int code, String message, Map<String, Object> data) {
  try {
    UnityPlayer.UnitySendMessage(gameObjectName, callback, message(callback, success, code, message, data).toString());
  } catch (JSONException e) {
    Log.e(LOG_TAG, "Cannot build the message for " + callback, e);
  }
}

/**
 * A null message or data becomes JSONObject.NULL rather than being left out, so every envelope has
 * all five keys and Unity can read them without checking that they exist.
 */
private static JSONObject message (String callback, boolean success, int code, String message, Map<String, Object> data) throws JSONException {
  JSONObject json = new JSONObject();
  json.put("callback", callback);
  json.put("success", success);
  json.put("code", code);
  json.put("message", message == null ? JSONObject.NULL : message);
  json.put("data", data == null ? JSONObject.NULL : new JSONObject(data));
  return json;
}
}
