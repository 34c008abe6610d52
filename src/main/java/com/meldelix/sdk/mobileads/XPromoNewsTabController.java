/*
 * Loads a single cross-promotion ad for a slot via the base controller and hands it to a delegate
 * as one news tab model. Callers can then report its impression, launch the app it promotes, or
 * open its redirect URL. Unlike the list controllers, every action reads the stored result from
 * getAdResult rather than taking a model argument, and each does nothing or returns false until a
 * result exists. fetch ignores calls during a load and otherwise resets before starting a new one.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.XPromoNewsTabModel;

import java.util.Collections;

class XPromoNewsTabController extends BaseXPromoController implements XPromoNewsTab {
    private XPromoNewsTabDelegate mDelegate;

    public XPromoNewsTabController(final Activity activity, final XPromoControllerParameters params) {
        super(activity, params);
    }

    @Override
    public boolean isLoaded() {
        return getLoadState() == LoadState.AD_READY;
    }

    @Override
    public void fetch() {
        // A fetch while LOADING_AD is in progress is ignored rather than restarting the load.
        if (getLoadState() != LoadState.LOADING_AD) {
            reset();
            loadAd();
        }
    }

    @Override
    public void setDelegate(final XPromoNewsTabDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    void notifyDelegateLoadedAd() {
        final AdSlotResult result = getAdResult();
        if (mDelegate != null && result != null) {
            // Only the single result.ad is wrapped and delivered, and only when a delegate is set.
            mDelegate.onLoadedAd(new InternalXPromoNewsTabModel(result.ad));
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    public void reportImpression() {
        final AdSlotResult result = getAdResult();
        if (result != null) {
            getReportService().reportImpression(result.ad);
        }
    }

    @Override
    public boolean isAppInstalled() {
        // Without a result this reports false; otherwise the ad's launch URL is checked against
        // installed apps, and a non-empty answer means installed.
        final AdSlotResult result = getAdResult();
        if (result != null) {
            return !ConfigHelper.getInstalledApplications(
                    getActivityContext(),
                    Collections.singleton(result.ad.getLaunchURL())).isEmpty();
        } else {
            return false;
        }
    }

    @Override
    public void launch() {
        final AdSlotResult result = getAdResult();
        if (result != null) {
            final String promoLaunchURL = result.ad.getLaunchURL();
            // A null or empty launch URL skips both the click report and the launch, so a click is
            // only counted when a launch is attempted.
            if (!TextUtils.isEmpty(promoLaunchURL)) {
                getReportService().reportClick(result.ad, promoLaunchURL);
                launchApplication(promoLaunchURL);
            }
        }
    }

    @Override
    public void redirect() {
        final AdSlotResult result = getAdResult();
        if (result != null) {
            openURL(result.ad.getRedirectURL());
        }
    }

    @Override
    public void open() {
        // Without a result neither path runs; otherwise isAppInstalled chooses between launching
        // and redirecting.
        if (getAdResult() != null) {
            if (isAppInstalled()) {
                launch();
            } else {
                redirect();
            }
        }
    }

    // Wraps a line item as a news tab model.
    private class InternalXPromoNewsTabModel extends XPromoNewsTabModel {
        public InternalXPromoNewsTabModel(final LineItem adModel) {
            setAdModel(adModel);
        }
    }
}
