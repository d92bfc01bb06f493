/*
 * Pages through the current user's group channels on a background thread and stores each page in
 * the local channel container. start and stop are reference counted, so several synchronizers
 * share one run. The first start asks the container for a stored query matching the caller's
 * filters, or builds a fresh one, then resets that query's other filters and launches the thread.
 * The thread asks for one page at a time and blocks on a latch until that page's callback chain
 * (save point upsert, then channel upsert) ends. It stops when no page remains, a page comes back
 * empty, stopSync is called, or a page fails four times in a row.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * This class is for syncing all of the channels
 */
class ChannelBackgroundSync {
    private final static String TAG = ChannelBackgroundSync.class.getSimpleName();

    /**
     * clearQuery sets this as the page size, so each next() call fetches up to 100 channels.
     */
    private final static int QUERY_RESULT_SIZE = 100;

    private GroupChannelListQuery mQuery;
    private ChannelBackgroundSyncThread mThread;
    private ChannelSynchronizer.ChannelSynchronizerEventListener mListener;
    /**
     * Counts start() calls not yet matched by stop(). A thread is requested when the count goes
     * from 0 to 1 and stopped when it returns to 0; for example, start, start, stop leaves 1 and
     * the thread keeps running.
     */
    private int mReferenceCounter = 0;

    /**
     * Retries of the current page. It is reset to 0 before each page, so every page gets up to
     * three retries after its first failure.
     */
    private int mRetryCounter = 0;

    ChannelBackgroundSync(GroupChannelListQuery query, ChannelSynchronizer.ChannelSynchronizerEventListener listener) {
        mQuery = query;
        mListener = listener;
    }

    void start() {
        mReferenceCounter++;   // to support multi Synchronizer

        // A start, stop, start sequence before the container answers requests the query twice; the
        // mThread check in onResult lets only the first answer start a thread.
        if (mReferenceCounter == 1 && mThread == null) {
            ChannelManager.getInstance().getContainer().getGroupChannelListQuery(mQuery.getCustomTypesFilter(), mQuery.isIncludeEmpty(), mQuery.getOrder(), new ChannelContainer.GetGroupChannelListQueryHandler() {
                @Override
                public void onResult(GroupChannelListQuery query, String savePoint, SendBirdException e) {
                    // The listener hears of a load error. After a stop() that came before this
                    // answer, or once a thread runs, no thread starts.
                    if (e != null) {
                        e.printStackTrace();
                        if (mListener != null) {
                            mListener.onSynced(e);
                        }
                        return;
                    }
                    if (mReferenceCounter == 0 || mThread != null) {
                        return;
                    }

                    // With no stored query, a new one keeps only the caller's custom-type,
                    // include-empty and order settings; clearQuery then sets the rest.
                    if (query == null) {
                        query = GroupChannel.createMyGroupChannelListQuery();
                        query.setIncludeEmpty(mQuery.isIncludeEmpty());
                        query.setCustomTypesFilter(mQuery.getCustomTypesFilter());
                        query.setOrder(mQuery.getOrder());
                    }

                    mQuery = query;
                    clearQuery(mQuery);

                    mThread = new ChannelBackgroundSyncThread();
                    mThread.start();
                }
            });
        }
    }

    void stop() {
        mReferenceCounter--;   // to support multi Synchronizer

        // Only the last stop() ends the thread. stopSync only sets a flag, so the page in progress
        // finishes before the loop exits.
        if (mReferenceCounter == 0) {
            if (mThread != null) {
                mThread.stopSync();
                mThread = null;
            }
        }
    }

    /**
     * Makes the query cover every unhidden channel regardless of member state, super, public or
     * unread status, with no URL, nickname or meta-data-order filter, in pages of
     * QUERY_RESULT_SIZE.
     */
    private void clearQuery(GroupChannelListQuery query) {
        query.setLimit(QUERY_RESULT_SIZE);
        if (query.getChannelUrlsFilter() != null) {
            query.getChannelUrlsFilter().clear();
        }

        query.setNicknameContainsFilter(null);
        query.setMetaDataOrderKeyFilter(null);

        query.setHiddenChannelFilter(GroupChannelListQuery.HiddenChannelFilter.UNHIDDEN);
        query.setMemberStateFilter(GroupChannelListQuery.MemberStateFilter.ALL);
        query.setSuperChannelFilter(GroupChannelListQuery.SuperChannelFilter.ALL);
        query.setPublicChannelFilter(GroupChannelListQuery.PublicChannelFilter.ALL);
        query.setUnreadChannelFilter(GroupChannelListQuery.UnreadChannelFilter.ALL);
    }

    /**
     * Runs one page per loop iteration; mIsStopped is set both by stopSync and by the page
     * callbacks when the end or a final failure is reached.
     */
    class ChannelBackgroundSyncThread extends BackgroundSyncThread {
        boolean mIsStopped = false;

        @Override
        public void run() {
            Logger.d(TAG, "ChannelBackgroundSyncThread run()");

            // A query with no further pages reports completion at once and skips the loop.
            mIsStopped = !mQuery.hasNext();

            if (mIsStopped && mListener != null) {
                mListener.onSynced(null);
            }

            mSyncState = SyncState.RUNNING;
            while (!mIsStopped) {
                mRetryCounter = 0;

                // The latch makes each iteration wait for its page's whole asynchronous chain, so
                // pages are fetched strictly one after another.
                final CountDownLatch lock = new CountDownLatch(1);

                mQuery.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
                    @Override
                    public void onResult(final List<GroupChannel> queryResult, final SendBirdException e) {
                        // lock.countDown() would be called in this runnable.
                        GroupChannelListQuery.GroupChannelListQueryResultHandler retryHandler = this;

                        Logger.d(TAG, "ChannelBackgroundSyncThread onResult(). queryResult = " + (queryResult == null ? "null" : queryResult.size()) + ", e = " + e + ", hasNext = " + mQuery.hasNext());

                        (new Thread(new Runnable() {
                            public void run() {
                                if (e != null) {
                                    e.printStackTrace();
                                    // Example: failures on attempts one to three retry and raise
                                    // the counter to 1, 2 and 3; a fourth failure finds 3, pauses
                                    // the sync and releases the latch, and the loop ends because
                                    // mIsStopped is set.
                                    if (mRetryCounter < 3) {
                                        mRetryCounter++;
                                        mQuery.next(retryHandler);
                                    } else {
                                        mIsStopped = true;
                                        mSyncState = SyncState.PAUSED;
                                        lock.countDown();
                                    }
                                    return;
                                }

                                // An empty page marks the end: the query is stored with an empty
                                // save point and the listener is told the sync completed.
                                if (queryResult == null || queryResult.size() == 0) {
                                    ChannelManager.getInstance().getContainer().upsertGroupChannelListQuery(mQuery, "", null);

                                    mIsStopped = true;

                                    if (mListener != null) {
                                        mListener.onSynced(null);
                                    }

                                    lock.countDown();
                                    return;
                                }

                                // The save point comes from the last channel of the page and the
                                // query, through SyncManagerUtils.getOffset.
                                String savePoint = SyncManagerUtils.getOffset(queryResult.get(queryResult.size() - 1), mQuery);
                                // The save point is stored before the channels; a failure there is
                                // only printed, and the channels are still upserted.
                                ChannelManager.getInstance().getContainer().upsertGroupChannelListQuery(mQuery, savePoint, new CompletionHandler() {
                                    @Override
                                    public void onCompleted(SendBirdException e) {
                                        if (e != null) {
                                            e.printStackTrace();
                                        }

                                        ChannelManager.getInstance().getContainer().upsertChannels(queryResult, new ChannelContainer.UpsertChannelHandler() {
                                            @Override
                                            public void onResult(List<GroupChannel> insertedChannels, List<GroupChannel> updatedChannels, SendBirdException e) {
                                                if (mListener != null) {
                                                    mListener.onSynced(e);
                                                }

                                                // The listener hears of every page, with the upsert
                                                // error if there is one; the loop goes on only while
                                                // more pages remain.
                                                if (!mQuery.hasNext()) {
                                                    mIsStopped = true;
                                                }

                                                lock.countDown();
                                            }
                                        });
                                    }
                                });
                            }
                        })).start();
                    }

                });

                try {
                    // An interrupt only ends this wait; the loop goes on unless mIsStopped is set.
                    lock.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Set on every exit from the loop, including after a page has given up and set PAUSED,
            // so once run returns the state reads FINISHED.
            mSyncState = SyncState.FINISHED;
        }

        void stopSync() {
            mIsStopped = true;
        }
    }

}
