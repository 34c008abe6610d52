/*
 * Stand-in for Google Play services' UserRecoverableAuthException: the user has to grant the
 * scope before a token can be issued.
 */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
