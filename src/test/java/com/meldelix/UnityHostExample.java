package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meldelix.GCM.MeldelixGCMIntentService;
import com.meldelix.GCM.MeldelixGCMManager;
import com.meldelix.LocalNotification.MeldelixLocalNotification;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.Misocial.MeldelixMisocial;
import com.meldelix.SocialActionSheet.SocialActionSheet;
import com.meldelix.SocialActionSheet.SocialActionSheetActivity;
import com.meldelix.payments.GooglePlayBillingService;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Not a test: runs the plugins in their host as Unity would, and prints what Unity receives and
 * what the program posts. mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device: Play services, a Google account that granted its token, the Play Store's billing.
        UnityHost.installPlayServices();
        UnityHost.addGoogleAccount("player@example.com", "oauth2:https://www.googleapis.com/auth/plus.login", "token-of-player");
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The billing binder must be registered before `bindService` is called, or binding finds
        // no service.
        UnityHost.installBillingService(UnityHost.billingStandIn());

        // Unity launches its activity, then its C# calls the plugins.
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
        MeldelixMisocial.CheckCallback(activity, "check-1");
        MeldelixMisocial._GetGoogleAuthToken(activity, "token-1", "We need your account to sign in");
        // The fire date is in Unix seconds, one hour (3600 s) after now, and is sent as a string,
        // so one alarm about an hour ahead is expected in the printout.
        MeldelixLocalNotification._QueueLocalNotification(activity, "{\"alertTitle\":\"Harvest ready\",\"alertBody\":\"Your farms are full\","
                + "\"alertLaunchImage\":\"notification_icon\",\"firedateunixts\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"id\":\"7\"}");
        MeldelixGCMManager._RegisterForGCM(activity, "123456789012", "gcm-1");
        SocialActionSheet.SAS_ShareItems(activity, "[\"Look at my city\",\"#mygame\"]", "[]", "share-1", 0, 0, 0, 0);
        // `IAPBridge` is the Unity object that billing replies are addressed to, as
        // "IAPBridge.<callback>".
        GooglePlayBillingService billing = new GooglePlayBillingService("IAPBridge", null);
        billing.bindService();
        // Lets binding complete so the initialization callback reaches Unity before products are
        // requested.
        settle();
        // After OnIAPInitializationCallback:
        billing.getItemSkus("[\"gems_100\",\"gems_500\"]");
        settle();

        // The system shows the share sheet; the player backs out of it.
        ActivityController<SocialActionSheetActivity> sheet = Robolectric.buildActivity(
                SocialActionSheetActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        SocialActionSheet.SAS_DismissShare(activity);
        // After dismissal, the system's part is destroying the sheet, which is driven by hand
        // here.
        sheet.pause().stop().destroy();

        // A push arrives; the system runs the service that the receiver started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", "{\"title\":\"Raid!\",\"android\":{\"alert\":\"Your base is under attack\"}}"));
        settle();
        Intent push = shadowOf(app).getNextStartedService();
        ServiceController<MeldelixGCMIntentService> service = Robolectric.buildService(MeldelixGCMIntentService.class, push).create();
        // Runs `onStartCommand` with flags 0 and start id 1; the following `settle` lets any work
        // it hands off finish.
        service.startCommand(0, 1);
        settle();

        for (String message : UnityHost.messages()) {
            System.out.println("Unity <- " + message);
        }
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each alarm shows its trigger time, the short class name of the component its
            // `PendingIntent` targets, and that intent's extras.
            System.out.println("Alarm  @ " + new Date(alarm.getTriggerAtMs()) + " -> "
                    + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()
                    + " " + shadowOf(alarm.operation).getSavedIntent().getExtras());
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    private static int heard(NotificationManager notifications) {
        // Counts everything observable so far; `settle` compares this number before and after each
        // round.
        return UnityHost.messages().size() + notifications.getActiveNotifications().length;
    }

    /** Lets the main thread and the background work run until nothing more reaches Unity or the screen. */
    private static void settle() throws InterruptedException {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int heard = -1;
        // Each round records the count, idles the main looper, waits 25 ms and then recounts. An
        // unchanged count adds one quiet round, and any change, up or down, resets to zero. It
        // therefore ends only after 20 quiet rounds in a row, at least 500 ms, and keeps going
        // while output keeps arriving.
        for (int quiet = 0; quiet < 20; quiet = heard(notifications) == heard ? quiet + 1 : 0) {
            heard = heard(notifications);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
