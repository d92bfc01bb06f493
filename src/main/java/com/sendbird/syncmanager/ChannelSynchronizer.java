/*
 * Shares one background sync among every collection whose query gives the same key, and counts the
 * collections per key so that starts and stops reach the sync once per collection. startSync and
 * stopSync move the count and pass the call on to the sync unless sync is paused. pauseSync and
 * resumeSync replay those calls in bulk from the counts. Subscribers wait per key and are taken
 * out of the map when that key's sync reports, so each one is called at most once. All state sits
 * behind the instance monitor, and clear resets it after stopping every sync.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBirdException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one ChannelBackgroundSync per query key (custom types, include-empty flag and order) for
 * the open channel collections, and hands each sync's onSynced to the collections that wait on it.
 */
class ChannelSynchronizer {
    private static final String TAG = ChannelSynchronizer.class.getSimpleName();

    private static ChannelSynchronizer sInstance;

    /**
     * One sync per query key. Entries stay after the count drops, so a later startSync for the
     * same key reuses the same sync object until clear.
     */
    private final Map<String, ChannelBackgroundSync> mSyncMap = new HashMap<>();
    /**
     * Open collections per query key. Pause and resume stop and start each sync once per
     * collection, so its own reference count stays in step.
     */
    private final Map<String, Integer> mCollectionCountMap = new HashMap<>();
    /**
     * Listeners waiting for the next onSynced of a key's sync. The whole list is removed when that
     * sync reports.
     */
    private final Map<String, List<ChannelSynchronizerEventListener>> mSubscriberMap = new HashMap<>();
    /**
     * While true, startSync and stopSync only move the counts, and resumeSync later starts each
     * sync once per counted collection.
     */
    private boolean mIsPaused = false;

    private ChannelSynchronizer() {
    }

    /**
     * Created lazily under the class lock, so every caller shares this one instance.
     */
    static synchronized ChannelSynchronizer getInstance() {
        if (sInstance == null) {
            sInstance = new ChannelSynchronizer();
        }
        return sInstance;
    }

    /**
     * Creates the key's sync on first use, with a callback bound to the key, then counts one more
     * collection. For example, two collections with the same custom types, include-empty flag and
     * order share one sync, which is started twice.
     */
    synchronized void startSync(GroupChannelListQuery query) {
        final String key = getKey(query);
        Logger.d(TAG, "startSync. key = " + key);
        ChannelBackgroundSync sync = mSyncMap.get(key);
        if (sync == null) {
            sync = new ChannelBackgroundSync(query, new ChannelSynchronizerEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    // Goes through the key captured here, so the report reaches only that key's
                    // subscribers.
                    ChannelSynchronizer.this.onSynced(key, e);
                }
            });
            mSyncMap.put(key, sync);
        }

        Integer count = mCollectionCountMap.get(key);
        mCollectionCountMap.put(key, count == null ? 1 : count + 1);
        // While paused, the count alone records the start, and resumeSync replays it.
        if (!mIsPaused) {
            sync.start();
        }
    }

    /**
     * Does nothing for a key with no recorded start or no sync. Otherwise it counts one collection
     * fewer and stops the sync once.
     */
    synchronized void stopSync(GroupChannelListQuery query) {
        String key = getKey(query);
        Logger.d(TAG, "stopSync. key = " + key);
        Integer count = mCollectionCountMap.get(key);
        ChannelBackgroundSync sync = mSyncMap.get(key);
        if (count == null || sync == null) {
            return;
        }

        mCollectionCountMap.put(key, count - 1);
        if (!mIsPaused) {
            sync.stop();
        }
    }

    /**
     * The listener runs once, on the next onSynced of the sync that serves the collection's query.
     */
    synchronized void subscribe(ChannelCollection collection, ChannelSynchronizerEventListener listener) {
        String key = getKey(collection.getQuery());
        List<ChannelSynchronizerEventListener> listeners = mSubscriberMap.get(key);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mSubscriberMap.put(key, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Stops each sync as many times as its key's count, undoing the starts that startSync and
     * resumeSync made. A second call does nothing.
     */
    synchronized void pauseSync() {
        if (mIsPaused) {
            return;
        }

        mIsPaused = true;
        for (Map.Entry<String, ChannelBackgroundSync> entry : mSyncMap.entrySet()) {
            for (int i = 0; i < mCollectionCountMap.get(entry.getKey()); i++) {
                entry.getValue().stop();
            }
        }
    }

    /**
     * Starts each sync once per counted collection, so a key whose count fell to zero leaves its
     * sync untouched.
     */
    synchronized void resumeSync() {
        if (!mIsPaused) {
            return;
        }

        mIsPaused = false;
        for (Map.Entry<String, ChannelBackgroundSync> entry : mSyncMap.entrySet()) {
            for (int i = 0; i < mCollectionCountMap.get(entry.getKey()); i++) {
                entry.getValue().start();
            }
        }
    }

    /**
     * pauseSync runs first so every sync gets its stops before the counts are emptied. mIsPaused
     * is then reset, so the next startSync starts its sync at once.
     */
    synchronized void clear() {
        pauseSync();
        mSyncMap.clear();
        mCollectionCountMap.clear();
        mSubscriberMap.clear();
        mIsPaused = false;
    }

    /**
     * Takes the key's listener list out under the lock and calls the listeners outside it. A
     * listener that subscribes again lands in a new list for the next report and is not called
     * now.
     */
    private void onSynced(String key, SendBirdException e) {
        List<ChannelSynchronizerEventListener> listeners;
        synchronized (this) {
            listeners = mSubscriberMap.remove(key);
        }

        if (listeners != null) {
            for (ChannelSynchronizerEventListener listener : listeners) {
                listener.onSynced(e);
            }
        }
    }

    /**
     * Joins the sorted custom types, the include-empty flag and the order code with '|'. For
     * example, types [b, a] with include-empty and CHRONOLOGICAL give "a,b,|true|0", and a null
     * filter gives "|true|0". Other query settings such as the limit do not change the key.
     */
    private String getKey(GroupChannelListQuery query) {
        return SyncManagerUtils.concatenateCustomTypes(query.getCustomTypesFilter()) + "|" + query.isIncludeEmpty() + "|" + SyncManagerUtils.orderToCode(query.getOrder());
    }

    /**
     * Receives the outcome of one background sync run; onSynced passes the same exception on to
     * every subscriber of the key.
     */
    interface ChannelSynchronizerEventListener {
        void onSynced(SendBirdException e);
    }
}
