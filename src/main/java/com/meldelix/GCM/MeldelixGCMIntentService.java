/*
 * Turns incoming GCM messages into one status-bar notification. onHandleIntent runs on the
 * IntentService worker thread and passes the intent to handleNotification, which filters by GCM
 * message type and hands regular messages to showPushnotification. It then releases the wake lock
 * held by the broadcast receiver. showPushnotification parses the "payload" extra as JSON, takes
 * the title from the top level and the text from its "android" object, and builds a notification
 * that opens the Unity activity. Its buttons come from the actions MeldelixGCMManager registered
 * for the payload's category, and it relies on the static currentContext being set first.
 */
package com.meldelix.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meldelix.GCM.MeldelixGCMManager.NotificationAction;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixGCMIntentService extends IntentService {
    public static final String PAYLOAD_JSON_KEY_TITLE = "title";
    public static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";

    /**
     * Keys expected inside the "android" object; of these, only "alert" is read in this file.
     */
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    public static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
    private static final String TAG = "MeldelixGCMIntentService";

    /**
     * MeldelixGcmBroadcastReceiver sets it when a message arrives. While it is null,
     * showPushnotification only logs an error and shows nothing. Resources and pending intents are resolved through this context,
     * not through the service.
     */
    public static Context currentContext = null;

    public static final String BUNDLE_KEY_PAYLOAD = "payload";

    /**
     * Held as a field and reset to null before each parse, so a failed parse cannot reuse the
     * previous message's payload.
     */
    private JSONObject json = null;
    private NotificationManager mNotificationManager = null;

    public MeldelixGCMIntentService() {
        super("MeldelixGCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // This function is called before every notification is shown. This is the place where you can
        // make changes to the notifications
        handleNotification(intent);
        Log.v(TAG,"*******onHandleIntent called");

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        MeldelixGcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Inspects the received GCM intent and shows a notification for regular messages.
     * @param intent The received notification
     */
    private void handleNotification(Intent intent) {
        Bundle extras = intent.getExtras();

        Log.v(TAG,"Bundle keys " + Arrays.toString(extras.keySet().toArray()));

        // getMessageType reads the message type from the received intent; it is compared below
        // against the three known GCM types, and any other type is ignored.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG,"Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG,"Received: " + extras.toString());

                showPushnotification(extras);
            }
        }
    }

    private void showPushnotification(Bundle bundle) {
        // Both conditions must hold; otherwise the trailing else-if branches log the failure,
        // checking the context first, so a bundle missing both is reported only as a null context.
        if( bundle.containsKey(BUNDLE_KEY_PAYLOAD) && currentContext != null)
        {
            mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Log.i(TAG,"PN bundle contains payload");

            json = null;
            try {
                // A malformed payload leaves json null, and the method ends after printing the
                // stack trace, with no notification.
                json = new JSONObject(bundle.getString(BUNDLE_KEY_PAYLOAD));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(json != null)
            {
                Log.i(TAG,"Payload JSON successfully parsed");
                JSONObject androidJSON = null;
                try {
                    // A missing "android" object leaves androidJSON null; the title is still
                    // resolved, but nothing is posted.
                    androidJSON = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The title comes from the payload's "title", otherwise from the app's
                // pushNotifTitle string resource, otherwise this built-in default; getIdentifier
                // returns 0 when the resource does not exist, which keeps the default.
                String appName = "Empires & Allies";
                try
                {
                    if(json.has(PAYLOAD_JSON_KEY_TITLE))
                    {
                        appName = json.getString(PAYLOAD_JSON_KEY_TITLE);
                    }
                    else
                    {
                        Resources resources = currentContext.getResources();
                        int appNameResourceId = resources.getIdentifier("pushNotifTitle","string",currentContext.getPackageName());
                        if(appNameResourceId != 0)
                        {
                            appName = resources.getString(appNameResourceId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(androidJSON != null)
                {
                    Log.i(TAG,"Android part of the payload JSON successfully parsed");

                    // optString returns an empty string when "alert" is absent, so the
                    // notification gets an empty body rather than failing.
                    String message = androidJSON.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
                    Resources resources = currentContext.getResources();
                    // Resolved by name at runtime; the result is 0 when the package has no
                    // notification_icon drawable.
                    int smallIconId = resources.getIdentifier("notification_icon","drawable",currentContext.getPackageName());
                    Log.i(TAG,"SmallIconId: " + smallIconId);

                    Intent resultIntent = new Intent(this, MeldelixUnityActivity.class);

                  // Add payload to intent so the user can process it in Unity
                    resultIntent.putExtra("gcm", bundle.toString());

                    // BigTextStyle lets long alerts expand, setAutoCancel removes the notification
                    // when it is tapped, and only the default sound is requested.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(smallIconId)
                                    .setContentTitle(appName)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                                    .setAutoCancel(true)
                                    .setContentText(message)
                                    .setDefaults(Notification.DEFAULT_SOUND);

                    // Stays null when the payload has no category; getNotificationActions(null)
                    // then looks up the null key of the action map.
                    String category = null;
                    try
                    {
                        if(json.has("category"))
                        {
                            category = json.getString("category");
                            resultIntent.putExtra("category",category);
                        }
                        // Each optional key is copied only when present, so the activity must
                        // treat missing category, sendkey or target extras as absent.
                        if(json.has("sendkey"))
                            resultIntent.putExtra("sendkey",json.getString("sendkey"));
                        if(json.has("target"))
                            resultIntent.putExtra("target",json.getString("target"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Request code 0 with FLAG_UPDATE_CURRENT: each new push rewrites the extras
                    // of this PendingIntent, so tapping an older notification delivers the newest
                    // category, sendkey and target.
                    PendingIntent pendingIntent = PendingIntent.getActivity(currentContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Need to differentiate actions types!
                    List<NotificationAction> notificationActions = MeldelixGCMManager.getInstance().getNotificationActions(category);
                    // An empty list is handled like no registration and falls back to a single
                    // default button.
                    if(notificationActions != null && notificationActions.size() > 0)
                    {
                        Log.i(TAG,"FOUND " + notificationActions.size() + " actions");

                        // Each action needs its own request code, otherwise the pending intents overwrite each other's extras
                        int requestCode = 1;
                        Iterator<NotificationAction> iterator = notificationActions.iterator();
                        while(iterator.hasNext())
                        {
                            NotificationAction notificationAction = iterator.next();
                            Log.i(TAG,"ADDING " + notificationAction.actionMessage);

                            Intent actionIntent = new Intent(this, MeldelixUnityActivity.class);
                            actionIntent.putExtra("actionId",notificationAction.id);

                            // Codes start at 1 and never reach the content intent's code 0; for
                            // example, two actions get 1 and 2. Action intents carry only
                            // actionId, not the payload extras.
                            PendingIntent pendingActionIntent = PendingIntent.getActivity(currentContext, requestCode++, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // Icon id 0 means the button is shown without an icon.
                            mBuilder.addAction(0, notificationAction.actionMessage , pendingActionIntent);
                        }
                    }
                    else
                    {
                        Log.i(TAG,"NO ACTIONS FOUND. USING DEFAULT");
                        // The default button repeats the title and fires the same pending intent
                        // as tapping the notification body.
                        mBuilder.addAction(smallIconId, appName, pendingIntent);
                    }
                    mBuilder.setContentIntent(pendingIntent);
                    // Fixed id 1: each new push replaces the previous notification instead of
                    // stacking.
                    mNotificationManager.notify(1, mBuilder.build());
                }
            }
        }
        else if(currentContext == null)
            Log.e(TAG, "CurrentContext cannot be null inside MeldelixGCMIntentService");
        else if(!bundle.containsKey(BUNDLE_KEY_PAYLOAD))
            Log.e(TAG, "Bundle does not contain BUNDLE_KEY_PAYLOAD");
    }
}
