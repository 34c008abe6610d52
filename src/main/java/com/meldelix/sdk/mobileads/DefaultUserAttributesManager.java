package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;
import java.util.Set;

/**
 * Keeps user attributes in local shared preferences and syncs them with the remote service.
 */
class DefaultUserAttributesManager implements UserAttributesManager {
	private static final String LOG_TAG = DefaultUserAttributesManager.class.getSimpleName();

	/**
	 * Values recognized when storing attributes locally: "true" and "false" are stored as booleans,
	 * "zade_unset" removes the attribute, anything else is stored as a string.
	 */
	private static final String USER_ATTR_VALUE_FALSE = "false";
	private static final String USER_ATTR_VALUE_TRUE = "true";
	private static final String USER_ATTR_VALUE_UNSET = "zade_unset";

	/**
	 * local storage to persist user attribute values
	 */
	private SharedPreferences mPrefs = null;

	/**
	 * Ads config file
	 */
	private final AdConfiguration mConfig;

	/**
	 * Remote service, this is used for fetching and updating user attributes to/from remote server
	 */
	private final AdRemoteService mRemoteService;

	/**
	 * Handler thread object, this is used to get the looper for sync handler
	 */
	private final HandlerThread mHandlerThread;

	/**
	 * User attributes sync handler, for making user attributes related API calls to zade
	 */
	private UserAttributesSyncHandler mSyncHandler;

	/* **************************************************************** */
	// CONSTRUCTORS
	/* **************************************************************** */
	/**
	 *
	 * @param remoteService remote service
	 * @param handlerThread handler thread
	 * @param configuration ads config
	 */
	public DefaultUserAttributesManager(AdRemoteService remoteService, HandlerThread handlerThread, AdConfiguration configuration) {
		this.mRemoteService = remoteService;
		this.mHandlerThread = handlerThread;
		this.mConfig = configuration;
	}

	/**
	 * Start the dependencies.
	 *
	 * @param context Application context, used for getting sharedPrefs
	 * @param delegate Not used
	 */
	public void start(Context context, AdsDelegate delegate) {
		// The handler thread is supplied by the caller and must already be started to provide a
		// looper.
		mSyncHandler = new UserAttributesSyncHandler(this, mRemoteService,mHandlerThread.getLooper());
		mSyncHandler.setPeriodicSyncInterval(mConfig.getUserAttributesSyncInterval());

		// The prefs file is named after the class, so renaming the class leaves previously stored
		// attributes behind.
		mPrefs = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);

		fetch(3);
	}

	/**
	 * Cleanup
	 */
	public void destroy() {
		// After this, getBoolean returns null and local setters do nothing.
		mPrefs = null;
		mSyncHandler.shutdown();
	}

	/**
	 * Store the user attribute locally, then sync it to the remote service.
	 *
	 * @param key user attribute key
	 * @param value user attribute value
	 */
	public void set(String key, boolean value) {
		setLocal(key, value);
		// Booleans are sent as "true" or "false", which setLocal(Map) maps back to booleans when
		// values come back.
		String v = (value ? USER_ATTR_VALUE_TRUE : USER_ATTR_VALUE_FALSE);
		mSyncHandler.set(key, v);
	}

	public void setLocal(String key, boolean value) {
		if(mPrefs != null){
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean(key, value);
			// commit writes synchronously on the calling thread.
			editor.commit();
		}
	}

	/**
	 * Store key values respectively depending on its value
	 * @param map
	 */
	public void setLocal(Map<String, String> map) {
		if(mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			for(Map.Entry<String, String> e : map.entrySet()) {
				String v = e.getValue();
				// A null value in the map throws here.
				if(v.equals(USER_ATTR_VALUE_TRUE)) editor.putBoolean(e.getKey(), true);
				else if(v.equals(USER_ATTR_VALUE_FALSE)) editor.putBoolean(e.getKey(), false);
				else if(v.equals(USER_ATTR_VALUE_UNSET)) editor.remove(e.getKey());
				// any other value is stored as a string
				else editor.putString(e.getKey(), v); 
			}			
			editor.commit();
		}
	}

	/**
	 * Get boolean value for the specified key.
	 * @param key
	 * @return boolean value associated with the key or null if value is not set.
	 */
	public Boolean getBoolean(String key) {
		if(mPrefs != null){
			if(mPrefs.contains(key)){
				// The default is never returned because contains() was checked first. A value
				// stored as a string by setLocal(Map) is no boolean, so null is returned for it.
				try {
					return mPrefs.getBoolean(key, /* not used */ false);
				} catch (ClassCastException e) {
					return null;
				}
			}else{
				return null; // (no value set) and we can't indicate default without breaking getBoolean API
			}
		}else return null;
	}

	/**
	 * trigger fetch and update local prefs values.
	 */
	public void fetch() {
		fetch(0);
	}

	/**
	 * This method send a fetch related message to the sync handler
	 * @param fetchType
	 */
	void fetch(int fetchType) {
		if(mPrefs != null) {
			// Only keys already stored locally are fetched.
			Set<String> keys = mPrefs.getAll().keySet();
			mSyncHandler.fetch(keys, fetchType);
		}else{
			if(AdLog.isEnabled()) AdLog.e(LOG_TAG, "shared prefs not initialized (forgot to call start?)");
		}
	}


	/**
	 * pause user attributesync event
	 */
	public void pause() {
		mSyncHandler.pause();
	}

	/**
	 * Resume any pending user attributes fetch/sync events.
	 */
	public void resume() {
		mSyncHandler.resume();
	}

	public void setAdsDelegate(AdsDelegate delegate) {
	}
}
