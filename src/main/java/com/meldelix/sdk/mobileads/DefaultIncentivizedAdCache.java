package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Our default incentivized ad cache implementation.
 */
class DefaultIncentivizedAdCache implements IncentivizedAdCache,SelectAdsListener {

	/**
	 * log tag name used on Android logging framework.
	 */
	private static final String LOG_TAG = DefaultIncentivizedAdCache.class.getSimpleName();

	/**
	 * Whether the ad slots are refreshed automatically on the polling interval.
	 *
	 * If the ad is showing then the AdCache will not accept any requests.
	 * Once the ad is dismissed then the AdCache will trigger a request immediately.
	 */
	private boolean mAutoRefresh;

	/**
	 * Permit only register once
	 *
	 */
	private boolean mAdSlotsRegistered;


	/**
	 * AdCache stores its ads in a map of slot name to current AdSlotResult, the latter of which could
	 * be the SENTINEL_VALUE
	 */
	private ConcurrentHashMap<String, AdSlotResult> mIncentivizedAdResults;
	/**
	 * Marks a registered slot with no usable ad. It is compared by identity, so only this instance
	 * counts. It also keeps the slot in the map, so pollAdSlots still visits it.
	 */
	private static final AdSlotResult SENTINEL_VALUE = new AdSlotResult();

	/**
	 * Store listeners in map for easier add/remove and slot-specific notifications of listeners
	 */
	private Map<String, Set<IncentivizedAdCacheListener>> mIncentivizedCacheListeners;

	private AdRemoteService mRemoteService;

	private final AdConfiguration mAdConfiguration;

	private HandlerThread mCacheHandlerThread;
	private CacheHandler mCacheHandler;

	/**
	 * List for tracking all slots where an ad is displayed and has not yet been dismissed.
	 */
	private List<String> mDisplayedSlots;

	/**
	 * Map of ad slot name to request ID for any pending ad requests.
	 */
	private final Map<String,String> mRequestIds;

	/**
	 * Constructs our DefaultIncentivizedAdCache object.
	 *
	 * @param zadeService Remote service to use for AdCache calls to ZADE
	 * @param credits     Credits queue (not used)
	 * @param adConfiguration Ads configuration providing the polling interval
	 */
	DefaultIncentivizedAdCache(AdRemoteService zadeService, IncentivizedCreditQueue credits, AdConfiguration adConfiguration) {
		this.mRemoteService = zadeService;
		this.mAdConfiguration = adConfiguration;
		mAdSlotsRegistered = false;
		// Both are touched by the public methods and by pollAdSlots on the handler thread.
		mDisplayedSlots = Collections.synchronizedList(new ArrayList<String>());
		mRequestIds = Collections.synchronizedMap(new HashMap<String,String>());
	}


	public void setAdsDelegate(AdsDelegate delegate) {
		// incentivized cache does not use the delegate
	}

	/**
	 * Start our listeners list, AdCache maps and handler thread.
	 *
	 * @param context
	 * @param delegate
	 */
	public void start(Context context, AdsDelegate delegate) {
		// The maps are created here, so registerAdSlots and registerListener must come after
		// start().
		mIncentivizedAdResults = new ConcurrentHashMap<String, AdSlotResult>();
		mIncentivizedCacheListeners = new HashMap<String, Set<IncentivizedAdCacheListener>>();

		// instantiate a new handler thread
		mCacheHandlerThread = new HandlerThread("AdsIncentivizedCacheHandlerThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		mCacheHandlerThread.start();

		// instantiate a new handler with the given polling interval
		mCacheHandler = new CacheHandler(mCacheHandlerThread.getLooper(), this, mAdConfiguration.getDefaultIncentivizedPollingInterval());
	}

	/**
	 * Get rid of references and destroy handler thread
	 */
	public void destroy() {
		mRemoteService = null;
		mIncentivizedAdResults.clear();
		mIncentivizedAdResults = null;
		mIncentivizedCacheListeners.clear();
		mIncentivizedCacheListeners = null;

		// Quitting the looper and removing messages means no queued poll runs after destroy.
		mCacheHandlerThread.quit();
		mCacheHandlerThread = null;
		mCacheHandler.removeCallbacksAndMessages(null);
		mCacheHandler = null;

		mDisplayedSlots.clear();
		mDisplayedSlots = null;
	}

	/**
	 * Allow users to register a bunch of ad slots
	 *
	 * @param incentivizedAdSlots incentivized ad slots to register with ad cache
     *
	 */
	public void registerAdSlots(List<String> incentivizedAdSlots, boolean autoRefresh) {

        // Registration happens once per instance. Later calls, including ones with a different
        // autoRefresh, are only logged.
        if(mAdSlotsRegistered == true) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, String.format(
                        "Skipping subsequent call to registerAdSlots, autoRefresh parameter is %s",
                        String.valueOf(autoRefresh))
                );
            }

            return;
        }
		mAdSlotsRegistered = true;
		// seed cache with ad slots as a sentinel value
		for(String adSlotName : incentivizedAdSlots) {
			if(!mIncentivizedAdResults.containsKey(adSlotName)) {
				// An existing entry is kept. Duplicate names in the list collapse to one slot.
				mIncentivizedAdResults.put(adSlotName, SENTINEL_VALUE);
			}
		}

		mAutoRefresh = autoRefresh;

		// send the handler messages to start polling for ads
		if(mAutoRefresh) {
			// POLL_ALL reschedules itself every interval, while POLL_ALL_MANUAL polls once and
			// afterwards only on refreshIncentivizedAdSlots.
			mCacheHandler.sendEmptyMessage(CacheHandler.MessageType.POLL_ALL);
		} else {
			mCacheHandler.sendEmptyMessage(CacheHandler.MessageType.POLL_ALL_MANUAL);
		}
	}

	/**
	 * Register a new incentivized cache listener, saving it off in various lists and notifying as appropriate.
	 *
	 * @param adSlotName
	 * @param listener
	 */
	public void registerListener(String adSlotName, IncentivizedAdCacheListener listener) {
		// bookkeeping for future cache updates, a Set prevents any duplicates
		Set<IncentivizedAdCacheListener> listeners = mIncentivizedCacheListeners.get(adSlotName);
		if(listeners == null) {
			listeners = new HashSet<IncentivizedAdCacheListener>();
			mIncentivizedCacheListeners.put(adSlotName, listeners);
		}
		listeners.add(listener);

		// if we have an incentivized impression ready to go, fire a notification for it
		if(hasIncentivizedAdResult(adSlotName)) {
			// A listener registered after an ad arrived gets it at once, on the caller's thread.
			listener.onAdChanged(mIncentivizedAdResults.get(adSlotName));
		}
	}

	/**
	 * Remove the listener from all ad slots.
	 */
	public void removeListener(IncentivizedAdCacheListener listener) {
		for(Set<IncentivizedAdCacheListener> listeners : mIncentivizedCacheListeners.values()) {
			listeners.remove(listener);
		}
	}

	/**
	 * Notify all registered listers in the incentivized map for ad changes
	 */
	private void notifyListenersOfAdChange(String adSlotName, AdSlotResult adSlotResult) {
		Set<IncentivizedAdCacheListener> listeners = mIncentivizedCacheListeners.get(adSlotName);
		if(listeners == null) {
			// no listeners for this ad slot
			return;
		}

		for(IncentivizedAdCacheListener listener : listeners) {
			listener.onAdChanged(adSlotResult);
		}
	}

	/**
	 * False for unknown slots and for slots holding the sentinel.
	 */
	private boolean hasIncentivizedAdResult(String adSlotName) {
		return mIncentivizedAdResults.get(adSlotName) != null
				   && mIncentivizedAdResults.get(adSlotName) != SENTINEL_VALUE;
	}

	public void onDisplayedIncentivizedAd(String adSlotName) {
		// The shown ad is replaced by the sentinel so it is never offered twice. Marking the slot
		// displayed blocks polling, and dropping the request ID discards any response still in
		// flight for it.
		mIncentivizedAdResults.put(adSlotName, SENTINEL_VALUE);
		mDisplayedSlots.add(adSlotName);
		mRequestIds.remove(adSlotName);
	}

	public void onDismissedIncentivizedAd(String adSlotName) {
		// The slot is refetched at once. SELECT_ONE ignores both the polling interval and pause.
		mDisplayedSlots.remove(adSlotName);
		// trigger an immediate refresh of this ad slot
		Message msg = mCacheHandler.obtainMessage(CacheHandler.MessageType.SELECT_ONE, adSlotName);
		msg.sendToTarget();
	}

	/**
	 * Save off incentivized ads that answer the pending request of their slot, then notify their listeners.
	 */
	public void onSelectAdsComplete(String requestId, List<AdSlotResult> incentivizedImpressions) {
		for(AdSlotResult incentivizedImpression : incentivizedImpressions) {
			String adSlotName = incentivizedImpression.adSlotName;
			// A result is stored only if its request ID matches the slot's current pending ID.
			// Responses for a slot that was displayed or re-requested since are dropped, as are
			// results with no slot name or request ID.
			if(adSlotName == null || incentivizedImpression.requestId == null || !incentivizedImpression.requestId.equals(mRequestIds.get(adSlotName))) {
				continue;
			}

			// Clearing the ID lets the slot be polled again.
			mRequestIds.remove(adSlotName);
			mIncentivizedAdResults.put(incentivizedImpression.adSlotName, incentivizedImpression);
		}

		// Runs after all results are stored, so listeners see the cache already updated for this
		// response. Only the results that were stored are offered.
		for(AdSlotResult incentivizedImpression : incentivizedImpressions) {
			if(incentivizedImpression.adSlotName != null && mIncentivizedAdResults.get(incentivizedImpression.adSlotName) == incentivizedImpression) {
				notifyListenersOfAdChange(incentivizedImpression.adSlotName, incentivizedImpression);
			}
		}
	}
	/**
	 * Refresh all the available ads with the configured refresh interval.
     *
     * Refresh should only be triggered if auto refresh is disabled
     * by the application.
	 *
     * This method is only required for applications that want to
     * manually trigger the ad refresh
	 */
	public void refreshIncentivizedAdSlots() {
        // With auto refresh on, manual requests are ignored.
        if(!mAutoRefresh) {
            mCacheHandler.sendEmptyMessage(CacheHandler.MessageType.POLL_ALL_MANUAL);
        }
	}

	/**
	 * pause auto refresh ad service.
	 */
    @Override
	public void pause() {
		mCacheHandler.pause();
	}

	/**
	 * resume auto refresh ad service.
	 */
    @Override
	public void resume() {
		mCacheHandler.resume();
	}

	/**
	 * Helper method to generate an incentivized impression ID for a SelectAds request.
	 * Incentivized impression IDs are a UUID with an index appended to the end.  In this case,
	 * the index is always going to be 1 (since only one ad is requested for incentivized slots).
	 * The ID is kept per slot in mRequestIds so that responses to older requests don't replace
	 * the ad of a request that is still in flight.
	 *
	 * @return An incentivized impression ID, in the format {UUID}-1
	 */
	private static String createIncentivizedImpressionId() {
		return UUID.randomUUID().toString() + "-1";
	}


	/**
	 * Handler to asynchronously handle periodically loading incentivized ads from remote ad service.
	 */
	private static class CacheHandler extends Handler {

		/**
		 * Cache handler message types.
		 */
		interface MessageType {
            /** message type to fetch impressions for all slots available on automatic basis */
			int POLL_ALL = 1;
			int SELECT_ONE = 2;
            /** message type to fetch impressions for all slots available on manual basis */
            int POLL_ALL_MANUAL = 3;
			int PAUSE = 4;
			int RESUME = 5;
		}

		/**
		 * Read and written only on the handler thread. pause() and resume() go through messages,
		 * so the flag changes in order with queued polls.
		 */
		private boolean mPaused;

		/**
		 * Set when an automatic refresh was skipped while paused
		 */
		private boolean mPendingPollAll;

		private final WeakReference<DefaultIncentivizedAdCache> mCache;

		/**
		 * Interval, in milliseconds, between loads for ads within a slot
		 */
		private final long mRefreshInterval;

		/**
		 * next refresh available time value in milliseconds
		 */
		private long mNextRefreshAvailable;

		/**
		 * Creates the handler on the given looper.
		 *
		 * @param looper
		 */
		private CacheHandler(Looper looper, DefaultIncentivizedAdCache cache, int refreshIntervalSec) {
			super(looper);

			// The reference is weak so a queued delayed message does not keep the cache alive.
			// Once the cache is collected, handleMessage returns and the polling chain ends.
			this.mCache = new WeakReference<DefaultIncentivizedAdCache>(cache);
			// Seconds are converted to milliseconds in long arithmetic, e.g. 300 becomes 300000. A
			// value of 0 or less stops automatic rescheduling and lets every manual refresh
			// through.
			this.mRefreshInterval = refreshIntervalSec * 1000L;
			this.mNextRefreshAvailable = 0;  // its 0 at start
		}

		/**
		 * Pause the ad refresh.
		 */
		public void pause() {
			sendEmptyMessage(MessageType.PAUSE);
		}

		/**
		 * Resume the refresh once the service is back online.
		 */
		public void resume() {
			sendEmptyMessage(MessageType.RESUME);
		}

		/**
		 * Here to make sure any affected message types get handled appropriately.
		 */
		@Override
		public void handleMessage(Message msg) {
			String adSlotName;
			DefaultIncentivizedAdCache cache = mCache.get();
			long currentTime = System.currentTimeMillis();

			if(cache == null) {
				if(AdLog.isEnabled()) {
					AdLog.e(LOG_TAG, "CacheHandler's weak reference to DefaultIncentivizedAdCache was nulled out. Ceasing to " +
										 "call selectAds for incentivized ads on interval.");
				}
				return;
			}

			switch(msg.what) {
			case MessageType.POLL_ALL:

				if(mPaused) {
					if(AdLog.isEnabled()) {
						AdLog.i(LOG_TAG, "Not handling automatic refresh of incentivized ad slots, service is paused");
					}
					// The POLL_ALL chain stops here without rescheduling. The flag lets RESUME
					// restart it with one immediate poll.
					mPendingPollAll = true;
					break;
				} else if(AdLog.isEnabled()) {
					AdLog.i(LOG_TAG, "Automatically starting refresh of incentivized ad slots.");
				}

				// load all incentivized ads
				pollAdSlots(cache, currentTime);


				// check if we auto refresh configured, if yes then trigger refresh
				if(mRefreshInterval > 0) {
					sendEmptyMessageDelayed(MessageType.POLL_ALL, mRefreshInterval);
				}
				break;
			case MessageType.SELECT_ONE:
				adSlotName = (String) msg.obj;
				if(TextUtils.isEmpty(adSlotName)) {
					// ensure we can't select ad if adSlot is not set in the msg
					break;
				}

				// Create a new request Id for this ad slot and kick off the select ads
				final String incentivizedRequestId = createIncentivizedImpressionId();
				// This replaces any pending ID for the slot, so a reply to an earlier request for
				// it is dropped.
				cache.mRequestIds.put(adSlotName, incentivizedRequestId);
				cache.mRemoteService.selectAds(
					Arrays.asList(adSlotName),
					incentivizedRequestId,
					null,
					1,
					cache
				);
				break;

			case MessageType.POLL_ALL_MANUAL:
				if(AdLog.isEnabled()) {
					AdLog.i(LOG_TAG, "Manually starting refresh of incentivized ad slots.");
				}

				// skip if the refresh interval since the last manual refresh hasn't passed yet
				if(currentTime < mNextRefreshAvailable) {
					if(AdLog.isEnabled()) {
						AdLog.d(LOG_TAG, "Skipping Manual refresh, next refresh is not available yet");
					}
					return;
				}
				// The window starts at the accepted call. With a 60 s interval, a call at 1000 ms
				// opens the next one at 61000 ms. Calls before that are dropped, not deferred, and
				// pause does not affect manual polls.
				mNextRefreshAvailable = mRefreshInterval + currentTime;

				// load all incentivized ads
				pollAdSlots(cache, currentTime);
				break;
			case MessageType.PAUSE:
				mPaused = true;
				break;
			case MessageType.RESUME:
				mPaused = false;

				// need to invoke pending handler
				if(mPendingPollAll) {
					mPendingPollAll = false;
					// resume polling immediately
					sendEmptyMessage(MessageType.POLL_ALL);

					if(AdLog.isEnabled()) {
						AdLog.i(LOG_TAG, "Resuming automatic refresh of incentivized ad slots, service is resumed");
					}
				}

				break;
			default:
				if(AdLog.isEnabled()) {
					AdLog.w(LOG_TAG, "CacheHandler does not know how to handle message "
										 + msg.what);
				}
				break;
			}
		}


		private void pollAdSlots(DefaultIncentivizedAdCache cache, long currentTime) {


			List<String> adSlotsToPoll = new ArrayList<String>();
			// One request ID is shared by every slot in the batch. Each slot maps to it, so each
			// result in the single response matches its own slot.
			final String incentivizedRequestId = createIncentivizedImpressionId();

			for(Map.Entry<String, AdSlotResult> adSlotResultEntry : cache.mIncentivizedAdResults.entrySet()) {
				String adSlotName = adSlotResultEntry.getKey();
				// Slots being shown or awaiting a response are skipped, so a showing ad is not
				// replaced and requests do not pile up. A result with no ad is also skipped until
				// its nextAvailabilityCheckTs.
				if(cache.mDisplayedSlots.contains(adSlotName) || cache.mRequestIds.containsKey(adSlotName)) {
					if (AdLog.isEnabled()) {
						AdLog.w(LOG_TAG, "Already displaying or loading incentivized ad; blocking attempt to select a new one for slot " + adSlotName);
					}
					continue;
				} else if(adSlotResultEntry.getValue() != SENTINEL_VALUE && adSlotResultEntry.getValue().ad == null &&
							  currentTime < adSlotResultEntry.getValue().nextAvailabilityCheckTs) {
					// skip if no ad is found and nextAvailabilityCheckTs hasn't been reached yet
					continue;
				}

				// The ID is recorded before selectAds is called, so the response is matched
				// whenever it arrives.
				cache.mRequestIds.put(adSlotName, incentivizedRequestId);
				adSlotsToPoll.add(adSlotName);
			}

			if (adSlotsToPoll.size() > 0) {
				// no remote call when there are no slots to fetch
				cache.mRemoteService.selectAds(
					adSlotsToPoll,
					incentivizedRequestId,
					null,
					1,
					cache
				);
			}
		}
	}

}
