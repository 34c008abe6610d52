/*
 * Runs Android's runtime request for the GET_ACCOUNTS permission from a headless fragment attached
 * to the caller's activity and passes the answer to MeldelixMisocial's OK or FAILED handlers.
 * requestPermission_get_accounts stores one request in a static map keyed by permission type, then
 * either adds the fragment, whose onResume calls processRequests, or calls processRequests on the
 * fragment already present. processRequests either succeeds at once when the permission is held or
 * asks the system, and onRequestPermissionsResult delivers the user's answer. A request stays in
 * the map until OK or FAIL moves its status past pending, and is then removed.
 */
package com.meldelix.Misocial;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.HashMap;

public class PermissionsFragment extends Fragment {
   private static final String TAG = "PermissionsFragment";

   /**
    * Looked up in requestPermission_get_accounts, so repeated calls reuse the attached fragment
    * instead of adding another.
    */
   private static final String FRAGMENT_TAG = "zyngamisocial.Permissions";

   /**
    * Serves both as the request code given to requestPermissions and matched in
    * onRequestPermissionsResult, and as the key into permissionsRequestMap.
    */
   private static final int PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN = 0x01;

   /**
    * Static, so it outlives any single fragment instance; holding one entry per key, a second call
    * before the first is answered replaces the entry, and only the newer callbackKey gets the
    * reply.
    */
   private static HashMap<Integer, MisocialPermissionsRequest> permissionsRequestMap = new HashMap<Integer, MisocialPermissionsRequest>();

   /**
    * Stays null until processRequests loads it, which happens before
    * _android23_fragment_requestPermissions reads it.
    */
   private SharedPreferences prefs = null;

   private static MisocialPermissionsRequest getPermissionsRequest(Integer permissionType) {
      return permissionsRequestMap.get(permissionType);
   }

   private static void setPermissionsRequest(Integer permissionType, MisocialPermissionsRequest permissionsRequest) {
      permissionsRequestMap.put(permissionType, permissionsRequest);
   }

   /**
    * The entry must exist and have status DENIED (1) or ALLOWED (2); NOT_REQUESTED (-1) or pending
    * (0) throws. Callers satisfy this by calling OK or FAIL first, since both set the final
    * status.
    */
   private static void removeCompletedPermissionsRequest(Integer permissionType) {
      if (permissionsRequestMap.get(permissionType).getStatus() > MisocialPermissionsRequest.REQUESTED_USER_RESPONSE_PENDING) {
         permissionsRequestMap.remove(permissionType);
      } else {
         throw new RuntimeException("Tried to remove a permissions request that is awaiting user response");
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      Log.d(TAG, "onRequestPermissionsResult (" + requestCode + ", " + permissions.toString() + ", " + grantResults.toString());
      switch (requestCode) {
         case PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               getPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN).OK(getActivity());
               removeCompletedPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN);
            } else {
               getPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN).FAIL(getActivity());
               removeCompletedPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN);
            }
            break;
         }

         default:
            // Not handled
      }
   }

   /**
    * One pending permission request: the Unity callbackKey to answer, the rationale text for the
    * settings dialog, and a status that goes from -1 to 0 and then to 1 or 2.
    */
   static class MisocialPermissionsRequest {
      private String callbackKey;
      private int status = MisocialPermissionsRequest.NOT_REQUESTED;
      private String rationale;

      public static final int NOT_REQUESTED = -1;

      public static final int REQUESTED_USER_RESPONSE_PENDING = 0;
      /**
       * Both outcomes are defined above the pending value so that
       * removeCompletedPermissionsRequest can test for "answered" with a single greater-than
       * comparison.
       */
      public static final int REQUESTED_USER_DENIED = REQUESTED_USER_RESPONSE_PENDING + 1;
      public static final int REQUESTED_USER_ALLOWED = REQUESTED_USER_RESPONSE_PENDING + 2;

      /**
       * Starts the asynchronous token fetch, then marks the request allowed so it can be removed
       * right after this returns.
       */
      public void OK(Activity activity) {
         Log.d(TAG, "OK Permission");
         MeldelixMisocial.permissions_OK_do_GetGoogleAuthToken(activity, getCallbackKey());
         setStatus(REQUESTED_USER_ALLOWED);
      }

      public void FAIL(Activity activity) {
         Log.d(TAG, "FAILED permission");
         MeldelixMisocial.permissions_FAILED_do_GetGoogleAuthToken(activity, getCallbackKey());
         setStatus(REQUESTED_USER_DENIED);
      }

      /**
       * A null rationale becomes an empty string, so the AlertDialog message is never null.
       */
      public MisocialPermissionsRequest(String callbackKey, String rationale) {
         super();
         setStatus(NOT_REQUESTED);

         setCallbackKey(callbackKey);
         if (rationale == null) {
        	 rationale = "";
         }
         setRationale(rationale);
      }

      public String getCallbackKey() {
         return callbackKey;
      }

      private void setCallbackKey(String callbackKey) {
         this.callbackKey = callbackKey;
      }

      public int getStatus() {
         return status;
      }

      public void setStatus(int status) {
         this.status = status;
      }

	public String getRationale() {
		return rationale;
	}

	public void setRationale(String rationale) {
		this.rationale = rationale;
	}
   }

   public static void requestPermission_get_accounts(Activity activity, String callbackKey, String permissionsrationale) {
      Log.d(TAG, "requestPermission_get_accounts( " + activity + ", " + callbackKey + ")");

      PermissionsFragment fragment = (PermissionsFragment) activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
      // Stored before the fragment check so that both the new fragment's onResume and the existing
      // fragment's processRequests find it.
      setPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN, new MisocialPermissionsRequest(callbackKey,permissionsrationale));

      if (null == fragment) {
         try {
            Log.d(TAG, "Creating fragment");

            // Process requests onresume
            Log.d(TAG, "processRequests() will be called onResume");

            // commit() is asynchronous; processRequests runs once the fragment is attached and
            // receives onResume.
            fragment = new PermissionsFragment();
            FragmentTransaction trans = activity.getFragmentManager().beginTransaction();
            trans.add(fragment, FRAGMENT_TAG);
            trans.commit();

         } catch (Throwable e) {
            Log.e(TAG, "Cannot launch permissions fragment:" + e.getMessage(), e);
            // If the fragment cannot be added, Unity is told about the failure immediately through
            // FAIL.
            getPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN).FAIL(activity);
         }
      } else {
         Log.d(TAG, "Fragment exists.. calling processRequests()");
         fragment.processRequests();
      }
   }

   @TargetApi(Build.VERSION_CODES.M)
   private void _android23_fragment_requestPermissions() {
      final String rationaleString = getPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN).getRationale();

      if (getPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN).getStatus() != MisocialPermissionsRequest.REQUESTED_USER_RESPONSE_PENDING) {
         // Android returns false here both before any denial and after the user has chosen not to
         // be asked again; the stored showRationale flag lets the else branch tell these two cases
         // apart.
         if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
               android.Manifest.permission.GET_ACCOUNTS)) {
            Log.d(TAG, "true == shouldShowRequestPermissionRationale");            

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("showRationale", true);
            editor.commit();
        	
            Log.d(TAG, "Requesting permissions");
            this.requestPermissions(new String[] { android.Manifest.permission.GET_ACCOUNTS }, PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN);
         } else {
            Log.d(TAG, "false == shouldShowRequestPermissionRationale");
            Log.d(TAG, "Requesting permissions");

            boolean showRationale = prefs.getBoolean("showRationale",false);
            
            if (showRationale) {
            // A rationale was shown before; after a delay, offer to open the app settings.
            try {
               // new Handler() binds to the calling thread's Looper and throws on a thread without
               // one, which the catch below absorbs; the dialog appears about 5000 ms (5 seconds)
               // after the permission request below is issued.
               Handler delayedPermissionHandler = new Handler();
               Runnable task = new Runnable() {
                  public void run() {
                     // The fragment may have left its activity during the delay.
                     if (getActivity() == null) {
                        return;
                     }
                     getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                           new AlertDialog.Builder(getActivity())
                           .setMessage(rationaleString)
                           .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 // Opens this app's details page in system settings;
                                 // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                 // started from the application context rather than from an
                                 // activity.
                                 Intent intent = new Intent();
                                 intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                 intent.addCategory(Intent.CATEGORY_DEFAULT);
                                 intent.setData(Uri.parse("package:" + getActivity().getApplicationContext().getPackageName()));
                                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                 intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                 getActivity().getApplicationContext().startActivity(intent);
                              }
                           })
                           .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                              }
                           }).create().show();

                        }
                     });
                  }
               };
               delayedPermissionHandler.postDelayed(task, 5000);
            }catch(Exception e){
            	Log.e("PermissionFragment", "Got Exception");
            }
         }
         // The request is issued whether or not the dialog was scheduled; if the user has already
         // chosen not to be asked again, the system answers denied without a prompt and FAIL
         // follows.
         this.requestPermissions(new String[] { android.Manifest.permission.GET_ACCOUNTS }, PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN);
      }
         getPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN).setStatus(MisocialPermissionsRequest.REQUESTED_USER_RESPONSE_PENDING);
      }
   }

   /**
    * Does nothing if no request is stored. If the permission is already granted, OK runs without
    * any system prompt and the answered request is removed.
    */
   public void processRequests() {
      Log.d(TAG, "processRequests()");
      if (getPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN) != null) {
         // ContextCompat reports a manifest-declared permission as granted below API 23, so on
         // those devices the else branch runs without a prompt.
         int hasPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.GET_ACCOUNTS);
         Log.d(TAG, "hasPermission  = " + hasPermission);
         // Loaded here because _android23_fragment_requestPermissions reads and writes prefs
         // without a null check.
         prefs = getActivity().getSharedPreferences("com.meldelix.empires2", Context.MODE_PRIVATE);

         if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Need to request permission");
            _android23_fragment_requestPermissions();
         } else {
            Log.d(TAG, "Permission available");
            getPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN).OK(getActivity());
            removeCompletedPermissionsRequest(PERMISSION_TO_OBTAIN_GOOGLE_AUTH_TOKEN);
         }
      }
   }

   @Override
   public void onResume() {
      Log.d(TAG, "onResume");
      processRequests();
      super.onResume();
   }

   @Override
   public void onAttach(Context activity) {
      Log.d(TAG, "onAttach");
      super.onAttach(activity);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Log.d(TAG, "onCreate");
      super.onCreate(savedInstanceState);
   }

   @Override
   public void onStart() {
      Log.d(TAG, "onStart");
      super.onStart();
   }

   @Override
   public void onPause() {
      Log.d(TAG, "onPause");
      super.onPause();
   }

   @Override
   public void onStop() {
      Log.d(TAG, "onStop");
      super.onStop();
   }

   @Override
   public void onDestroy() {
      Log.d(TAG, "onDestroy");
      super.onDestroy();
   }

   @Override
   public void onDetach() {
      Log.d(TAG, "onDetach");
      super.onDetach();
   }
}
