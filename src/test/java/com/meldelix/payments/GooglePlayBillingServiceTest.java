package com.meldelix.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.BillingStandInService;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.UnityHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingServiceTest {

    private Application app;
    private MeldelixUnityActivity game;
    private GooglePlayBillingService billing;
    /** Each call the store's billing service answered, e.g. "getSkuDetails 19". */
    private final List<String> storeCalls = new ArrayList<String>();

    /** The stand-in, watched; a test may override what it answers. */
    private class WatchedStore extends BillingStandInService.Billing {
        WatchedStore() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            storeCalls.add("getSkuDetails " + skus.getStringArrayList("ITEM_ID_LIST").size());
            return super.getSkuDetails(apiVersion, packageName, type, skus);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            storeCalls.add("getPurchases");
            return super.getPurchases(apiVersion, packageName, type, continuationToken);
        }
    }

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
    }

    private void start(BillingStandInService.Billing store) {
        // The store must be registered before binding, since `bindService` looks the service up at
        // that moment.
        UnityHost.installBillingService(store);
        billing = new GooglePlayBillingService("IAPBridge", null);
        assertTrue(billing.bindService());
        settle();
    }

    /** Waits until the billing tasks and the main thread's work are done. */
    private void settle() {
        try {
            // Depends on the field being named `executor` and being a `ThreadPoolExecutor`; if
            // not, the reflection failure becomes an `AssertionError`.
            Field field = GooglePlayBillingService.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(billing);
            // Idling runs main-thread work that may submit more tasks, raising the task count, so
            // the loop repeats until the completed count catches up. Both counts are approximate
            // per `ThreadPoolExecutor`. The idle after the loop delivers whatever the last task
            // posted to the main thread.
            do {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            } while (executor.getCompletedTaskCount() < executor.getTaskCount());
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; `settle` then returns without waiting further.
            Thread.currentThread().interrupt();
        }
    }

    private static List<JSONObject> replies(String callback) throws Exception {
        List<JSONObject> replies = new ArrayList<JSONObject>();
        for (String reply : UnityHost.messagesTo("IAPBridge." + callback)) {
            replies.add(new JSONObject(reply));
        }
        return replies;
    }

    private static JSONObject onlyReply(String callback) throws Exception {
        List<JSONObject> replies = replies(callback);
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    @Test
    public void bindingInitializesAndCanBindAgain() throws Exception {
        start(new WatchedStore());
        // Binding alone, with no other call, must produce one successful initialization reply.
        assertTrue(onlyReply("OnIAPInitializationCallback").getBoolean("success"));

        billing.unbindService();
        assertTrue(billing.bindService());
        settle();

        List<JSONObject> replies = replies("OnIAPInitializationCallback");
        // Rebinding after unbinding sends a second initialization reply; the first is still in the
        // log, so the new one is at index 1.
        assertEquals(2, replies.size());
        assertTrue(replies.get(1).getBoolean("success"));
    }

    @Test
    public void withoutABillingServiceInitializationFails() throws Exception {
        // No billing service is installed here, so nothing resolves the bind intent.
        billing = new GooglePlayBillingService("IAPBridge", null);

        assertFalse(billing.bindService());

        // The failure reply arrives without `settle`, so it is sent synchronously from
        // `bindService`; 10005 is the code it carries.
        JSONObject reply = onlyReply("OnIAPInitializationCallback");
        assertFalse(reply.getBoolean("success"));
        assertEquals(10005, reply.getInt("code"));
    }

    @Test
    public void productsComeFromTheStoreInBatchesOfNineteen() throws Exception {
        start(new WatchedStore());

        billing.getItemSkus("[\"gems_100\",\"gems_500\",\"unknown\"]");
        settle();
        JSONArray products = onlyReply("OnIAPGetProductsCallback").getJSONObject("data").getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals("gems_100", products.getJSONObject(0).getString("productId"));
        assertEquals("USD", products.getJSONObject(1).getString("price_currency_code"));

        JSONArray many = new JSONArray();
        for (int i = 0; i < 45; i++) {
            many.put("sku_" + i);
        }
        billing.getItemSkus(many.toString());
        settle();
        assertEquals(Arrays.asList("getSkuDetails 3", "getSkuDetails 19", "getSkuDetails 19", "getSkuDetails 7"), storeCalls);
    }

    @Test
    public void noProductIdsGiveNullProductsAndUnboundGivesTheDiagnostics() throws Exception {
        start(new WatchedStore());
        // An empty list gives `products` as JSON null without asking the store at all.
        billing.getItemSkus("[]");
        settle();
        assertTrue(onlyReply("OnIAPGetProductsCallback").getJSONObject("data").isNull("products"));
        assertTrue(storeCalls.isEmpty());

        // A fresh, never-bound instance answers with code 10010 and a diagnostic message. Its
        // reply is at index 1 because the earlier reply in this test is still logged.
        billing = new GooglePlayBillingService("IAPBridge", null);
        billing.getItemSkus("[\"gems_100\"]");
        settle();
        JSONObject unbound = replies("OnIAPGetProductsCallback").get(1);
        assertEquals(10010, unbound.getInt("code"));
        assertTrue(unbound.getString("message").contains("bindService called: false"));
    }

    @Test
    public void nothingOwnedGivesNoPurchase() throws Exception {
        start(new WatchedStore());

        billing.getPurchases(null);
        settle();

        assertEquals(Arrays.asList("getPurchases"), storeCalls);
        assertTrue(replies("OnIAPPurchaseCallback").isEmpty());
    }

    @Test
    public void aFailingPurchaseQueryIsNoTransaction() throws Exception {
        start(new WatchedStore() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Only a response code, without the item, data or signature lists.
                Bundle unavailable = new Bundle();
                unavailable.putInt("RESPONSE_CODE", BillingStandInService.RESULT_BILLING_UNAVAILABLE);
                return unavailable;
            }
        });

        billing.getPurchases(null);
        settle();

        // The store's code 3 is passed through, and `data.no_transaction` marks that no purchase
        // was involved.
        JSONObject reply = onlyReply("OnIAPPurchaseCallback");
        assertEquals(BillingStandInService.RESULT_BILLING_UNAVAILABLE, reply.getInt("code"));
        assertTrue(reply.getJSONObject("data").getBoolean("no_transaction"));
    }

    @Test
    public void anOwnedPurchaseThatDoesNotVerifyIsRefused() throws Exception {
        start(new WatchedStore() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Adds one owned purchase whose signature does not verify, so the service refuses
                // it with code 10004 instead of reporting it.
                Bundle owned = super.getPurchases(apiVersion, packageName, type, continuationToken);
                owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("gems_100");
                owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"gems_100\",\"purchaseToken\":\"t1\"}");
                owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmF0dXJl");
                return owned;
            }
        });

        billing.getPurchases(null);
        settle();

        JSONObject reply = onlyReply("OnIAPPurchaseCallback");
        assertFalse(reply.getBoolean("success"));
        assertEquals(10004, reply.getInt("code"));
    }

    @Test
    public void aPurchaseEndsUnpaidAndComesBackThroughTheGameActivity() throws Exception {
        start(new WatchedStore());

        // No `settle` follows: the buy intent is fetched and launched synchronously through the
        // game activity.
        billing.purchase("{\"product_id\":\"gems_100\",\"developer_payload\":\"p1\",\"user_hash\":\"u1\"}");

        // The service launches the store's `PendingIntent` from the game activity with request
        // code 19810610, and `user_hash` reaches the checkout as the `accountId` extra.
        IntentSenderRequest buy = shadowOf(game).getLastIntentSenderRequest();
        assertEquals(19810610, buy.requestCode);
        Intent checkout = shadowOf(app).getNextStartedActivity();
        assertEquals("gems_100", checkout.getStringExtra("sku"));
        assertEquals("u1", checkout.getStringExtra("accountId"));
        // The store's checkout runs and answers; the system hands its result to the game.
        Activity store = Robolectric.buildActivity(BillingStandInService.CheckoutActivity.class, checkout).setup().get();
        assertTrue(store.isFinishing());
        // Plays the system's part: the checkout's result goes to the game activity's
        // `onActivityResult`, which must forward it to billing so that both codes show up in the
        // last purchase reply.
        shadowOf(game).callOnActivityResult(buy.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());

        List<JSONObject> replies = replies("OnIAPPurchaseCallback");
        JSONObject data = replies.get(replies.size() - 1).getJSONObject("data");
        assertEquals(Activity.RESULT_CANCELED, data.getInt("RESULT_CODE"));
        assertEquals(BillingStandInService.RESULT_USER_CANCELED, data.getInt("RESPONSE_CODE"));
    }

    @Test
    public void anUnknownProductOrAPayloadWithoutOneIsAnError() throws Exception {
        start(new WatchedStore());

        // "castle" is not in the catalogue, so the store gives `ITEM_UNAVAILABLE`. The second
        // request lacks `product_id` and fails before the store is asked, with `NATIVE_EXCEPTION`
        // naming the field. Both replies come without `settle`.
        billing.purchase("{\"product_id\":\"castle\",\"developer_payload\":\"p1\",\"user_hash\":\"\"}");
        billing.purchase("{\"developer_payload\":\"p1\"}");

        List<JSONObject> replies = replies("OnIAPPurchaseCallback");
        assertEquals(2, replies.size());
        assertEquals(BillingStandInService.RESULT_ITEM_UNAVAILABLE, replies.get(0).getInt("code"));
        assertEquals(UnityHelper.NATIVE_EXCEPTION, replies.get(1).getInt("code"));
        assertTrue(replies.get(1).getString("message").contains("product_id"));
    }

    @Test
    public void consumeFindsNothingOwned() throws Exception {
        start(new WatchedStore());

        billing.consume("{\"token\":\"t1\"}");
        settle();

        JSONObject reply = onlyReply("OnIAPFinishPurchaseCallback");
        assertEquals(BillingStandInService.RESULT_ITEM_NOT_OWNED, reply.getInt("code"));
        assertEquals("t1", reply.getJSONObject("data").getString("token"));
    }

    @Test
    public void purchasesUpdatedQueriesThePurchases() {
        start(new WatchedStore());

        // Once the service is bound, this broadcast must lead to exactly one purchase query.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        settle();

        assertEquals(Arrays.asList("getPurchases"), storeCalls);
    }
}
