/*
 * Keeps ad events in a database wrapper and the last fullscreen impression details in shared
 * preferences. Each event method holds the instance lock for the whole open, work and close
 * sequence, so two of them never use the database at once. Each marks the transaction successful
 * only when its result checks out. start must run before any event method, since it creates the
 * wrapper. The impression-details methods are static, take their own lock and cache the stored
 * details in memory across instances.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Persists ad events and the last fullscreen impression details on the device.
 */
class DefaultAdLocalStorage implements AdLocalStorage {

    //
    // state
    //
    private final Object mSynchLock = new Object();
    /**
     * Created by start and cleared by destroy; the event methods use it without a null check.
     */
    private ZMobileAdsDatabase mDb;

    private static final String IMPRESSION_DETAILS_SHARED_PREFERENCES = "com.meldelix.sdk.mobileads.ImpressionDetails";
    private static final String IMPRESSION_DETAILS_KEY = "impressionDetails";
    /**
     * Static, so all instances share one lock, one preferences handle and one cached details
     * object.
     */
    private static Object sImpressionDetailsLock = new Object();
    private static SharedPreferences sSharedPreferences;
    private static AdImpressionDetails sLastFullscreenImpressionDetails;

    @Override
    public void pause() {
        // no op
    }

    @Override
    public void resume() {
        // no op
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        // no op
    }

    @Override
    public void start(Context context, AdsDelegate adsDelegate) {
        // A second start keeps the existing wrapper; either way, start then calls resetAllEvents.
        if(mDb == null) {
            mDb = new ZMobileAdsDatabase(context);
        }
        resetAllEvents();
    }

    @Override
    public void destroy() {
        // Taken under the lock so an event method that is using the database finishes first.
        synchronized(mSynchLock) {
            mDb = null;
        }
    }

    @Override
    public void addEvent(AdEvent event) {
        // Null events are skipped. So are events that already carry an id, which this method
        // assigns after a successful insert, so each event is inserted once.
        if(event == null || event.getId() != null) {
            return;
        }
        synchronized(mSynchLock) {
            try {
                mDb.open();
                long result = mDb.insertEvent(event);
                // A result of -1 means the insert failed. The id then stays null, and the
                // transaction is closed without being marked successful.
                if(result  != -1) {
                    event.setId(result);
                    mDb.setTransactionSuccessful();
                }
            } finally {
                mDb.close();
            }
        }
    }

    @Override
    public void deleteEvents(List<AdEvent> events) {
        synchronized(mSynchLock) {
            try {
                mDb.open();
                int numRows = mDb.deletePendingEvents(events);
                // All or nothing: with three events but only two rows deleted, the transaction is
                // not marked successful.
                if(numRows == events.size()) {
                    mDb.setTransactionSuccessful();
                }
            } finally {
                mDb.close();
            }
        }
    }

    @Override
    public List<AdEvent> getNonPendingEvents() {
        synchronized(mSynchLock) {
            List<AdEvent> events = null;
            try {
                mDb.open();
                // If reading throws, the finally block still closes the database and the exception
                // propagates instead of a list being returned.
                events = mDb.getAllNonPendingEvents();
                mDb.setTransactionSuccessful();
            } finally {
                mDb.close();
            }
            return events;
        }
    }

    @Override
    public void setEventsPending(List<AdEvent> events) {
        if(events == null) {
            return;
        }
        synchronized(mSynchLock) {
            try {
                mDb.open();
                // Marks the given events pending; resetEvents makes the same call with false.
                mDb.updatePendingOnEvents(events, true);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.close();
            }
        }
    }

    @Override
    public void resetEvents(List<AdEvent> events) {
        if(events == null) {
            return;
        }
        synchronized(mSynchLock) {
            try {
                mDb.open();
                mDb.updatePendingOnEvents(events, false);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.close();
            }
        }
    }

    @Override
    public void resetAllEvents() {
        synchronized(mSynchLock) {
            try {
                mDb.open();
                // A null list is passed here, unlike resetEvents, which returns early on null.
                mDb.updatePendingOnEvents(null, false);
                mDb.setTransactionSuccessful();
            } finally {
                mDb.close();
            }
        }
    }

    @Override
    public void updateEventAttemptCount(List<AdEvent> events) {
        List<AdEvent> nonNullIDEvents = new ArrayList<AdEvent>(events.size());
        // add any null id's to db and attempt increment the rest
        Iterator<AdEvent> eventIterator = events.iterator();
        synchronized(mSynchLock) {
            while(eventIterator.hasNext()) {
                AdEvent event = eventIterator.next();
                // Events without an id are inserted through addEvent; its nested synchronized on
                // the same lock is allowed because Java monitors are reentrant. Those events get
                // an id but no attempt increment. For example, with three events of which one
                // lacks an id, one is inserted and two are updated.
                if(event.getId() == null) {
                    addEvent(event);
                } else {
                    nonNullIDEvents.add(event);
                }
            }
            // If every event lacked an id, nothing is left to update and the database is not
            // opened again.
            if(nonNullIDEvents.isEmpty()) {
                return;
            }
            try {
                mDb.open();
                int rowsUpdated = mDb.updateEventAttemptCount(nonNullIDEvents);
                // The transaction is marked successful only if at least one row changed.
                if(rowsUpdated != 0) {
                    mDb.setTransactionSuccessful();
                }
            } finally {
                mDb.close();
            }
        }
    }

    public static AdImpressionDetails getLastFullscreenAdImpressionDetails(final Context context) {
        synchronized(sImpressionDetailsLock) {
            // Preferences are read only while the cache is empty. A missing key returns null
            // without caching anything, so the next call reads the preferences again.
            if(sLastFullscreenImpressionDetails == null) {
                SharedPreferences preferences = getSharedPreferences(context);
                String details = preferences.getString(IMPRESSION_DETAILS_KEY, null);
                if(details == null) {
                    return null;
                }
                // The stored string is the details object's toString output, which this
                // constructor parses back.
                sLastFullscreenImpressionDetails = new AdImpressionDetails(details);
            }
            return sLastFullscreenImpressionDetails;
        }
    }

    public static void setLastFullscreenAdImpressionDetails(final Context context, final AdImpressionDetails impressionDetails) {
        synchronized(sImpressionDetailsLock) {
            // The cache is updated first, then the string is written with commit, which writes
            // synchronously.
            sLastFullscreenImpressionDetails = impressionDetails;
            SharedPreferences prefs = getSharedPreferences(context);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString(IMPRESSION_DETAILS_KEY, impressionDetails.toString());
            prefsEditor.commit();
        }
    }

    private static SharedPreferences getSharedPreferences(final Context context) {
        // The handle from the first context passed in is kept for every later call; both callers
        // hold the impression-details lock while calling this.
        if(sSharedPreferences == null) {
            sSharedPreferences = context.getSharedPreferences(IMPRESSION_DETAILS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        }
        return sSharedPreferences;
    }
}
