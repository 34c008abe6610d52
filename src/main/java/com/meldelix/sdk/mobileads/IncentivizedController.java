/*
 * Runs a rewarded interstitial slot that is fed by a shared ad cache and can chain extra ads in a
 * "serial" mode. The cache pushes each new ad into a queued slot through onAdChanged, where it is
 * validated and given a creative adapter. show() and loadAd() then promote the queued ad to the
 * active one. When the active ad is serializable, each successful load fires a selectAds request
 * for a follow-up ad and a prompt, and onSelectAdsComplete loads the prompt. The prompt is shown
 * when the current ad closes, and handleSerialW2EProceed loads and shows the follow-up ad,
 * repeating until the rotation cap is passed.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.DisplayState;
import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.LoadState;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadLineItemCause;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.model.LineItem.AdCreativeType;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.List;

class IncentivizedController extends BaseInterstitialController implements IncentivizedAd, IncentivizedAdCacheListener, SelectAdsListener {

    private static final String LOG_TAG = IncentivizedController.class.getSimpleName();

    interface SerialW2E {

        public enum LoadState {
            IDLE,
            WAITING_FOR_SELECTADS,
            WAITING_FOR_PROMPT,
            WAITING_FOR_SERIALAD
        }
    }

    /**
     * Serial-mode state: the follow-up ad returned by selectAds, its adapter, and the prompt
     * adapter. They are cleared together by resetSerialW2E.
     */
    private AdSlotResult mSerialAdResult;
    private CreativeAdapter mSerialCreativeAdapter;
    private CreativeAdapter mPromptCreativeAdapter;
    /**
     * True from a valid selectAds response until the user proceeds or the prompt fails to load.
     * While it is set, loadAd loads the prompt instead of swapping in the follow-up ad.
     */
    private boolean mShouldDisplayPrompt;
    private boolean mIsDisplayingPrompt;
    private boolean mIsPromptLoaded;
    /**
     * Set when the prompt is discarded or abandoned, so the next reset() also clears the serial
     * state.
     */
    private boolean mResetSerialState;
    /**
     * Suffix for serial request ids. It starts at 2 in loadAd and is bumped before each selectAds
     * call, so with rotation cap 3 two follow-up requests are made, with suffixes 3 and 4.
     */
    private int mSerialCounter;
    private String mSerialRequestIdRaw;
    private AdValidation mSerialValidation;

    private AdContent mBrandedContent;
    private LineItem.AdCreativeType mCreativeType;

    /**
     * Queued ad pushed by the cache, not yet promoted to mAdResult. isAvailable, getReward and the
     * offer getters all read this slot.
     */
    private AdSlotResult mQueuedAdResult;
    private CreativeAdapter mQueuedCreativeAdapter;
    private AdValidation mQueuedValidation = new AdValidation();
    private Runnable mDisplayTimeoutRunnable = null;

    private FacebookDelegate mFBDelegate = null;

    private final IncentivizedAdCache mIncentivizedAdCache;
    private IncentivizedAdDelegate mAdDelegate;

    private boolean mIsSerialized;

    /**
     * Registers with the cache under this slot name, so onAdChanged may be called from here on,
     * until destroy() removes the listener.
     */
    public IncentivizedController(Activity activity, IncentivizedControllerParameters controllerParameters) {
        super(activity, controllerParameters);
        mIncentivizedAdCache = controllerParameters.mIncentivizedAdCache;
        mIncentivizedAdCache.registerListener(getAdSlotName(), this);
        mQueuedValidation = new AdValidation();

        mSerialValidation = new AdValidation();
        resetSerialW2E();
    }

    /**
     * Leaves serial mode and destroys the prompt adapter and any follow-up adapter that never
     * became the shown one. It runs at construction, and in reset() only when mResetSerialState
     * was set.
     */
    private void resetSerialW2E() {
        mIsSerialized = false;
        mResetSerialState = false;
        mSerialRequestIdRaw = null;
        mIsDisplayingPrompt = false;
        mShouldDisplayPrompt = false;
        mIsPromptLoaded = false;
        mSerialAdResult = null;
        // The prompt and a serial adapter that never became the shown one are this controller's
        // to destroy.
        if (mSerialCreativeAdapter != null && mSerialCreativeAdapter != mCreativeAdapter) {
            mSerialCreativeAdapter.destroyAd();
        }
        mSerialCreativeAdapter = null;
        if (mPromptCreativeAdapter != null) {
            mPromptCreativeAdapter.destroyAd();
        }
        mPromptCreativeAdapter = null;
    }

    /**
     * Picks the adapter by creative type: Rich with internal feature access gets the internal
     * MRAID adapter and the Facebook delegate, Rich without it gets the plain MRAID adapter, and
     * Video gets the video adapter. Any other type is logged and returns null, which callers treat
     * as a failed validation.
     */
    CreativeAdapter createCreativeAdapter(LineItem lineItem) {
        switch (lineItem.getAdCreativeType()) {
            case Rich:
                if (lineItem.hasInternalFeaturesAccess()) {
                    return new MRAIDInternalCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this, mFBDelegate, getReportService());
                }
                else {
                    return new MRAIDCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this, getReportService());
                }
            case Video:
                return new VideoCreativeAdapter(lineItem, this, getReportService());
        }
        AdLog.e(LOG_TAG, "CreativeAdapter not implemented yet for " + lineItem.getAdCreativeType());
        return null;
    }

    /**
     * Elapsed times are reported in whole seconds by integer division, so 2999 ms reports as 2. A
     * shown ad reports time since display start, a started but unshown ad reports drop-off since
     * the attempt, and an idle state reports nothing.
     */
    @Override
    protected void onAdCompleted() {
        if (getDisplayState() == DisplayState.DISPLAYED_AD) {
            getReportService().reportActivityStopTime(mAdResult.ad, (System.currentTimeMillis() - getDisplayStartTime()) / 1000);
        } else if (getDisplayState() != DisplayState.IDLE) {
            getReportService().reportActivityDropoffTime(getAdSlotName(), mAdResult, (System.currentTimeMillis() - getAttemptStartTime()) / 1000);
        }
    }

    @Override
    public float getVolumeForAd() {
        // Without a delegate the ad plays at full volume.
        if (mAdDelegate == null) {
            return 1.0f;
        }
        return mAdDelegate.getVolumeForAd(getAdSlotName());
    }

    @Override
    public void destroy() {
        // The listener is removed first so the cache cannot push a new queued ad while teardown is
        // under way. Only the queued adapter is destroyed here; the active adapter is left to
        // super.destroy().
        mIncentivizedAdCache.removeListener(this);

        mAdDelegate = null;
        mFBDelegate = null;

        if (mQueuedCreativeAdapter != null) {
            mQueuedCreativeAdapter.destroyAd();
            mQueuedCreativeAdapter = null;
        }

        super.destroy();
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.BaseInterstitialController#reset()
     */
    @Override
    public void reset() {
        super.reset();
        // Each reset starts without reward credit, so a dismissal after it reports no reward until
        // credit is granted again.
        mRewardCreditGranted = false;
        if (mResetSerialState) {
            resetSerialW2E();
        }
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAd#offerShown()
     */
    @Override
    public void offerShown() {
        if (mQueuedAdResult != null) {
            getReportService().reportPrompted(mQueuedAdResult.ad);
        }
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAd#offerNotShown()
     */
    @Override
    public void offerNotShown() {
        // The three reports below match the queued state: no result means NoAd, a server
        // unfulfilled bitmask means unfulfilled, and anything else means the load failed.
        String impressionId = getImpressionId(mQueuedAdResult, null);
        if (mQueuedAdResult == null) {
            getReportService().reportUnavailable(getAdSlotName(), null, null, FailedAdCause.NoAd);
        }
        else if (!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask)) {
            getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mQueuedAdResult));
        }
        else {
            getReportService().reportUnavailable(getAdSlotName(), impressionId, mQueuedAdResult, FailedAdCause.LoadFailed);
        }
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAd#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        // Available only when a queued result with a line item exists, an adapter was built for
        // it, and both model and adapter validation passed.
        if (mQueuedAdResult == null || mQueuedAdResult.ad == null || mQueuedCreativeAdapter == null || !mQueuedValidation.isValid()) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAd#getReward()
     */
    @Override
    public IncentivizedReward getReward() {
        if (isAvailable()) {
            return mQueuedAdResult.ad.getIncentivizedReward();
        }
        else {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAd#show()
     */
    @Override
    public void show() {
        // A second show() while one display is in progress is ignored.
        if (getDisplayState() != DisplayState.IDLE) {
            /*
             * we already have an ad display in progress.
             */
            return;
        }

        // The cache is told a display started before availability is known; the failure paths
        // reach notifyDelegateFailedToDisplayAd, which tells the cache the slot was dismissed.
        mIncentivizedAdCache.onDisplayedIncentivizedAd(getAdSlotName());

        if (isAvailable()) {
            super.show(false);
        } else {
            // The attempt is reported before the queued result is moved into mAdResult, so the
            // impression id comes from the previous active result.
            getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), 0, 0, getImpressionId(mAdResult, null));
            mAdResult = mQueuedAdResult;
            mQueuedAdResult = null;
            mQueuedCreativeAdapter = null;

            /*
             * we need to determine the reason why we don't have a result.
             */ {
                 if (mAdResult == null) {
                     handleAdFailure(FailedAdCause.NoAd, "call show with no ad");
                 }
                 else if (TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
                     /*
                      * we know we have an ad by the logic above - so if the mask is not set, we don't know the failure cause.
                      * I guess we'll mark it as unfulfilled. But they really shouldn't be calling show when not available.
                      */
                     handleAdFailure(FailedAdCause.Unfulfilled, "call show when unfulfilled");
                 }
                 else {
                     /*
                      * otherwise, we must have had a load fail.
                      */
                     handleAdFailure(FailedAdCause.LoadFailed, "call show with invalid ad");
                 }
             }
        }
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAd#setDelegate(com.meldelix.sdk.mobileads.IncentivizedAdDelegate)
     */
    @Override
    public void setDelegate(IncentivizedAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAd#isOfferWall()
     */
    @Override
    public boolean isOfferWall() {
        // mCreativeType holds the type of the last fully valid queued ad, so the check also
        // requires isAvailable.
        return isAvailable() && mCreativeType == AdCreativeType.OfferWall;

    }

    @Override
    public void setFacebookDelegate(FacebookDelegate delegate) {
        mFBDelegate = delegate;
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAd#getOfferText()
     */
    @Override
    public String getOfferText() {
        // Branded content persists from the last fully valid queued ad. Gating on isAvailable
        // returns null whenever the current queue holds no usable ad, and an empty offer text also
        // gives null.
        String offerText = null;

        if (mBrandedContent != null && isAvailable() && !TextUtils.isEmpty(mBrandedContent.getOfferText())) {
            offerText = mBrandedContent.getOfferText();
        }

        return offerText;
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAd#getOfferSubText()
     */
    @Override
    public String getOfferSubText() {
        String offerSubText = null;

        if (mBrandedContent != null && isAvailable() && !TextUtils.isEmpty(mBrandedContent.getOfferSubText())) {
            offerSubText = mBrandedContent.getOfferSubText();
        }

        return offerSubText;
    }

    /**
     * The image URL is the payload of the branded asset, with the same availability and
     * empty-string rules as the offer texts.
     */
    @Override
    public String getOfferImageURL() {
        String imageUrl = null;

        if (mBrandedContent != null && isAvailable() && !TextUtils.isEmpty(mBrandedContent.getPayload())) {
            imageUrl = mBrandedContent.getPayload();
        }

        return imageUrl;
    }

    @Override
    protected String getAndUpdateRequestId() {
        if (!mIsSerialized) {
            return super.getAndUpdateRequestId();
        }

        mRequestId = mSerialRequestIdRaw + "-" + mSerialCounter;
        return mRequestId;
    }

    /**
     * Returns the first BRANDED_ASSET content of the line item, or null when the item is null or
     * has none.
     */
    private AdContent selectBrandedContent(LineItem lineItem) {
        if (lineItem != null) {
            for (AdContent adContent : lineItem.getAdContents()) {
                if (adContent.getContentClass() == AdContent.ContentClass.BRANDED_ASSET) {
                    return adContent;
                }
            }
        }
        return null;
    }

    /**
     * Incentivized ads use this display timeout in place of the creative-load timeout. The delay
     * is configured in seconds and converted to milliseconds as a long.
     */
    @Override
    void startDisplayTimeout() {
        mDisplayTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onDisplayTimeout();
            }
        };
        getHandler().postDelayed(mDisplayTimeoutRunnable, getConfiguration().getDefaultIncentivizedTimeoutSeconds() * 1000L);
    }

    private void onDisplayTimeout() {
        // A line-item abandon is reported only while the creative is still loading; the load
        // failure is handled in every case.
        if (mLoadState == LoadState.LOADING_AD && mCreativeAdapter != null && mAdResult != null) {
            getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.AdAbandoned, "displayTimeout");
        }
        handleAdLoadFailure(FailedLoadAdCause.AdAbandoned, "onDisplayTimeout");
    }

    @Override
    void cancelDisplayTimeout() {
        // Clearing the field makes repeated cancels harmless.
        if (mDisplayTimeoutRunnable != null) {
            getHandler().removeCallbacks(mDisplayTimeoutRunnable);
            mDisplayTimeoutRunnable = null;
        }
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.IncentivizedAdCacheListener#onAdChanged(com.meldelix.sdk.mobileads.model.AdSlotResult)
     */
    @Override
    public void onAdChanged(AdSlotResult adSlotResult) {
        // Each cache push replaces the queued ad, and its old adapter is destroyed because it
        // never became active.
        mQueuedAdResult = adSlotResult;

        if (mQueuedCreativeAdapter != null) {
            mQueuedCreativeAdapter.destroyAd();
            mQueuedCreativeAdapter = null;
        }

        // Validation runs in two stages: the line item model first, then the built adapter. A null
        // adapter keeps the model's result.
        mQueuedValidation = validateAdModel(mQueuedAdResult.ad);
        if (mQueuedValidation.isValid()) {
            mQueuedCreativeAdapter = createCreativeAdapter(mQueuedAdResult.ad);

            if (mQueuedCreativeAdapter != null) {
                mQueuedValidation = mQueuedCreativeAdapter.validateAd();
            }

            if (mQueuedValidation.isValid()) {
                // Branded content and creative type change only when both stages pass; after a
                // failed push they keep their older values, but isAvailable is then false.
                mBrandedContent = selectBrandedContent(mQueuedAdResult.ad);
                mCreativeType =  adSlotResult.ad.getAdCreativeType();
            }
        }

        // The delegate hears about every push, valid or not, so it can re-query availability.
        if (mAdDelegate != null) {
            mAdDelegate.onAdUpdated(getAdSlotName());
        }
    }

    @Override
    protected void loadAd() {
        // Outside serial mode a load only starts from IDLE. In serial mode it may run mid-display,
        // to load the prompt or the follow-up ad.
        if (getLoadState() != LoadState.IDLE && !mIsSerialized) {
            return;
        }

        super.loadAd();

        boolean hasAd = true;

        if (mIsSerialized) {
            // With the prompt pending, the active ad and adapter stay as they are; after proceed,
            // the follow-up ad replaces them.
            if (!mShouldDisplayPrompt) {
                mAdResult = mSerialAdResult;
                mCreativeAdapter = mSerialCreativeAdapter;
            }

            hasAd = (mCreativeAdapter != null && mAdResult != null && mSerialValidation.isValid());
            if (hasAd && !mShouldDisplayPrompt) {
                /*
                 * we shouldn't be hitting this condition because we won't show the prompt if we didn't have a valid adapter and validation.
                 * but if we ever have this odd setup, we need to make sure we report a valid lineitem id
                 */
                getReportService().reportLoadLineItem(mAdResult.ad, 0, 0);
            }
        } else {
            // Outside serial mode the queued ad is promoted and the queue emptied, so the cache
            // must push again before the next show is available.
            mAdResult = mQueuedAdResult;
            mCreativeAdapter = mQueuedCreativeAdapter;
            mQueuedAdResult = null;
            mQueuedCreativeAdapter = null;

            hasAd = (mCreativeAdapter != null && mAdResult != null);

            if (hasAd) {
                getReportService().reportLoadLineItem(mAdResult.ad, 0, 0);
                // Serial mode is entered from the line item itself. A trailing "-1" is stripped
                // from the request id, e.g. "abc-1" becomes "abc", so later ids can add their own
                // counter.
                mIsSerialized = mAdResult.ad.isSerializable();

                if (mIsSerialized) {
                    mSerialRequestIdRaw = mAdResult.requestId;

                    if (mSerialRequestIdRaw != null && mSerialRequestIdRaw.endsWith("-1")) {
                        mSerialRequestIdRaw = mSerialRequestIdRaw.substring(0, mSerialRequestIdRaw.length() - 2);
                    }
                    mSerialCounter = 2;
                }
            }
        }

        // The Serialized targeting flag is refreshed on every load, so the selectAds call made
        // after a load carries the current mode.
        addTargetingParameter(MeldelixAdsManager.TargetingParameters.Serialized, new AdTargetingValue(mIsSerialized ? "true" : "false"));

        if (hasAd) {
            loadAdCreative();
        } else {
            handleAdFailure(FailedAdCause.LoadFailed, "tried to load an incentivzied ad when we didn't have one");
        }
    }

    /* (non-Javadoc)
     * @see com.meldelix.sdk.mobileads.BaseInterstitialController#loadAdCreative()
     */
    @Override
    void loadAdCreative() {
        // While the prompt is pending only the prompt adapter loads; its result comes back through
        // onLoadedAd or onFailedToLoadAd.
        if (mShouldDisplayPrompt) {
            mPromptCreativeAdapter.loadAd(getActivityContext());
        }
        else {
            super.loadAdCreative();
        }
    }

    @Override
    void startCreativeLoadTimeout() {
        /* empty for incentivized... the display timeout is used instead */
    }

    @Override
    void cancelCreativeLoadTimeout() {
        /* empty for incentivized... the display timeout is used instead */

    }

    @Override
    public void onAdCollapsed() {
        /*
         * This an interstitial container. nothing to do.
         */

    }

    @Override
    public void onAdResized() {
        /*
         * This an interstitial container. nothing to do.
         */

    }

    @Override
    public boolean isCloseAllowed() {
        return true;
    }

    @Override
    public void setCloseAllowed() {
        /*
         * do nothing.
         */
    }

    @Override
    public void restartCloseDelay() {
        /*
         * do nothing.
         */
    }

    @Override
    public void pauseCloseDelayTimer() {
        /*
         * do nothing.
         */
    }

    @Override
    public void resumeCloseDelayTimer() {
        /*
         * do nothing.
         */
    }

    /**
     * For example, level 10 is supported, while 8 and 12 are not.
     */
    boolean isRichContentSupported(int os) {
        /*
         * Rich content is not supported on OS levels 8 and below, nor on 11 through 13.
         */
        return !((os <= 8) || (os >= 11 && os < 14));
    }

    @Override
    void notifyDelegateLoadedAd() {
        /*
         * we don't notify the delegate when we load an Ad.
         */
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        // A failed load tells only the cache, not the delegate, that the slot is free again.
        mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedToDisplayAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        }
        mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            // The dismissal carries whether reward credit was granted for the ad just closed.
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }

        mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
    }

    @Override
    void notifyDelegateSkippedAd() {

    }

    @Override
    public void onSelectAdsComplete(String lineItemName, List<AdSlotResult> adResults) {
        // Handles the selectAds reply for a follow-up ad, sent from onLoadedAd. The reply passes
        // checks on mode, request id, ad model, adapter and prompt content, and any failure
        // reports a failed prompt and stops there.
        if (AdLog.isEnabled())
            AdLog.d(LOG_TAG, "Serial w2e select ads response received");
        if (!mIsSerialized) {
            if (AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Ignoring select ads response because we aren't in serial w2e mode.");
            return;
        }
        // lineItemName is compared with the id the request was sent under; any reply not matching
        // the latest serial id is ignored.
        if (mRequestId == null || !mRequestId.equals(lineItemName)) {
            if (AdLog.isEnabled())
                AdLog.e(LOG_TAG, "Ignoring select ads response because it is too late.");
            return;
        }
        if (adResults == null || adResults.size() == 0) {
            /*
             * The select ads didn't return anything, so we can't show the prompt.
             */
            getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mAdResult.ad);
            return;
        }
        // Only the first result is used, since the request asked for one.
        mSerialAdResult = adResults.get(0);
        if (mSerialAdResult == null) {
            /*
             * The select ads returned something, but it wasn't an ad model
             */
            mSerialValidation.errorMessage = "mSerialAdResult is null";
        }
        else {
            mSerialValidation = validateAdModel(mSerialAdResult.ad);
        }
        if (!mSerialValidation.isValid()) {
            getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult == null ? null : mSerialAdResult.ad);
            if (AdLog.isEnabled())
                AdLog.d(LOG_TAG, "Serial serial line item validation.");
            return;
        }
        mSerialCreativeAdapter = createCreativeAdapter(mSerialAdResult.ad);
        if (mSerialCreativeAdapter == null) {
            /*
             * The line item we got back isn't an adapter we support
             */
            mSerialValidation.errorMessage = "serialCreativeAdapter is null";
        }
        else {
            mSerialValidation = mSerialCreativeAdapter.validateAd();
        }
        if (!mSerialValidation.isValid()) {
            getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
            if (AdLog.isEnabled())
                AdLog.d(LOG_TAG, "Serial w2e ad model failed creative adapter validation.");
            return;
        }
        AdContent promptContent = null;
        // No break, so if several PROMPT contents exist the last one builds the prompt adapter.
        for(AdContent content : mSerialAdResult.ad.getAdContents()) {
            AdContent.ContentClass contentClass = content.getContentClass();
            if (AdContent.ContentClass.PROMPT.equals(contentClass)) {
                promptContent = content;
            }
        }
        if (promptContent != null) {
            mPromptCreativeAdapter = new MRAIDCreativeAdapter(mSerialAdResult.ad, MRAIDWebView.PlacementType.Interstitial, this, getReportService(), promptContent);
            if (mPromptCreativeAdapter == null) {
                mSerialValidation.errorMessage = "serialAdResult is null";
            }
            else {
                mSerialValidation = mPromptCreativeAdapter.validateAd();
            }
        }
        else {
            /*
             * the lineitem didn't have prompt content
             */
            mSerialValidation.errorMessage = "Could not find prompt content";
        }
        if (!mSerialValidation.isValid()) {
            getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Prompt creative adapter failed validation");
            }
            return;
        }
        // mIsPromptLoaded stays false until onLoadedAd sees the prompt adapter; the close handler
        // checks it to decide whether to show the prompt.
        mShouldDisplayPrompt = true;
        mIsPromptLoaded = false;
        /*
         * Finally we have everything we need to load the prompt.
         */
        loadAd();
    }

    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        // A loaded prompt is only marked ready and not passed to the base class, so the ad on
        // screen keeps running and the prompt waits for that ad to close.
        if (creativeAdapter == mPromptCreativeAdapter) {
            if (AdLog.isEnabled())
                AdLog.d(LOG_TAG, "Serial w2e prompt loaded");
            mIsPromptLoaded = true;
            return;
        }
        else if (creativeAdapter == mSerialCreativeAdapter){
            // The follow-up ad is shown as soon as it loads, which also stops the display timeout
            // started by handleSerialW2EProceed.
            if (AdLog.isEnabled())
                AdLog.d(LOG_TAG, "Serial w2e ad loaded. displaying immediately.");
            cancelDisplayTimeout();
            mIsDisplayingPrompt = false;
            mDisplayState = DisplayState.DISPLAYED_AD;
            mCreativeAdapter.showAd(getAdContainer());
        }
        // Each non-prompt load in serial mode requests the next follow-up ad while the counter
        // stays within the rotation cap. The counter is bumped before getAndUpdateRequestId builds
        // the id.
        if (mIsSerialized && mSerialCounter <= mAdResult.ad.getRotationCap()) {
            if (AdLog.isEnabled())
                AdLog.d(LOG_TAG, "A non-prompt ad just loaded. Making serial w2e select ads request.");
            mSerialCounter++;
            getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), getAndUpdateRequestId(), getLocalTargetingParameters(), 1, this);
        }
        super.onLoadedAd(creativeAdapter);
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String errorMsg) {
        // A prompt load failure drops the prompt and is kept from the base class, so the current
        // ad is unaffected; on close it is treated as a serial offer that was never made.
        if (creativeAdapter == mPromptCreativeAdapter) {
            mShouldDisplayPrompt = false;
            getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
            return;
        }
        super.onFailedToLoadAd(creativeAdapter, errorMsg);
    }


    @Override
    public void handleSerialW2EProceed() {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Serial w2e Handling proceed, and loading serial ad creative adapter");
        }
        // Clearing the prompt flag makes loadAd swap in the follow-up ad. The reward credit is
        // reset so the follow-up ad must earn its own.
        mShouldDisplayPrompt = false;
        mRewardCreditGranted = false;
        getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), LoadState.IDLE.getJsonValue(), 0, 0, getImpressionId(mSerialAdResult, null));
        startDisplayTimeout();
        loadAd();
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
        // In serial mode a close request may show the prompt instead of closing. The branches
        // cover a closed prompt, no pending prompt, a prompt still loading, and a loaded prompt.
        if (!mIsSerialized) {
            super.onCreativeAdapterRequestClose(creativeAdapter);
        }
        else if (mIsDisplayingPrompt) {
            // The user closed the prompt instead of proceeding, so the serial chain is ended at
            // the next reset.
            getReportService().reportDiscardedPrompt(mSerialAdResult.ad);
            mResetSerialState = true;
            super.onCreativeAdapterRequestClose(creativeAdapter);
        }
        else if (!mShouldDisplayPrompt) {
            // No prompt is pending, so the reason no follow-up was offered is reported before
            // closing.
            serialOfferNotShown();
            super.onCreativeAdapterRequestClose(creativeAdapter);
        }
        else if (!mIsPromptLoaded) {
            // A prompt was on its way but not ready when the ad closed, so it counts as abandoned
            // and the serial state is cleared on reset.
            String impressionId = getImpressionId(mSerialAdResult, null);
            getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, FailedAdCause.AdAbandoned);
            mResetSerialState = true;
            super.onCreativeAdapterRequestClose(creativeAdapter);
        }
        else {
            // The ad being replaced gets the same stop or drop-off timing that onAdCompleted would
            // report, since the container stays open for the prompt.
            mShouldDisplayPrompt = false;

            /*
             * need to call the streamed events for the ad activity.
             */
            if (getDisplayState() == DisplayState.DISPLAYED_AD) {
                getReportService().reportActivityStopTime(mAdResult.ad, (System.currentTimeMillis() - getDisplayStartTime()) / 1000);
            } else if (getDisplayState() != DisplayState.IDLE){
                getReportService().reportActivityDropoffTime(getAdSlotName(), mAdResult, (System.currentTimeMillis() - getAttemptStartTime()) / 1000);
            }

            /*
             * now, we are ready to display the prompt.
             */
            if (mPromptCreativeAdapter == null || !mSerialValidation.isValid()) {
                offerNotShown();
                super.onCreativeAdapterRequestClose(creativeAdapter);
            }
            else {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "serial w2e displaying prompt immediately.");
                }
                // The prompt is shown in the same container, and the display state stays
                // DISPLAYED_AD so later closes go through this handler again.
                mDisplayState = DisplayState.DISPLAYED_AD;
                mIsDisplayingPrompt = true;
                mPromptCreativeAdapter.showAd(getAdContainer());
                if (mSerialAdResult != null) {
                    getReportService().reportPrompted(mSerialAdResult.ad);
                }
            }
        }
    }

    @Override
    public void onUserRequestedClose(AdContainer adContainer) {
        // Closes from any other container are ignored.
        if (getAdContainer() != adContainer) {
            return;
        }
        // Before credit is granted, a close goes to handleIncentivizedCloseBeforeCredit instead of
        // the normal close path.
        if (!mRewardCreditGranted) {
            handleIncentivizedCloseBeforeCredit();
        }
        else {
            super.onUserRequestedClose(adContainer);
        }
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
        super.onClickedAd(creativeAdapter);
    }

    /**
     * Same three-way report as offerNotShown, but for the follow-up result, with the active result
     * attached to the unavailable reports.
     */
    protected void serialOfferNotShown() {
        String impressionId = getImpressionId(mSerialAdResult, null);
        if (mSerialAdResult == null) {
            getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, FailedAdCause.NoAd);
        }
        else if (!TextUtils.isEmpty(mSerialAdResult.serverUnfulfilledBitmask)) {
            getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mSerialAdResult));
        }
        else {
            getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, FailedAdCause.LoadFailed);
        }

    }
}
