package com.meldelix.payments;

import android.content.Intent;

/**
 * A store's billing service as Unity drives it. Results go back to Unity's game object through
 * UnityHelper, to the Unity method named by one of the callbacks below.
 */
public abstract class BillingServiceBase
{

protected static final String OnIAPInitializationCallback = "OnIAPInitializationCallback";
protected static final String OnIAPGetProductsCallback = "OnIAPGetProductsCallback";
protected static final String OnIAPPurchaseCallback = "OnIAPPurchaseCallback";
protected static final String OnIAPFinishPurchaseCallback = "OnIAPFinishPurchaseCallback";
protected static final String OnIAPNativeLogCallback = "OnIAPNativeLogCallback";

public abstract boolean bindService ();

public abstract void unbindService ();

public abstract void getItemSkus (String payload);

public abstract void getPurchases (String data);

public abstract void purchase (String data);

public abstract void consume (String purchaseToken);

public abstract boolean handleActivity (int requestCode, int resultCode, Intent data);
}
