/*
 * Fetches a list of cross-promotion items for an ad slot through the base controller's load cycle
 * and hands them to a delegate as chiclet models. It then routes user actions on each item:
 * reporting impressions and clicks, launching the promoted app when it is installed, or opening
 * its redirect URL. The outcome of a load reaches the delegate through the two overridden notify
 * hooks. Each model handed out wraps its line item, and launch and reportImpression cast back to
 * that wrapper to get the item for reporting.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.XPromoChicletModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class XPromoChicletsController extends BaseXPromoController implements XPromoChiclets {
    /**
     * Key of the targeting parameter that fetch sends to cap how many line items come back.
     */
    private static final String MAX_LINE_ITEMS = "max";

    private XPromoChicletsDelegate mDelegate;
    /**
     * Held so fetch can reach the remote service carried in the parameters.
     */
    private XPromoControllerParameters mParameters;

    public XPromoChicletsController(final Activity activity, final XPromoControllerParameters params) {
        super(activity, params);
        mParameters = params;
    }

    @Override
    public boolean isLoaded() {
        return getLoadState() == LoadState.AD_READY;
    }

    @Override
    public void fetch(final int maxNumberOfChiclets) {
        // Calls made while a load is running are dropped; otherwise reset runs before the optional
        // cap is added and loadAd starts, e.g. fetch(5) sends max=5 while fetch(0) sends no cap.
        if (getLoadState() != LoadState.LOADING_AD) {
            reset();
            if (maxNumberOfChiclets > 0) {
                mParameters.mRemoteService.addGlobalContextParameter(MAX_LINE_ITEMS, new AdTargetingValue(maxNumberOfChiclets));
            }
            loadAd();
        }
    }

    @Override
    public void setDelegate(final XPromoChicletsDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void launch(final XPromoChicletModel chiclet) {
        if (chiclet != null) {
            final String promoLaunchURL = chiclet.getLaunchURL();
            if (!TextUtils.isEmpty(promoLaunchURL)) {
                // The cast means only models this controller gave its delegate can be passed here;
                // the click is reported with the wrapped line item before the app is launched, and
                // a null or empty launch URL does neither.
                getReportService().reportClick(((InternalXPromoChicletModel) chiclet).getInternalAdModel(), promoLaunchURL);
                launchApplication(promoLaunchURL);
            }
        }
    }

    @Override
    public void redirect(final XPromoChicletModel chiclet) {
        openURL(chiclet.getRedirectURL());
    }

    @Override
    public void open(final XPromoChicletModel chiclet) {
        // Both branches dereference the chiclet, so it must be non-null here, unlike in launch.
        if (isAppInstalled(chiclet)) {
            launch(chiclet);
        } else {
            redirect(chiclet);
        }
    }

    @Override
    public void reportImpression(final XPromoChicletModel chiclet) {
        if (chiclet != null) {
            getReportService().reportImpression(((InternalXPromoChicletModel) chiclet).getInternalAdModel());
        }
    }

    @Override
    public boolean isAppInstalled(final XPromoChicletModel chiclet) {
        // Checks a one-element set holding the launch URL; any entry in the returned collection
        // counts as installed.
        return !ConfigHelper.getInstalledApplications(
                getActivityContext(),
                Collections.singleton(chiclet.getLaunchURL())).isEmpty();
    }

    @Override
    void notifyDelegateLoadedAd() {
        final AdSlotResult result = getAdResult();
        // Nothing is delivered without a delegate or a result; each line item in result.ads
        // becomes one model, in order, so an empty list yields an empty list.
        if (mDelegate != null && result != null) {
            final List<XPromoChicletModel> chiclets = new ArrayList<>();
            for (final LineItem lineItem : result.ads) {
                chiclets.add(new InternalXPromoChicletModel(lineItem));
            }
            mDelegate.onLoadedAd(chiclets);
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    // This class exposes the underlying line item so that it can be reported.
    private class InternalXPromoChicletModel extends XPromoChicletModel {
        public InternalXPromoChicletModel(final LineItem adModel) {
            setAdModel(adModel);
        }

        public LineItem getInternalAdModel() {
            return getAdModel();
        }
    }
}
