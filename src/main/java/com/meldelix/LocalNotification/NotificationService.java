package com.meldelix.LocalNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Set;

/**
 * Service-based path doing the same work as the job service, but on the main thread, with no
 * channel and no badge.
 */
@Deprecated
public class NotificationService extends Service {
    private static final String TAG = "NotificationService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            notify(intent);
        }
        // The work is done, so the service stops unless a later start is still pending.
        stopSelf(startId);

        // The default return restarts the service if it is killed before stopping and delivers a
        // null intent, which the check above skips.
        return super.onStartCommand(intent, flags, startId);
    }

    // deliver the notification
    private void notify(Intent intent) {
        Log.d(TAG, "notify local notification");

        if (intent == null || intent.getExtras() == null) {
            Log.e(TAG, "local notificatoin error : intent/Extras is null");
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setAutoCancel(true);

        Bundle extras = intent.getExtras();
        Intent onClickIntent = new Intent(getPackageName() + ".NOTIFICATION");
        onClickIntent.setPackage(getPackageName());

        if (extras.containsKey(MeldelixLocalNotification.Keys.USER_INFO)) {
            String userInfo = extras.getString(MeldelixLocalNotification.Keys.USER_INFO);
            onClickIntent.putExtra(MeldelixLocalNotification.Keys.USER_INFO, userInfo);
        }

        int flags = 0;
        // Android 12 and later require a mutability flag. The request code is the notify id
        // below, so each notification on screen keeps a tap intent with its own userInfo.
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

        // Without a valid small icon the system rejects the post; the catch below absorbs it.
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

        // With no id extra the notify id is 0, so such notifications replace one another.
        int id = 0;
        if (extras.containsKey(MeldelixLocalNotification.Keys.ID)) {
            id = extras.getInt(MeldelixLocalNotification.Keys.ID);
        }

        SharedPreferences sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Copy first, since the stored set must not be modified. Dropping the fired id keeps
            // cancel-all from targeting it.
            Set<String> setNotif = new HashSet<String>(sharedPreferences.getStringSet(MeldelixLocalNotification.localNotifID, new HashSet<String>()));
            setNotif.remove(String.valueOf(id));
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet(MeldelixLocalNotification.localNotifID, setNotif);
            editor.apply();
        }

        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
