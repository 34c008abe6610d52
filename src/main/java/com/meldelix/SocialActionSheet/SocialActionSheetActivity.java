/*
 * Opens the system share chooser for a list of items passed as JSON and reports to Unity whether
 * the share completed. onCreate parses the list, turns existing absolute file paths into content
 * URIs, joins the other items into text, and launches the chooser. onActivityResult records the
 * outcome and finishes the activity. onDestroy then sends one JSON callback, reporting a cancel if
 * no result arrived.
 */
package com.meldelix.SocialActionSheet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocialActionSheetActivity extends Activity {
	
	private static final String TAG = "SocialActionSheet";
	private static final int CHOOSER_REQUEST = 47;
	
	private static final String CALLBACK_OBJECT = "MeldelixUnityCallbacks";
	private static final String CALLBACK_METHOD = "HandleCallbacks";

	/**
	 * Holds callbackKey, then response or responseError, and is serialized to JSON as the callback
	 * payload.
	 */
	private Map<String,Object> responseDictionary = new HashMap<String,Object>();

	/**
	 * receivedResult tells onDestroy whether a chooser result was recorded; callbackSent keeps
	 * Unity from getting more than one callback.
	 */
	private boolean receivedResult = false;
	private boolean callbackSent = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "Creating activity");
		
		Intent intent = getIntent();

		final String itemsJson = intent.getStringExtra("SAS_itemsJson");
		final String callbackKey = intent.getStringExtra("SAS_callbackKey");
		
		responseDictionary = new HashMap<String,Object>();
		responseDictionary.put("callbackKey", callbackKey);
				
		

		// Reset the VM policy to one without any detections.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Gson gson = new Gson();
				Type listType = new TypeToken<ArrayList<String>>(){}.getType();
				
				try {
					// Null or empty JSON, or the JSON literal null, results in an empty list and a
					// text-only share with no text.
					List<String> items = (itemsJson != null && itemsJson.length() > 0 ? gson.fromJson(itemsJson,listType) : null);
					if (items == null) {
						items = new ArrayList<String>();
					}
					StringBuilder textBuilder = new StringBuilder();
					ArrayList<Uri> imageUris = new ArrayList<Uri>();
					String subject = null;
					for (String item : items) {
						// An item counts as a file only if it is an absolute path that exists;
						// anything else, including a missing file path, becomes text. For example,
						// ["Hi","/x/a.png","there"] with a.png present gives the subject "Hi", the
						// text "Hi there", and one stream.
						File file = (item.startsWith("/") ? new File(item) : null);
						if (file != null && file.exists()) {
							// The authority must match a FileProvider declared for this app, or
							// getUriForFile throws.
							imageUris.add(FileProvider.getUriForFile(
									SocialActionSheetActivity.this, 
									"com.meldelix.ea.socialactionsheet.provider",
									file));
						} else {
							if (textBuilder.length() > 0) {
								textBuilder.append(" ");
							}
							if (subject == null) {
								subject = item;
							}
							textBuilder.append(item);
						}
					}
					Intent shareIntent = new Intent();
					if (imageUris.size() > 1) {
						shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					} else {
						shareIntent.setAction(Intent.ACTION_SEND);
					}
					if (textBuilder.length() > 0) {
						shareIntent.putExtra(Intent.EXTRA_TEXT, textBuilder.toString());
					}
					if (subject != null) {
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					}
					if (imageUris.size() > 1) {
						shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
					} else if (imageUris.size() == 1) {
						shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
					}
					shareIntent.setType(imageUris.isEmpty() ? "text/plain" : "image/*");

					startActivityForResult(Intent.createChooser(shareIntent, null), CHOOSER_REQUEST);

				} catch (JsonParseException jpe) {
					responseDictionary.put("responseError", "Invalid JSON parameter: " + jpe);
					sendResponseCallback();
					finish();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		switch(requestCode) {
		// Only the chooser request is handled; other request codes are ignored and the activity
		// stays open.
		case CHOOSER_REQUEST:
			receivedResult = true;
			updateResponseDictionary(resultCode);
			finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// Makes sure Unity always gets a response, even when the activity ends without a chooser
		// result.
		if (!receivedResult) {
			// If the app was terminated before the user got a 
			// change to respond to the share sheet, we don't
			// get called back by the OS with an error, so
			// send a response of "cancelled".
			updateResponseDictionary(Activity.RESULT_CANCELED);
		}
		sendResponseCallback();
		super.onDestroy();
	}
	
	/**
	 * The completed value is the string "true" or "false", so the payload looks like
	 * {"callbackKey":"k","response":{"completed":"false"}}.
	 */
	private void updateResponseDictionary(int resultCode) {
		Map<String,Object> response = new HashMap<String,Object>();
		if (resultCode == RESULT_OK) {
			response.put("completed", "true");
		} else {
			response.put("completed", "false");
		}
		responseDictionary.put("response", response);
	}
	
	/**
	 * The first call wins: a payload prepared on the error path is not overwritten by the later
	 * call from onDestroy.
	 */
	private void sendResponseCallback() {
		if (callbackSent) {
			return;
		}
		callbackSent = true;
		Type itemsType = new TypeToken<HashMap<String,Object>>(){}.getType();
		String responseJson = new Gson().toJson(responseDictionary, itemsType);
		Log.d(TAG, "********** response from SAS_ShareItems: " + responseJson);
        UnityPlayer.UnitySendMessage(CALLBACK_OBJECT, CALLBACK_METHOD, responseJson);
	}
	
}
