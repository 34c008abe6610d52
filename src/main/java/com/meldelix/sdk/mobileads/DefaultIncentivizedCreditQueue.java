/*
 * Keeps incentivized credits in shared pending storage and offers them again and again to the
 * AdsDelegate on the main thread, reporting each attempt. start() creates a background
 * CreditHandler whose QUEUE message resends every stored credit and then reschedules itself on the
 * configured retry interval. addCredit and onCreditProcessed post IMMEDIATE and PROCESSED
 * messages, so every storage change and delegate dispatch happens on that one thread, in arrival
 * order. Pause and resume are messages too, so they take effect in order with queued work. start
 * must run before the methods that use mCreditHandler.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the Ads {@link com.meldelix.sdk.mobileads.IncentivizedCreditQueue}.  Keeps pending credits
 * in storage and periodically calls the sdk partner callbacks.
 */
class DefaultIncentivizedCreditQueue implements IncentivizedCreditQueue {
	private static final String LOG_TAG = DefaultIncentivizedCreditQueue.class.getSimpleName();

	private final AdReportService mReportService;
	private final AdConfiguration mConfiguration;
	private HandlerThread mCreditThread;
	private CreditHandler mCreditHandler;
	private Handler mMainHandler;
	private PendingCreditStorage mCreditStorage;
	
	DefaultIncentivizedCreditQueue(AdReportService reportService, AdConfiguration configuration) {
		super();
		mReportService = reportService;
		mConfiguration = configuration;
	}

	public void start(Context context, AdsDelegate delegate) {
		// Delegate callbacks are posted through this main-looper handler; destroy clears its
		// queue, so callbacks posted but not yet run are dropped.
		mMainHandler = new Handler(context.getMainLooper());
		mCreditStorage = PendingCreditStorage.getSharedStorage(context);
		mCreditThread = new HandlerThread("AdsIncentivizedCreditThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		mCreditThread.start();
		mCreditHandler = new CreditHandler(mCreditStorage, mReportService, mConfiguration, mCreditThread.getLooper(), mMainHandler);
        mCreditHandler.setAdsDelegate(delegate);
        // This first QUEUE pass resends whatever credits storage already holds, then keeps the
        // periodic loop going.
        mCreditHandler.sendEmptyMessage(CreditHandler.MESSAGE_TYPE_QUEUE);
	}

	/**
	 * The null checks let destroy run before start or more than once; queued messages are removed
	 * before the looper quits.
	 */
	public void destroy() {
        if (mCreditHandler != null) {
            mCreditHandler.removeCallbacksAndMessages(null);
            mCreditHandler = null;
        }
        if (mCreditThread != null) {
            mCreditThread.quit();
            mCreditThread = null;
        }
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
	}


	public void setAdsDelegate(AdsDelegate delegate) {
        // Needs start() to have run, because the handler is created there.
        mCreditHandler.setAdsDelegate(delegate);
	}

	/**
	 * Queue a credit for immediate delegate notification. Credits missing required fields are ignored.
	 *
	 * @param credit credit to add
	 */
	public void addCredit(IncentivizedCredit credit) {
		if(credit == null || !credit.hasRequiredFields()) {
			return;
		}
        // The credit is saved and notified later on the handler thread, not on the caller's
        // thread.
        mCreditHandler.sendMessage(mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_IMMEDIATE, credit));
	}

    public void onCreditProcessed(IncentivizedCredit credit) {
        if (AdLog.isEnabled()) {
            AdLog.d(LOG_TAG, "Removing credit for rewardClaim: " + credit.getRewardClaim());
        }
        // Goes through the same message queue, so it is handled after any notification of this
        // credit already queued.
        mCreditHandler.sendMessage(mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_PROCESSED, credit));
    }

    public List<IncentivizedCredit> getCredits() {
		// Before start there is no storage, so an empty list is returned.
		return mCreditStorage == null ? new ArrayList<IncentivizedCredit>() : mCreditStorage.getPendingCredits();
	}

	/**
	 * pause delegate notification
	 */
    @Override
	public void pause() {
		mCreditHandler.pause();
	}

	/**
	 * resume delegate notification
	 */
    @Override
	public void resume() {
		mCreditHandler.resume();
	}

    /**
     * All reads and writes of storage, the delegate reference used for dispatch, and the pause
     * flags happen on this handler's looper thread.
     */
    private static class CreditHandler extends Handler {
        private final PendingCreditStorage mCreditStorage;
        private final AdReportService mReportService;
        private final AdConfiguration mConfiguration;
        private final Handler mMainHandler;

        public static final int MESSAGE_TYPE_QUEUE = 1;
        public static final int MESSAGE_TYPE_IMMEDIATE = 2;
        public static final int MESSAGE_TYPE_PAUSE = 3;
        public static final int MESSAGE_TYPE_RESUME = 4;
        public static final int MESSAGE_TYPE_PROCESSED = 5;

        private AdsDelegate mDelegate;
        private boolean mPaused;
        /**
         * Set when a QUEUE pass was skipped while paused, so RESUME knows the loop must be
         * restarted.
         */
        private boolean mPendingSend;

        public CreditHandler(PendingCreditStorage creditStorage, AdReportService reportService, AdConfiguration configuration, Looper threadLooper, Handler mainHandler) {
            super(threadLooper);
            mCreditStorage = creditStorage;
            mReportService = reportService;
            mConfiguration = configuration;
            mMainHandler = mainHandler;
        }

        public void setAdsDelegate(AdsDelegate delegate) {
            mDelegate = delegate;
        }

        public void pause() {
            sendEmptyMessage(MESSAGE_TYPE_PAUSE);
        }

        public void resume() {
            sendEmptyMessage(MESSAGE_TYPE_RESUME);
        }

        private void runOnMainThread(Runnable runnable) {
            mMainHandler.post(runnable);
        }

        /**
         * Each pass makes one notification attempt per pending credit; a null list from storage
         * means nothing to send.
         */
        private void handleQueuedCredits() {
            List<IncentivizedCredit> credits = mCreditStorage.getPendingCredits();
            if (credits != null) {
                for (IncentivizedCredit credit : credits) {
                    sendNotification(credit);
                    if (AdLog.isEnabled()) {
                        AdLog.d(LOG_TAG, "Notification sent for rewardClaim: " + credit.getRewardClaim());
                    }
                }
            }
        }

        /**
         * The finally block runs even if reporting throws, so every attempt counts toward the
         * retry limit. Example: with a limit of 3, the attempt that raises the count from 2 to 3
         * removes the credit and sends the report with third argument true; with a lower count the
         * credit is saved again with its new count.
         */
        private void sendNotification(final IncentivizedCredit credit) {
            try {
                if (mDelegate != null) {
                    runOnMainThread(new Runnable() {
                        public void run() {
                            mDelegate.processCredit(credit);
                        }
                    });
                    // The report goes out when the callback is posted, before the delegate has
                    // actually run on the main thread.
                    mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), credit.getNotificationCount(), false, true);
                } else {
                    mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), credit.getNotificationCount(), false, false);
                    if(AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "No delegate configured to receive Incentivized Credit notifications");
                    }
                }
            } finally {
                credit.incrementNotificationCount();
                // clean up any credits over the retry limit so they don't clog up the queue
                if(credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
                    mCreditStorage.removeCredit(credit);
                    mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), credit.getNotificationCount(), true, mDelegate != null);
                } else {
                    mCreditStorage.saveCredit(credit);
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_TYPE_PAUSE:
                    mPaused = true;
                    break;
                case MESSAGE_TYPE_RESUME:
                    mPaused = false;
                    // send pending message
                    if(mPendingSend) {
                        mPendingSend = false;
                        // Removing any queued QUEUE message before sending a new one keeps a
                        // single polling loop instead of two.
                        removeMessages(MESSAGE_TYPE_QUEUE);
                        sendEmptyMessage(MESSAGE_TYPE_QUEUE);
                    }
                    break;
                case MESSAGE_TYPE_QUEUE:
                    if(mPaused) {
                        mPendingSend = true;
                        if(AdLog.isEnabled()) {
                            AdLog.i(LOG_TAG, "Deferred sending of credits, service is paused");
                        }
                        // A paused pass does not reschedule itself, so the loop stops until RESUME
                        // sends a new QUEUE message.
                        break;
                    }
                    handleQueuedCredits();
                    // The interval is in seconds and is multiplied by 1000L in long arithmetic.
                    // For example, 30 gives 30000 ms.
                    sendEmptyMessageDelayed(MESSAGE_TYPE_QUEUE, mConfiguration.getIncentivizedCreditRetryInterval() * 1000L);
                    break;
                case MESSAGE_TYPE_IMMEDIATE:
                    if (msg.obj instanceof IncentivizedCredit) {
                        IncentivizedCredit credit = (IncentivizedCredit)msg.obj;
                        // Saving before notifying keeps the credit in storage for later QUEUE
                        // passes; sendNotification then saves it again with the higher count or
                        // removes it.
                        mCreditStorage.saveCredit(credit);
                        sendNotification(credit);
                    } else {
                        if (AdLog.isEnabled()) {
                            AdLog.e(LOG_TAG, "Unexpected object type passed to credit handler: " + msg.obj);
                        }
                    }
                    break;
                case MESSAGE_TYPE_PROCESSED:
                    if (msg.obj instanceof IncentivizedCredit) {
                        IncentivizedCredit credit = (IncentivizedCredit)msg.obj;
                        mReportService.reportIncentivizedCreditProcessed(credit.getAdSlotName());
                        // Removing the credit stops later QUEUE passes from offering it to the
                        // delegate again.
                        mCreditStorage.removeCredit(credit);
                    } else {
                        if (AdLog.isEnabled()) {
                            AdLog.e(LOG_TAG, "Unexpected object type passed to credit handler: " + msg.obj);
                        }
                    }
                    break;
                default:
                    // Unknown message types fall through to the default Handler behaviour.
                    super.handleMessage(msg);
            }
        }
    }
}
