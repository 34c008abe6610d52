package com.meldelix.economy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.meldelix.economy.google.IabException;
import com.meldelix.economy.google.IabHelper;
import com.meldelix.economy.google.IabResult;
import com.meldelix.economy.google.Inventory;
import com.meldelix.economy.google.Purchase;
import com.meldelix.economy.google.SkuDetails;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to abstract out economy interactions for android.
 * This exposes the methods in MeldelixEconomy
 *
 */
 public class MeldelixEconomyGoogleImpl extends MeldelixEconomy {

	private static final int	DEFAULT_PURCHASE_ACTIVITY_CODE	= 10001;
	private static final int	MAX_STARTUP_ATTEMPTS	= 5;
	private static final long	STARTUP_ATTEMPT_INTERVAL = 300000;	// 5min OR 300,000 milliseconds
	
    private IabHelper mHelper;
    
    //
    //State variables for internal usage
    //
    private boolean mHasStarted;
    private int mFailedStartupAttempts;
    /**
     * Initialised to Date(0) so that no throttle applies before the first failure.
     */
    private Date mLastFailedStartupAttempt;
    
    // Callback that resends receipts for in-app purchases still found
    // in the inventory.
    private IabHelper.QueryInventoryFinishedListener mReattemptPurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
            
            // A failed query is only logged; no message is sent, and nothing is retried until the
            // next startup or "already owned" result.
            if(result.isFailure()) {
                logError("mReattemptPurchasesAdapter failed: " + result.getMessage());

            } else {
                List<Purchase> purchases = inventory.getAllPurchases();
                for( Purchase p : purchases ) {
                    if( p.getItemType() != null &&
                            p.getItemType().equals("inapp") ) {
                        // The purchase token goes out as notificationId, so the receiver can hand
                        // it back to closePurchase and consume the item. Subscriptions are skipped
                        // here; the restore listener resends them.
                        processReceipt(
                            p.getDeveloperPayload(),
                            p.getOrderId(), 
                            new Date( p.getPurchaseTime() ),
                            p.getSku(),
                            p.getOriginalJson(), 
                            p.getSignature(),
                            p.getToken()
                        );
                    }
                }
            }
        }
    };
    
    private IabHelper.QueryInventoryFinishedListener mRestoreNonConsumablePurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,Inventory inventory) {
            if( result.isFailure() ) {
                sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", result.getMessage() );

            } else {
                List<Purchase> purchases = inventory.getAllPurchases();
                for( Purchase p : purchases ) {
                    if( p.getItemType() != null &&
                            p.getItemType().equals("subs") ) {
                        // Only subscriptions are resent on restore; in-app items are resent by the
                        // reattempt listener after startup.
                        processReceipt(
                            p.getDeveloperPayload(),
                            p.getOrderId(), 
                            new Date( p.getPurchaseTime() ),
                            p.getSku(),
                            p.getOriginalJson(), 
                            p.getSignature(),
                            p.getToken()
                        );
                    }
                }
                
                // Sent only after every subscription receipt has been sent, so the receiver gets
                // receipts before the completion message.
                sendUnityMessage( "OnPurchaseRestoreCompleted" );
            }
        }
    };
    
    
    
    
    /**
     * Constructs a Google play implementation of the economy requiring
     * the proper meta-data to be stored in the manifest file using the key
     * GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY as the "name" field in a meta-data.
     * @param context the context for the activity
     */
    public MeldelixEconomyGoogleImpl( Context context )
    {
        super( context );
        
        mHasStarted = false;
        mFailedStartupAttempts = 0;
        mLastFailedStartupAttempt = new Date( 0 );

        
        String base64Enc = null; //Try and find in the manifest
        
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(getContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            base64Enc = info.metaData.getString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            logError("Failed to load meta-data, NameNotFound", e);
        } catch (NullPointerException e) {
            // A manifest with no meta-data leaves info.metaData null; this catch lets that case
            // reach the null check below.
            logError("Failed to load meta-data, NullPointer", e);
        }
        
        // Without the key the constructor throws, so no instance exists without a helper.
        if (base64Enc == null) {
            throw new RuntimeException(
                    "Must provide " +
                    "Google Play Base 64 Encoded Public Key in manifest " +
                    "under key GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
        }
        
        
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper( getContext(), base64Enc );
    }
    
    /**
     * This method tries to enable debug logging.
     * If it fails, the logging will not be enabled.
     */
    @Override 
    public void enableLogging() {
        super.enableLogging();
        try {
            // super.enableLogging runs first, so a failure in the helper does not undo it.
            mHelper.enableDebugLogging(true);
        } catch (Exception e) {
            logWarn("Error trying to enable logging.", e);
        }
    }
    
    /**
     * Used to handle activity results.
     * Must be called whenever an activity is launched & finished.
     *
     * @return whether or not the activity was handled.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) 
    {
        boolean handled = false;
        // Before setup finishes, results are not passed to the helper and false is returned.
        if( mHelper.isSetupDone() ) 
        {
            try 
            {
                // Any exception here is logged, and the method returns false as if the result were
                // not handled.
                handled = mHelper.handleActivityResult( requestCode, resultCode, data );

            } 

            catch (Exception e) 
            {
                logWarn("Error trying to handle activity result.", e);
            }
        }
        
        return handled;
    }
	

	private void performStartup( final StartupFinishedTask task )
	{
        // Computed before the started check, but only the not-started branch uses it.
        Date timeNow = new Date();
        long timeInbetweenAttempts = timeNow.getTime()
                - mLastFailedStartupAttempt.getTime();
		
		if( mHasStarted == true )
		{
			task.runTask( true );
		}
		
		else
		{
			// It has been 'INTERVAL' time since the last failed startup attempt
			// so reset mFailedStartupAttempts
			if( timeInbetweenAttempts >= STARTUP_ATTEMPT_INTERVAL )
			{
				// mLastFailedStartupAttempt starts at Date(0), so the first call sees a huge gap,
				// resets the counter and always makes an attempt. After 5 failures with the last
				// at time t, a call at t+4min is refused, and a call at t+5min resets the counter
				// and tries again.
				mFailedStartupAttempts = 0;
			}
			
			// Check to see if we have tried to startup more than 'MAX' times
			// and check to see if NOT enough time has passed since the last
			// failed startup attempt
			if( mFailedStartupAttempts >= MAX_STARTUP_ATTEMPTS
					&& timeInbetweenAttempts < STARTUP_ATTEMPT_INTERVAL )
	        {
	            // Refusing still calls the task with false, so a caller always gets exactly one
	            // callback per performStartup call.
	            logDebug( "Startup failed - Max number of startup attempts exceeded or not enough time has passed since last startup attempt" );
	            task.runTask( false );
	        }
			
			// It has been long enough, so make a startup attempt
			else
			{
		        IabHelper.OnIabSetupFinishedListener finishedListener = new IabHelper.OnIabSetupFinishedListener() {
		
		            @Override
		            public void onIabSetupFinished(IabResult result) {
		                 
		                if( result.isSuccess() == true ) {
		                    logDebug( "Service binding successful" );
		                    // Set before the task runs, so work the task starts, such as
		                    // reattemptPurchases or performPurchase, sees billing as started.
		                    mHasStarted = true;
		                    task.runTask( true );
		                } else {
		                    logDebug( "Service binding failed" );
		                    //
		                    // Increase failed startup attempt state variables
		                    //
		                    mLastFailedStartupAttempt = new Date();
		                    // A setup that reports failure counts against the limit the same way
		                    // as one that throws below.
		                    mFailedStartupAttempts++;
		                    task.runTask( false );
		                }
		            }
		        };
		        
				// Try to start/setup the service
		        try 
		        {
		            mHelper.startSetup( finishedListener );
		        } 
		        catch( Exception e ) 
		        {
		            logWarn("Error encountered during setup", e );
		            //
		            // Increase failed startup attempt state variables
		            //
		            mLastFailedStartupAttempt = new Date();
		            // A synchronous throw from startSetup is treated like a failed setup result.
		            // It updates the failure time and counter and reports false.
		            mFailedStartupAttempts++;
		            task.runTask( false );
		        }
			}
		}
	}

    /**
     * Starts up the Economy service and, on success, reattempts
     * outstanding purchases.
     * Attempts to restart up to 5 times per 5 min interval if it failed.
     */
    @Override
    public void startup() {
    	// Once started, every later startup call reports success at once, so each call queries the
    	// inventory again and resends outstanding in-app receipts.
    	performStartup( new StartupFinishedTask() {

			@Override
			public void runTask( boolean startupSuccess ) 
			{
				if( startupSuccess == true )
				{
					reattemptPurchases();
				}
				
			}
		});
    }
    
    /**
     * Disconnects the service and resets the startup state.
     */
    @Override
    public void destroy() {
        super.destroy();

        // Clearing the failure state lets the next startup try at once instead of waiting out an
        // earlier throttle window.
        mHasStarted = false;
        mFailedStartupAttempts = 0;
        mLastFailedStartupAttempt = new Date( 0 );
        
        // dispose is only reached when a helper exists; the constructor either creates one or
        // throws.
        if( mHelper != null ) {
            mHelper.dispose();
        }
        
    }

    /**
     * Initiates the purchase of nonsubscription item by item sku.
     *
     * @param itemSku    Unique identifier for a purchasable item, such as “com.example.widget_01.”
     * @param variantCode    Variant code passed along in the OnPurchaseInitiated message.
     * @param additionalProperties    [optional (can be null)] Arbitrary information passed along
     *                                in the OnPurchaseInitiated message.
     * @param activity   The currently activity.  This will be used as a parent for the Google billing Activity.
     * @param trackingId Tracking id passed along in the OnPurchaseInitiated message.
     */    
    @Override
    public void purchase(String itemSku,
                         String variantCode,
                         String additionalProperties,
                         Object activity,
                         String trackingId)
    {

        purchase( itemSku, variantCode, additionalProperties, activity, false, trackingId );
    }

    /**
     * Initiates the purchase of a subscription item by item sku.
     *
     * @param itemSku    The sku to be used
     * @param variantCode    Variant code passed along in the OnPurchaseInitiated message.
     * @param additionalProperties   [optional (can be null)] Arbitrary information passed along
     *                               in the OnPurchaseInitiated message.
     * @param activity The currently activity.  This will be used as a parent for the Google billing Activity.
     * @param trackingId Tracking id passed along in the OnPurchaseInitiated message.
     */
     
    @Override
    public void purchaseSubscription( String itemSku,
                                      String variantCode,
                                      String additionalProperties,
                                      Object activity,
                                      String trackingId )
    {

        purchase( itemSku, variantCode, additionalProperties, activity, true, trackingId );
    }
    
    /**
     * Notifies the service that we've handled the item and it can now
     * be consumed. Does nothing if notificationId is null.
     * @param signedData The signed purchase data of the receipt
     * @param signature The signature of the receipt
     */
    @Override
    public void closePurchase( String transactionIdentifier,
                               String notificationId,
                               String signedData,
                               String signature  )
    {
        logDebug( "closePurchase method called" );

        // A null id is what subscription receipts carry, so subscriptions are never consumed here.
        if (notificationId == null)
        {
            return;
        }
        if (!mHelper.isSetupDone())
        {
            logError("consume purchase failed - billing not yet started");
        }
        else
        {
            try
            {
                // The purchase is rebuilt as an in-app item from the receipt data the caller hands
                // back. consume is called directly on the calling thread.
                final Purchase purchase = new Purchase( "inapp", signedData, signature );
                mHelper.consume(purchase);
            }
            catch (IabException e)
            {
                logError("consume purchase failed", e);
            }
            catch (JSONException e)
            {
                logError("consume purchase failed", e);
            }
            catch (Exception e)
            {
                logWarn("Consuming a purchase failed", e);
            }
        }
    }
    
    /*
     * Restore any non-consumable purchases.
     * This method will send either an OnPurchaseRestoreCompleted or
     * OnPurchaseRestoreError based on whether the request was successful.
     */
    @Override
    public void restorePurchases() {
        logDebug( "restorePurchases method called" );
        
        // Each refusal sends OnPurchaseRestoreError, so a caller gets either that or
        // OnPurchaseRestoreCompleted.
        if( !mHelper.isSetupDone() ) {
            logDebug( "restorePurchases failed - billing not yet started" );
            sendUnityErrorMessage( "OnPurchaseRestoreError",  "FailedToRestore", "Billing is not supported or active on this device" );
        } else if( mHelper.isAsyncInProgress() ) {
            logDebug( "restorePurchases failed - operation already in progress" );
            sendUnityErrorMessage( "OnPurchaseRestoreError",  "FailedToRestore", "Helper is busy." );
            
        } else {
            mHelper.queryInventoryAsync( mRestoreNonConsumablePurchasesAdapter );
        }
    }

    /**
     * Fetches a list of IAP prices and some meta-data.
     * This will send an OnItemInfoFetchCompleted event
     * with an itemSkus json string.
     * @param itemSkusString The comma separated item skus you want to fetch the pricing for
     */
    @Override
    public void fetchItemInfo( String itemSkusString ) {

      logDebug( "fetchItemInfo method called" );

      // The split trims whitespace around commas, so "a , b" gives ["a","b"]. An empty string
      // gives a list with one empty sku. itemSkusString must not be null, because it is split
      // before any other check.
      final List<String> itemSkus = Arrays.asList( itemSkusString.split("\\s*,\\s*") );

      // When billing is not ready or busy, only a debug line is logged and no
      // OnItemInfoFetchCompleted is sent.
      if( !mHelper.isSetupDone() ) {
          logDebug( "fetchItemInfo failed - billing not yet started" );
      } else if( mHelper.isAsyncInProgress() ) {
          logDebug( "fetchItemInfo failed - operation already in progress" );
      } else {

		  // The query is posted to the main looper, so it starts on the main thread whatever
		  // thread called this method.
		  Handler mainHandler = new Handler(getContext().getMainLooper());

		  Runnable myRunnable = new Runnable() {
			  @Override
			  public void run() {
				  try  {

					  // The true argument asks for sku details along with the inventory;
					  // FetchPricesHelper reads them per sku.
					  mHelper.queryInventoryAsync( true, itemSkus, new FetchPricesHelper(itemSkus) );
				  } catch ( Throwable t  ) {
             			logWarn(t.getLocalizedMessage() );
             	  }

			  }
		  };

		  mainHandler.post( myRunnable );

      }
    }

    private class FetchPricesHelper implements IabHelper.QueryInventoryFinishedListener {
        private Map<String, String> mData;
        private Map<String, String> mItemSkuDetails;
        private List<String> mItemSkus;

        /**
         * Fills mData with an empty sku map at once, so a failed query still sends
         * {"itemSkus":"{}"}.
         */
        private FetchPricesHelper( List<String> itemSkus ) {
            mData = new HashMap<String, String>();
            mItemSkuDetails = new HashMap<String, String>();
            mItemSkus = itemSkus;
            populateCallbackData();
        }

        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            if(result.isFailure()) {
                //The data sent back will already be initalized to contain empty data.
                //Therfore this callback will return a json object in the format of {"itemSkus":"{}"}");
            } else {
                for( String sku : mItemSkus ) {
                    SkuDetails skuDetails = inventory.getSkuDetails( sku );
                    // Skus the store does not return are left out of the result rather than sent
                    // with empty values.
                    if( skuDetails != null ) {
                        Map<String, String> details = new HashMap<String, String> ();
                        details.put( "localizedPrice", skuDetails.getDisplayPrice() );
                        details.put( "localizedPriceAmount", String.valueOf(skuDetails.getPrice()) );
                        details.put( "localizedPriceCurrencyCode", skuDetails.getCurrencyCode() );

                        // Each sku's details are serialized to a JSON string, and
                        // populateCallbackData serializes the map again. So the value of
                        // "itemSkus" is a JSON string whose values are themselves JSON strings.
                        mItemSkuDetails.put( sku, new JSONObject( details ).toString() );
                    }
                }

                populateCallbackData();
            }

            sendUnityMessage( "OnItemInfoFetchCompleted", mData );
        }
            
        /**
         * Rebuilds the whole "itemSkus" entry from mItemSkuDetails, replacing the empty value set
         * in the constructor.
         */
        private void populateCallbackData()
        {
            mData.put( "itemSkus", new JSONObject( mItemSkuDetails ).toString() );
        }

    }
    
    /*
     * This will reattempt any purchases that did not complete
     * while Billing was not started.
     */
    private void reattemptPurchases() {
        logDebug( "calling reattemptPurchases" );
        if( mHelper != null && mHelper.isSetupDone() ) {
            if( mHelper.isAsyncInProgress() ) {
                logDebug( "reattemptPurchases failed - operation already in progress" );
                
            } else {
                try {
                    mHelper.queryInventoryAsync( mReattemptPurchasesAdapter );
                } catch ( Throwable t  ) {
                    logWarn(t.getLocalizedMessage() );
                }
            }
            
            
            
        } else {
            logDebug( "reattemptPurchases failed - billing not yet started" );
        }
    }
	
	/*
	 * Sends information about the purchase to Unity
	 */
	private void processReceipt( String requestId, String transactionId,
			Date date, String itemSku, String signedData,
			String signature, String transactionIdentifier ) {
		Map<String, String> data = new HashMap<String, String>();
		data.put( "requestId", requestId );
		data.put( "itemSku", itemSku );
		data.put( "transactionId", transactionId );
        data.put("date", dateToISO8601(date));
		data.put( "signedData", signedData );
		data.put( "signature", signature );
		data.put( "notificationId", transactionIdentifier );
		sendUnityMessage( "OnPurchaseSuccess", data );
	}
	
/************************************************
* Private helper methods
***********************************************/	
	
    /**
     * Checks if the object required in a in app billing purchase are available and running then initiates the
     * purchase flow.
     * @param itemSku - Sku of item to purchase.
     * @param activity - Activity to associate with the store intent.
     */
    private void performPurchase( final String itemSku, String variantCode,
            String additionalProperties, Object activity, boolean subscription,
            String trackingId ) {
        
        if( mHelper.isAsyncInProgress() ) {
            sendPurchaseErrorMessage( itemSku, "BillingNotSupported", "Purchase flow is already in progress." );
            logDebug( "purchase failed - operation already in progress" );
            
        } else {

            // This random id is passed to the billing flow as the developer payload. It comes back
            // as requestId in OnPurchaseInitiated, in the receipt and in error or cancel messages,
            // which lets the receiver match them up.
            final String requestId = UUID.randomUUID().toString();
                                      
            IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener;
            purchaseFinishedListener = new OnIabPurchaseFinishedHelper(
                    requestId, itemSku );
            
            try {
                if( subscription ) {
                    // The request code must match the one later given to handleResult, or the
                    // purchase result is never delivered to the listener. A non-Activity argument
                    // throws ClassCastException here and ends up in the catch below.
                    mHelper.launchSubscriptionPurchaseFlow( (Activity)activity, itemSku, DEFAULT_PURCHASE_ACTIVITY_CODE,
                        purchaseFinishedListener, requestId );
                } else {
                    mHelper.launchPurchaseFlow((Activity)activity, itemSku, DEFAULT_PURCHASE_ACTIVITY_CODE,
                    purchaseFinishedListener, requestId );
                }

            } catch (Exception e) {
                logWarn("Error when trying to launch purchase flow.", e);
                sendPurchaseErrorMessage( itemSku, "UnknownError", "Error launching purchase flow." );
                // Returning here means OnPurchaseInitiated is only sent when the flow launched
                // without throwing.
                return;
            }

            Map<String, String> result = new HashMap<String, String>();
            result.put( "requestId", requestId );
            result.put( "itemSku", itemSku );
            result.put( "variantCode", variantCode );
            result.put( "additionalProperties", additionalProperties );
            result.put( "tracking_id", trackingId );

            sendUnityMessage( "OnPurchaseInitiated", result );
        }
        

    }
    
    private void purchase( final String itemSku,
                           final String variantCode,
                           final String additionalProperties,
                           final Object activity,
                           final boolean subscription,
                           final String trackingId
                          ) {
        logDebug( "purchase method called" );
        
        if( activity == null ) {
            // A null activity fails at once, without touching billing state or retrying startup.
            sendPurchaseErrorMessage( itemSku, "DeveloperError", "Activity must be specified" );
        }
        
        
        else if( !mHelper.isSetupDone() ) {
            // A purchase made before billing is ready triggers one throttled startup attempt. If
            // that attempt succeeds, the purchase continues inside the callback.
            logDebug( "Billing not yet started - retrying startup" );
            
            //Try and bootstrap the billing again
            performStartup( new StartupFinishedTask() {
    			
    			@Override
    			public void runTask( boolean didStartup ) {
    				if( didStartup == true ) {
    					logDebug( "Attempting purchase after successful startup retry" );
    					performPurchase( itemSku, 
    							variantCode,
    							additionalProperties,
    							activity,
    							subscription,
    							trackingId);
    				} else {
    					sendPurchaseErrorMessage( itemSku, "BillingNotSupported", "Billing was not started successfully." );
    					logDebug( "purchase failed - billing not yet started" );
    				}
    				
    			}
    		});
            
            sendPurchaseErrorMessage( itemSku, "BillingNotSupported", "Billing was not started successfully." );
            logDebug( "Retrying startup failed" );
            
            
        } else {
            performPurchase(itemSku, 
                    variantCode,
                    additionalProperties,
                    activity,
                    subscription,
                    trackingId);
        }

	}

    /*
     * Used to build a failed purchase message
     */
    private void sendPurchaseErrorMessage( String itemSku, String errorCode, String errorMessage ) {
        Map<String, String> result = new HashMap<String, String>();
        result.put( "itemSku", itemSku );
        result.put( "errorCode", errorCode );
        result.put( "errorMessage", errorMessage );
        
        sendUnityMessage( "OnPurchaseError", result );
    }
    

 //
 // Private Classes
 //

    /**
     * An internal callback used for tracking the completion
     * of a startup attempt
     */
	private interface StartupFinishedTask
	{
		public void runTask( boolean didStartup );
	}

    /**
     * An internal class used for tracking the completion
     * of a purchase method call.
     */
    private class OnIabPurchaseFinishedHelper implements IabHelper.OnIabPurchaseFinishedListener {

        // Callback for when a purchase is finished
        private String mItemSku;
        private String mRequestId;

        private OnIabPurchaseFinishedHelper ( String requestId, String itemSku ) {
            mItemSku = itemSku;
            mRequestId = requestId;
        }

        @Override
        public void onIabPurchaseFinished( IabResult result,
                Purchase purchase ) {

            logDebug( "onIabPurchaseFinished called" );
            if (result.isSuccess()) {
                // successfully bought an item, process it
                logDebug( "onPurchaseStateChange with purchase state: "
                        + purchase.getPurchaseState() + " and signed data: "
                        + purchase.getOriginalJson() );
                
                //Send the receipt info back to Unity
                String transactionIdentifier = "subs".equals(purchase.getItemType()) ? null : purchase.getToken();
                // For subscriptions the notification id sent with the receipt is null, so
                // closePurchase returns at its null check and never consumes them. In-app items
                // carry their token, which closePurchase needs in order to consume.
                processReceipt(
                    purchase.getDeveloperPayload(), 
                    purchase.getOrderId(), 
                    new Date( purchase.getPurchaseTime() ),
                    purchase.getSku(),
                    purchase.getOriginalJson(), 
                    purchase.getSignature(),
                    transactionIdentifier
                );
                
            } else {

                // Both the store's response codes and the helper's negative codes arrive here; any
                // code not listed falls through to UnknownError with the number in the message.
                int responseCode = result.getResponse();

                if ( responseCode == 1 || responseCode == -1005 )
                { //Canceled
                    sendPurchaseCancelMessage();
                }
                else if ( responseCode == 3 || responseCode == -1009 )
                { //Billing or subscriptions not available
                    sendPurchaseErrorMessage( "BillingNotSupported", "Failed to purchase item:  Billing/subscriptions not supported" );
                }
                else if ( responseCode == 4 )
                { //Item unavailable
                    sendPurchaseErrorMessage( "InvalidSku", "Failed to purchase item:  Item not available" );
                }
                else if ( responseCode == 5 || responseCode == -1007 )
                { //Developer configuration error
                    sendPurchaseErrorMessage( "DeveloperError", "Failed to purchase item:  Developer configuration error" );
                }
                else if ( responseCode == 6 || responseCode == -1008 || responseCode == -1006 )
                { //Unknown error
                    sendPurchaseErrorMessage( "UnknownError", "Failed to purchase item:  Unknown error" );
                }
                else if ( responseCode == 7 )
                { //Item you attempted to purchase has already been purchased
                    sendPurchaseErrorMessage( "DeveloperError", "Failed to purchase item:  Item already owned" );
                    
                    // Build callback to reattempt outstanding purchases
                  Handler mainHandler = new Handler(getContext().getMainLooper());

                  Runnable myRunnable = new Runnable() {
                       @Override
                       public void run() {
                           reattemptPurchases();
                       }
                  };
                  
                  // Posting to the main looper makes reattemptPurchases run on the main thread
                  // after this callback, so outstanding in-app purchases, including the one
                  // already owned, are sent again as receipts.
                  mainHandler.post(myRunnable);                    
                }
                else if ( responseCode == 8 )
                { //Item you attempted to access is not owned
                    sendPurchaseErrorMessage( "DeveloperError", "Failed to purchase item:  Item not owned" );
                } 
                else if ( responseCode == -1002 )
                { //Received an improperly formed response
                    sendPurchaseErrorMessage( "ParseError", "Failed to purchase item:  Bad response" );
                }
                else if ( responseCode == -1001 )
                { //Server communication error
                    sendPurchaseErrorMessage( "ServerCommunicationError", "Failed to purchase item:  Server communication error" );
                }
                else if ( responseCode == -1004 )
                { //Send intent failed error
                    sendPurchaseErrorMessage( "ServerCommunicationError", "Failed to purchase item:  Send intent failed" );
                }
                else
                { //Any other error code
                    sendPurchaseErrorMessage( "UnknownError", "Failed to purchase item: Error Code is " + responseCode );
                }
            }
            
        }
        
        /*
         * Used to build a failed purchase message
         */
        private void sendPurchaseErrorMessage( String errorCode, String errorMessage ) {

            // Unlike the outer three-argument version, this message also carries the requestId of
            // the purchase it belongs to.
            Map<String, String> result = new HashMap<String, String>();
            result.put( "itemSku", mItemSku );
            result.put( "requestId", mRequestId );
            result.put( "errorCode", errorCode );
            result.put( "errorMessage", errorMessage );
        
            sendUnityMessage( "OnPurchaseError", result );
        }
        
        private void sendPurchaseCancelMessage() {

            Map<String, String> result = new HashMap<String, String>();
            result.put( "itemSku", mItemSku );
            result.put( "requestId", mRequestId );

            sendUnityMessage( "OnPurchaseCancelled", result );
        }
    }

 
	
}
