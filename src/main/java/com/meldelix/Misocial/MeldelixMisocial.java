/*
 * Bridges Unity to Google sign-in by fetching an OAuth access token and reporting each outcome
 * back to Unity. _GetGoogleAuthToken hands off to PermissionsFragment to obtain the GET_ACCOUNTS
 * permission, and the fragment later calls either permissions_OK_do_GetGoogleAuthToken or
 * permissions_FAILED_do_GetGoogleAuthToken. The OK path connects a GoogleApiClient, fetches the
 * token on a background thread and then disconnects. Every reply passes through UnitySendMessage,
 * which wraps the payload with the callbackKey so the Unity side can match the reply to its
 * request.
 */
package com.meldelix.Misocial;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge from Unity to Java. Every result goes back as JSON to
 * MeldelixUnityCallbacks.HandleCallbacks, tagged with the caller's callbackKey.
 */
public class MeldelixMisocial {
   protected static final String TAG = "MeldelixMisocial";

   /**
    * Target GameObject name and method name handed to UnityPlayer.UnitySendMessage; they must
    * match the receiving object in the Unity scene or replies are dropped there.
    */
   private static final String mUnityObject = "MeldelixUnityCallbacks";
   private static final String mUnityMethod = "HandleCallbacks";

   public static final Activity forFbActivity = null;
   public static final Activity forFbCallbackKey = null;

   public static final String kSnAppId       = "snAppId";
   public static final String kZLiveAppId    = "zLiveAppId";
   public static final String kZid           = "zid";
   public static final String kAuthToken     = "authToken";
   public static final String kAuthTokenExpiry = "authTokenExpiry";
   public static final String kPlayerId        = "playerId";
   public static final String kUserId          = "userId";

   /**
    * Round-trip test that sends a fixed payload in the same shape UnitySendMessage builds, with a
    * response and no responseError, posted through runOnUiThread.
    */
   public static void CheckCallback(Activity activity, final String callbackKey) {
      activity.runOnUiThread(new Runnable() {
         public void run() {
            Log.d(TAG, "CheckCallback called!!!");
            Map<String, Object> responseDictionary = new HashMap<String, Object>();
            responseDictionary.put("callbackKey", callbackKey);

            Map<String, String> data = new HashMap<String, String>();
            data.put("data", "hello from java - vbk");
            responseDictionary.put("response", data);

            // The TypeToken gives Gson the declared map type so the nested map is written as a
            // JSON object, e.g. {"callbackKey":"k1","response":{"data":"hello from java - vbk"}}
            // with key order not fixed.
            Type typeObj = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            String responseString = new Gson().toJson(responseDictionary, typeObj);
            UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
         }
      });
   }

   /**
    * Only logs; no activity result is passed on to the token flow.
    */
   public static void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
      Log.d(TAG, "**********onActivityResult called!");
   }

   /**
    * Returns at once; the token or error arrives later in a Unity message carrying this
    * callbackKey, and rationale is the text shown in the settings dialog after a denial.
    */
   public static void _GetGoogleAuthToken(Activity activity, String callbackKey, String rationale) {
      PermissionsFragment.requestPermission_get_accounts(activity, callbackKey, rationale);
   }

   public static void permissions_FAILED_do_GetGoogleAuthToken(Activity activity, final String callbackKey) {
      // The background step is empty, so the error is sent from onPostExecute on the main thread
      // after the calling permission code has returned.
      AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
         @Override
         protected Void doInBackground(Void... params) {
            return null;
         }

         @Override
         protected void onPostExecute(Void v) {
            String err = "Permissions not granted";
            Log.e("AsyncTask " + TAG, err);
            MeldelixMisocial.UnitySendMessage(null, err, callbackKey);
         }
      };
      task.execute();
   }

   public static void permissions_OK_do_GetGoogleAuthToken(final Activity activity, final String callbackKey) {
      // Each call builds its own client with the Plus login and Games scopes, so separate requests
      // share no connection state.
      final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(activity)
      .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
      .addApi(Games.API).addScope(Games.SCOPE_GAMES)
      .build();
      // Callbacks are registered before connect() is called below, so the connection outcome
      // cannot arrive before a listener exists.
      mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
         @Override
         public void onConnected(Bundle bundle) {
            Log.d(TAG, "GoogleApiClient onConnected");

            // GoogleAuthUtil.getToken blocks on network access, so it runs in doInBackground
            // rather than inside the connection callback.
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
               @Override
               protected String doInBackground(Void... params) {

                  // Stays null if an exception is caught, which is sent as responseError. It becomes
                  // "" when not connected, which is sent as a response.
                  String accessToken = null;

                  try {
                     if (!mGoogleApiClient.isConnected()) {
                        Log.d(TAG, "GoogleApiClient is not connected!");
                        accessToken = "";
                     } else {
                        Log.d(TAG, "GoogleApiClient isConnected");
                        String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);

                        accessToken = GoogleAuthUtil.getToken(
                              activity,
                              accountName,
                              "oauth2:https://www.googleapis.com/auth/plus.login");
                     }

                  } catch (IOException transientEx) {
                     // Network or server error
                     Log.e(TAG, transientEx.toString());

                  } catch (UserRecoverableAuthException e) {
                     // The exception carries a consent intent, but it is only logged here;
                     // accessToken stays null and Unity receives an error.
                     Log.e(TAG, e.toString());

                  } catch (GoogleAuthException authEx) {
                     // Failure. The call is not going to be
                     // retried.
                     Log.e(TAG, authEx.toString());

                  } catch (Exception e) {
                     e.printStackTrace();
                  } finally {
                     // Runs on every path, success included, so each client is used for exactly
                     // one token attempt.
                     mGoogleApiClient.disconnect();
                  }

                  return accessToken;
               }

               @Override
               protected void onPostExecute(String token) {
                  // A null token means an exception was caught; an empty token from the
                  // not-connected case skips this branch and is sent as {"data": ""}.
                  if (token == null) {
                     MeldelixMisocial.UnitySendMessage(null, "GoogleAuth Access token not retrieved", callbackKey);
                     return;
                  }
                  Log.i(TAG, "GoogleAuth Access token retrieved");

                  Map<String, String> data = new HashMap<String, String>();
                  data.put("data", token);
                  MeldelixMisocial.UnitySendMessage(data, null, callbackKey);
               }
            };
            task.execute();
         }

         @Override
         public void onConnectionSuspended(int i) {
            // Do nothing
         }
      });
      mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
         @Override
         public void onConnectionFailed(ConnectionResult result) {
            // On failure onConnected never runs, so this error message is the only reply for this
            // callbackKey.
            String err = "GoogleApiClient onConnectionFailed " + result.getErrorCode() + ", " + result.toString();
            Log.e(TAG, err);
            MeldelixMisocial.UnitySendMessage(null, err, callbackKey);
         }
      });
      // connect() is asynchronous; this method returns before either callback above has fired.
      mGoogleApiClient.connect();
      Log.d(TAG, "GoogleApiClient.connect();");
   }

   /**
    * Adds each optional key only when it is non-null; e.g. (null, "Permissions not granted", "k7")
    * becomes {"callbackKey":"k7","responseError":"Permissions not granted"}, and with both null
    * only callbackKey is sent.
    */
   static void UnitySendMessage(Map<String, String> response, String responseError, String callbackKey) {
      Map<String, Object> responseDictionary = new HashMap<String, Object>();
      responseDictionary.put("callbackKey", callbackKey);

      if (response != null) {
         responseDictionary.put("response", response);
      }
      if (responseError != null) {
         responseDictionary.put("responseError", responseError);
      }

      Type typeObj = new TypeToken<HashMap<String, Object>>() {
      }.getType();
      String responseString = new Gson().toJson(responseDictionary, typeObj);

      UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
   }

}
