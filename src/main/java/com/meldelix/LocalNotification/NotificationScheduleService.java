package com.meldelix.LocalNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Posts one local notification for each alarm intent forwarded by the receiver. JobIntentService
 * runs this off the main thread.
 */
public class NotificationScheduleService extends JobIntentService {
    private static final String TAG = "NotificationScheduleService";
    public void ScheduleNotif(Intent intent) {
        notify(intent);
    }

    // deliver the notification
    private void notify(Intent intent) {
        Log.d(TAG, "notify local notification");

        if (intent == null || intent.getExtras() == null) {
            Log.e(TAG, "local notificatoin error : intent/Extras is null");
            return;
        }

        String channelName = MeldelixLocalNotification.GetChannelName(getApplicationContext());
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(this, MeldelixLocalNotification.Keys.CHANNEL_ID).setAutoCancel(true);

        Bundle extras = intent.getExtras();
        // A tap opens the activity in this package that handles the <package>.NOTIFICATION action.
        // userInfo is passed through unchanged as an extra.
        Intent onClickIntent = new Intent(getPackageName() + ".NOTIFICATION");
        onClickIntent.setPackage(getPackageName());

        if (extras.containsKey(MeldelixLocalNotification.Keys.USER_INFO)) {
            String userInfo = extras.getString(MeldelixLocalNotification.Keys.USER_INFO);
            onClickIntent.putExtra(MeldelixLocalNotification.Keys.USER_INFO, userInfo);
        }

        int flags = 0;
        // Android 12 and later reject a PendingIntent without a mutability flag. The request code
        // is the notify id below, so each notification on screen keeps a tap intent with its own
        // userInfo; one that replaces another with the same id updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, extras.getInt(MeldelixLocalNotification.Keys.ID), onClickIntent, flags);
            builder.setContentIntent(pendingIntent);
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, extras.getInt(MeldelixLocalNotification.Keys.ID), onClickIntent, flags);
            builder.setContentIntent(pendingIntent);
        }

        if (extras.containsKey(MeldelixLocalNotification.Keys.TICKER)) {
            String ticker = extras.getString(MeldelixLocalNotification.Keys.TICKER);
            builder.setTicker(ticker);
        } else {
            Log.d(TAG, "ticker is not set in local notification");
        }

        if (extras.containsKey(MeldelixLocalNotification.Keys.TITLE)) {
            String title = extras.getString(MeldelixLocalNotification.Keys.TITLE);
            builder.setContentTitle(title);
        } else {
            Log.e(TAG, "title is not set in local notification");
        }

        if (extras.containsKey(MeldelixLocalNotification.Keys.CONTENT)) {
            String content = extras.getString(MeldelixLocalNotification.Keys.CONTENT);
            builder.setContentText(content);
        } else {
            Log.e(TAG, "content is not set in local notification");
        }

        // Without a valid small icon the system rejects the post. The outer catch absorbs that, so
        // nothing is shown.
        if (extras.containsKey(MeldelixLocalNotification.Keys.ICON_ID)) {
            int iconId = extras.getInt(MeldelixLocalNotification.Keys.ICON_ID);
            builder.setSmallIcon(iconId);
        } else {
            Log.e(TAG, "icon is not set in local notification");
        }

        if (extras.containsKey(MeldelixLocalNotification.Keys.SOUND)) {
            String sound = extras.getString(MeldelixLocalNotification.Keys.SOUND);
            builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + sound));
        } else {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        // With no id extra the notify id is 0, so all such notifications replace one another.
        int id = 0;
        if (extras.containsKey(MeldelixLocalNotification.Keys.ID)) {
            id = extras.getInt(MeldelixLocalNotification.Keys.ID);
        }

        SharedPreferences sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The set returned by getStringSet must not be modified, hence the copy. Removing the
            // fired id keeps cancel-all from targeting it. This id is the ID extra, which the
            // scheduler fills with the display group.
            Set<String> setNotif = new HashSet<String>(sharedPreferences.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>()));
            setNotif.remove(String.valueOf(id));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet(MeldelixLocalNotification.localNotifID, setNotif);
            editor.apply();
        }

        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // On Android 8 and later a notification is shown only on an existing channel, so the
            // channel is created before notify. Re-creating it only updates the name; importance
            // keeps its first value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel notificationChannel = new NotificationChannel(MeldelixLocalNotification.Keys.CHANNEL_ID,
                        channelName,
                        importance);

                try {
                    notificationChannel.setShowBadge(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            notificationManager.notify(id, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JobIntentService requires the same job id on every enqueue for this class.
     */
    static void enqueueWork(Context currentContext, Intent work) {
        enqueueWork(currentContext, NotificationScheduleService.class, MeldelixLocalNotification.Keys.JOB_ID, work);
    }

    // push notification to notification center
    @Override
    public void onHandleWork(final Intent intent) {
        // A boot intent is not a fired alarm and carries no notification extras, so nothing is
        // posted for it.
        if (intent != null && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            ScheduleNotif(intent);
        }
    }
}
