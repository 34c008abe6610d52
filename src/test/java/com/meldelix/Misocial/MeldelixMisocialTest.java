/*
 * Robolectric tests of the Google auth token request that Unity starts. Each request asks for the
 * GET_ACCOUNTS permission through a headless fragment, and the answer, given by the test, decides
 * what Unity gets. A grant leads to the token, or to a connection error when there is no account.
 * A denial leads to an error. Unity's replies are captured by UnityHost as JSON holding the
 * callback key and either "response" or "responseError". AsyncTask work runs inline, so each reply
 * arrives once the looper is idle.
 */
package com.meldelix.Misocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.meldelix.UnityHost;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MeldelixMisocialTest {

    /**
     * The Unity target that receives every reply.
     */
    private static final String CALLBACKS = "MeldelixUnityCallbacks.HandleCallbacks";
    /**
     * The OAuth scope that the fake account's token is registered for, so that the token request
     * for this scope finds it.
     */
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/plus.login";

    private ActivityController<MeldelixUnityActivity> controller;
    private MeldelixUnityActivity activity;

    @Before
    public void startGame() {
        // Runs AsyncTask work on the calling thread, so the token fetch completes within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MeldelixUnityActivity.class).setup();
        activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The reply holds exactly the callback key and the given field. */
    private static void assertReply(String callbackKey, String field, String value, String reply) throws Exception {
        JSONObject json = new JSONObject(reply);
        assertEquals(2, json.length());
        assertEquals(callbackKey, json.getString("callbackKey"));
        assertEquals(value, json.get(field).toString());
    }

    /**
     * Null when Unity has received nothing yet, so a missing reply fails on a null argument rather
     * than on an index.
     */
    private String lastReply() throws Exception {
        List<String> replies = UnityHost.messagesTo(CALLBACKS);
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    /** The permissions that the system's prompt was started for, if it was. */
    private List<String> permissionsAsked() {
        // A runtime permission request shows up as a started activity carrying the requested names
        // in this extra. Null means no prompt was shown.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        return prompt == null ? null : Arrays.asList(prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    /** Asks for the token and lets the user answer the permission prompt. */
    private void requestAndAnswer(String callbackKey, int grantResult) {
        // Asks for the token and checks that only GET_ACCOUNTS was requested. A grant is applied
        // in the shadow application first, so the later check finds the permission held. The
        // answer, with request code 1, is then delivered to the permissions fragment that the call
        // attached.
        MeldelixMisocial._GetGoogleAuthToken(activity, callbackKey, "We need your account to sign in");
        idle();
        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS), permissionsAsked());
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        }
        activity.getFragmentManager().findFragmentByTag("zyngamisocial.Permissions")
                .onRequestPermissionsResult(1, new String[] {Manifest.permission.GET_ACCOUNTS}, new int[] {grantResult});
        idle();
    }

    @Test
    public void checkCallbackRoundTrips() throws Exception {
        MeldelixMisocial.CheckCallback(activity, "k1");
        idle();

        // The check call returns a fixed string under "data", keyed with the callback key given.
        assertReply("k1", "response", "{\"data\":\"hello from java - vbk\"}", lastReply());
    }

    @Test
    public void grantedPermissionGivesTheAccountsToken() throws Exception {
        UnityHost.addGoogleAccount("player@example.com", SCOPE, "token-of-player");

        requestAndAnswer("k2", PackageManager.PERMISSION_GRANTED);

        // Once the permission is granted, the token of the account that matches the scope is
        // returned.
        assertReply("k2", "response", "{\"data\":\"token-of-player\"}", lastReply());
    }

    @Test
    public void deniedPermissionGivesAnError() throws Exception {
        UnityHost.addGoogleAccount("player@example.com", SCOPE, "token-of-player");

        requestAndAnswer("k2", PackageManager.PERMISSION_DENIED);

        // A denial ends with the responseError "Permissions not granted" and no token.
        assertReply("k2", "responseError", "Permissions not granted", lastReply());
    }

    @Test
    public void grantedWithoutAGoogleAccountGivesTheConnectionError() throws Exception {
        // With the permission granted but no account, the client's connection fails. The error
        // starts with the failure prefix and its code.
        requestAndAnswer("k2", PackageManager.PERMISSION_GRANTED);

        JSONObject reply = new JSONObject(lastReply());
        assertEquals("k2", reply.getString("callbackKey"));
        assertTrue(reply.getString("responseError").startsWith("GoogleApiClient onConnectionFailed 4, "));
    }

    @Test
    public void alreadyGrantedAsksNothingAndAnExistingFragmentAnswersAtOnce() throws Exception {
        // Because the permission is already granted, no prompt appears. The second request reuses
        // the existing fragment and is answered at once.
        UnityHost.addGoogleAccount("player@example.com", SCOPE, "token-of-player");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        MeldelixMisocial._GetGoogleAuthToken(activity, "k3", null);
        idle();
        MeldelixMisocial._GetGoogleAuthToken(activity, "k4", null);
        idle();
        // Back in the foreground, the answered requests are not asked again.
        controller.pause().resume();
        idle();

        // Resuming neither prompts again nor repeats an answer, so there are exactly two replies,
        // in the order they were requested.
        assertNull(permissionsAsked());
        List<String> replies = UnityHost.messagesTo(CALLBACKS);
        assertEquals(2, replies.size());
        assertReply("k3", "response", "{\"data\":\"token-of-player\"}", replies.get(0));
        assertReply("k4", "response", "{\"data\":\"token-of-player\"}", replies.get(1));
    }
}
