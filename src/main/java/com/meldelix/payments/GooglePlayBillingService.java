/*
 * Connects to the in-app billing service through a bound AIDL interface and reports every result
 * to a Unity game object by name through UnityHelper messages on fixed callback ids. Control runs
 * from the constructor to bindService, then asynchronously to onServiceConnected and setup, which
 * checks billing support, registers the purchases-updated receiver and the activity-result
 * listener once, and reports initialization. Product queries, owned-purchase queries and
 * consumption run on a three-thread pool. purchase launches the buy flow on the caller's thread,
 * and its result comes back through handleActivity. Each operation first checks the shared
 * inAppBillingService field, which only the connection callbacks set or clear, and purchase data
 * is accepted only after an RSA signature check against publicKey.
 */
package com.meldelix.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayBillingService extends BillingServiceBase
{

private static final String LOG_TAG = "GooglePlayBillingService";

// Purchase requests will be started using custom request codes
static final int PURCHASE_REQUEST_CODE = 19810610;
private static final int API_VERSION_3 = 3;
private static final int API_VERSION_6 = 6;
private static final int BILLING_RESPONSE_RESULT_OK = 0;

/**
 * Set in onServiceConnected and nulled in onServiceDisconnected; every operation tests it first
 * and reports error 10010 with diagnostics when it is null.
 */
private IInAppBillingService inAppBillingService;
/**
 * True once bindService succeeded and until unbindService runs; a later bindService call uses it
 * to skip binding and rerun setup instead.
 */
private boolean isServiceBinded = false;
/**
 * Guards setup so the broadcast receiver and activity listener are registered at most once,
 * however many times setup runs.
 */
private boolean serviceConnected = false;
/**
 * This flag and the three after it are only written, never cleared, and exist to be reported by
 * getDiagnostics.
 */
private boolean serviceDisconnectedCalled = false;
private boolean serviceConnectedCalled = false;
private boolean unbindServiceCalled = false;
private boolean bindServiceCalled = false;
private String gameObjectName;
private Context context;
private IabBroadcastReceiver broadcastReceiver;
/**
 * Base64 text of an X.509-encoded RSA public key, passed to verifyPurchase for every purchase
 * check.
 */
private String publicKey;
/**
 * Runs getItemSkus, getPurchases and consume off the caller's thread, at most POOL_SIZE at once;
 * purchase does not use it.
 */
private Executor executor;
private static final int POOL_SIZE = 3;
private static final String IN_APP_TYPE = "inapp";
private static final String KEY_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
private static final String KEY_INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
private static final String BUY_INTENT = "BUY_INTENT";


/**
 * A null or empty game object name is rejected with NullPointerException, and
 * UnityPlayer.currentActivity must already exist because it becomes the context used for binding,
 * package queries and receiver registration.
 */
public GooglePlayBillingService (String gameObjectName, String publicKey) {
  if(gameObjectName == null || gameObjectName.length() == 0) {
    throw new NullPointerException("GameObjectName cannot be null");
  }
  Objects.requireNonNull(UnityPlayer.currentActivity, "UnityPlayer context cannot be null");
  this.gameObjectName = gameObjectName;
  this.publicKey = publicKey;
  this.context = UnityPlayer.currentActivity;
  // The pool threads are created once here and are never shut down by this class.
  this.executor = Executors.newFixedThreadPool(POOL_SIZE);
  BillingContext.setBillingService(this);

  // An empty or null key passed in falls back to the manifest meta-data entry; if that lookup
  // fails too, publicKey stays null and every signature check later returns false.
  if (this.publicKey == null || this.publicKey.length() == 0) {
    Log.w(LOG_TAG, "GooglePublicKey is undefined. Fallbacking back to GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY in androidmanifest.xml");
    this.publicKey = getMetadata("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
  }
}

/**
 * Reads one string from the application's manifest meta-data, returning null when the package
 * can't be found or when metaData is null, which surfaces as the caught NullPointerException.
 */
private String getMetadata (String metadata) {

  try {
    PackageManager pm = context.getPackageManager();
    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    return ai.metaData.getString(metadata);
  } catch (PackageManager.NameNotFoundException e) {
    Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound", e);
  } catch (NullPointerException e) {
    Log.e(LOG_TAG, "Failed to load meta-data, NullPointer", e);
  }

  return null;
}

/**
 * Returns true as soon as the bind request is accepted; the service itself arrives later in
 * onServiceConnected, so initialization success is reported only from setup.
 */
@Override
public boolean bindService () {
  bindServiceCalled = true;
  if (!isServiceBinded) {
    Log.i(LOG_TAG, "Service has not been binded. Attempting to bind");
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    PackageManager pm = context.getPackageManager();
    // Binding is attempted only if some service answers the explicit intent for the store package;
    // otherwise no bind call is made.
    List<ResolveInfo> queryIntentServices = pm.queryIntentServices(serviceIntent, 0);
    if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
      isServiceBinded = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!isServiceBinded) {
      // Chooses 10006 when a service resolved but bindService returned false, and 10005 when no
      // service resolved at all.
      int errorCode = queryIntentServices != null && !queryIntentServices.isEmpty() ? 
      10006 : 
      10005;
      UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPInitializationCallback, errorCode);
    }
  } else {
    Log.i(LOG_TAG, "Service was previously binded. Attempting to complete initialization");
    // An existing binding is reused and setup reruns, so the initialization callback is sent again
    // with a fresh billing-support check.
    setup();
  }
  return isServiceBinded;
}

@Override
public void unbindService () {
  unbindServiceCalled = true;
  // Unbinds only once the interface has arrived; if this runs before onServiceConnected, nothing
  // is unbound and isServiceBinded stays true.
  if (inAppBillingService != null && isServiceBinded) {
    context.unbindService(serviceConnection);
    isServiceBinded = false;
  }
}

private ServiceConnection serviceConnection = new ServiceConnection() {

  @Override
  public void onServiceDisconnected (ComponentName componentName) {
    // After a disconnect, operations fail with 10010 until onServiceConnected fires again; a
    // diagnostic log message with code 10011 is sent to Unity.
    serviceDisconnectedCalled = true;
    inAppBillingService = null;
    UnityHelper.UnitySendLogMessage(gameObjectName, OnIAPNativeLogCallback, LOG_TAG, Log.DEBUG, 10011, getDiagnostics());
  }

  @Override
  public void onServiceConnected (ComponentName componentName, IBinder service) {
    serviceConnectedCalled = true;
    inAppBillingService = IInAppBillingService.Stub.asInterface(service);
    Log.i(LOG_TAG, "Service connected. Attempting to complete initialization. inAppBillingService=" + (inAppBillingService == null));
    // A connection that follows an earlier disconnect is reported with code 10012 so Unity can see
    // the reconnection.
    if (serviceDisconnectedCalled) {
      UnityHelper.UnitySendLogMessage(gameObjectName, OnIAPNativeLogCallback, LOG_TAG, Log.DEBUG, 10012, getDiagnostics());
    }
    setup();
  }
};

/**
 * Runs after each connection and on repeat bindService calls; API version 3 support must return 0
 * before anything is registered or success is reported.
 */
private void setup () {
  int isBillingSupportedCode = isBillingSupportedCheck(API_VERSION_3);
  Log.d(LOG_TAG, "isBillingSupportedCode=" + isBillingSupportedCode);
  if (isBillingSupportedCode == BILLING_RESPONSE_RESULT_OK) {
    if (!serviceConnected) {
      broadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
        @Override
        public void receivedBroadcast () {
          Log.i(LOG_TAG, "Received broadcast message from PURCHASES_UPDATED");
          // A null payload makes getPurchases start from the first page with no continuation
          // token.
          getPurchases(null);
        }
      });
      IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
      context.registerReceiver(broadcastReceiver, broadcastFilter);
      Log.d(LOG_TAG, "registering handleActivity listener");
      // Routes activity results from the Unity activity to handleActivity, which ignores any
      // request code other than PURCHASE_REQUEST_CODE.
      MeldelixUnityActivity.registerListener(new MeldelixUnityActivity.Listener() {
        @Override
        public void onNotify (int requestCode, int responseCode, Intent data, MeldelixUnityActivity activity) {
          handleActivity(requestCode, responseCode, data);
        }
      });
      serviceConnected = true;
    }
    // Sent on every successful setup, including reruns where registration was already done.
    UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPInitializationCallback, null);
  } else {
    String errorMessage = "Billing is not supported. Response code: " + isBillingSupportedCode;
    UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPInitializationCallback, 10003, errorMessage);
  }
}

/**
 * Calling this makes a remote isBillingSupported call when the service is connected, so building a
 * diagnostic string is not free.
 */
private String getDiagnostics () {
  return "[" +
         "onServiceConnected invoked: " + serviceConnectedCalled + ", " +
         "onServiceDisconnected invoked: " + serviceDisconnectedCalled + ", " +
         "serviceConnected: " + serviceConnected + ", " +
         "bindService called: " + bindServiceCalled + ", " +
         "unbindService called: " + unbindServiceCalled + ", " +
         "serviceBinded: " + isServiceBinded + ", " +
         "isBillingSupported check: " + isBillingSupportedCheck(API_VERSION_3) +
         "]";
}

// Returns -2 on a remote failure and -1 when the service is not connected
public int isBillingSupportedCheck (int apiversion) {
  // Otherwise it returns the service's own response code, where 0 means supported.
  if (inAppBillingService != null) {
    try {
      return inAppBillingService.isBillingSupported(apiversion, context.getPackageName(), IN_APP_TYPE);
    } catch (RemoteException e) {
      Log.e(LOG_TAG, "RemoteException occurred when checking isBillingSupported", e);
    }
    return -2;
  }
  return -1;
}

@Override
public void getItemSkus(final String payload) {
  executor.execute(new Runnable() {
    @Override
    public void run() {
      if (inAppBillingService == null) {
        UnityHelper.UnitySendErrorWithDiagnostics(gameObjectName, OnIAPGetProductsCallback, 10010, getDiagnostics());
        return;
      }
      try {
        List<String> productIds = new ArrayList<>();
        // The payload must be a JSON array of product id strings; any parse failure reaches the
        // outer catch and is reported as a native exception.
        JSONArray productIdJsonArray = new JSONArray(payload);
        for (int i = 0; i < productIdJsonArray.length(); i++) {
          productIds.add(productIdJsonArray.getString(i));
        }
        // An empty array is a success with a null products entry rather than an error.
        if (productIds.size() == 0) {
          Log.d(LOG_TAG, "getItemSkus: nothing to query");
          Map<String, Object> data = new HashMap<>();
          data.put("products", null);
          UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPGetProductsCallback, data);
          return;
        }

        JSONArray productDetailJsonArray = new JSONArray();
        // Query the product details in batches of at most 19 ids
        while (productIds.size() > 0) {
          // Takes up to 19 ids per request, so 45 ids are sent as batches of 19, 19 and 7.
          ArrayList<String> productIdSubList = new ArrayList<>(productIds.subList(0, Math.min(19, productIds.size())));
          // removeAll drops every occurrence of each id in the batch, so a duplicate id that
          // appears later in the list is never queried a second time.
          productIds.removeAll(productIdSubList);
          Bundle querySkus = new Bundle();
          querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIdSubList));
          Bundle skuDetails = inAppBillingService.getSkuDetails(API_VERSION_3, context.getPackageName(), IN_APP_TYPE, querySkus);
          int metaDataResponseCode = skuDetails.getInt("RESPONSE_CODE");
          // A failing batch ends the whole query with that response code, and details gathered
          // from earlier batches are not sent.
          if (metaDataResponseCode != BILLING_RESPONSE_RESULT_OK) {
            UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPGetProductsCallback, metaDataResponseCode);
            return;
          }
          ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
          for (String thisResponse : detailsList) {
            try {
              JSONObject details = new JSONObject(thisResponse);
              productDetailJsonArray.put(details);
            } catch (Exception e) {
              Log.w(LOG_TAG, "Exception occurred while fetching product " + thisResponse, e);
            }
          }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("products", productDetailJsonArray);
        UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPGetProductsCallback, data);
      } catch (Exception e) {
        Log.e(LOG_TAG, "Exception occurred during purchase", e);
        UnityHelper.UnitySendNativeException(gameObjectName, OnIAPGetProductsCallback, e, getDiagnostics());
      }
    }
  });
}

@Override
public void getPurchases(String data) {
  Log.i(LOG_TAG, "getPurchases with payload=" + data);
  final String finalData = data;
  executor.execute(new Runnable() {
    @Override
    public void run() {
      if (inAppBillingService == null) {
        UnityHelper.UnitySendErrorWithDiagnostics(gameObjectName, OnIAPPurchaseCallback, 10010, getDiagnostics());
        return;
      }
      try {
        String continuationToken = null;
        // A non-empty payload must be a JSON object with a token field; getString throws when it
        // is missing, which ends in the native-exception callback.
        if (!TextUtils.isEmpty(finalData)) {
          JSONObject finalDataJson = new JSONObject(finalData);
          continuationToken = finalDataJson.getString("token");
        }
        Bundle ownedItems = inAppBillingService.getPurchases(API_VERSION_3, context.getPackageName(), IN_APP_TYPE, continuationToken);
        int purchasesResponseCode = ownedItems.getInt("RESPONSE_CODE");
        if (purchasesResponseCode == BILLING_RESPONSE_RESULT_OK) {
          ArrayList<String> purchaseItemList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
          ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
          ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
          String newContinuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

          // The three lists are read in parallel by index, so entry i of each belongs to the same
          // purchase.
          for (int i = 0; i < purchaseDataList.size(); i++) {
        	String thisPurchaseData = purchaseDataList.get(i); 
            String thisSignature = signatureList.get(i);
            String thisPurchaseItem = purchaseItemList.get(i);
            // Each owned purchase is sent to Unity as its own message: verified ones as success
            // with RESULT_OK, failing ones as error 10004.
            if (verifyPurchase(publicKey, thisPurchaseData, thisSignature)) {
              Map<String, Object> queriedData = new HashMap<>();
              queriedData.put("RESULT_CODE", Activity.RESULT_OK);
              queriedData.put("RESPONSE_CODE", purchasesResponseCode);
              queriedData.put(KEY_INAPP_PURCHASE_DATA, thisPurchaseData);
              queriedData.put(KEY_INAPP_DATA_SIGNATURE, thisSignature);
              UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPPurchaseCallback, queriedData);
            } else {
              String errorMessage = String.format("PublicKey: %s, PurchaseData: %s, Signature: %s", publicKey, thisPurchaseData, thisSignature);
              UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPPurchaseCallback, 10004, errorMessage);
            }
          }
          // When the service returns a continuation token, the next page is fetched by queueing
          // another getPurchases task, so pages arrive as separate rounds of messages.
          if (newContinuationToken != null) {
            JSONObject continuationNextJson = new JSONObject();
            continuationNextJson.put("token", newContinuationToken);
            getPurchases(continuationNextJson.toString());
          }
        } else {
          // A non-zero response is reported with no_transaction set so Unity can tell a query
          // failure from a failed purchase.
          HashMap<String, Object> data = new HashMap<>();
          data.put("no_transaction", true);
          UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPPurchaseCallback, purchasesResponseCode, data);
        }
      } catch (Exception e) {
        Log.e(LOG_TAG, "Exception occurred during purchase", e);
        UnityHelper.UnitySendNativeException(gameObjectName, OnIAPPurchaseCallback, e, getDiagnostics());
      }
    }
  });
}

/**
 * Returns true only when the signature, decoded from Base64, verifies over the bytes of signedData
 * with SHA1withRSA; any exception, such as a null key or text that is not valid Base64, is logged
 * and yields false.
 */
public boolean verifyPurchase (String base64PublicKey, String signedData, String signature) {
  try {
    byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
    PublicKey publicKey = keyFactory.generatePublic(keySpec);
    Signature sig = Signature.getInstance("SHA1withRSA");
    sig.initVerify(publicKey);
    sig.update(signedData.getBytes());
    if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
      Log.e(LOG_TAG, "Signature verification failed.");
      return false;
    }
    return true;
  } catch (Exception e) {
    Log.e(LOG_TAG, "Exception occurred when verifying purchase", e);
  }
  return false;
}

/**
 * Runs on the caller's thread because it ends by starting an activity for result on the current
 * Unity activity.
 */
@Override
public void purchase (String data) {
  if (inAppBillingService == null) {
    UnityHelper.UnitySendErrorWithDiagnostics(gameObjectName, OnIAPPurchaseCallback, 10010, getDiagnostics());
    return;
  }
  try {
    Log.d(LOG_TAG, "Purchasing with payload=" + data + " with OnIAPPurchaseCallback id=" + OnIAPPurchaseCallback);
    // product_id, developer_payload and user_hash are all required keys; a missing one throws and
    // is reported as a native exception.
    JSONObject dataJson = new JSONObject(data);
    String productId = dataJson.getString("product_id");
    String devPayload = dataJson.getString("developer_payload");
    String userHash = dataJson.getString("user_hash");

    Bundle buyIntentBundle;

    // A return of -1 or -2 from the check, meaning no connection or a remote failure, also counts
    // as unsupported and selects the version 3 path.
    boolean supportsBillingV6Api = isBillingSupportedCheck(API_VERSION_6) == BILLING_RESPONSE_RESULT_OK;

    if (supportsBillingV6Api) {
      Log.d(LOG_TAG, "Api version 6 supported, using getBuyIntentExtraParams");
      Bundle extraParams = new Bundle();
      // An empty user hash leaves accountId out of the extra parameters, and the request still
      // goes through the version 6 call.
      if (userHash != null && userHash.length() > 0)
      {
        extraParams.putString("accountId", userHash);
        Log.d(LOG_TAG, "Adding userHash to extraParams bundle with value: " + userHash);
      }
      else
      {
        Log.d(LOG_TAG, "User hash was null or empty, no value will be added to extraParams.");
      }
      buyIntentBundle = inAppBillingService.getBuyIntentExtraParams(API_VERSION_6, context.getPackageName(), productId, IN_APP_TYPE, devPayload, extraParams);
    } else {
      Log.d(LOG_TAG, "Api version 6 supported, using getBuyIntent");
      buyIntentBundle = inAppBillingService.getBuyIntent(API_VERSION_3, context.getPackageName(), productId, IN_APP_TYPE, devPayload);
    }

    int response = buyIntentBundle.getInt("RESPONSE_CODE");
    if (response == BILLING_RESPONSE_RESULT_OK) {
      PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
      // The result returns through the activity listener registered in setup, matched on
      // PURCHASE_REQUEST_CODE in handleActivity.
      UnityPlayer.currentActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
    } else {
      UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPPurchaseCallback, response);
    }
  } catch (Exception e) {
    Log.e(LOG_TAG, "Exception occurred during purchase", e);
    UnityHelper.UnitySendNativeException(gameObjectName, OnIAPPurchaseCallback, e, getDiagnostics());
  }
}

@Override
public void consume (final String purchaseToken) {
  // The payload is a JSON object whose token field holds the purchase token, not the bare token
  // string.
  executor.execute(new Runnable() {
    @Override
    public void run() {
      if (inAppBillingService == null) {
        UnityHelper.UnitySendErrorWithDiagnostics(gameObjectName, OnIAPFinishPurchaseCallback, 10010, getDiagnostics());
        return;
      }
      try {
        Log.d(LOG_TAG, "Consuming products with payload=" + purchaseToken);
        JSONObject dataJson = new JSONObject(purchaseToken);
        String token = dataJson.getString("token");
        int response = inAppBillingService.consumePurchase(API_VERSION_3, context.getPackageName(), token);
        Map<String, Object> data = new HashMap<>();
        // The token is echoed in both success and error messages so Unity can match the reply to
        // the consume request.
        data.put("token", token);
        if (response != BILLING_RESPONSE_RESULT_OK) {
          UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPFinishPurchaseCallback, response, data);
        } else {
          UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPFinishPurchaseCallback, data);
        }
      } catch (Exception e) {
        Log.e(LOG_TAG, "Exception occurred during purchase", e);
        UnityHelper.UnitySendNativeException(gameObjectName, OnIAPFinishPurchaseCallback, e, getDiagnostics());
      }
    }
  });
}

@Override
public boolean handleActivity (int requestCode, int resultCode, Intent data) {
  Log.i(LOG_TAG, "handleActivity for requestCode=" + requestCode + " resultCode=" + resultCode + " with OnIAPPurchaseCallback id=" + OnIAPPurchaseCallback);
  // Returns false for any other request code and sends nothing to Unity.
  if (requestCode != PURCHASE_REQUEST_CODE) {
    return false;
  }
  try {
    Map<String, Object> queriedData = new HashMap<>();
    queriedData.put("RESULT_CODE", resultCode);
    // With no result intent, only RESULT_CODE is sent, as a success message.
    if (data == null) {
      UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPPurchaseCallback, queriedData);
      return false;
    }
    String purchaseData = data.getStringExtra(KEY_INAPP_PURCHASE_DATA);
    String dataSignature = data.getStringExtra(KEY_INAPP_DATA_SIGNATURE);
    // A missing RESPONSE_CODE extra is treated as 0, so only the result code and signature decide
    // the outcome.
    int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    queriedData.put("RESPONSE_CODE", responseCode);
    queriedData.put(KEY_INAPP_PURCHASE_DATA, purchaseData);
    queriedData.put(KEY_INAPP_DATA_SIGNATURE, dataSignature);
    // Only RESULT_OK results are signature-checked; a failed check becomes error 10004 and carries
    // the same data as a success would.
    if (resultCode == Activity.RESULT_OK) {
      if (verifyPurchase(publicKey, purchaseData, dataSignature)) {
        UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPPurchaseCallback, queriedData);
      } else {
        UnityHelper.UnitySendErrorMessage(gameObjectName, OnIAPPurchaseCallback, 10004, queriedData);
      }
    } else {
      // Any other result, for example a cancelled flow, is still sent as a success message, and
      // Unity reads RESULT_CODE and RESPONSE_CODE to tell the cases apart.
      UnityHelper.UnitySendSuccessMessage(gameObjectName, OnIAPPurchaseCallback, queriedData);
    }
    // True means the request code matched, whether verification passed or failed.
    return true;
  } catch (Exception e) {
    Log.e(LOG_TAG, "Exception occurred during purchase", e);
    UnityHelper.UnitySendNativeException(gameObjectName, OnIAPPurchaseCallback, e, getDiagnostics());
  }
  return true;
}
}
