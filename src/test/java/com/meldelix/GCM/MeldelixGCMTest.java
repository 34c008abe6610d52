/*
 * Robolectric tests of push messaging. The tests register the device for a token through the
 * manager, with Unity's replies captured by UnityHost, and check when the token is cached and when
 * it is renewed. They then play a GCM delivery through the broadcast receiver and the intent
 * service it starts, and check the posted notification, its actions and its tap intent. Each test
 * starts from a fresh activity and no known context, as a process that a push has just started
 * would.
 */
package com.meldelix.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.UnityHost;
import com.meldelix.empires2.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MeldelixGCMTest {

    /**
     * The Unity target to which the manager sends its registration replies.
     */
    private static final String CALLBACKS = "MeldelixUnityCallbacks.HandleCallbacks";
    private static final String RAID = "{\"title\":\"Raid!\",\"category\":\"attack\",\"android\":{\"alert\":\"Your base is under attack\"}}";

    private Application app;
    private MeldelixUnityActivity activity;
    private NotificationManager notificationManager;

    @Before
    public void startGame() {
        // Runs AsyncTask work on the calling thread, so that registration completes before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As in a process that the push started: no context is known before the receiver runs.
        MeldelixGCMIntentService.currentContext = null;
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Registers, then idles the main looper so that replies posted there reach Unity, and returns
     * the newest reply. If no reply was sent, the list lookup throws.
     */
    private JSONObject register(String senderId, String callbackKey) throws Exception {
        MeldelixGCMManager._RegisterForGCM(activity, senderId, callbackKey);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> replies = UnityHost.messagesTo(CALLBACKS);
        return new JSONObject(replies.get(replies.size() - 1));
    }

    @Test
    public void registersOnceForEachAppVersion() throws Exception {
        UnityHost.installPlayServices();

        // The first registration stores the token in the package's shared preferences under
        // "registration_id". A second call with a new callback key gets the same token back, while
        // a higher versionCode forces a new one.
        JSONObject first = register("123456789012", "k1");
        String token = first.getJSONObject("response").getString("deviceToken");
        assertEquals("k1", first.getString("callbackKey"));
        assertEquals(token, app.getSharedPreferences(app.getPackageName(), 0).getString("registration_id", null));
        assertEquals(token, register("123456789012", "k2").getJSONObject("response").getString("deviceToken"));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertNotEquals(token, register("123456789012", "k3").getJSONObject("response").getString("deviceToken"));
    }

    @Test
    public void withoutPlayServicesOrWithABadSenderUnityGetsAnError() throws Exception {
        // Without Play services installed, Unity gets the "not supported" error and nothing is
        // stored.
        JSONObject unsupported = register("123456789012", "k1");
        assertEquals("You cannot register for GCM since the device is not supported", unsupported.getString("responseError"));
        assertFalse(app.getSharedPreferences(app.getPackageName(), 0).contains("registration_id"));

        UnityHost.installPlayServices();
        // With Play services installed, an empty sender id makes the registration fail with
        // INVALID_SENDER.
        assertEquals("Error while registering for GCM: INVALID_SENDER", register("", "k2").getString("responseError"));
    }

    private Intent receive(String payload) {
        return receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload));
    }

    /** GCM delivers the message; the system runs the service that the receiver started. */
    private Intent receive(Intent message) {
        // The broadcast and the looper idle make the receiver run, which records a start of the
        // service. The test then builds that service and calls onHandleIntent itself with the same
        // intent.
        app.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MeldelixGCMIntentService.class, started).create().get().onHandleIntent(started);
        return started;
    }

    @Test
    public void pushShowsANotificationWithTheCategorysActions() throws Exception {
        MeldelixGCMManager.getInstance().registerAction("attack", "defend", "Defend", true);
        MeldelixGCMManager.getInstance().registerAction("attack", "flee", "Flee", false);

        Intent started = receive(RAID);

        // The receiver retargeted the GCM intent at the service. The wake lock was taken once and
        // is no longer held, which shows that the wakeful start was completed.
        assertEquals(MeldelixGCMIntentService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
        // The push is posted under notification id 1.
        Notification posted = shadowOf(notificationManager).getNotification(1);
        assertEquals("Raid!", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your base is under attack", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
        // There is one action per registered action of the category, in the order they were
        // registered.
        assertEquals(2, posted.actions.length);
        assertEquals("Defend", posted.actions[0].title.toString());
        assertEquals("flee", shadowOf(posted.actions[1].actionIntent).getSavedIntent().getStringExtra("actionId"));
        // Tapping the notification opens the Unity activity with the category, and the raw payload
        // under "gcm", which the activity then forwards to Unity.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MeldelixUnityActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("attack", tap.getStringExtra("category"));
        assertTrue(tap.getStringExtra("gcm").contains("Your base is under attack"));
    }

    @Test
    public void pushWithoutRegisteredActionsGetsTheDefaultAction() {
        // The category "harvest" has no registered actions, so the notification gets one default
        // action. That action is titled with the push title and fires the same PendingIntent as a
        // tap.
        receive("{\"title\":\"Raid!\",\"category\":\"harvest\",\"android\":{\"alert\":\"Crops\"}}");

        Notification posted = shadowOf(notificationManager).getNotification(1);
        assertEquals(1, posted.actions.length);
        assertEquals("Raid!", posted.actions[0].title.toString());
        assertEquals(posted.contentIntent, posted.actions[0].actionIntent);
    }

    @Test
    public void badPayloadsAndOtherMessageTypesShowNothing() {
        // Text that is not JSON, a payload with no "android" alert or category, and the send_error
        // and deleted_messages types each end without a notification.
        receive("not json");
        receive("{\"title\":\"Raid!\"}");
        for (String type : Arrays.asList("send_error", "deleted_messages")) {
            receive(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", type).putExtra("payload", RAID));
        }

        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}
