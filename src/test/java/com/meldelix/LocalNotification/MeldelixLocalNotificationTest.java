/*
 * Robolectric tests of local notifications from the moment Unity queues them to the tap on the
 * notification. Queuing a JSON request sets an RTC alarm whose PendingIntent targets the broadcast
 * receiver, and adds the id to a string set in the package's shared preferences. When the alarm
 * fires, the receiver enqueues job work, and the test then runs the schedule service by hand to
 * post the notification. Tapping the notification brings the userInfo back to Unity. Further tests
 * cover clearing and cancelling, and the legacy service, which posts the same notification.
 */
package com.meldelix.LocalNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.UnityHost;
import com.meldelix.empires2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MeldelixLocalNotificationTest {

    private Application app;
    private ActivityController<MeldelixUnityActivity> controller;
    private MeldelixUnityActivity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        activity = controller.get();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a queue request. The fire date is Unix seconds written as a string, and userInfo is a
     * JSON object nested as a string value. The icon is named as a drawable resource, and id and
     * displayGroup are numeric strings.
     */
    private static String harvest(long fireDateSeconds, String id) {
        return "{\"alertTitle\":\"Harvest ready\",\"alertBody\":\"Your farms are full\",\"ticker\":\"Farms\","
                + "\"userInfo\":\"{\\\"farm\\\":3}\",\"alertLaunchImage\":\"notification_icon\","
                + "\"firedateunixts\":\"" + fireDateSeconds + "\",\"id\":\"" + id + "\",\"displayGroup\":\"3\"}";
    }

    /**
     * Queues the request and idles the main looper so that the scheduling work runs before the
     * assertions.
     */
    private void queue(String json) {
        MeldelixLocalNotification._QueueLocalNotification(activity, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    /**
     * Alarms are told apart by the request codes of their PendingIntents, which these tests expect
     * to equal the queued ids.
     */
    private List<Integer> alarmRequestCodes() {
        List<Integer> codes = new ArrayList<Integer>();
        for (ScheduledAlarm alarm : alarms()) {
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        return codes;
    }

    /**
     * A copy of the ids recorded under localNotifID. If nothing has been recorded, the result is
     * an empty set.
     */
    private HashSet<String> recordedIds() {
        return new HashSet<String>(app.getSharedPreferences(app.getPackageName(), 0)
                .getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>()));
    }

    @Test
    public void queueSchedulesAnRtcAlarmForTheReceiverAndRecordsTheId() {
        // For a fire date 60 s from now, in seconds T, the alarm is expected at T * 1000 ms.
        long fireDate = System.currentTimeMillis() / 1000 + 60;

        queue(harvest(fireDate, "7"));

        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(fireDate * 1000, alarm.getTriggerAtMs());
        // The request code is the id 7, but the "id" extra is the display group 3, which becomes
        // the notification id. The icon name is resolved to its drawable resource id.
        assertEquals(7, shadowOf(alarm.operation).getRequestCode());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("Harvest ready", fired.getStringExtra("alertTitle"));
        assertEquals("Your farms are full", fired.getStringExtra("alertBody"));
        assertEquals("Farms", fired.getStringExtra("ticker"));
        assertEquals("{\"farm\":3}", fired.getStringExtra("userInfo"));
        assertEquals(R.drawable.notification_icon, fired.getIntExtra("iconId", 0));
        assertEquals(3, fired.getIntExtra("id", -1));
        assertEquals(new HashSet<String>(Arrays.asList("7")), recordedIds());
    }

    @Test
    public void queueAgainWithAPendingIdReplacesTheAlarmAndItsText() {
        long fireDate = System.currentTimeMillis() / 1000 + 60;
        queue(harvest(fireDate, "7"));

        // Queuing again with the pending id 7 leaves one alarm. Its time and text now come from
        // the new request, so the PendingIntent is matched by request code and updated, not added.
        queue("{\"alertTitle\":\"Raid!\",\"alertBody\":\"Defend\",\"firedateunixts\":\"" + (fireDate + 60) + "\",\"id\":\"7\"}");

        assertEquals(1, alarms().size());
        assertEquals((fireDate + 60) * 1000, alarms().get(0).getTriggerAtMs());
        Intent fired = shadowOf(alarms().get(0).operation).getSavedIntent();
        assertEquals("Raid!", fired.getStringExtra("alertTitle"));
        assertEquals("Defend", fired.getStringExtra("alertBody"));
    }

    @Test
    public void queueDefaultsToTenMinutesAndCountsIds() {
        long before = System.currentTimeMillis();

        // With no fire date the alarms are set about ten minutes ahead, 600000 ms, which the two
        // assertions bound from both sides. With no id, the generated ids are consecutive, and
        // both are recorded.
        queue("{\"alertTitle\":\"a\"}");
        queue("{\"alertTitle\":\"b\"}");

        assertEquals(2, alarms().size());
        assertTrue(alarms().get(0).getTriggerAtMs() >= before + 600000);
        assertTrue(alarms().get(0).getTriggerAtMs() <= System.currentTimeMillis() + 600000);
        List<Integer> ids = alarmRequestCodes();
        assertEquals(1, Math.abs(ids.get(0) - ids.get(1)));
        assertEquals(new HashSet<String>(Arrays.asList(ids.get(0) + "", ids.get(1) + "")), recordedIds());
    }

    @Test
    public void queueWithANonNumericFireDateSchedulesAndRecordsNothing() {
        // A fire date that cannot be parsed as a number sets no alarm and records no id.
        queue("{\"alertTitle\":\"a\",\"firedateunixts\":\"soon\",\"id\":\"4\"}");

        assertTrue(alarms().isEmpty());
        assertTrue(recordedIds().isEmpty());
    }

    @Test
    public void firedAlarmPostsTheNotificationWhoseTapReachesUnity() throws Exception {
        queue(harvest(System.currentTimeMillis() / 1000 + 60, "7"));
        PendingIntent alarm = alarms().get(0).operation;

        // Sending the alarm runs the receiver, which enqueues work under JOB_ID. Afterwards the
        // alarm's own saved intent names the schedule service, so the test runs onHandleWork with
        // it, as the job scheduler would.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobScheduler.getPendingJob(MeldelixLocalNotification.Keys.JOB_ID));
        // The job scheduler's part: run the enqueued work.
        Intent work = shadowOf(alarm).getSavedIntent();
        assertEquals(NotificationScheduleService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(NotificationScheduleService.class).create().get().onHandleWork(work);

        // The notification id is the display group 3. It is posted on the channel that the service
        // creates for it.
        Notification posted = shadowOf(notificationManager).getNotification(3);
        assertEquals("5002654", posted.getChannelId());
        assertEquals("Meldelix Game", notificationManager.getNotificationChannel("5002654").getName().toString());
        assertEquals("Harvest ready", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your farms are full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Farms", posted.tickerText.toString());
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());

        // The tap starts an intent that resolves to the Unity activity. Delivering it as a new
        // intent passes its userInfo to Unity.
        posted.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MeldelixUnityActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        controller.newIntent(tap);
        assertEquals(Arrays.asList("{\"farm\":3}"), UnityHost.messagesTo("MeldelixUnityCallbacks.ReceiveLocalNotification"));
    }

    /** The alarm intent of a notification in its own display group, carrying its own userInfo. */
    private Intent alarmFor(int displayGroup, String userInfo) {
        // The display group is both the "id" extra and the id of the notification that gets
        // posted.
        return new Intent(app, NotificationScheduleService.class).putExtra("alertTitle", "t" + displayGroup)
                .putExtra("iconId", R.drawable.notification_icon).putExtra("id", displayGroup).putExtra("userInfo", userInfo);
    }

    @Test
    public void eachPostedNotificationsTapKeepsItsOwnUserInfo() throws Exception {
        // Two notifications posted one after the other each keep their own userInfo in their tap
        // intents, so posting the second does not overwrite the first's extras.
        NotificationScheduleService service = Robolectric.buildService(NotificationScheduleService.class).create().get();
        service.onHandleWork(alarmFor(1, "{\"farm\":1}"));
        service.onHandleWork(alarmFor(2, "{\"farm\":2}"));

        assertEquals("{\"farm\":1}", shadowOf(shadowOf(notificationManager).getNotification(1).contentIntent).getSavedIntent().getStringExtra("userInfo"));
        assertEquals("{\"farm\":2}", shadowOf(shadowOf(notificationManager).getNotification(2).contentIntent).getSavedIntent().getStringExtra("userInfo"));
    }

    @Test
    public void bootIntentPostsNothing() {
        // A boot-completed intent posts nothing, even though it carries an alert title.
        Robolectric.buildService(NotificationScheduleService.class).create().get()
                .onHandleWork(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra("alertTitle", "a"));

        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void clearRemovesShownNotificationsAndKeepsAlarms() {
        queue(harvest(System.currentTimeMillis() / 1000 + 60, "7"));
        // A notification posted directly under id 9 shows that clearing removes every shown
        // notification, including ones that were not queued. The alarm that is still pending is
        // kept.
        notificationManager.notify(9, new Notification.Builder(app, "5002654").setSmallIcon(R.drawable.notification_icon).build());

        MeldelixLocalNotification._ClearNotifications(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertEquals(1, alarms().size());
    }

    @Test
    public void cancelAllCancelsEveryRecordedAlarm() {
        long fireDate = System.currentTimeMillis() / 1000 + 60;
        // Cancelling all removes both alarms and empties the recorded id set.
        queue(harvest(fireDate, "1"));
        queue(harvest(fireDate, "2"));

        MeldelixLocalNotification._CancelAllLocalNotifications(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(alarms().isEmpty());
        assertTrue(recordedIds().isEmpty());
    }

    @Test
    public void cancelSomeCancelsExactlyTheBareCommaSeparatedIds() {
        long fireDate = System.currentTimeMillis() / 1000 + 60;
        for (String id : new String[] {"1", "2", "3"}) {
            queue(harvest(fireDate, id));
        }

        // The ids are split on commas only. "1,2" cancels 1 and 2 and leaves 3. After 1 and 2 are
        // queued again, "1, 2" cancels only 1, because " 2" matches no id, so 2 and 3 remain.
        MeldelixLocalNotification._CancelLocalNotifications(activity, "1,2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(3), alarmRequestCodes());

        queue(harvest(fireDate, "1"));
        queue(harvest(fireDate, "2"));
        MeldelixLocalNotification._CancelLocalNotifications(activity, "1, 2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<Integer>(Arrays.asList(2, 3)), new HashSet<Integer>(alarmRequestCodes()));
    }

    @Test
    public void legacyServicePostsTheSameNotification() {
        // The alarm's intent, started on the legacy NotificationService, posts notification 3 with
        // the same title, text, icon and userInfo.
        queue(harvest(System.currentTimeMillis() / 1000 + 60, "7"));
        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();

        Robolectric.buildService(NotificationService.class, alarm).create().startCommand(0, 1);

        Notification posted = shadowOf(notificationManager).getNotification(3);
        assertEquals("Harvest ready", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your farms are full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, posted.getSmallIcon().getResId());
        assertEquals("{\"farm\":3}", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("userInfo"));

        // A second start, for display group 1, does not change the userInfo of the tap intent on
        // notification 3.
        Robolectric.buildService(NotificationService.class, alarmFor(1, "{\"farm\":1}")).create().startCommand(0, 2);
        assertEquals("{\"farm\":3}", shadowOf(shadowOf(notificationManager).getNotification(3).contentIntent).getSavedIntent().getStringExtra("userInfo"));
    }
}
