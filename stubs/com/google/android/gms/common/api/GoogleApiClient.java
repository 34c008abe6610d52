/*
 * Stand-in for Google Play services' GoogleApiClient (Google sign-in is not available here).
 * connect() signs in with the first Google account on the device (AccountManager, type
 * "com.google") and reports onConnected on the main thread; with no Google account it reports
 * onConnectionFailed with SIGN_IN_REQUIRED.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context.getApplicationContext());
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private Account account;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                if (accounts.length == 0) {
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                    return;
                }
                account = accounts[0];
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return account != null;
    }

    public void disconnect() {
        account = null;
    }

    /** The signed-in account, or null when not connected. */
    public Account getAccount() {
        return account;
    }
}
