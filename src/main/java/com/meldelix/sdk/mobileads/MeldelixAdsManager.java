package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * {@link MeldelixAdsManager} is a singleton class that manages all SDK ad related configuration and
 * functionality.
 * </p>
 * <p>
 * Ad creation, configuration and loading is done through {@link MeldelixAdsManager}.  Displayable ad units
 * are represented by views (such as a bannerview) which the SDK user is responsible for adding and
 * removing in their user interface.
 * </p>
 * <p>
 * Before {@link MeldelixAdsManager} can be configured and used for ads, it needs to be started via
 * {@link #start(Context, AnonymousAuthorizationProvider, String, int)} or
 * {@link #start(Context, AnonymousAuthorizationProvider, String, int, AdsDelegate)}.
 * Typically {@link MeldelixAdsManager} is started in the main activity when the game starts.
 * </p>
 * <p>
 * Ads (such as banner and fullscreen ads) can be created only while an activity from your game is
 * visible.  After creating and configuring an ad instance, you need to load it. Load the desired ad(s)
 * at a point when you expect to use it.  If your ad unit is visible when you begin a new level in your
 * game, load the ad while the player is playing the current level.
 * </p>
 * <p>
 * Some ad types such as banner require you to add a view UI against a parent; this should be added at the
 * time it is created.  The view can be hidden if necessary while it is loading. When the ad is loaded and
 * you are ready to show it to the player, you will need to make it visible.
 * </p>
 * <p>
 * Fullscreen ads (interstitial, video and incentivized) are arranged differently. After creating and
 * loading a fullscreen ad, you should show it as soon as possible by calling the show method.  There is
 * no need to keep the ad instance as your reference to it is no longer necessary for ad functionality.
 * In this case you do not need to worry about the order that you call MeldelixAdsManager.createXXXXAd and
 * ad.load, however you should not keep a reference to the ad instance as this can cause memory leaks.
 * </p>
 * <p>
 * For incentivized ads that deliver a credit to the player for viewing or completing the ad, support
 * is provided to help process in-game rewards for players.  A registered delegate method will be called
 * upon the valid completion of any incentivized ad allowing the game client to enable the application of
 * a reward.  See the description of {@link #onProcessedCredit(IncentivizedCredit)} for details.
 * </p>
 */
public final class MeldelixAdsManager {

	/**
	 * The single instance is created eagerly when the class loads. It is package-visible so the
	 * package can reach the start(Context, AdFactory, ...) and stop overloads.
	 */
	static final MeldelixAdsManager INSTANCE = new MeldelixAdsManager();
	private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();
	private AdFactory mFactory;
	private boolean mStarted = false;
	private boolean mDevelopmentMode = false;
	private String mOptionalFuseAppId = "";
	private String mAdEngineUrlOverride = "";

	private MeldelixAdsManager() {
	}

	/**
	 * Returns {@code true} if {@link #start(Context, AnonymousAuthorizationProvider, String, int, AdsDelegate)} has been called
	 * successfully to initialize the SDK.
	 */
	public static boolean wasStarted() {
		// Unlike the other accessors, this never throws before start.
		return INSTANCE.mStarted;
	}

	/**
	 * Pauses local processing requests and ad processing.
	 */
	public static void pause() {
		INSTANCE.assertStarted();
		INSTANCE.mFactory.pause();
		if (AdLog.isEnabled()) AdLog.i(LOG_TAG, "Meldelix Ads Manager is paused.");
	}

	/**
	 * Resumes local processing requests and ad processing after
	 * {@link #pause()} has been called.
	 */
	public static void resume() {
		INSTANCE.assertStarted();
		INSTANCE.mFactory.resume();
		if (AdLog.isEnabled()) AdLog.i(LOG_TAG, "Meldelix Ads Manager has resumed.");
	}

	/**
	 * Returns {@code true} if {@link #pause()} has been called and
	 * {@link #resume()} has not been called after that.
	 */
	public static boolean isPaused() {
		// Throws IllegalStateException before start instead of returning false.
		INSTANCE.assertStarted();
		return INSTANCE.mFactory.isPaused();
	}

	/**
	 * Starts {@link MeldelixAdsManager} without providing an instance of {@link AdsDelegate}.  See
	 * {@link #start(Context, AnonymousAuthorizationProvider, String, int, AdsDelegate)}
	 * for more details.
	 */
	public static void start (
			Context context,
			AnonymousAuthorizationProvider authProvider,
			String appId,
			int clientVersion) {

		// Starts with a null delegate.
		start(context, authProvider, appId, clientVersion, null);
	}

	/**
	 * Starts {@link MeldelixAdsManager} with an instance of {@link AdsDelegate}.
	 *
	 * @param context       It is recommended that you pass in an activity context or the {@link Application} context.
	 * @param authProvider  An instance of {@link AnonymousAuthorizationProvider}.  For details on how to
	 *                      implement this for your application, see the {@link AnonymousAuthorizationProvider}
	 *                      documentation.
	 * @param appId         The app Id assigned to your ad network account with Meldelix.
	 * @param clientVersion The client version of your build.
	 * @param delegate      {@link AdsDelegate} object for receiving callback
	 *                      notifications related to management of your ad units.
	 */
	public static void start (
			Context context,
			AnonymousAuthorizationProvider authProvider,
			String appId,
			int clientVersion,
			AdsDelegate delegate) {

		// Starts with an empty Fuse app id and development mode off.
		start(context, authProvider, appId, clientVersion, delegate, "", false);
	}

	/**
	 * Use this method instead for Fuse parameter and development mode.
	 */
	public static void start (
			Context context,
			AnonymousAuthorizationProvider authProvider,
			String appId,
			int clientVersion,
			AdsDelegate delegate,
			String optionalFuseAppId,
			boolean developmentMode) {

		// This is checked before the started check, so a null context always throws, even once the
		// manager is running.
		if (context == null) {

			throw new NullPointerException("context == null");
		}

		// A second start is silently ignored, so its appId, delegate, Fuse app id and development
		// mode flag are dropped. Use setAdsDelegate to change the delegate after start.
		if (INSTANCE.mStarted) {

			return;
		}

		// The main thread is recorded here, before the factory and its services are built.
		ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();

		AdFactory adFactory = createDefaultAdFactory(appId, clientVersion, authProvider, developmentMode);
		INSTANCE.start(context, adFactory, delegate, optionalFuseAppId, developmentMode);
	}

	/**
	 * Used to set or overwrite a previously set {@link AdsDelegate}.  This is useful if you prefer to
	 * choose a delegate late in the execution chain of your client application or need to switch delegates
	 * for specific features or context.
	 */
	public static void setAdsDelegate(AdsDelegate delegate) {
		INSTANCE.assertStarted();
		INSTANCE.mFactory.setAdsDelegate(delegate);
	}


    /* Creating Banner View Ad Controls */

	/**
	 * Creates a new banner ad for the specified slot name.
	 *
	 * @param activityContext Lifecycle aware Activity context used for referencing lifecycle events on Activity, generating user interface, metrics, and other abstracted functionality.
	 * @param slotName        The slot name for this banner ad.
	 * @return a new instance of {@link BannerView}
	 */
	public static BannerView createBannerView(Activity activityContext, String slotName) {

		// Banner creation requires a started manager with development mode off, and throws
		// IllegalStateException otherwise.
		INSTANCE.assertStarted();
		INSTANCE.assertNotDevelopmentMode();

		if (activityContext == null) {

			throw new NullPointerException("activityContext == null");
		}

		if (slotName == null) {

			throw new NullPointerException("slotName == null");
		}

		return INSTANCE.mFactory.createBannerView(activityContext, slotName);
	}

    /* Creating Fullscreen Ad Controls */

	/**
	 * Creates a new prestitial ad for the specified slot name.
	 *
	 * @param context  An activity context.
	 * @param slotName The slot name for this prestitial ad.
	 * @return a new instance of {@link PrestitialAd}
	 */
	public static PrestitialAd createPrestitialAd(Activity context, String slotName) {
		INSTANCE.assertStarted();
		INSTANCE.assertNotDevelopmentMode();

		if (slotName == null) {
			throw new NullPointerException("slotName == null");
		}

		return INSTANCE.mFactory.createPrestitialAd(context, slotName);
	}

	/**
	 * Creates a new interstitial ad for the specified slot name.
	 *
	 * @param activityContext Lifecycle aware Activity context used for referencing lifecycle events on Activity, generating user interface, metrics, and other abstracted functionality.
	 * @param slotName        The slot name for this interstitial ad.
	 * @return a new instance of {@link InterstitialAd}
	 */
	public static InterstitialAd createInterstitialAd(Activity activityContext, String slotName) {

		INSTANCE.assertStarted();
		INSTANCE.assertNotDevelopmentMode();

		if (slotName == null) {

			throw new NullPointerException("slotName == null");
		}

		return INSTANCE.mFactory.createInterstitialAd(activityContext, slotName);
	}

	/**
	 * Creates a new incentivized ad for the specified slot name.
	 *
	 * @param activityContext Lifecycle aware Activity context used for referencing lifecycle events on Activity, generating user interface, metrics, and other abstracted functionality.
	 * @param slotName        The slot name for this incentivized ad.
	 * @return a new instance of {@link IncentivizedAd}
	 */
	public static IncentivizedAd createIncentivizedAd(Activity activityContext, String slotName) {
		INSTANCE.assertStarted();
		INSTANCE.assertNotDevelopmentMode();

		if (slotName == null) {
			throw new NullPointerException("slotName == null");
		}

		return INSTANCE.mFactory.createIncentivizedAd(activityContext, slotName);
	}

	/**
	 * Creates a new rewarded ad for the specified slot name.
	 *
	 * @param activityContext Lifecycle aware Activity context used for referencing lifecycle events on Activity, generating user interface, metrics, and other abstracted functionality.
	 * @param slotName        The slot name for this rewarded ad.
	 * @return a new instance of {@link RewardedAd}
	 */
	public static RewardedAd createRewardedAd(Activity activityContext, String slotName) {
		INSTANCE.assertStarted();
		INSTANCE.assertNotDevelopmentMode();

		if (slotName == null) {
			throw new NullPointerException("slotName == null");
		}

		return INSTANCE.mFactory.createRewardedAd(activityContext, slotName);
	}

	/**
	 * Only the start state and a non-null credit are checked here. The activity and callback go to
	 * the factory unchecked, and development mode is not blocked.
	 */
	public static void completeActivity(Activity parentActivity, IncentivizedCredit selectedCredit, CompleteActivityListener callback) {
		INSTANCE.assertStarted();

		if (selectedCredit == null) {
			throw new NullPointerException("credit == null");
		}
		INSTANCE.mFactory.completeActivity(parentActivity, selectedCredit, callback);
	}

	// News Panel
	public static XPromoNewsTab createXPromoNewsTab(Activity parentActivity, String slotName, XPromoNewsTabDelegate delegate) {
		INSTANCE.assertStarted();

		if (slotName == null) {
			throw new NullPointerException("slotName == null");
		}
		if (delegate == null) {
			throw new NullPointerException("XPromoNewsTabDelegate == null");
		}

		XPromoNewsTab xpromoNewsTab = INSTANCE.mFactory.createXPromoNewsTab(parentActivity, slotName);
		xpromoNewsTab.setDelegate(delegate);
		return xpromoNewsTab;
	}

	// Ticker
	public static XPromoTicker createXPromoTicker(Activity parentActivity, String slotName, XPromoTickerDelegate delegate) {
		INSTANCE.assertStarted();

		if (slotName == null) {
			throw new NullPointerException("slotName == null");
		}
		if (delegate == null) {
			throw new NullPointerException("XPromoTickerDelegate == null");
		}

		XPromoTicker xpromoTicker = INSTANCE.mFactory.createXPromoTicker(parentActivity, slotName);
		xpromoTicker.setDelegate(delegate);
		return xpromoTicker;
	}

	// Chiclets
	public static XPromoChiclets createXPromoChiclets(Activity parentActivity, String slotName, XPromoChicletsDelegate delegate) {
		INSTANCE.assertStarted();

		if (slotName == null) {
			throw new NullPointerException("slotName == null");
		}
		if (delegate == null) {
			throw new NullPointerException("XPromoChicletsDelegate == null");
		}

		XPromoChiclets xpromoChiclets = INSTANCE.mFactory.createXPromoChiclets(parentActivity, slotName);
		xpromoChiclets.setDelegate(delegate);
		return xpromoChiclets;
	}

	/**
	 * Call this when you have processed the reward for an incentivized credit.
	 *
	 * @param credit the processed credit
	 */
	public static void onProcessedCredit(IncentivizedCredit credit) {

		INSTANCE.assertStarted();

		if (credit == null) {

			throw new NullPointerException("credit == null");
		}

		// The processed credit is handed to the credit queue owned by the current factory.
		INSTANCE.mFactory.getIncentivizedCreditQueue().onCreditProcessed(credit);
	}

	/**
	 * Builds an {@link IncentivizedCredit} from the given values and marks it as processed.
	 */
	public static void onProcessedCredit(String userId, String product, String productCode, String productAmount, String signature) {

		IncentivizedCredit credit = new IncentivizedCredit(userId, product, productCode, productAmount, signature);
		onProcessedCredit(credit);
	}

	/**
	 * Sets the app network user id targeting parameter, or removes it when {@code null}.
	 */
	public static void setAppNetworkUserId(String appNetworkUserId) {

		// A null value removes the parameter instead of sending a null. Both paths require a
		// started manager.
		if (appNetworkUserId != null) {

			addGlobalTargetingParameter(TargetingParameters.AppNetworkUserId, new AdTargetingValue(appNetworkUserId));
		} else {

			removeGlobalTargetingParameter(TargetingParameters.AppNetworkUserId);
		}
	}

	/**
	 * Sets the zLive id targeting parameter, or removes it when {@code null}.
	 */
	public static void setZLiveId(String zLiveId) {

		if (zLiveId != null) {

			addGlobalTargetingParameter(TargetingParameters.ZLiveId, new AdTargetingValue(zLiveId));
		} else {

			removeGlobalTargetingParameter(TargetingParameters.ZLiveId);
		}
	}

	/**
	 * Sets the Facebook id targeting parameter, or removes it when {@code null}.
	 */
	public static void setFacebookId(String facebookId) {

		if (facebookId != null) {

			addGlobalTargetingParameter(TargetingParameters.FacebookId, new AdTargetingValue(facebookId));
		} else {

			removeGlobalTargetingParameter(TargetingParameters.FacebookId);
		}
	}

	/**
	 * The gwfid of current user
	 */
	public static void setGwfId(String gwfId) {

		if (gwfId != null) {

			addGlobalTargetingParameter(TargetingParameters.GwfId, new AdTargetingValue(gwfId));
		} else {

			removeGlobalTargetingParameter(TargetingParameters.GwfId);
		}
	}

	/**
	 * The player id of the app for the current user
	 */
	public static void setPlayerId(String playerId) {

		if (playerId != null) {

			addGlobalTargetingParameter(TargetingParameters.PlayerId, new AdTargetingValue(playerId));
		} else {

			removeGlobalTargetingParameter(TargetingParameters.PlayerId);
		}
	}

	/**
	 * Sets the token used with the gwfid, or removes it when {@code null}.
	 */
	public static void setGwfToken(String gwfToken) {

		if (gwfToken != null) {

			addGlobalTargetingParameter(TargetingParameters.GwfToken, new AdTargetingValue(gwfToken));
		} else {

			removeGlobalTargetingParameter(TargetingParameters.GwfToken);
		}
	}

	/**
	 * Sets the Facebook user token, or removes it when {@code null}.
	 */
	public static void setFacebookToken(String facebookToken) {

		if (facebookToken != null) {

			addGlobalTargetingParameter(TargetingParameters.FacebookToken, new AdTargetingValue(facebookToken));
		} else {

			removeGlobalTargetingParameter(TargetingParameters.FacebookToken);
		}
	}

	/**
	 * Sets the token used with the zLiveId parameter, or removes it when {@code null}.
	 */
	public static void setZLiveToken(String zLiveToken) {

		if (zLiveToken != null) {

			addGlobalTargetingParameter(TargetingParameters.ZLiveToken, new AdTargetingValue(zLiveToken));
		} else {

			removeGlobalTargetingParameter(TargetingParameters.ZLiveToken);
		}
	}

	/**
	 * User authentication changed, so update ad targeting to reflect the new user context
	 */
	public static void setUserAuthInfo(String gwfId, String facebookId, String facebookToken) {

		// The parameter is set only when all three values are non-null, joined with colons. For
		// example, gwfId "12", facebookId "34" and token "ab" give "12:34:ab". If any value is
		// null, the parameter is removed.
		if (gwfId != null && facebookId != null && facebookToken != null) {

			String userAuthInfoString = String.format("%s:%s:%s", gwfId, facebookId, facebookToken);
			addGlobalTargetingParameter(TargetingParameters.UserAuthInfo, new AdTargetingValue(userAuthInfoString));
		}

		// User is no longer logged into one of our networks
		else {

			removeGlobalTargetingParameter(TargetingParameters.UserAuthInfo);
		}
	}

	/**
	 * Adds a global targeting parameter name and value that will be included
	 * in ad requests.
	 *
	 * @param key   text name of this targeting parameter, or standard parameter names are in the {@link TargetingParameters} class
	 * @param value an AdTargetingValue object
	 */
	public static void addGlobalTargetingParameter(String key, AdTargetingValue value) {
		INSTANCE.assertStarted();
		INSTANCE.mFactory.addGlobalContextParameter(key, value);
	}

	/**
	 * Removes a global targeting parameter.
	 *
	 * @param key text name of the global targeting parameter to be removed
	 */
	public static void removeGlobalTargetingParameter(String key) {
		INSTANCE.assertStarted();
		INSTANCE.mFactory.removeGlobalContextParameter(key);
	}

	/**
	 * Removes all global targeting parameters.
	 */
	public static void removeAllGlobalTargetingParameters() {
		INSTANCE.assertStarted();
		INSTANCE.mFactory.removeAllGlobalContextParameters();
	}

	/**
	 * Register the slotNames for incentivized ads.
	 *
	 * @param list             the slot names to register
	 * @param replaceSlotNames replace the complete list of slotNames
	 */
	public static void registerIncentivizedAdSlotNames(List<String> list, boolean replaceSlotNames) {

		INSTANCE.assertStarted();
		// Slot registration is refused in development mode, like ad creation.
		INSTANCE.assertNotDevelopmentMode();

		INSTANCE.mFactory.getIncentivizedAdCache().registerAdSlots(list, replaceSlotNames);
	}

	/**
	 * This will refresh the incentivised ad slots
	 */
	public static void refreshIncentivizedAdSlots() {

		INSTANCE.assertStarted();
		INSTANCE.assertNotDevelopmentMode();

		INSTANCE.mFactory.getIncentivizedAdCache().refreshIncentivizedAdSlots();
	}

	public static IncentivizedOptInValue getIncentivizedOptIn() {

		INSTANCE.assertStarted();
		return INSTANCE.mFactory.getIncentivizedOptIn();
	}

	/**
	 * This has no start check, so it returns "" before the first start. It throws when development
	 * mode is on.
	 */
	public static String getOptionalFuseAppId() {
		INSTANCE.assertNotDevelopmentMode();
		return INSTANCE.mOptionalFuseAppId;
	}

	public static void setIncentivizedOptIn(IncentivizedOptInValue optInValue) {
		INSTANCE.assertStarted();
		INSTANCE.mFactory.setIncentivizedOptIn(optInValue);
	}

	/**
	 * Passing false removes the parameter rather than sending "false".
	 */
	public static void setRewardEnabled(boolean rewardEnabled) {
		INSTANCE.assertStarted();

		if (rewardEnabled) {
			MeldelixAdsManager.addGlobalTargetingParameter(TargetingParameters.TargetingRewardEnabled,
					new AdTargetingValue("true"));
		} else {
			MeldelixAdsManager.removeGlobalTargetingParameter(TargetingParameters.TargetingRewardEnabled);
		}
	}

	/**
	 * There is no start check here. The add and remove calls below throw if the manager is not
	 * started.
	 */
	public static void setOptionalFeatures(List<String> list) {
		if (list != null) {
			MeldelixAdsManager.addGlobalTargetingParameter(TargetingParameters.TargetingOptionalFeatures,
					new AdTargetingValue(list));
		} else {
			MeldelixAdsManager.removeGlobalTargetingParameter(TargetingParameters.TargetingOptionalFeatures);
		}
	}

	/**
	 * Overrides the Ad Engine URL.
	 *
	 * @param url the Ad Engine URL to use
	 */
	public static void setAdEngineUrlOverride(String url) {
		// This works before start. The value is kept and passed to DefaultAdRemoteService when the
		// default factory is built. After start it is also pushed to the live factory.
		INSTANCE.mAdEngineUrlOverride = url;
		if (INSTANCE.mFactory != null) {
			INSTANCE.mFactory.setAdEngineUrlOverride(url);
		}
	}

	public static AdImpressionDetails getLastFullscreenImpressionDetails (Context context) {

		// This reads local storage directly and does not require start.
		return (DefaultAdLocalStorage.getLastFullscreenAdImpressionDetails(context));
	}

	/**
	 * Builds and wires the default services. Only start calls this, and start has already returned
	 * if mStarted is true, so the throw below guards against any other caller.
	 */
	private static AdFactory createDefaultAdFactory(String appId, int clientVersion, AnonymousAuthorizationProvider authProvider, boolean developmentMode) {
		if (INSTANCE.mStarted) {
			throw new IllegalStateException("MeldelixAdsManager has already been started - cannot created default factory");
		}
		DefaultAdFactory.DefaultAdFactoryParameters parameters = new DefaultAdFactory.DefaultAdFactoryParameters();

		// One HandlerThread is shared by the configuration, report service and user attributes
		// manager, and is also handed to the factory.
		HandlerThread handlerThread = new HandlerThread("AdsPeriodicTasks");
		DefaultAdLocalStorage localStorage = new DefaultAdLocalStorage();
		AdConfiguration configuration = new DefaultAdConfiguration(handlerThread);
		AdRemoteService remoteService = new DefaultAdRemoteService(authProvider, configuration, clientVersion, INSTANCE.mAdEngineUrlOverride);
		DefaultAdReportService reportService = new DefaultAdReportService(remoteService, localStorage, configuration, handlerThread);
		DefaultUserAttributesManager userAttributesManager = new DefaultUserAttributesManager(remoteService, handlerThread, configuration);
		DefaultIncentivizedCreditQueue creditQueue = new DefaultIncentivizedCreditQueue(reportService, configuration);
		// This stays null unless development mode is on, and is passed to the factory as null in
		// that case.
		DefaultAdDevelopmentModeService developmentModeService = null;

		if (developmentMode) {
			developmentModeService = new DefaultAdDevelopmentModeService(configuration);
		}

		// The remote service and configuration each need the report service, and the configuration
		// needs the remote service. These links are set after construction because the
		// constructors cannot take objects that do not exist yet.
		remoteService.setReportService(reportService);

		configuration.setRemoteService(remoteService);
		configuration.setReportService(reportService);

		// set up the incentivized ad cache once the services are wired together
		DefaultIncentivizedAdCache incentivizedAdCache = new DefaultIncentivizedAdCache(remoteService, creditQueue, configuration);

		parameters.mConfiguration = configuration;
		parameters.mLocalStorage = localStorage;
		parameters.mRemoteService = remoteService;
		parameters.mIncentivizedAdCache = incentivizedAdCache;
		parameters.mIncentivizedCreditQueue = creditQueue;
		parameters.mReportService = reportService;
		parameters.mAdServices = setupAdServices();
		parameters.mUserAttributesManager = userAttributesManager;
		parameters.mHandlerThread = handlerThread;
		parameters.mDevelopmentModeService = developmentModeService;

		return new DefaultAdFactory(parameters, appId);
	}

	/**
	 * Loads the Fuse service by class name through reflection. If instantiate returns null, the
	 * map is returned empty and no "fuse" entry exists.
	 */
	private static HashMap<String, AdService> setupAdServices() {
		HashMap<String, AdService> out = new HashMap<String, AdService>();

		// Loads the Fuse service through reflection
		ReflectionConstructor serviceFactoryConstructor;
		ReflectionMethod instantiateMethod;
		Object fuseServiceObject;


		Class serviceFactoryClass = ReflectionClass.load("com.meldelix.fuseintegration.FuseServiceFactory");

		serviceFactoryConstructor = new ReflectionConstructor(serviceFactoryClass);
		AdServiceFactory serviceFactory = (AdServiceFactory) serviceFactoryConstructor.invoke();

		instantiateMethod = new ReflectionMethod(serviceFactoryClass, "instantiate", Object.class);
		//Fuse service Instantiation:
		fuseServiceObject = instantiateMethod.invokeObject(serviceFactory, new Object());
		if (fuseServiceObject != null) {
			out.put("fuse", (AdService) fuseServiceObject);
		}

		return out;
	}

	/**
	 * Returns null before start and after stop.
	 */
	AdFactory getAdFactory() {
		return this.mFactory;
	}

	void start(Context context, AdFactory factory, AdsDelegate delegate, String fuseAppId, boolean developmentMode) {
		if (mStarted) {
			return;
		}

		mOptionalFuseAppId = fuseAppId;
		mFactory = factory;
		// mStarted is set only after the factory has started, so a throwing mFactory.start leaves
		// the manager unstarted and a later start call can try again.
		mFactory.start(context, delegate);
		mStarted = true;
		this.mDevelopmentMode = developmentMode;

		//biased to be able to reward from start
		setRewardEnabled(true);
		// Every start seeds the optional features parameter with the single entry "sendRequest". A
		// later setOptionalFeatures(null) removes the parameter.
		List<String> list = new ArrayList<String>();
		list.add("sendRequest");
		setOptionalFeatures(list);
	}

	/**
	 * This clears the started flag and drops the factory, so every method that asserts start
	 * throws until start is called again. The development mode flag and Fuse app id are left as
	 * they were.
	 */
	void stop(Context context) {
		mStarted = false;
		if (mFactory != null) {
			mFactory.destroy();
		}
		mFactory = null;
	}

	/**
	 * This reads INSTANCE rather than this. The two are the same object, because the constructor
	 * is private and only INSTANCE is created.
	 */
	private void assertStarted() {
		if (!INSTANCE.mStarted) {
			throw new IllegalStateException("MeldelixAdsManager has not been started");
		}
	}

	private void assertNotDevelopmentMode() {
		if (INSTANCE.mDevelopmentMode) {
			throw new IllegalStateException("MeldelixAdsManager can not create ads in development mode. Disable development mode to use this functionality.");
		}
	}

	/**
	 * These are the keys used for global targeting parameters in ad requests.
	 */
	interface TargetingParameters {
		String GwfId = "alternateUserId.gwfId";
		String FacebookId = "alternateUserId.facebookId";
		String PlayerId = "alternateUserId.playerId";
		String ZLiveId = "alternateUserId.zLiveId";
		String AppNetworkUserId = "alternateUserId.appNetworkUserId";
		String FacebookToken = "alternateUserToken.facebookToken";
		String ZLiveToken = "alternateUserToken.zliveToken";
		String GwfToken = "alternateUserToken.gwfToken";

		String UserAuthInfo = "user.authInfo";

		String Serialized = "serialized";

		String TargetingRewardEnabled = "appClient.rewardEnabled";
		String TargetingOptionalFeatures = "appClient.optionalFeatures";
	}

	/**
	 * This is a three-state setting: opted in, opted out, or never set, which carries a null
	 * Boolean.
	 */
	public enum IncentivizedOptInValue {
		IncentivizedOptIn(Boolean.TRUE),
		IncentivizedOptOut(Boolean.FALSE),
		IncentivizedOptInUnset(null);

		private Boolean mBoolValue;

		private IncentivizedOptInValue(Boolean value) {
			mBoolValue = value;
		}

		/**
		 * Maps null to IncentivizedOptInUnset, true to IncentivizedOptIn and false to
		 * IncentivizedOptOut. This is the inverse of getBoolValue.
		 */
		static IncentivizedOptInValue getByBoolValue(Boolean value) {
			if (value == null) {
				return IncentivizedOptInUnset;
			} else if (value.equals(true)) {
				return IncentivizedOptIn;
			} else {
				return IncentivizedOptOut;
			}
		}

		/**
		 * Gets the boolean value associated with the enum
		 *
		 * @return the boolean value, or {@code null} when unset
		 */
		public Boolean getBoolValue() {
			return mBoolValue;
		}
	}
}
