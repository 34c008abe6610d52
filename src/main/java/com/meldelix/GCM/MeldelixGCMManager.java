/*
 * Bridges Unity to GCM by registering the device, caching the registration id and reporting
 * results back to Unity as JSON. _RegisterForGCM switches to the UI thread, checks Play Services,
 * and either replies at once with the cached id or starts registerInBackground. That method calls
 * gcm.register off the UI thread, stores the id with the current versionCode in SharedPreferences,
 * and replies from onPostExecute. Each reply is a map with "callbackKey" plus either "response"
 * holding "deviceToken" or "responseError". A lazily created singleton also holds notification
 * actions grouped by category, which the intent service reads when it builds a notification.
 */
package com.meldelix.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Handles GCM registration and per-category notification actions for the Unity side. Results are
 * returned as JSON through UnitySendMessage to "MeldelixUnityCallbacks"."HandleCallbacks".
 */
public class MeldelixGCMManager {
	
	/**
	 * Shared by all background registrations; created once, from the application context, on first
	 * use.
	 */
	private static GoogleCloudMessaging gcm = null;
	
	private static final String mUnityObject = "MeldelixUnityCallbacks";
	private static final String mUnityMethod = "HandleCallbacks";
	
	/**
	 * Keys in the package-named preferences file; the stored version lets getRegistrationId
	 * discard ids saved by a different build.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String TAG = "MeldelixGCM";
	
	private static MeldelixGCMManager m_instance = null;

	/**
	 * callbackKey is echoed back unchanged so Unity can match the reply to its request; mSenderID
	 * is used only when no usable id is cached.
	 */
	public static void _RegisterForGCM(final Activity activity, final String mSenderID, final String callbackKey) {
		// The checks run on the UI thread; the blocking network call is deferred to
		// registerInBackground's AsyncTask.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        // Check device for Play Services APK and register the application for GCM. If
		        // already registered, sets the registration id in sharedpreferences and returns id.
		    	Log.d(TAG, "******Calling _RegisterForGCM");
				if (MeldelixGCMManager.checkPlayServices(activity)) {
					Log.d(TAG, "******checkPlayServices is available");
					String registrationId = MeldelixGCMManager.getRegistrationId(activity);
					
					Log.d(TAG, "******registrationId from getRegistrationId in sharedpreferences is: " + registrationId);
					// Empty means either never registered or registered under another versionCode;
					// both cases trigger a fresh registration.
					if (registrationId.isEmpty()) {
						MeldelixGCMManager.registerInBackground(activity, mSenderID, callbackKey);
					} else {
						Log.d(TAG, "*******Got registrationId from prefs");
						Map<String, Object> responseDictionary = new HashMap<String, Object>();
						responseDictionary.put("callbackKey", callbackKey);
						Map<String, String> data = new HashMap<String, String>();
						
						data.put("deviceToken", registrationId);
						responseDictionary.put("response", data);
						// The TypeToken for HashMap<String,Object> lets Gson write the nested data
						// map as a JSON object, giving for example
						// {"callbackKey":"k","response":{"deviceToken":"…"}}.
						Type typeObj = new TypeToken<HashMap<String, Object>>() {}.getType();
						String responseString = new Gson().toJson(responseDictionary, typeObj);
						UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
					}
				} else {
					Log.d(TAG, "You cannot register for GCM since the device is not supported");
					Map<String, Object> responseDictionary = new HashMap<String, Object>();
					responseDictionary.put("callbackKey", callbackKey);
					// No "response" key on this path, so Unity receives only the error text.
					responseDictionary.put("responseError", "You cannot register for GCM since the device is not supported");
			    	Type typeObj = new TypeToken<HashMap<String, Object>>() {}.getType();
					String responseString = new Gson().toJson(responseDictionary, typeObj);
					Log.d(TAG, "******sending back the registrationId after registering with GCM: " + responseString);
					UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
				}
			}
		});
	}
	
		
	@SuppressWarnings("unchecked")
	private static void registerInBackground(final Activity activity, final String mSenderID, final String callbackKey) {
		
		// doInBackground runs on a worker thread and returns the reply map; onPostExecute receives
		// that map on the UI thread, where UnitySendMessage is called.
		AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Map<String, Object> doInBackground(Object... arg0) {
                Map<String, Object> responseDictionary = new HashMap<String, Object>();
                responseDictionary.put("callbackKey", callbackKey);
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
                    }
                    // Blocking network call; an IOException skips storing and produces a
                    // responseError with the exception message instead of a token.
                    String registrationId = gcm.register(mSenderID);
                    Log.d(TAG, "******registrationId from gcm.register is: " + registrationId);
                    Log.d(TAG, "******storing registrationId in sharedpreferences");
                	// Stored before replying, so the next _RegisterForGCM call can answer from
                	// prefs without contacting GCM.
                	MeldelixGCMManager.storeRegistrationId(activity, registrationId);
                	Map<String, String> data = new HashMap<String, String>();
                	data.put("deviceToken", registrationId);
                	responseDictionary.put("response", data);
                } catch (IOException ex) {
                	responseDictionary.put("responseError", "Error while registering for GCM: " + ex.getMessage());
                }
                return responseDictionary;
            }

            @Override
            protected void onPostExecute(Object responseDictionary) {
            	// Serialized the same way as the cached path, so Unity sees one reply shape
            	// whichever path produced it.
            	Type typeObj = new TypeToken<HashMap<String, Object>>() {}.getType();
				String responseString = new Gson().toJson(responseDictionary, typeObj);
				Log.d(TAG, "******sending back the registrationId after registering with GCM: " + responseString);
				UnityPlayer.UnitySendMessage(mUnityObject, mUnityMethod, responseString);
            }
        };
        asyncTask.execute(activity, mSenderID, callbackKey);
	}
	

	 /**
	 * Check the device to make sure it has the Google Play Services APK.
	 * Only logs the reason when it is unavailable.
	 */
	private static boolean checkPlayServices(Activity activity) {
	    // Any result other than SUCCESS returns false; the two non-success branches differ only in
	    // their log message.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	    if (resultCode == ConnectionResult.SUCCESS) {
	        return true;
	    }
	    else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        Log.i(TAG, "UserrecoverableError in Google Playservices: " + resultCode);
	    } else {
	        Log.i(TAG, "This device is not supported.");
	    }
	    return false;
	}
	
	
	
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String getRegistrationId(Activity activity) {
        SharedPreferences prefs = getGCMPreferences(activity);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
	
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param activity activity used to reach the application's context.
     * @param regId registration ID
     */
    private static void storeRegistrationId(Activity activity, String regId) {
        final SharedPreferences prefs = getGCMPreferences(activity);
        int appVersion = getAppVersion(activity);
        Log.i(TAG, "Saving regId: " + regId + " on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; here it runs on the AsyncTask worker thread, not the UI
        // thread.
        editor.commit();
    }
	

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Activity activity) {
        // The registration ID is persisted in preferences named after the package.
        return activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Activity activity) {
        try {
        	Context context = activity.getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This versionCode is what getRegistrationId compares against the stored appVersion.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Created by the first registerAction call; until then getNotificationActions returns null for
     * every category.
     */
    private HashMap<String, List<NotificationAction>> registeredActions;
    /**
     * A non-static inner class, so each instance is bound to a MeldelixGCMManager instance, as the
     * one created inside registerAction is.
     */
    public class NotificationAction
    {
    	public String id;
    	public String actionMessage;
    	public boolean isForeground;
    	
    	public NotificationAction(String actionId, String actionMessage, boolean isForeground)
    	{
    		this.id = actionId;
    		this.actionMessage = actionMessage;
    		this.isForeground = isForeground;
    	}
    }
    
    /**
     * The intent service and registerAction both go through this instance, so actions registered
     * from Unity are visible when a push arrives.
     */
    public static MeldelixGCMManager getInstance()
    {
    	if(m_instance == null)
    		m_instance = new MeldelixGCMManager();
    	
    	return m_instance;
    }
    
    /**
     * Appends without checking for duplicates, so the same actionId registered twice yields two
     * buttons; buttons appear in registration order.
     */
    public void registerAction(String category, String actionId, String actionMessage, boolean isForeground)
    {
    	if(registeredActions == null)
    		registeredActions = new HashMap<String, List<NotificationAction>>();
    	
    	if(!registeredActions.containsKey(category))
    		registeredActions.put(category, new Vector<NotificationAction>());
    	
    	Log.i(TAG,"Registering action " + actionId + " for category " + category);
    	
    	List<NotificationAction> actions = registeredActions.get(category);
    	actions.add(new NotificationAction(actionId,actionMessage,isForeground));
    }
    
    /**
     * Returns the stored list itself, or null when nothing was registered or the category is
     * unknown; callers must handle both null and empty.
     */
    public List<NotificationAction> getNotificationActions(String category)
    {
    	if(registeredActions == null)
    		return null;
    	
    	return registeredActions.get(category);
    }
}
