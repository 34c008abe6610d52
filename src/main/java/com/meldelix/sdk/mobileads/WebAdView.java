package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

/**
 * A class that encapsulates the web view used to display ad content.
 *
 */
@SuppressLint("SetJavaScriptEnabled")
class WebAdView extends WebView {
    /**
     * Configures the web view for ad creatives: black background, JavaScript and DOM storage on,
     * and media autoplay where the platform supports it.
     */
    WebAdView(final Context context) {
        super(context);

        // access the webview settings and update
        setBackgroundColor(Color.BLACK);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        // DOM storage database files go in a "webview" folder under the app's private files
        // directory.
        settings.setDatabasePath(
                (new File(context.getFilesDir(), "webview")).getAbsolutePath());
        // Enable auto play of video, if supported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setMediaPlaybackRequiresUserGesture exists only from API 17. The call sits in a
            // separate @TargetApi method so the version check above guards it.
            enableMediaAutoplay(settings);
        }
    }

    /**
     * A web view can only have media play automatically if the API level is >= 17.
     * @param settings WebSettings
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void enableMediaAutoplay(WebSettings settings) {
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * Disabling turns off zoom and scroll bars and swallows drags. Enabling removes the listener
     * so the web view handles every touch itself.
     */
    void setScrollingEnabled(boolean enabled) {
        getSettings().setSupportZoom(enabled);
        setHorizontalScrollBarEnabled(enabled);
        setVerticalScrollBarEnabled(enabled);

        // Do not consume the touch event if scrolling is enabled to force the web view to scroll
        if(enabled) {
            setOnTouchListener(null);
        } else {
            // Only ACTION_MOVE is consumed, so down and up events still reach the page and taps
            // keep working.
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // consume move events so the web view does not scroll
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
        }
    }

    void loadHTMLData(final String url, final String html) {
        // The url is the base for resolving relative links in html. No history URL is set.
        loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);
    }
}
