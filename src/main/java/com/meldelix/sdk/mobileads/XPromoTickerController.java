/*
 * Fetches a list of cross-promotion ads for a ticker slot through the base controller's load cycle
 * and delivers them to a delegate as ticker models. It then handles per-promo actions: impression
 * and click reporting, launching an installed app, or opening the redirect URL. Loading starts in
 * fetch, which skips calls during an active load, and its outcome arrives through the overridden
 * notify hooks. The models are inner wrappers around line items, which launch and reportImpression
 * cast back to in order to report against the original item.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.XPromoTickerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class XPromoTickerController extends BaseXPromoController implements XPromoTicker {
    /**
     * Name of the targeting parameter that limits how many line items a fetch returns.
     */
    private static final String MAX_LINE_ITEMS = "max";
    
    private XPromoTickerDelegate mDelegate;
    /**
     * Kept so fetch can add the cap to the remote service carried in these parameters.
     */
    private XPromoControllerParameters mParameters;

    public XPromoTickerController(final Activity activity, final XPromoControllerParameters params) {
        super(activity, params);
        mParameters = params;
    }

    @Override
    public boolean isLoaded() {
        return getLoadState() == LoadState.AD_READY;
    }

    @Override
    public void fetch(final int maxNumberOfPromos) {
        // Ignored while LOADING_AD; otherwise reset runs, a positive count adds the cap (fetch(3)
        // sends max=3; zero or negative sends none), and loadAd starts.
        if (getLoadState() != LoadState.LOADING_AD) {
            reset();
            if (maxNumberOfPromos > 0) {
                mParameters.mRemoteService.addGlobalContextParameter(MAX_LINE_ITEMS, new AdTargetingValue(maxNumberOfPromos));
            }
            loadAd();
        }
    }

    @Override
    public void setDelegate(final XPromoTickerDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void launch(final XPromoTickerModel promo) {
        if (promo != null) {
            final String promoLaunchURL = promo.getLaunchURL();
            if (!TextUtils.isEmpty(promoLaunchURL)) {
                // The cast accepts only models this controller delivered to its delegate; the
                // click is reported before launching, and a null or empty launch URL skips both.
                getReportService().reportClick(((InternalXPromoTickerModel) promo).getInternalAdModel(), promoLaunchURL);
                launchApplication(promoLaunchURL);
            }
        }
    }

    @Override
    public void redirect(final XPromoTickerModel promo) {
        openURL(promo.getRedirectURL());
    }

    @Override
    public void open(final XPromoTickerModel promo) {
        // Both branches dereference promo, so a null promo is not handled here as it is in launch.
        if (isAppInstalled(promo)) {
            launch(promo);
        } else {
            redirect(promo);
        }
    }

    @Override
    public void reportImpression(final XPromoTickerModel promo) {
        if (promo != null) {
            getReportService().reportImpression(((InternalXPromoTickerModel) promo).getInternalAdModel());
        }
    }

    @Override
    public boolean isAppInstalled(final XPromoTickerModel promo) {
        // Passes a one-element set with the launch URL; a non-empty result means the app is
        // installed.
        return !ConfigHelper.getInstalledApplications(
                getActivityContext(),
                Collections.singleton(promo.getLaunchURL())).isEmpty();
    }

    @Override
    void notifyDelegateLoadedAd() {
        final AdSlotResult result = getAdResult();
        // Requires both a delegate and a result; every line item in result.ads is wrapped in
        // order, so an empty ads list delivers an empty list.
        if (mDelegate != null && result != null) {
            final List<XPromoTickerModel> promoModels = new ArrayList<>();
            for (final LineItem lineItem : result.ads) {
                promoModels.add(new InternalXPromoTickerModel(lineItem));
            }
            mDelegate.onLoadedAd(promoModels);
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        // The delegate only receives the slot name on failure, with no error detail.
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    // This class exposes the underlying line item so that it can be reported.
    private class InternalXPromoTickerModel extends XPromoTickerModel {
        public InternalXPromoTickerModel(final LineItem adModel) {
            setAdModel(adModel);
        }

        public LineItem getInternalAdModel() {
            return getAdModel();
        }
    }
}
