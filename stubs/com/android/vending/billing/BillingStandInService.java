/*
 * Stand-in for the Play Store's billing service (package com.android.vending, action
 * com.android.vending.billing.InAppBillingService.BIND); the Play Store is not available here.
 * It answers unpaid: products come from the catalogue below, nothing is owned, the checkout ends
 * without payment (USER_CANCELED) and a consume finds nothing owned (ITEM_NOT_OWNED).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandInService extends Service {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String IN_APP = "inapp";
    private static final int MAX_SKUS_PER_QUERY = 20;

    /** productId -> {title, price in micros, currency}. */
    private static final Map<String, Object[]> CATALOGUE = new LinkedHashMap<String, Object[]>();
    static {
        CATALOGUE.put("gems_100", new Object[] {"100 Gems", 990000L, "USD"});
        CATALOGUE.put("gems_500", new Object[] {"500 Gems", 4490000L, "USD"});
        CATALOGUE.put("gems_1200", new Object[] {"1200 Gems", 9990000L, "USD"});
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Billing(this);
    }

    public static class Billing extends IInAppBillingService.Stub {
        private final Context context;

        public Billing(Context context) {
            this.context = context;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only the "inapp" type with API versions 3 to 6 is answered OK here. The Play Store's
            // billing service also supports the "subs" type, which this stub answers with
            // `BILLING_UNAVAILABLE`.
            return apiVersion >= 3 && apiVersion <= 6 && IN_APP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null || skus.size() > MAX_SKUS_PER_QUERY) {
                result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return result;
            }
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skus) {
                Object[] product = CATALOGUE.get(sku);
                if (product != null) {
                    details.add(details(sku, product).toString());
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        private static JSONObject details(String sku, Object[] product) {
            long micros = (Long) product[1];
            try {
                return new JSONObject()
                        .put("productId", sku)
                        .put("type", IN_APP)
                        .put("title", product[0])
                        .put("description", product[0])
                        .put("price", String.format(java.util.Locale.US, "%s %.2f", product[2], micros / 1e6))
                        .put("price_amount_micros", micros)
                        .put("price_currency_code", product[2]);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, new Bundle());
        }

        @Override
        public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                String developerPayload, Bundle extraParams) {
            Bundle result = new Bundle();
            if (!CATALOGUE.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
            Intent checkout = new Intent(context, CheckoutActivity.class)
                    .putExtra("sku", sku)
                    .putExtra("developerPayload", developerPayload)
                    .putExtra("accountId", extraParams.getString("accountId"));
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, checkout,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        /** Nothing is owned. */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        /** Nothing is owned, so nothing can be consumed. */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }

    /** The store's checkout screen: no payment can be made here, so it ends unpaid at once. */
    public static class CheckoutActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
            finish();
        }
    }
}
