package com.meldelix.LocalNotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points that schedule, cancel and clear local notifications. Each posts its work to
 * the activity's main thread and returns at once. Failures are only logged.
 */
public class MeldelixLocalNotification {
    private final static String TAG = "MeldelixLocalNotification";
    public final static String localNotifID = "localNotifID";
    /**
     * Auto ids count up from 1 per process and start over after the process dies, so they can
     * reuse an id that is still pending. This counter is touched only on the main thread.
     */
    private static int notificationID = 1;

    public static final class Keys {
        public static final String TICKER                    = "ticker";
        public static final String TITLE                     = "alertTitle";
        public static final String CONTENT                   = "alertBody";
        public static final String SOUND                     = "soundName";
        public static final String ICON_NAME                 = "alertLaunchImage";
        public static final String ICON_ID                   = "iconId";
        public static final String USER_INFO                 = "userInfo";
        public static final String ID                        = "id";
        public static final String FIREDATEUNIXTS            = "firedateunixts";
        public static final String DISPLAY_GROUP             = "displayGroup";
        public static final String CHANNEL_ID                = "5002654";
        public static final int    JOB_ID                    = 5002654;
        public static final String DEFAULT_CHANNEL_NAME      = "Empires & Allies";
    }

    // build the notification and schedule to fly
    public static void _QueueLocalNotification(final Activity activity, final String localNotificationString) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, localNotificationString);

                    Context context = activity.getApplicationContext();
                    JSONObject localNotificationJsonObject = new JSONObject(localNotificationString);

                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);

                    if (localNotificationJsonObject.has(Keys.TITLE)) {
                        String title = localNotificationJsonObject.getString(Keys.TITLE);
                        notificationIntent.putExtra(Keys.TITLE, title);
                    } else {
                        Log.e(TAG, "alertTitle is not set in local notification");
                    }

                    if (localNotificationJsonObject.has(Keys.CONTENT)) {
                        String content = localNotificationJsonObject.getString(Keys.CONTENT);
                        notificationIntent.putExtra(Keys.CONTENT, content);
                    } else {
                        Log.e(TAG, "alertBody is not set in local notification");
                    }

                    if (localNotificationJsonObject.has(Keys.TICKER)) {
                        String ticker = localNotificationJsonObject.getString(Keys.TICKER);
                        notificationIntent.putExtra(Keys.TICKER, ticker);
                    } else {
                        Log.d(TAG, "ticker is not set in local notification");
                    }

                    if (localNotificationJsonObject.has(Keys.USER_INFO)) {
                        String userInfo = localNotificationJsonObject.getString(Keys.USER_INFO);
                        notificationIntent.putExtra(Keys.USER_INFO, userInfo);
                    } else {
                        Log.d(TAG, "userInfo is not set in local notification");
                    }

                    if (localNotificationJsonObject.has(Keys.ICON_NAME)) {
                        String iconName = localNotificationJsonObject.getString(Keys.ICON_NAME);
                        Resources resources = context.getResources();
                        // getIdentifier returns 0 when no drawable has that name. The 0 is still
                        // passed on, and the post in the service then fails.
                        int iconId = resources.getIdentifier(iconName, "drawable", context.getPackageName());

                        if (iconId == 0) {
                            Log.d(TAG, "alertLaunchImage icon id is 0");
                        }

                        notificationIntent.putExtra(Keys.ICON_ID, iconId);
                    } else {
                        Log.e(TAG, "alertLaunchImage is not set in local notification, NotificationManager will ignore this notification");
                    }

                    long fireDateMilliSec = System.currentTimeMillis() + 600000; // 10 mins

                    if (localNotificationJsonObject.has(Keys.FIREDATEUNIXTS)) {
                        String unixStamp = localNotificationJsonObject.getString(Keys.FIREDATEUNIXTS);
                        notificationIntent.putExtra(Keys.FIREDATEUNIXTS, unixStamp);
                        // Seconds to milliseconds: "90" gives 90000. A non-numeric value throws,
                        // and the catch drops the whole request before anything is stored or
                        // scheduled.
                        fireDateMilliSec = Long.parseLong(unixStamp) * 1000L;
                    } else {
                        Log.d(TAG, "firedateunixts is not set in local notification, will set default 10 mins");
                    }

                    if (localNotificationJsonObject.has(Keys.SOUND)) {
                        String sound = localNotificationJsonObject.getString(Keys.SOUND);
                        notificationIntent.putExtra(Keys.SOUND, sound);
                    } else {
                        Log.d(TAG, "sound is not set in local notification, will set the default sound");
                    }

                    int nid = notificationID;
                    if (localNotificationJsonObject.has(Keys.ID)) {
                        // getString also returns JSON numbers as text. "5" parses, but "5.0"
                        // throws, and then the request is dropped.
                        nid = Integer.parseInt(localNotificationJsonObject.getString(Keys.ID));
                    } else {
                        nid = notificationID;
                        ++notificationID;
                        Log.d(TAG, "id is not set in local notification, will set auto-increased id : " + nid);
                    }

                    int displayGroupId = 0;
                    if (localNotificationJsonObject.has(Keys.DISPLAY_GROUP)) {
                        displayGroupId = Integer.parseInt(localNotificationJsonObject.getString(Keys.DISPLAY_GROUP));
                    } else {
                        Log.d(TAG, "displayGroup is not set in local notification");
                    }

                    // The ID extra carries the display group, not nid. The service posts with it,
                    // so notifications in one group replace each other on screen. Without a group
                    // the value is 0. nid only keys the alarm.
                    notificationIntent.putExtra(Keys.ID, displayGroupId);

                    SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    if (sharedPreferences != null) {
                        // Copy first, since the stored set must not be modified. Recording nid
                        // lets cancel-all find this alarm later.
                        Set<String> setNotif = new HashSet<String>(sharedPreferences.getStringSet(localNotifID, new HashSet<String>()));
                        setNotif.add(String.valueOf(nid));
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putStringSet(localNotifID, setNotif);
                        editor.apply();
                    }

                  // The receiver component and the request code nid identify the alarm; extras
                  // play no part in matching. A second schedule with a pending nid therefore
                  // replaces that alarm, and UPDATE_CURRENT gives it the new extras. RTC does not
                  // wake the device, set() is inexact, and a past time fires at once.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, nid, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC, fireDateMilliSec, notificationPendingIntent);
                  } else {
                    PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, nid, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.set(AlarmManager.RTC, fireDateMilliSec, notificationPendingIntent);
                  }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // clear the notification center
    public static void _ClearNotifications(final Activity activity) {
        // Removes notifications already shown; pending alarms are untouched.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                try {
                    notificationManager.cancelAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void _CancelAllLocalNotifications(final Activity activity) {
        // Cancels every alarm whose nid was recorded, then empties the record. Notifications
        // already shown stay.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();
                // A bare intent is enough: matching uses the component and request code, not
                // extras. The PendingIntent flags must equal those used when scheduling, apart
                // from UPDATE_CURRENT, which plays no part in matching.
                Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);

                SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    Set<String> setNotif = new HashSet<String>(sharedPreferences.getStringSet(localNotifID, new HashSet<String>()));
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Entries come from String.valueOf(int), so any that pass this digits-only
                    // check parse within int range.
                    Pattern pattern = Pattern.compile("[0-9]+");
                    for (String id : setNotif) {
                        if (pattern.matcher(id).matches()) {
                            Log.d(TAG, "Notif id is ABAKER" + id);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                        alarmManager.cancel(notificationPendingIntent);
                          } else{
                        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                        alarmManager.cancel(notificationPendingIntent);
                          }
                        }
                    }
                    setNotif.clear();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putStringSet(localNotifID, setNotif);
                    editor.apply();
                }
            }
        });
    }

    // cancel a series of pending notifications (comma separated)
    public static void _CancelLocalNotifications(final Activity activity, final String notificationIDs) {
        // Splits on bare commas. "1,2" cancels both, but "1, 2" skips " 2" because it fails the
        // digits-only check. A digit run beyond int range throws, and the catch ends the loop,
        // leaving later ids pending. The recorded set is not updated here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();

                try {
                    Intent notificationIntent = new Intent(context, NotificationBroadcastReceiver.class);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    String[] idArr = notificationIDs.split(",");
                    Pattern pattern = Pattern.compile("[0-9]+");
                    for (String id : idArr) {
                        if (pattern.matcher(id).matches()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                        alarmManager.cancel(notificationPendingIntent);
                          } else{
                        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(id), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                        alarmManager.cancel(notificationPendingIntent);
                          }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void _ScheduleNotifications(final Activity activity) {
    }

    public static void _DonotDisturb(final Activity activity, String from, String to) {
    }

    public static String GetChannelName(Context context){
          String channelName = Keys.DEFAULT_CHANNEL_NAME;
          try {
              // labelRes 0 means the label is literal text. If that is null, the catch keeps the
              // default. An empty label also falls back to the default.
              int stringId = context.getApplicationInfo().labelRes;
              channelName = stringId == 0 ? context.getApplicationInfo().nonLocalizedLabel.toString() : context.getString(stringId);
              if (channelName.isEmpty()) {
                  channelName = Keys.DEFAULT_CHANNEL_NAME;
              }
          } catch(Exception e) {
            e.printStackTrace();
        }
            return channelName;
    }
}
