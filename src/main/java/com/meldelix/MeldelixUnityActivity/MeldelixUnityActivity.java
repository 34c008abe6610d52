/*
 * Keeps the Unity game activity fullscreen, relays notification and launch data to the game, and
 * passes activity results on to registered listeners. Whenever the activity is created, resumed,
 * regains focus or has its system bars change, it hides the bars again, usually after a 500 ms
 * delay. New intents are inspected for push and local notification extras, which are sent to a
 * Unity object. Launch data (the intent URI and a credits extra) is written to shared preferences
 * on every start and every new intent. Trim-memory and low-memory callbacks both become one Unity
 * low-memory message.
 */
package com.meldelix.MeldelixUnityActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Custom UnityPlayerActivity
 * This class hides the system bars fullscreen while in game.
 * In addition it also forwards messages for Push Notification.
 *
 */
public class MeldelixUnityActivity extends UnityPlayerActivity {

	private static final String TAG = "MeldelixUnityActivity";

	/**
	 * Unity message target and method names; UnitySendMessage reaches a handler only if a
	 * GameObject and method with exactly these names exist in the running scene.
	 */
	private static final String GAME_OBJECT = "MeldelixUnityCallbacks";
	private static final String GAME_METHOD_PUSHNOTIFICATION = "ReceivePushNotification";
	private static final String GAME_METHOD_LOCALNOTIFICATION = "ReceiveLocalNotification";

	/**
	 * Extras key whose string value is delivered to the local-notification handler.
	 */
	private static final String USER_INFO = "userInfo";

	/**
	 * The value under either this key or the FCM key goes to the same push handler; an intent
	 * holding both sends two messages.
	 */
	public static final String GCM_KEY_FOR_IDENTIFICATION = "gcm";
	public static final String FCM_KEY_FOR_IDENTIFICATION = "fcm";
	/**
	 * Static, so it is shared by every instance and lasts for the process; nothing removes
	 * entries, and a listener registered twice is called twice.
	 */
	private static List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * Create a listener interface to use it to override the method
	 * onActivityResult
	 */
	public static interface Listener {
		/**
		 * Receives every activity result this activity gets, together with the activity itself.
		 */
		void onNotify(int requestCode, int resultCode, Intent data, MeldelixUnityActivity activity);
	}

	/**
	 * On API 19 and above, hides the status and navigation bars in sticky immersive mode; on older
	 * versions it can only dim the bars.
	 */
	private void sSetUnityActivityVisibility() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   							 /* Hide Navigation bar */
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY                    		 /* Immersive mode: Everything continuously hidden */
					);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE
					);
		}
	}

	public static void registerListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Listeners run in registration order; an exception from one skips the rest and ends up in the
	 * catch in onActivityResult.
	 */
	private void notifyOnActivityResult(int requestCode, int resultCode, Intent data) {
		for (Listener listener : listeners) {
			listener.onNotify(requestCode, resultCode, data, this);
		}
	}

	/**
	 * If the decor view has no handler yet, the flags are applied at once; otherwise they are
	 * reapplied 500 ms later on that handler.
	 */
	private void asyncSetUnityActivityVisibility() {
		Handler h = getWindow().getDecorView().getHandler();
		if (h == null) {
			sSetUnityActivityVisibility();
		} else {
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					sSetUnityActivityVisibility();
				}
			}, 500);
		}
	}

	/**
	 * Re-hides the bars whenever the system reports a visibility change, for example when a swipe
	 * reveals them, and whenever the decor view gains focus.
	 */
	private void setupHandlerToHideSystemUI() {
		View.OnSystemUiVisibilityChangeListener sysUINotifier = new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				asyncSetUnityActivityVisibility();
			}
		};
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(sysUINotifier);
		getWindow().getDecorView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					asyncSetUnityActivityVisibility();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate called!");
		// The window-level fullscreen flag hides the status bar independently of the decor view
		// flags applied later.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setupHandlerToHideSystemUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		asyncSetUnityActivityVisibility();
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			// getIntent returns the latest intent passed to setIntent, so the same launch data is
			// stored again on each restart.
			sendLaunchData(getIntent());
		} catch (Exception exc) {
			Log.e(TAG, exc.getMessage());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "onCreate onActivityResult invoked requestCode " + requestCode + " resultCode " + resultCode);
			notifyOnActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				Log.e(TAG, e.getMessage());
			} else {
				Log.e(TAG, "onCreate onActivityResult failed");
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When the window gains focus, hide the system UI.
		if (hasFocus == true) {
			asyncSetUnityActivityVisibility();
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			Log.d(TAG, "MeldelixUnityActivity onNewIntent");

			// Extras can be null, which is why each check below tests for null first.
			Bundle extras = intent.getExtras();
			Log.d(TAG, "Received extras in MeldelixUnityActivity: " + extras);

			// setIntent must be called so the new intent is used from now on.
			setIntent(intent);
			super.setIntent(intent);

			// The cast throws if the value is not a String; the catch below only logs it, and any
			// later messages are skipped.
			if (extras != null && extras.containsKey(GCM_KEY_FOR_IDENTIFICATION)) {
				Log.d(TAG, "*******MeldelixUnityActivity got a GCM");
				UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_PUSHNOTIFICATION, (String)extras.get(GCM_KEY_FOR_IDENTIFICATION));
			}
			if (extras != null && extras.containsKey(FCM_KEY_FOR_IDENTIFICATION)) {
				Log.d(TAG, "*******MeldelixUnityActivity got a FCM");
				UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_PUSHNOTIFICATION, (String)extras.get(FCM_KEY_FOR_IDENTIFICATION));
			}
			if (extras != null && extras.containsKey(USER_INFO)) {
				Log.d(TAG, "*******MeldelixUnityActivity got a localnotification");
				UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD_LOCALNOTIFICATION, extras.getString(USER_INFO));
			}

			// Runs after the notification messages, so launch data from the new intent is stored
			// as well.
			sendLaunchData(intent);

		} catch (Exception exc) {
			Log.d(TAG, exc.toString() + exc.getMessage());
		}
	}

	/*
	 * send launch data
	 */
	private static final String LAUNCH_RESPONDER = "Main";
	private static final String LAUNCH_RESPONDER_MEMORY_SELECTER = "ReceivedMemoryWarning";
	private static final String kPREF_REWARDS = "InstantPlayRewards";
	private static final String kLAUNCHDATA_REWARDS = "credits";

	/**
	 * The URI and the credits value go to the preferences file named after the package, in private
	 * mode. When the key is missing or its value is null, the stored credits are left as they
	 * were. For example, an Integer extra of 50 is stored as the string "50".
	 */
	public void sendLaunchData(Intent i) {
		if (i != null) {
			if (i.getData() != null) {
				Log.d(TAG, "*******MeldelixUnityActivity getData is valid and store in player preference");
				Uri uri = i.getData();
				SharedPreferences.Editor editor = getSharedPreferences(this.getApplicationContext().getPackageName(), 0).edit();
				editor.putString("ReceiveLaunchData", uri.toString());
				editor.apply();
			}

			Bundle bundle = i.getExtras();

			if (bundle != null) {
				try {
					// Logging failures are caught here so they cannot stop the credits from being
					// stored.
					Log.d("intent URI", i.toUri(0));
					dumpIntent(i);
				} catch (Exception exc) {
					Log.d(TAG, exc.toString() + exc.getMessage());
				}

				Object preferenceValue = null;
				String stringvalue = null;

				if (bundle.containsKey(kLAUNCHDATA_REWARDS)) {
					Log.d(TAG, "*******MeldelixUnityActivity getExtras contains credits key");
					preferenceValue = bundle.get(kLAUNCHDATA_REWARDS);
					if (preferenceValue != null) {
						stringvalue = preferenceValue.toString();
					}
				}

				Log.d(TAG, "*******MeldelixUnityActivity getExtras is valid and got instant credits - " + stringvalue);
				if (stringvalue != null) {
					SharedPreferences.Editor editor = getSharedPreferences(this.getApplicationContext().getPackageName(), 0).edit();
					editor.putString(kPREF_REWARDS, stringvalue);
					// commit writes synchronously, whereas apply above writes in the background.
					editor.commit();
				}
			}
		}
	}

	/*
	 * Utility function for printing a bundles list of keys/values to the debug log.
	 */
	static public void dumpIntent(Intent i) {
		// Requires a non-null intent; the credits key is logged twice, the first time with a
		// "found" marker.
		Bundle bundle = i.getExtras();
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			Iterator<String> it = keys.iterator();
			Log.d(TAG, "Dumping Intent start");
			while (it.hasNext()) {
				String key = it.next();
				if (key.equals(kLAUNCHDATA_REWARDS))
					Log.d(TAG, "[ found=" + key + "=" + bundle.get(key) + "]");
				Log.d(TAG, "[" + key + "=" + bundle.get(key) + "]");
			}
			Log.d(TAG, "Dumping Intent end");
		}
	}


	/*
	 * Trim memory requests are handled as low memory warnings.
	 */
	@Override
	public void onTrimMemory(int level) {
		// Every trim level, however mild, is reported the same way as low memory.
		onLowMemory();
	}

	@Override
	public void onLowMemory() {
		sendLowMemoryToUnity();
	}

	public void sendLowMemoryToUnity() {
		// The message carries an empty payload.
		UnityPlayer.UnitySendMessage(LAUNCH_RESPONDER, LAUNCH_RESPONDER_MEMORY_SELECTER, "");
	}

	/**
	 * The body is empty and super is not called, so the back key does nothing.
	 */
	@Override
	public void onBackPressed() {
	}
}
