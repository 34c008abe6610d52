/*
 * Stand-in for Google Play services' Plus API: its Api and login scope, and AccountApi, which
 * names the account that a connected GoogleApiClient signed in with.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final AccountApi AccountApi = new AccountApi();

    public static final class AccountApi {
        /** The signed-in account's name; throws IllegalStateException when not connected. */
        public String getAccountName(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            return client.getAccount().name;
        }
    }
}
