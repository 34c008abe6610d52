/*
 * Robolectric tests of the Unity activity and its application. The tests check that the manifest
 * launches them, that application listeners are notified and that classes are detected. They check
 * how launch and new intents are stored in the "com.meldelix.empires2" shared preferences or
 * forwarded to Unity. They also check that activity results are fanned out to registered listeners
 * and that memory warnings reach Unity, with UnityHost capturing the messages to Unity.
 */
package com.meldelix.MeldelixUnityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.WindowManager;

import com.meldelix.UnityHost;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {

    /**
     * The shared preferences file where the activity stores launch data and rewards.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.meldelix.empires2", 0);
    }

    @Test
    public void startsFromTheManifestAsUnitysActivity() {
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();

        // The manifest names the application class, and setting up the activity makes it
        // UnityPlayer's current activity.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MeldelixUnityApplication);
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void applicationStartTellsItsListenersAndLooksForCrittercism() {
        final List<MeldelixUnityApplication> told = new ArrayList<MeldelixUnityApplication>();
        // Listeners are registered statically. Calling onCreate again notifies the new one exactly
        // once, with the application itself.
        MeldelixUnityApplication.registerListener(new MeldelixUnityApplication.Listener() {
            @Override
            public void onNotify(MeldelixUnityApplication application) {
                told.add(application);
            }
        });
        MeldelixUnityApplication app = (MeldelixUnityApplication) RuntimeEnvironment.getApplication();

        app.onCreate();

        assertEquals(Arrays.asList(app), told);
        // A class in the build is found, and a library class that is absent is reported as
        // missing. Neither class is initialized by the check.
        assertTrue(MeldelixUnityUtils.isClass(app, MeldelixUnityActivity.class.getName()));
        assertFalse(MeldelixUnityUtils.isClass(app, "com.crittercism.unity.CrittercismAndroid"));
    }

    @Test
    public void launchStoresTheDataUriAndCreditsAndGoesFullscreen() {
        // A view intent with a data URI and an int extra "credits" of 250 is stored as the URI
        // text and the string "250".
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("mygame://reward?x=1")).putExtra("credits", 250);

        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class, launch).setup().get();

        assertEquals("mygame://reward?x=1", prefs().getString("ReceiveLaunchData", null));
        assertEquals("250", prefs().getString("InstantPlayRewards", null));
        // The activity sets the fullscreen window flag as it is created.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void launchWithoutDataOrExtrasStoresNothing() {
        // A launch with no data and no extras writes no preferences at all.
        Robolectric.buildActivity(MeldelixUnityActivity.class).setup();

        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void newIntentHandsPushAndLocalPayloadsToUnity() {
        ActivityController<MeldelixUnityActivity> controller = Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        Intent local = new Intent().putExtra("userInfo", "{\"farm\":3}").setData(Uri.parse("mygame://open"));

        // Both "gcm" and "fcm" extras go to ReceivePushNotification, in the order the intents
        // arrive. userInfo goes to ReceiveLocalNotification.
        controller.newIntent(new Intent().putExtra("gcm", "g1"));
        controller.newIntent(new Intent().putExtra("fcm", "f1"));
        controller.newIntent(local);

        assertEquals(Arrays.asList("g1", "f1"), UnityHost.messagesTo("MeldelixUnityCallbacks.ReceivePushNotification"));
        assertEquals(Arrays.asList("{\"farm\":3}"), UnityHost.messagesTo("MeldelixUnityCallbacks.ReceiveLocalNotification"));
        // The new intent replaces the one getIntent returns, and its data URI overwrites
        // ReceiveLaunchData.
        assertSame(local, controller.get().getIntent());
        assertEquals("mygame://open", prefs().getString("ReceiveLaunchData", null));
    }

    @Test
    public void activityResultsReachEveryListener() {
        final List<Object> results = new ArrayList<Object>();
        // Both listeners are added before the activity is built, and each gets the same four
        // values. The result is 5, RESULT_OK, data, activity, twice, in the order the listeners
        // were registered.
        for (int i = 0; i < 2; i++) {
            MeldelixUnityActivity.registerListener(new MeldelixUnityActivity.Listener() {
                @Override
                public void onNotify(int requestCode, int resultCode, Intent data, MeldelixUnityActivity activity) {
                    results.addAll(Arrays.asList(requestCode, resultCode, data, activity));
                }
            });
        }
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        Intent request = new Intent(Intent.ACTION_PICK);
        Intent data = new Intent().putExtra("picked", 1);
        activity.startActivityForResult(request, 5);

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);

        assertEquals(Arrays.asList(5, Activity.RESULT_OK, data, activity, 5, Activity.RESULT_OK, data, activity), results);
    }

    @Test
    public void lowMemoryAndTrimMemoryWarnUnity() {
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();

        // Both onLowMemory and onTrimMemory at level 80, which is TRIM_MEMORY_COMPLETE, send Unity
        // an empty warning message.
        activity.onLowMemory();
        activity.onTrimMemory(80);

        assertEquals(Arrays.asList("", ""), UnityHost.messagesTo("Main.ReceivedMemoryWarning"));
    }
}
