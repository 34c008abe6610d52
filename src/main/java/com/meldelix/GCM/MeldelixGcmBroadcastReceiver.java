package com.meldelix.GCM;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives GCM messages and hands each to MeldelixGCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class MeldelixGcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "MeldelixGcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive " + intent);
        // The service resolves resources and pending intents through this context, and a push may
        // start the process before any activity has run.
        MeldelixGCMIntentService.currentContext = context.getApplicationContext();
        ComponentName service = new ComponentName(context.getPackageName(), MeldelixGCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
    }
}
