package com.meldelix.SocialActionSheet;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/*
 * Displays the device share sheet to users.
 * The sharing result is reported back to Unity by SocialActionSheetActivity
 * once the share sheet is closed.
 */

public class SocialActionSheet { 

	public static final String TAG = "SocialActionSheet";
	
	private static final int ACTIVITY_REQUEST = 63;

    /*
     * Display the share sheet at the behest of the Unity application.
     */
    public static void SAS_ShareItems(final Activity activity, 
    		final String itemsJson, 
    		final String excludedActivitiesJson,
    		final String callbackKey,
    		final float sourceLeft, 
    		final float sourceBottom,
    		final float sourceWidth, 
    		final float sourceHeight) 
    {
        Log.d(TAG, "Attempting to start activity");

        // Start the activity and subscribe to the callback.
        final Intent intent = new Intent(activity, SocialActionSheetActivity.class);
        intent.putExtra("SAS_itemsJson", itemsJson);
        intent.putExtra("SAS_callbackKey", callbackKey);
        
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.startActivityForResult(intent, ACTIVITY_REQUEST);
            }
        });
    }

    /*
     * Stop displaying the share sheet.
     */
	public static void SAS_DismissShare(final Activity activity) 
	{
		activity.runOnUiThread(new Runnable() {
			@Override
            public void run() {
				activity.finishActivity(ACTIVITY_REQUEST);
			}
		});
	}


}
