package com.meldelix.MeldelixUnityActivity;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom Application class that notifies registered listeners when it is created.
 */
public class MeldelixUnityApplication extends Application {

	private static final String TAG = "MeldelixUnityApplication";

	private static List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * Create a listener interface to use it to override the method
	 * onCreate
	 */
	public static interface Listener {
		void onNotify(MeldelixUnityApplication application);
	}

	public static void registerListener(Listener listener) {
		listeners.add(listener);
	}

	private void notifyOnCreateResult() {
		for (Listener listener : listeners) {
			listener.onNotify(this);
		}
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate called!");

		super.onCreate();
		notifyOnCreateResult();

		/**
		 * Checks whether Crittercism is included in the project.
		 */
		MeldelixUnityUtils.isClass(this, "com.crittercism.unity.CrittercismAndroid");

	}
}
