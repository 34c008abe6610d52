package com.meldelix.MeldelixUnityActivity;

import android.content.Context;
import android.util.Log;

/**
 * Helpers shared by the Unity activity and application.
 */
public class MeldelixUnityUtils {

	private static final String TAG = "MeldelixUnityUtils";

	/**
	 * Whether the named class can be loaded by the application's class loader, i.e. whether that
	 * library is part of the build. The class is not initialized.
	 */
	public static boolean isClass(Context context, String className) {
		try {
			Class.forName(className, false, context.getClassLoader());
			Log.d(TAG, className + " is available");
			return true;
		} catch (ClassNotFoundException e) {
			Log.d(TAG, className + " is not available");
			return false;
		}
	}
}
