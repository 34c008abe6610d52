/*
 * Turns the payload and payload type held by the configuration into ad content and shows it in one
 * MRAID web view placed as an interstitial. start ignores its delegate argument and just calls
 * loadAd; destroy releases the web view and drops the configuration. The inner delegate logs load
 * success or failure and supplies a feature set built from its context. It answers false to every
 * callback that returns a boolean and leaves the void callbacks empty.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the configured development mode payload into an interstitial MRAID web view.
 */
public class DefaultAdDevelopmentModeService implements AdDevelopmentModeService {
    private final static String LOG_TAG = "DefaultAdDevelopmentModeService";

    //
    // state members
    //
    private AdConfiguration mConfiguration;
    /**
     * Content built by the last successful pass through loadAd, kept alongside the web view that
     * displays it.
     */
    private MRAIDContent mMRAIDContent;
    /**
     * Null until a loadAd call gets past the JSON step, and null again after destroy.
     */
    private MRAIDWebView mMRAIDWebView;

    public DefaultAdDevelopmentModeService(final AdConfiguration configuration) {
        mConfiguration = configuration;
    }

    @Override
    public void start(final Context context, final AdsDelegate delegate) {
        // The delegate argument is not used; loading begins at once with the given context.
        loadAd(context);
    }

    @Override
    public void setAdsDelegate(final AdsDelegate adsDelegate) {
        // no op
    }

    @Override
    public void pause() {
        // no op
    }

    @Override
    public void resume() {
        // no op
    }

    @Override
    public void destroy() {
        // The web view is destroyed only if a load created one. Both references are then cleared,
        // so a second destroy finds nothing to release.
        if (mMRAIDWebView != null) {
            mMRAIDWebView.destroy();
        }
        mMRAIDWebView = null;
        mConfiguration = null;
    }

    @Override
    public void loadAd(Context context) {
        String payload = mConfiguration.getDevelopmentModePayload();
        String payloadType = mConfiguration.getDevelopmentModePayloadType();

        AdContent adContent = null;
        // The two configured strings are wrapped under the keys payload and payloadType; with
        // org.json a null value removes its key instead of storing it.
        JSONObject json = new JSONObject();
        try {
            json.put("payload", payload);
            json.put("payloadType", payloadType);
            adContent = new AdContent(json);
        } catch (JSONException e) {
            // On a JSON error the method returns before any MRAID content or web view is created,
            // so the fields keep whatever an earlier load left.
            AdLog.e(LOG_TAG, "Unable to create development mode ad content, " + e.getLocalizedMessage());
            return;
        }

        mMRAIDContent = MRAIDContent.createFromAdContent(adContent, context);
        // Each call builds a new web view whose delegate holds this call's context.
        mMRAIDWebView = new MRAIDWebView(context, new DevelopmentModeMRAIDDelegate(context));
        // The placement is set to interstitial before any content is loaded into the view.
        mMRAIDWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
        mMRAIDWebView.loadMRAIDContent(mMRAIDContent);
    }

    private class DevelopmentModeMRAIDDelegate implements MRAIDDelegate {
        private Context mContext;

        DevelopmentModeMRAIDDelegate(Context context) {
            mContext = context;
        }

        @Override
        public void onLoaded(MRAIDWebView mraidWebView) {
            AdLog.d(LOG_TAG, "Loaded MRAIDWebView succesfully.");
        }

        @Override
        public void onFailedToLoad(MRAIDWebView mraidWebView) {
            AdLog.e(LOG_TAG, "Failed to load MRAIDWebView.");
        }

        @Override
        public void close(MRAIDWebView mraidWebView) {}

        @Override
        public void collapse(MRAIDWebView mraidWebView) {}

        @Override
        public void credit(MRAIDWebView mraidWebView, String name, String url) {}

        @Override
        public boolean expand(MRAIDWebView mraidWebView) {
            // Like the other boolean callbacks in this delegate, this answers false; the void
            // callbacks have empty bodies.
            return false;
        }

        @Override
        public MRAIDSupportedFeatures getSupportedFeatures(final MRAIDWebView mraidWebView) {
            // A new feature set is built on every call from the context captured at construction.
            return new MRAIDSupportedFeatures(mContext);
        }

        @Override
        public boolean playVideo(MRAIDWebView mraidWebView, String videoUrl, PlayVideoCallback playVideoCallback) {
            return false;
        }

        @Override
        public void proceed(MRAIDWebView mraidWebView) {}

        @Override
        public boolean resize(MRAIDWebView mraidWebView, JSONObject options, MRAIDBridge bridge) {
            return false;
        }

        @Override
        public boolean showFacebookRequestDialog(Map<String, String> map, FacebookRequestDialogCallback callback) {
            return false;
        }

        @Override
        public boolean showView(MRAIDWebView mraidWebView, View view) {
            return false;
        }

        @Override
        public void hideView(MRAIDWebView mraidWebView, View view) {}

        @Override
        public void useCustomClose(MRAIDWebView mraidWebView, boolean useCustomClose) {}

        @Override
        public void openMRAID(MRAIDWebView mraidWebView, String url) {}

        @Override
        public void openURL(MRAIDWebView mraidWebView, String url) {}

        @Override
        public void toast(MRAIDWebView mraidWebView, String message, int duration) {}

        @Override
        public void report(MRAIDWebView mraidWebView, String action, JSONObject info) {}
    }

}
