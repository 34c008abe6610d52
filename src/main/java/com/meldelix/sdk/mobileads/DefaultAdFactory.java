/*
 * Builds every kind of ad controller from one shared set of services and drives those services
 * through a single lifecycle. The constructor takes the services from a parameter holder. start,
 * pause, resume, destroy and setAdsDelegate then reach each fixed service, the optional
 * development mode service and every extra ad service in the map. Each create method fills a fresh
 * controller parameter object with the same remote service, report service, configuration and app
 * id, plus the slot name and a fixed slot type. Only some controller kinds also get the credit
 * queue, the ad cache or the ad service map. Opt-in, global context and URL override calls are
 * forwarded to the user attributes manager or the remote service.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.HashMap;

/**
 * Creates ad controllers and manages the lifecycle of the SDK's services.
 */
class DefaultAdFactory implements AdFactory {

    //
    // state
    //
    private boolean mPaused;
    private final IncentivizedCreditQueue mIncentivizedCreditQueue;
    private final IncentivizedAdCache mIncentivizedAdCache;
    private final AdLocalStorage mLocalStorage;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    private final UserAttributesManager mUserAttributesManager;
    /**
     * May be null; every lifecycle method checks it before use.
     */
    private final AdDevelopmentModeService mDevelopmentModeService;
    private final String mAppId;
    private final AdConfiguration mConfiguration;
    /**
     * The factory's own copy of the extra ad services, or null when none were supplied; each loop
     * helper checks for null before iterating.
     */
    private final HashMap<String, AdService> mAdServiceMap;
    /**
     * Not final because destroy clears it. start calls Thread.start on it, which throws if the
     * thread was already started, so start runs once per factory.
     */
    private HandlerThread mHandlerThread;

    /**
     * Container class for DefaultAdFactory parameters.
     */
    static class DefaultAdFactoryParameters {
        /**
         * Configuration.
         */
        AdConfiguration mConfiguration;

        /**
         * Local Storage.
         */
        AdLocalStorage mLocalStorage;

        /**
         * Remote service.
         */
        AdRemoteService mRemoteService;

        /**
         * Report service.
         */
        AdReportService mReportService;

        /**
         * Credit queue.
         */
        IncentivizedCreditQueue mIncentivizedCreditQueue;

        /**
         * Incentivized ad cache
         */
        IncentivizedAdCache mIncentivizedAdCache;

        /**
         * User attributes.
         */
        UserAttributesManager mUserAttributesManager;

        /**
         * Additional ad services to be handled by the factory.
         */
        HashMap<String, AdService> mAdServices;

        /**
         * The handler thread started and quit along with the factory.
         */
        HandlerThread mHandlerThread;

        /**
         * AdEngine development mode service.
         */
        AdDevelopmentModeService mDevelopmentModeService;
    }

    /**
     * Constructor.
     *
     * @param adFactoryParameters  the parameters for the ad factory
     * @param appId the app id
     */
    DefaultAdFactory(DefaultAdFactoryParameters adFactoryParameters,
                     String appId) {
        mConfiguration = adFactoryParameters.mConfiguration;
        mIncentivizedAdCache = adFactoryParameters.mIncentivizedAdCache;
        mIncentivizedCreditQueue = adFactoryParameters.mIncentivizedCreditQueue;
        mLocalStorage = adFactoryParameters.mLocalStorage;
        mRemoteService = adFactoryParameters.mRemoteService;
        mReportService = adFactoryParameters.mReportService;
        mUserAttributesManager = adFactoryParameters.mUserAttributesManager;
        mDevelopmentModeService = adFactoryParameters.mDevelopmentModeService;
        // A null or empty map collapses to null. A non-empty map is copied, so later changes to
        // the caller's map do not reach the factory, though the service objects themselves are
        // shared.
        if(adFactoryParameters.mAdServices == null || adFactoryParameters.mAdServices.isEmpty()) {
            mAdServiceMap = null;
        } else {
            mAdServiceMap = new HashMap<String, AdService>();
            mAdServiceMap.putAll(adFactoryParameters.mAdServices);
        }

        mAppId = appId;
        // The handler thread is stored as given and is not started here; start starts it.
        mHandlerThread = adFactoryParameters.mHandlerThread;
    }

    @Override
    public void start(final Context context, final AdsDelegate adsDelegate) {
        // The thread is started before any service, so it is already running when the services
        // start.
        mHandlerThread.start();
        mConfiguration.start(context, adsDelegate);
        mLocalStorage.start(context, adsDelegate);
        mIncentivizedCreditQueue.start(context, adsDelegate);
        mRemoteService.start(context, adsDelegate);
        mReportService.start(context, adsDelegate);
        mIncentivizedAdCache.start(context, adsDelegate);
        mUserAttributesManager.start(context, adsDelegate);
        if(mDevelopmentModeService != null) {
            mDevelopmentModeService.start(context, adsDelegate);
        }
        // Extra ad services start after all the fixed services, in the map's iteration order,
        // which a HashMap does not define.
        startAdServices(context, adsDelegate);
        // Config updating begins, and the initialized report is sent, only after every service has
        // been started.
        mConfiguration.beginUpdatingConfig();
        mReportService.reportInitialized();
    }

    private void startAdServices(Context context, AdsDelegate adsDelegate) {
        if(mAdServiceMap == null || mAdServiceMap.isEmpty()) {
            return;
        }

        for(AdService adService : mAdServiceMap.values()) {
            adService.start(context, adsDelegate);
        }
    }

    @Override
    public void destroy() {
        // Services are destroyed in nearly the start order, except that the credit queue follows
        // the report service here. The handler thread is quit only once every service has been
        // destroyed.
        mConfiguration.destroy();
        mLocalStorage.destroy();
        mRemoteService.destroy();
        mReportService.destroy();
        mIncentivizedCreditQueue.destroy();
        mIncentivizedAdCache.destroy();
        mUserAttributesManager.destroy();
        if(mDevelopmentModeService != null) {
            mDevelopmentModeService.destroy();
        }
        destroyAdServices();
        // quit stops the thread's looper. The field is then cleared, so destroy runs once per
        // factory.
        mHandlerThread.quit();
        mHandlerThread = null;
    }

    private void destroyAdServices() {
        if(mAdServiceMap == null || mAdServiceMap.isEmpty()) {
            return;
        }

        for(AdService adService : mAdServiceMap.values()) {
            adService.destroy();
        }
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        // The same delegate reaches every service, including the optional development service and
        // each extra ad service. Unlike start, this leaves the handler thread untouched.
        mConfiguration.setAdsDelegate(adsDelegate);
        mLocalStorage.setAdsDelegate(adsDelegate);
        mRemoteService.setAdsDelegate(adsDelegate);
        mReportService.setAdsDelegate(adsDelegate);
        mIncentivizedCreditQueue.setAdsDelegate(adsDelegate);
        mIncentivizedAdCache.setAdsDelegate(adsDelegate);
        mUserAttributesManager.setAdsDelegate(adsDelegate);
        if(mDevelopmentModeService != null) {
            mDevelopmentModeService.setAdsDelegate(adsDelegate);
        }
        setAdServicesAdDelegates(adsDelegate);
    }

    private void setAdServicesAdDelegates(AdsDelegate adsDelegate) {
        if(mAdServiceMap == null || mAdServiceMap.isEmpty()) {
            return;
        }

        for(AdService adService : mAdServiceMap.values()) {
            adService.setAdsDelegate(adsDelegate);
        }
    }

    @Override
    public AdConfiguration getConfiguration() {
        return mConfiguration;
    }

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        // Global context parameters live in the remote service; the factory keeps no copy.
        mRemoteService.addGlobalContextParameter(key, value);
    }

    @Override
    public void removeGlobalContextParameter(String key) {
        mRemoteService.removeGlobalContextParameter(key);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mRemoteService.removeAllGlobalContextParameters();
    }

    @Override
    public BannerView createBannerView(Activity activity, String slotName) {
        // The view is created first because the controller needs the view's ad container. The same
        // controller object then fills both arguments of initialize, and the view is what the
        // caller receives.
        BannerView bannerView = new BannerView(activity);
        BannerControllerParameters bannerControllerParameters = new BannerControllerParameters();
        bannerControllerParameters.mRemoteService = mRemoteService;
        bannerControllerParameters.mReportService = mReportService;
        bannerControllerParameters.mConfiguration = mConfiguration;
        bannerControllerParameters.mSlotName = slotName;
        bannerControllerParameters.mSlotType = LineItem.AdSlotType.Banner;
        bannerControllerParameters.mAppId = mAppId;
        bannerControllerParameters.mAdContainer = bannerView.getAdContainer();
        BannerController bannerController = new BannerController(activity, bannerControllerParameters);
        bannerView.initialize(bannerController, bannerController);
        return bannerView;
    }

    @Override
    public PrestitialAd createPrestitialAd(Activity activity, String slotName) {
        PrestitialControllerParameters prestitialControllerParameters = new PrestitialControllerParameters();
        prestitialControllerParameters.mRemoteService = mRemoteService;
        prestitialControllerParameters.mReportService = mReportService;
        prestitialControllerParameters.mConfiguration = mConfiguration;
        prestitialControllerParameters.mSlotName = slotName;
        prestitialControllerParameters.mSlotType = LineItem.AdSlotType.Prestitial;
        prestitialControllerParameters.mAppId = mAppId;
        // The prestitial, interstitial, rewarded and incentivized builders pass the credit queue
        // through the getter, which returns the same object as the field.
        prestitialControllerParameters.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
        return new PrestitialController(activity, prestitialControllerParameters);
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity activity, String slotName) {
        InterstitialControllerParameters interstitialControllerParameters = new InterstitialControllerParameters();
        interstitialControllerParameters.mRemoteService = mRemoteService;
        interstitialControllerParameters.mReportService = mReportService;
        interstitialControllerParameters.mConfiguration = mConfiguration;
        interstitialControllerParameters.mSlotName = slotName;
        interstitialControllerParameters.mSlotType = LineItem.AdSlotType.Interstitial;
        interstitialControllerParameters.mAppId = mAppId;
        interstitialControllerParameters.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
        return new InterstitialController(activity, interstitialControllerParameters);
    }

    @Override
    public RewardedAd createRewardedAd(Activity activity, String slotName) {
        RewardedControllerParameters rewardedControllerParameters = new RewardedControllerParameters();
        rewardedControllerParameters.mRemoteService = mRemoteService;
        rewardedControllerParameters.mReportService = mReportService;
        rewardedControllerParameters.mConfiguration = mConfiguration;
        rewardedControllerParameters.mSlotName = slotName;
        rewardedControllerParameters.mSlotType = LineItem.AdSlotType.Rewarded;
        rewardedControllerParameters.mAppId = mAppId;
        // Only rewarded controllers receive the extra ad service map, which is null when no
        // services were supplied.
        rewardedControllerParameters.mAdServiceMap = mAdServiceMap;
        rewardedControllerParameters.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
        return new RewardedController(activity, rewardedControllerParameters);
    }

    @Override
    public IncentivizedAd createIncentivizedAd(Activity activity, String slotName) {
        IncentivizedControllerParameters incentivizedControllerParameters = new IncentivizedControllerParameters();
        incentivizedControllerParameters.mRemoteService = mRemoteService;
        incentivizedControllerParameters.mReportService = mReportService;
        incentivizedControllerParameters.mConfiguration = mConfiguration;
        incentivizedControllerParameters.mSlotName = slotName;
        incentivizedControllerParameters.mSlotType = LineItem.AdSlotType.Incentivized;
        incentivizedControllerParameters.mAppId = mAppId;
        // Only incentivized controllers receive the ad cache.
        incentivizedControllerParameters.mIncentivizedAdCache = mIncentivizedAdCache;
        incentivizedControllerParameters.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
        return new IncentivizedController(activity, incentivizedControllerParameters);
    }

    @Override
    public XPromoNewsTab createXPromoNewsTab(Activity activity, String slotName) {
        // The three cross-promotion builders share one parameter type and differ only in slot type
        // and controller class; none of them gets the credit queue or the ad cache.
        XPromoControllerParameters xPromoControllerParameters = new XPromoControllerParameters();
        xPromoControllerParameters.mRemoteService = mRemoteService;
        xPromoControllerParameters.mReportService = mReportService;
        xPromoControllerParameters.mConfiguration = mConfiguration;
        xPromoControllerParameters.mSlotName = slotName;
        xPromoControllerParameters.mSlotType = LineItem.AdSlotType.XPromoNewsTab;
        xPromoControllerParameters.mAppId = mAppId;
        return new XPromoNewsTabController(activity, xPromoControllerParameters);
    }

    @Override
    public XPromoTicker createXPromoTicker(Activity activity, String slotName) {
        XPromoControllerParameters xPromoControllerParameters = new XPromoControllerParameters();
        xPromoControllerParameters.mRemoteService = mRemoteService;
        xPromoControllerParameters.mReportService = mReportService;
        xPromoControllerParameters.mConfiguration = mConfiguration;
        xPromoControllerParameters.mSlotName = slotName;
        xPromoControllerParameters.mSlotType = LineItem.AdSlotType.XPromoTicker;
        xPromoControllerParameters.mAppId = mAppId;
        return new XPromoTickerController(activity, xPromoControllerParameters);
    }

    @Override
    public XPromoChiclets createXPromoChiclets(Activity activity, String slotName) {
        XPromoControllerParameters xPromoControllerParameters = new XPromoControllerParameters();
        xPromoControllerParameters.mRemoteService = mRemoteService;
        xPromoControllerParameters.mReportService = mReportService;
        xPromoControllerParameters.mConfiguration = mConfiguration;
        xPromoControllerParameters.mSlotName = slotName;
        xPromoControllerParameters.mSlotType = LineItem.AdSlotType.XPromoChiclet;
        xPromoControllerParameters.mAppId = mAppId;
        return new XPromoChicletsController(activity, xPromoControllerParameters);
    }

    @Override
    public IncentivizedCreditQueue getIncentivizedCreditQueue() {
        return mIncentivizedCreditQueue;
    }

    @Override
    public IncentivizedAdCache getIncentivizedAdCache() {
        return mIncentivizedAdCache;
    }

    @Override
    public void pause() {
        // Repeated pause calls return early, so services are paused at most once until resume
        // runs.
        if(mPaused) {
            return;
        }
        // The flag is set before any service is paused. User attributes are paused first here but
        // resumed last among the fixed services in resume.
        mPaused = true;
        mUserAttributesManager.pause();
        mConfiguration.pause();
        mLocalStorage.pause();
        mRemoteService.pause();
        mReportService.pause();
        mIncentivizedCreditQueue.pause();
        mIncentivizedAdCache.pause();
        if(mDevelopmentModeService != null) {
            mDevelopmentModeService.pause();
        }
        pauseAdServices();
    }

    private void pauseAdServices() {
        if(mAdServiceMap == null || mAdServiceMap.isEmpty()) {
            return;
        }

        for(AdService adService : mAdServiceMap.values()) {
            adService.pause();
        }
    }

    @Override
    public void resume() {
        // resume does nothing unless pause ran first. A new factory starts unpaused, so a resume
        // before any pause is skipped.
        if(!mPaused) {
            return;
        }
        mConfiguration.resume();
        mLocalStorage.resume();
        mRemoteService.resume();
        mReportService.resume();
        mIncentivizedCreditQueue.resume();
        mIncentivizedAdCache.resume();
        mUserAttributesManager.resume();
        if(mDevelopmentModeService != null) {
            mDevelopmentModeService.resume();
        }
        resumeAdServices();
        // The flag is cleared only after every service has resumed.
        mPaused = false;
    }

    private void resumeAdServices() {
        if(mAdServiceMap == null || mAdServiceMap.isEmpty()) {
            return;
        }

        for(AdService adService : mAdServiceMap.values()) {
            adService.resume();
        }
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public MeldelixAdsManager.IncentivizedOptInValue getIncentivizedOptIn() {
        // The attribute is read as a Boolean object rather than a primitive and passed unchanged
        // to getByBoolValue.
        Boolean optIn = mUserAttributesManager.getBoolean("w2eOptIn");
        return MeldelixAdsManager.IncentivizedOptInValue.getByBoolValue(optIn);
    }

    @Override
    public void setIncentivizedOptIn(MeldelixAdsManager.IncentivizedOptInValue optInValue) {
        // The unset value is never written, so choosing it leaves any stored opt-in as it was;
        // other values are stored as their Boolean.
        if(optInValue == MeldelixAdsManager.IncentivizedOptInValue.IncentivizedOptInUnset) {
            return;
        }
        mUserAttributesManager.set("w2eOptIn", optInValue.getBoolValue());
    }

    @Override
    public void setAdEngineUrlOverride(String urlOverride) {
        mRemoteService.setAdEngineUrlOverride(urlOverride);
    }

    @Override
    public void completeActivity(final Context context, final IncentivizedCredit credit, final CompleteActivityListener listener) {
        // Completion is handled wholly by the remote service, using the caller's context and
        // listener.
        mRemoteService.completeActivity(context, credit, listener);
    }
}
