/*
 * Bridges calls from Unity scripts to the ad SDK on Android. Most public static methods wrap their
 * work in a Callable and hand it to waitForRunOnUiThread, which runs it on the UI thread and
 * blocks the caller until it finishes; a few simple getters instead read state directly on the
 * calling thread. start must run first, because it creates sSharedHelper, the Activity that later
 * UI-thread calls post through. Banners are wrapped in a RelativeLayout that is laid over the
 * activity content, positioned by margins and shown or hidden through that wrapper's visibility.
 * Ad objects get delegates that send their events to the Unity object named by
 * MeldelixMobileAdsObject, and validated rewards go into a static table keyed by hash code so
 * Unity can fetch them by the number it receives.
 */
package com.meldelix.sdk.mobileads.unity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class UnityHelper extends UnityPlayerNativeActivity
{
    private static final String TAG = "UnityHelper";

    /**
     * Name of the Unity GameObject that every delegate and the credit validation callback send
     * their messages to.
     */
    private static String MeldelixMobileAdsObject = "MeldelixMobileAdsObject";

    /**
     * Rewards from successful credit validation, keyed by the reward's hashCode; the table is
     * created on the first success, so it is null until then, and the lookup methods return null
     * in that case.
     */
    public static Hashtable<Integer, IncentivizedReward> sRewardMap;
    /**
     * Credits keyed by hashCode; getCreditFromMap and destroyCredit read and remove from it, and
     * both treat a null table as empty.
     */
    public static Hashtable<Integer, IncentivizedCredit> sCreditMap;

    // Save a shared instance of the UnityActivity
    private static UnityHelper sSharedHelper;

    /**
     * Runs the callable on the activity's UI thread and blocks until it completes, then returns
     * its result. If the caller is already on the UI thread, runOnUiThread runs the task at once,
     * so get returns without waiting. An exception thrown inside the callable, or an interruption
     * while waiting, is logged and becomes a null result, so a caller cannot tell a failure from a
     * legitimate null.
     */
    public static<T> T waitForRunOnUiThread(Activity activity, Callable<T> runnable)
    {
        FutureTask<T> future = new FutureTask<T>(runnable);

        // FutureTask is itself a Runnable, so it can be posted directly, and get on the following
        // lines yields the Callable's return value.
        activity.runOnUiThread(future);

        T result = null;
        try
        {
            result = future.get();
        }
        catch (Exception e)
        {
            Log.e(TAG, "There was an error waiting for future result.");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null until start has run with a non-null context, authProvider and zmaId.
     */
    public static Activity getSharedHelper()
    {
        return sSharedHelper;
    }

    /**
     * Must run before any method that posts through sSharedHelper. Nothing starts unless context,
     * authProvider and zmaId are all non-null, and targeting parameters are applied only after the
     * manager has started.
     */
    public static void start(final Activity context, final AnonymousAuthorizationProvider authProvider, final String zmaId, final int meldelixGameId,
                             final UnityTargetingContext targetingContext, final String platformAppId, final boolean inSandboxMode)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (context != null && authProvider != null && zmaId != null)
                {
                    sSharedHelper = new UnityHelper();

                    // The manager's own targeting argument is passed as null; targeting comes from
                    // targetingContext in the next step instead.
                    MeldelixAdsManager.start(context, authProvider, zmaId, meldelixGameId, null, platformAppId, inSandboxMode);

                    // An exception thrown here, a null targetingContext included, is caught by
                    // waitForRunOnUiThread and only logged.
                    targetingContext.addParametersToManager();
                } // end if()

                return null;
            }
        };

        // Uses the context passed in, because sSharedHelper may not exist yet; the caller blocks
        // until startup has run on the UI thread.
        waitForRunOnUiThread(context, runnable);
    }

    public static void pause()
    {
        MeldelixAdsManager.pause();
    }

    public static void resume()
    {
        MeldelixAdsManager.resume();
    }

    public static boolean isStarted()
    {
        return MeldelixAdsManager.wasStarted();
    }

    public static boolean isPaused()
    {
        return MeldelixAdsManager.isPaused();
    }

    public static void notifyCreditProcessed(IncentivizedCredit credit)
    {
        MeldelixAdsManager.onProcessedCredit(credit);
    }

    private static final String  PRODUCTION = "production";
    private static final String  STAGING = "staging";

    /**
     * Only "staging" selects the staging plugin; "production" and any other string fall through to
     * the production plugin. A null argument throws NullPointerException, because switching on a
     * null String does.
     */
    public static void setEnvironment(String environment) {
        switch (environment) {
            case STAGING:
                AdEngineMethodCall.setPluginName("adEngine-staging");
                break;
            case PRODUCTION:
            default:
                AdEngineMethodCall.setPluginName("adEngine");
                break;
        }
    }

    /**
     * Creates the banner on the UI thread and routes its events to Unity. The view is not attached
     * to any layout yet, so setFrame must be called before showBannerAd can make it appear. If the
     * context is not an Activity, the cast fails and the result comes back null.
     */
    public static BannerView createBannerView(final Context context, final String slotName)
            throws Exception
    {
        Callable<BannerView> callable = new Callable<BannerView>()
        {
            @Override
            public BannerView call()
            {
                BannerView bannerView =
                        MeldelixAdsManager.createBannerView((Activity)context,
                                slotName);

                bannerView.setDelegate(new UnityBannerAdDelegate(bannerView,
                        MeldelixMobileAdsObject));

                // The banner starts invisible; setupView copies this to the wrapper, so nothing
                // appears until showBannerAd.
                bannerView.setVisibility(View.INVISIBLE);

                return bannerView;
            }
        };

        // Posts through sSharedHelper rather than through the context argument.
        return waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Returns the banner's parent only when it is a RelativeLayout, which is how the wrapper built
     * by setupView is recognised; a detached banner or a parent of any other type gives null.
     */
    private static RelativeLayout getBannerParent(BannerView bannerView)
    {
        RelativeLayout bannerParent = null;
        ViewParent viewParent = bannerView.getParent();
        if (viewParent != null && viewParent instanceof RelativeLayout)
        {
            bannerParent = (RelativeLayout) viewParent;
        }
        return bannerParent;
    }

    /**
     * Moves and resizes a banner that is already attached by replacing its wrapper's layout
     * params. The margins offset the wrapper from the top-left corner: x=0, y=100, width=320,
     * height=50 gives a 320 by 50 box 100 pixels below the top edge.
     */
    private static void setFrameInternal(BannerView bannerView, int x, int y, int width, int height)
    {
        RelativeLayout bannerParent = getBannerParent(bannerView);
        if (bannerParent != null)
        {

            // Uses the same params type that setupView uses when it first adds the wrapper.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                    height);
            params.setMargins(x, y, 0, 0);
            bannerParent.setLayoutParams(params);
        }
    }

    /**
     * Wraps the banner in a RelativeLayout and adds that wrapper on top of the activity's content
     * at the given position and size.
     */
    private static void setupView(final Context context, final BannerView bannerView, final int x,
                                  final int y, final int width, final int height)
    {
        // Reuse the banner's current parent layout, detached, or create a new one.
        RelativeLayout bannerParent = getBannerParent(bannerView);

        if (bannerParent == null)
        {
            bannerParent = new RelativeLayout(context);
        }
        else
        {
            // Emptying an existing wrapper also removes the banner, which is added back below. The
            // wrapper is detached from its old parent so that addContentView can attach it again,
            // since adding a view that still has a parent throws.
            bannerParent.removeAllViews();

            ViewParent viewParent = bannerParent.getParent();
            if (viewParent instanceof ViewGroup)
            {
                ((ViewGroup)viewParent).removeView(bannerParent);
            }
        }

        bannerParent.addView(bannerView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                height);
        params.setMargins(x, y, 0, 0);
        ((Activity) context).addContentView(bannerParent, params);
        // The wrapper takes the banner's visibility, so a banner still invisible from
        // createBannerView keeps its wrapper hidden as well.
        bannerParent.setVisibility(bannerView.getVisibility());
    }

    /**
     * The first call for a banner builds and attaches the wrapper; later calls only change its
     * layout params, so the banner is never added to the layout twice.
     */
    public static void setFrame(final Context context, final BannerView bannerView, final int x,
                                final int y, final int width, final int height)
    {

        Callable<?> callable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (getBannerParent(bannerView) != null)
                {
                    setFrameInternal(bannerView, x, y, width, height);
                }
                else
                {
                    setupView(context, bannerView, x, y, width, height);
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Acts only on a banner that setFrame has already placed; a banner with no wrapper is left as
     * it is. The wrapper and the banner are both made visible before the banner is told it is
     * shown.
     */
    public static void showBannerAd(final BannerView bannerView)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (bannerView != null)
                {
                    RelativeLayout layout = getBannerParent(bannerView);
                    if (layout != null)
                    {
                        layout.setVisibility(View.VISIBLE);
                        bannerView.setVisibility(BannerView.VISIBLE);
                        bannerView.onViewShown();
                    }
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    /**
     * The banner is notified before its wrapper is hidden. Only the wrapper's visibility changes,
     * so showBannerAd can bring the banner back by making the wrapper visible again.
     */
    public static void hide(final BannerView bannerView)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (bannerView != null)
                {
                    bannerView.onViewHidden();
                    RelativeLayout layout = getBannerParent(bannerView);
                    if (layout != null)
                    {
                        // GONE rather than INVISIBLE, so the hidden wrapper takes up no layout
                        // space.
                        layout.setVisibility(View.GONE);
                    }
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    /**
     * Destroys the banner, then empties its wrapper and removes the wrapper from its parent view.
     */
    public static void destroyBannerAd(final BannerView bannerView)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (bannerView != null)
                {
                    bannerView.destroy();

                    RelativeLayout layout = getBannerParent(bannerView);
                    if (layout != null)
                    {
                        layout.removeAllViews();
                        ViewParent layoutParent = layout.getParent();
                        if (layoutParent instanceof ViewGroup)
                        {
                            ((ViewGroup)layoutParent).removeView(layout);
                        }
                    }
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    /**
     * Returns null for a null slot name, or when creation throws inside the UI-thread task. The
     * delegate reports this ad's events to Unity and identifies the ad by its hash code.
     */
    public static InterstitialAd createInterstitialAd(final Context context, final String slotName)
    {

        Callable<InterstitialAd> runnable = new Callable<InterstitialAd>()
        {
            @Override
            public InterstitialAd call()
            {
                InterstitialAd interstitialAd = null;
                if (slotName != null)
                {
                    interstitialAd =
                            MeldelixAdsManager.createInterstitialAd((Activity)context,
                                    slotName);

                    interstitialAd.setDelegate(new UnityInterstitialAdDelegate(
                            interstitialAd, MeldelixMobileAdsObject));

                }

                return interstitialAd;
            }
        };

        return waitForRunOnUiThread(sSharedHelper, runnable);

    }

    public static void precacheInterstitialAd(final InterstitialAd interstitialAd)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (interstitialAd != null)
                {
                    interstitialAd.precache();
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    /**
     * Runs on the calling thread, not the UI thread; a null ad gives false.
     */
    public static boolean isInterstitialAdAvailable(final InterstitialAd interstitialAd)
    {
        boolean available = false;

        if (interstitialAd != null)
        {
            available = interstitialAd.isLoaded();
        }

        return available;
    }

    public static void showInterstitialAd(final InterstitialAd interstitialAd)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (interstitialAd != null)
                {
                    interstitialAd.show();
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    public static void destroyInterstitialAd(final InterstitialAd interstitialAd)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (interstitialAd != null)
                {
                    interstitialAd.destroy();
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    /**
     * Same pattern as createInterstitialAd: a null slot name gives a null ad, and any other name
     * gives an ad whose delegate sends its events to the Unity object.
     */
    public static PrestitialAd createPrestitialAd(final Context context, final String slotName)
    {
        Callable<PrestitialAd> runnable = new Callable<PrestitialAd>()
        {
            @Override
            public PrestitialAd call()
            {
                PrestitialAd prestitialAd;

                if (slotName == null)
                {
                    prestitialAd = null;
                }
                else
                {
                    prestitialAd =
                            MeldelixAdsManager.createPrestitialAd((Activity)context,
                                    slotName);

                    prestitialAd.setDelegate(new UnityPrestitialAdDelegate(
                            prestitialAd, MeldelixMobileAdsObject));
                }

                return prestitialAd;
            }
        };

        return waitForRunOnUiThread(sSharedHelper, runnable);
    }

    public static void precachePrestitialAd(final PrestitialAd prestitialAd)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (prestitialAd != null)
                {
                    prestitialAd.precache();
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    /**
     * Read directly on the calling thread; a null ad gives false.
     */
    public static boolean isPrestitialAdAvailable(final PrestitialAd prestitialAd)
    {
        boolean available = false;

        if (prestitialAd != null)
        {
            available = prestitialAd.isLoaded();
        }

        return available;
    }

    /**
     * The check for a loaded ad is left to the ad's own showIfAvailable, which runs on the UI
     * thread.
     */
    public static void showIfAvailable(final PrestitialAd prestitialAd)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (prestitialAd != null)
                {
                    prestitialAd.showIfAvailable();
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    public static void destroyPrestitialAd(final PrestitialAd prestitialAd)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (prestitialAd != null)
                {
                    prestitialAd.destroy();
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    /**
     * Besides the delegate for this ad, each call also installs a new manager-wide
     * UnityAdsDelegate, which replaces any delegate set earlier.
     */
    public static RewardedAd createRewardedAd(final Context context, final String slotName)
    {
        Callable<RewardedAd> runnable = new Callable<RewardedAd>()
        {
            @Override
            public RewardedAd call()
            {
                RewardedAd rewardedAd;

                if (slotName == null)
                {
                    rewardedAd = null;
                }
                else
                {
                    rewardedAd =
                            MeldelixAdsManager.createRewardedAd((Activity)context, slotName);

                    rewardedAd.setDelegate(new UnityRewardedAdDelegate(rewardedAd,
                            MeldelixMobileAdsObject));

                    MeldelixAdsManager.setAdsDelegate(new UnityAdsDelegate(
                            MeldelixMobileAdsObject));
                }

                return rewardedAd;
            }
        };

        return waitForRunOnUiThread(sSharedHelper, runnable);
    }

    public static void precacheRewardedAd(final RewardedAd rewardedAd)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (rewardedAd != null)
                {
                    rewardedAd.precache();
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    /**
     * Runs on the calling thread; it asks isAvailable, whereas the interstitial and prestitial
     * checks ask isLoaded. A null ad gives false.
     */
    public static boolean isAvailable(final RewardedAd rewardedAd)
    {
        boolean available = false;

        if (rewardedAd != null)
        {
            available = rewardedAd.isAvailable();
        }

        return available;
    }

    public static void showRewardedAd(final RewardedAd rewardedAd)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (rewardedAd != null)
                {
                    rewardedAd.show();
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    public static void destroyRewardedAd(final RewardedAd rewardedAd)
    {
        Callable<?> runnable = new Callable<Object>()
        {
            @Override
            public Object call()
            {
                if (rewardedAd != null)
                {
                    rewardedAd.destroy();
                }

                return null;
            }
        };

        waitForRunOnUiThread(sSharedHelper, runnable);
    }

    /**
     * The accessors from here to getRewardValue are null-safe: each returns null, or does nothing,
     * for a null argument, and otherwise reads or calls straight through on the calling thread.
     */
    public static String getOfferImageURL(RewardedAd rewardedAd)
    {
        String result = null;

        if (rewardedAd != null)
        {
            result = rewardedAd.offerImageUrl();
        }

        return result;
    }

    public static void didOfferAd(RewardedAd rewardedAd)
    {
        if (rewardedAd != null)
        {
            rewardedAd.didOfferAd();
        }
    }

    public static void didNotOfferAd(RewardedAd rewardedAd)
    {
        if (rewardedAd != null)
        {
            rewardedAd.didNotOfferAd();
        }
    }

    public static IncentivizedReward getReward(RewardedAd rewardedAd)
    {
        IncentivizedReward result = null;

        if (rewardedAd != null)
        {
            result = rewardedAd.reward();
        }

        return result;
    }

    public static String getRewardType(IncentivizedReward reward)
    {
        String result = null;

        if (reward != null)
        {
            result = reward.getType();
        }

        return result;
    }

    public static String getRewardValue(IncentivizedReward reward)
    {
        String result = null;

        if (reward != null)
        {
            result = reward.getValue();
        }

        return result;
    }

    /**
     * Asks the manager to complete the credit and reports the outcome through the listener. Unlike
     * most methods here, the call is not posted to the UI thread and does not wait for the result.
     * On success with a complete reward, Unity receives OnValidationComplete.
     */
    public static void validateCredit(final Context context, final IncentivizedCredit credit)
    {
        final CompleteActivityListener listener = new CompleteActivityListener()
        {
            /**
             *  listener callback for success
             */
            @Override
            public void onCompleteActivitySuccess(IncentivizedReward reward) {
                // A null credit or reward, or a reward with a missing type or value, is dropped
                // without any message to Unity.
                if (credit != null && reward != null &&
                        reward.getValue() != null && reward.getType() != null) {
                    int creditHashCode = credit.hashCode();
                    int rewardHashCode = reward.hashCode();
                    if (sRewardMap == null) {
                        sRewardMap = new Hashtable<Integer, IncentivizedReward>();
                    }

                    // Entries are keyed by hash code, so a later reward with the same hash code
                    // replaces the stored one.
                    sRewardMap.put(rewardHashCode, reward);
                    // The payload is "creditHash,rewardHash": a credit hashing to 101 and a reward
                    // hashing to 202 give "101,202", and Unity passes 202 back to getRewardFromMap
                    // to obtain the reward.
                    String idPackage = String.valueOf(creditHashCode) + "," + String.valueOf(rewardHashCode);
                    //Send Credit and Reward Hashcode up to Unity.
                    UnityPlayer.UnitySendMessage(MeldelixMobileAdsObject, "OnValidationComplete", idPackage);
                }
            }

            /**
             * listener callback for failure
             *
             * @param error error description
             */
            @Override
            public void onCompleteActivityFailure(String error) {
                // On failure Unity gets no message; only this log line records it.
                Log.e(TAG, "Complete Activity Failed! Error: " + error);
            }
        };

        MeldelixAdsManager.completeActivity((Activity)context, credit, listener);
    }

    /**
     * Looks up by the hash code Unity received; the result is null if the table was never created
     * or has no entry for that code.
     */
    public static IncentivizedCredit getCreditFromMap(final int creditHashCode)
    {
        IncentivizedCredit credit = null;

        if (sCreditMap != null)
        {
            credit = sCreditMap.get(creditHashCode);
        }

        return credit;
    }

    public static IncentivizedReward getRewardFromMap(final int rewardHashCode)
    {
        IncentivizedReward reward = null;

        if (sRewardMap != null)
        {
            reward = sRewardMap.get(rewardHashCode);
        }

        return reward;
    }

    /**
     * Removes an entry only if the credit is present as a value; the key is recomputed with
     * hashCode, the same way entries are keyed.
     */
    public static void destroyCredit(final IncentivizedCredit credit)
    {
        if (sCreditMap != null && sCreditMap.containsValue(credit))
        {
            int creditHashCode = credit.hashCode();
            sCreditMap.remove(creditHashCode);
        }
    }

    /**
     * Same rule for rewards; after removal, getRewardFromMap returns null for that hash code.
     */
    public static void destroyReward(final IncentivizedReward reward)
    {
        if (sRewardMap != null && sRewardMap.containsValue(reward))
        {
            int rewardHashCode = reward.hashCode();
            sRewardMap.remove(rewardHashCode);
        }
    }

    // Enables or disables SDK logging
    public static void enableLog(boolean enable)
    {
        AdLog.setEnabled(enable);
    }

    // Enables or disables the in-memory log
    public static void enableMemoryLog(boolean enable)
    {
        AdLog.setMemoryLogEnabled(enable);
    }
}
