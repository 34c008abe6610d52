package com.meldelix.LocalNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = "NotificationBroadcastReceiver";

    @Override
    public void onReceive(Context currentContext, Intent intent) {
        if (currentContext != null && intent != null) {
            // Points the fired alarm intent at the job service, keeping its extras, and hands it
            // off so onReceive returns quickly.
            intent.setClass(currentContext, NotificationScheduleService.class);
            Log.v(TAG, "onReceive (Context = " + currentContext + ", intent = " + intent + ")");
            NotificationScheduleService.enqueueWork(currentContext, intent);
        } else {
            Log.e(TAG, "local notificatoin error : context/intent is null");
        }
    }
}
