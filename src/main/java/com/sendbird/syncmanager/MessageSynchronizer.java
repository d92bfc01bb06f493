/*
 * Runs the first sync of a channel's messages around a viewpoint timestamp, then hands off to two
 * background threads: one fetches newer messages and one fetches older messages. start() looks for
 * a stored chunk first. If none exists, it fetches up to 30 messages on each side of the
 * viewpoint, with up to three retries, stores them, merges a new chunk, and then launches the prev
 * and next threads. Callers subscribe per direction, and each subscription is notified once, by
 * the next onSynced for that direction. mSyncState describes only the initial phase; once a
 * direction's thread exists, getSyncState reports that thread's state instead.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;

class MessageSynchronizer {

    /**
     * Per-direction callback; e is null on success, otherwise the error that ended the fetch, the
     * upsert or the thread's work.
     */
    interface MessageBackgroundSyncEventListener {
        void onSynced(SendBirdException e);
    }

    private static final String TAG = MessageSynchronizer.class.getSimpleName();
    /**
     * Messages requested on each side of the viewpoint in the initial fetch, and also the
     * threshold that decides whether the threads must keep fetching.
     */
    private static final int MESSAGE_QUERY_INITIAL_RESULT_SIZE = 30;

    /**
     * The timestamp the sync is centred on, passed both to the chunk lookup and to the initial
     * fetch.
     */
    private long mViewpointTimestamp;
    private BaseChannel mChannel;

    private MessageFilter mFilter;
    /**
     * Reset to 0 before each fresh fetch, so a failing first attempt is followed by at most three
     * retries.
     */
    private int mRetryCounter = 0;
    /**
     * Null until startPrev creates it and again after stopPrev, which is how getSyncState knows to
     * fall back to mSyncState.
     */
    private MessageBackgroundSyncThread mPrevThread;
    private MessageBackgroundSyncThread mNextThread;
    /**
     * Listeners waiting for the next onSynced of each direction; every access synchronizes on the
     * list itself.
     */
    private final List<MessageBackgroundSyncEventListener> mPrevEventListeners = new ArrayList<>();
    private final List<MessageBackgroundSyncEventListener> mNextEventListeners = new ArrayList<>();

    /**
     * RUNNING while start() works, FINISHED once the threads are launched, PAUSED after a final
     * failure or stop(); callbacks check for RUNNING so a stop() during the fetch keeps the
     * threads from starting.
     */
    private BackgroundSyncThread.SyncState mSyncState = BackgroundSyncThread.SyncState.INIT;
    /**
     * Becomes true on the first successful fetch, even an empty one, or when a stored chunk is
     * found, and is passed to the chunk lookup.
     */
    private boolean mIsSyncedOnce = false;

    MessageSynchronizer(BaseChannel channel, MessageFilter filter, long viewpointTimestamp) {
        mChannel = channel;
        mFilter = filter;
        mViewpointTimestamp = viewpointTimestamp;
    }

    /**
     * Until a direction's thread exists this returns the initial-phase state, so callers see
     * RUNNING during the first fetch and PAUSED after it fails.
     */
    BackgroundSyncThread.SyncState getSyncState(boolean isNext) {
        MessageBackgroundSyncThread thread;
        if (isNext) {
            thread = mNextThread;
        } else {
            thread = mPrevThread;
        }
        if (thread == null) {
            return mSyncState;
        }
        return thread.getSyncState();
    }

    /**
     * False while no thread exists for the direction, even when the initial phase has already
     * ended.
     */
    boolean isSyncFinished(boolean isNext) {
        if (isNext) {
            if (mNextThread == null) {
                return false;
            }
            return mNextThread.getSyncState() == BackgroundSyncThread.SyncState.FINISHED;
        } else {
            if (mPrevThread == null) {
                return false;
            }
            return mPrevThread.getSyncState() == BackgroundSyncThread.SyncState.FINISHED;
        }
    }

    /**
     * Returns without effect if the initial phase or either thread is RUNNING; otherwise the
     * lookup and fetch run on a new thread so the caller is not blocked.
     */
    void start() {
        Logger.i(TAG, "start()");

        if (mSyncState == BackgroundSyncThread.SyncState.RUNNING
                || getSyncState(true) == BackgroundSyncThread.SyncState.RUNNING
                || getSyncState(false) == BackgroundSyncThread.SyncState.RUNNING) {
            Logger.e(TAG, "RUNNING ALREADY");
            return;
        }

        // Nulling both threads matters because startNext and startPrev build a thread only when
        // the field is null; without this a restart would reuse threads bound to an old chunk.
        stopNext();
        stopPrev();

        mSyncState = BackgroundSyncThread.SyncState.RUNNING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null result means nothing is stored for this channel, filter and viewpoint, so
                // a network fetch is needed.
                final MessageChunk chunk = MessageManager.getInstance().getMessageChunkContainer().getCurrentChunk(mChannel.getUrl(), mFilter, mViewpointTimestamp, mIsSyncedOnce, false);
                if (chunk == null) {
                    mRetryCounter = 0;
                    mChannel.getPreviousAndNextMessagesByTimestamp(mViewpointTimestamp, MESSAGE_QUERY_INITIAL_RESULT_SIZE, MESSAGE_QUERY_INITIAL_RESULT_SIZE, false, mFilter.getMessageTypeFilter(), mFilter.getCustomType(), mFilter.getSenderUserIds(), true, new BaseChannel.GetMessagesHandler() {
                        @Override
                        public void onResult(final List<BaseMessage> list, final SendBirdException e) {
                            Logger.d(TAG, "getPreviousAndNextMessagesByTimestamp. list size = " + (list == null ? "null" : list.size()) + ", e = " + e);
                            // Kept so each retry reports back into this same onResult, which
                            // checks the new error and counts another retry.
                            final BaseChannel.GetMessagesHandler retryHandler = this;
                            // The result is handled on its own thread, so storing and merging do
                            // not run on the thread that delivered it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (e != null) {
                                        // With the counter starting at 0, errors trigger retries
                                        // at counts 1, 2 and 3; a fourth failure sets PAUSED and
                                        // both directions' listeners receive the error.
                                        if (mRetryCounter < 3) {
                                            mRetryCounter++;
                                            mChannel.getPreviousAndNextMessagesByTimestamp(mViewpointTimestamp, MESSAGE_QUERY_INITIAL_RESULT_SIZE, MESSAGE_QUERY_INITIAL_RESULT_SIZE, false, mFilter.getMessageTypeFilter(), mFilter.getCustomType(), mFilter.getSenderUserIds(), true, retryHandler);
                                        } else {
                                            mSyncState = BackgroundSyncThread.SyncState.PAUSED;
                                            onSynced(true, e);
                                            onSynced(false, e);
                                        }
                                        // Printed for every failure, including ones that are then
                                        // retried.
                                        e.printStackTrace();
                                        return;
                                    }

                                    // Set before the empty check, so a successful fetch that
                                    // returns nothing still counts as synced once.
                                    mIsSyncedOnce = true;

                                    // Nothing to store. The null chunk and false flag make both
                                    // threads be marked FINISHED without running. Listeners are
                                    // notified before mSyncState becomes FINISHED. After a stop()
                                    // nothing starts.
                                    if (list == null || list.size() == 0) {
                                        if (mSyncState != BackgroundSyncThread.SyncState.RUNNING) {
                                            return;
                                        }
                                        onSynced(true, null);
                                        onSynced(false, null);
                                        startPrev(null, false);
                                        startNext(null, false);
                                        mSyncState = BackgroundSyncThread.SyncState.FINISHED;
                                        return;
                                    }

                                    MessageManager.getInstance().getMessageContainer().upsertSucceededMessages(list, true, new MessageContainer.UpsertMessageHandler() {
                                        @Override
                                        public void onResult(final List<BaseMessage> insertedMessages, final List<BaseMessage> updatedMessages, SendBirdException e) {
                                            // Messages that were not stored make no chunk. Both
                                            // directions' listeners get the error, as after the
                                            // last retry.
                                            if (e != null) {
                                                mSyncState = BackgroundSyncThread.SyncState.PAUSED;
                                                onSynced(true, e);
                                                onSynced(false, e);
                                                return;
                                            }
                                            Logger.d(TAG, "upsertSucceededMessages. insertedMessage list size = " + insertedMessages.size() + " updatedMessage list size = " + updatedMessages.size()  + ", e = " + e);
                                            // A full page means more messages may exist beyond
                                            // either end, so both chunk ends stay unsynced and the
                                            // threads must fetch further; for example 12 messages
                                            // gives false and both threads are simply marked
                                            // FINISHED, while 45 gives true and both threads run.
                                            final boolean isApiCallRequired = list.size() >= MESSAGE_QUERY_INITIAL_RESULT_SIZE;
                                            // The chunk spans the creation times of the first and
                                            // last entries of the returned list.
                                            long startAt = list.get(0).getCreatedAt();
                                            long endAt = list.get(list.size() - 1).getCreatedAt();
                                            final MessageChunk newChunk = new MessageChunk(mChannel.getUrl(), startAt, endAt, mFilter);
                                            newChunk.setStartSynced(!isApiCallRequired);
                                            newChunk.setEndSynced(!isApiCallRequired);

                                            // The merge error, if any, is passed to listeners, and
                                            // the threads start regardless, unless stop() ran while
                                            // the fetch was out.
                                            MessageManager.getInstance().getMessageChunkContainer().mergeIntersectedChunks(newChunk, new CompletionHandler() {
                                                @Override
                                                public void onCompleted(SendBirdException e) {
                                                    Logger.d(TAG, "mergeIntersectedChunks. e = " + e);
                                                    if (mSyncState != BackgroundSyncThread.SyncState.RUNNING) {
                                                        return;
                                                    }
                                                    onSynced(true, e);
                                                    onSynced(false, e);
                                                    startPrev(newChunk, isApiCallRequired);
                                                    startNext(newChunk, isApiCallRequired);
                                                    // Set only after both threads exist, so until then
                                                    // start() still sees RUNNING and refuses to begin a
                                                    // second sync.
                                                    mSyncState = BackgroundSyncThread.SyncState.FINISHED;
                                                }
                                            });
                                        }
                                    });
                                }
                            }).start();
                        }
                    });
                } else {
                    // A chunk already exists, so no fetch is made. Listeners here are only
                    // notified later by the threads. After a stop() nothing starts.
                    if (mSyncState != BackgroundSyncThread.SyncState.RUNNING) {
                        return;
                    }
                    // Unlike the fetch path, FINISHED is set before the threads start, and a
                    // stored chunk always makes both threads run.
                    mSyncState = BackgroundSyncThread.SyncState.FINISHED;
                    mIsSyncedOnce = true;
                    startPrev(chunk, true);
                    startNext(chunk, true);
                }
            }
        }).start();
    }

    /**
     * Pending subscribers are dropped without being notified; PAUSED makes any callback from a
     * start() still in flight return early, and with both threads null, getSyncState reports
     * PAUSED for both directions.
     */
    void stop() {
        stopNext();
        stopPrev();
        synchronized (mNextEventListeners) {
            mNextEventListeners.clear();
        }
        synchronized (mPrevEventListeners) {
            mPrevEventListeners.clear();
        }

        mSyncState = BackgroundSyncThread.SyncState.PAUSED;
    }
    /**
     * Builds the newer-direction thread only when none exists and routes its events to
     * onSynced(true); the chunk is null after an empty fetch. With isApiCallRequired false the
     * thread is never started, only marked FINISHED, which is how a small or empty first fetch
     * ends this direction.
     */
    private void startNext(MessageChunk chunk, boolean isApiCallRequired) {
        Logger.e(TAG, "startNext");
        if (mNextThread == null) {
            mNextThread = new MessageBackgroundSyncThread(mChannel, chunk, true, isApiCallRequired);
            mNextThread.setEventListener(new MessageBackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    MessageSynchronizer.this.onSynced(true, e);
                }
            });
        }

        if (isApiCallRequired) {
            mNextThread.start();
        } else {
            mNextThread.setSyncState(BackgroundSyncThread.SyncState.FINISHED);
        }
    }

    /**
     * Same as startNext for the older direction; its events go to onSynced(false).
     */
    private void startPrev(MessageChunk chunk, boolean isApiCallRequired) {
        Logger.e(TAG, "startPrev");
        if (mPrevThread == null) {
            mPrevThread = new MessageBackgroundSyncThread(mChannel, chunk, false, isApiCallRequired);
            mPrevThread.setEventListener(new MessageBackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    MessageSynchronizer.this.onSynced(false, e);
                }
            });
        }


        if (isApiCallRequired) {
            mPrevThread.start();
        } else {
            mPrevThread.setSyncState(BackgroundSyncThread.SyncState.FINISHED);
        }
    }

    /**
     * Clearing the field lets the next startNext build a fresh thread and makes getSyncState fall
     * back to mSyncState.
     */
    private void stopNext() {
        if (mNextThread != null) {
            mNextThread.stopSync();
            mNextThread = null;
        }
    }

    private void stopPrev() {
        if (mPrevThread != null) {
            mPrevThread.stopSync();
            mPrevThread = null;
        }
    }

    /**
     * Adding a listener that is already present has no effect; it stays until the next onSynced
     * for that direction or until stop().
     */
    void subscribe(boolean isNext, MessageBackgroundSyncEventListener listener) {
        Logger.e(TAG, "subscribe. isNext : " + isNext);
        if (isNext) {
            synchronized (mNextEventListeners) {
                if (!mNextEventListeners.contains(listener)) {
                    mNextEventListeners.add(listener);
                }
            }
        } else {
            synchronized (mPrevEventListeners) {
                if (!mPrevEventListeners.contains(listener)) {
                    mPrevEventListeners.add(listener);
                }
            }
        }
    }

    boolean isSyncedOnce() {
        return mIsSyncedOnce;
    }

    /**
     * Copies and clears the list under its lock, then calls the listeners outside the lock, so
     * each subscription fires once and a listener can subscribe again from its own callback. When
     * nobody is subscribed the event is not kept for later subscribers.
     */
    private void onSynced(boolean isNext, SendBirdException e) {
        Logger.e(TAG, "onSynced. isNext : " + isNext);
        List<MessageBackgroundSyncEventListener> tempListeners = null;
        if (isNext) {
            synchronized (mNextEventListeners) {
                if (!mNextEventListeners.isEmpty()) {
                    tempListeners = new ArrayList<>(mNextEventListeners);
                    mNextEventListeners.clear();
                }
            }
        } else {
            synchronized (mPrevEventListeners) {
                if (!mPrevEventListeners.isEmpty()) {
                    tempListeners = new ArrayList<>(mPrevEventListeners);
                    mPrevEventListeners.clear();
                }
            }
        }

        if (tempListeners != null) {
            for (MessageBackgroundSyncEventListener eventListener : tempListeners) {
                eventListener.onSynced(e);
            }
        }
    }
}
