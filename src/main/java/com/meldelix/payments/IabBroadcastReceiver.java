package com.meldelix.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its listener when the store broadcasts PURCHASES_UPDATED, e.g. after a purchase made
 * outside the game.
 */
public class IabBroadcastReceiver extends BroadcastReceiver
{

public interface IabBroadcastListener {
  void receivedBroadcast ();
}

private final IabBroadcastListener listener;

public IabBroadcastReceiver (IabBroadcastListener listener) {
  this.listener = listener;
}

@Override
public void onReceive (Context context, Intent intent) {
  listener.receivedBroadcast();
}
}
