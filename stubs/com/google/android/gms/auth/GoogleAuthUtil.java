/*
 * Stand-in for Google Play services' GoogleAuthUtil: getToken asks the device's AccountManager
 * for the Google account's token of that scope (blocking). No token yet means the user has not
 * granted the scope (UserRecoverableAuthException).
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        try {
            String token = AccountManager.get(context).blockingGetAuthToken(account, scope, false);
            if (token == null) {
                throw new UserRecoverableAuthException("NeedPermission");
            }
            return token;
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
    }
}
