/*
 * run loops, and each pass asks the channel for one page: from the chunk's end timestamp when
 * paging forward, or from its start when paging backward. The pass then blocks on a latch until
 * that page is handled. The result callback moves the work to a new thread, which retries the same
 * request, stores the page through the message container, widens the chunk to the page's
 * timestamps, and merges overlapping chunks in the chunk container. mSyncState, inherited from
 * BackgroundSyncThread, is shared by the loop and these callbacks and decides when the loop ends.
 * The listener is told after a page that is empty, fails to store or finishes a chunk merge, but
 * not when retries run out.
 */
package com.sendbird.syncmanager;

import android.support.annotation.NonNull;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Pages messages from the server outward from one edge of a chunk, 100 at a time. It stops when a
 * short page marks that edge synced, retries run out, a page cannot be stored, or stopSync is
 * called.
 */
class MessageBackgroundSyncThread extends BackgroundSyncThread {
    private static final String TAG = MessageBackgroundSyncThread.class.getSimpleName();

    public static final int MESSAGE_QUERY_RESULT_SIZE = 100;

    private MessageChunk mChunk;
    private BaseChannel mChannel;

    /**
     * When false, run marks the sync finished at once and makes no request, so the listener is
     * never called.
     */
    private boolean mIsApiCallRequired;

    /**
     * True pages forward from the chunk's end; false pages backward from its start.
     */
    private boolean mIsNext;
    /**
     * Failed attempts for the current page; reset each pass, so a page gets one try plus up to
     * three retries.
     */
    private int mRetryCounter = 0;

    private MessageSynchronizer.MessageBackgroundSyncEventListener mEventListener;

    MessageBackgroundSyncThread(@NonNull BaseChannel channel, MessageChunk chunk, boolean isNext, boolean isApiCallRequired) {
        mChannel = channel;
        mChunk = chunk;
        mIsNext = isNext;
        mIsApiCallRequired = isApiCallRequired;
    }

    void setEventListener(MessageSynchronizer.MessageBackgroundSyncEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Clearing the listener first silences callbacks still in flight; PAUSED ends the loop once
     * the current pass releases its latch.
     */
    void stopSync() {
        mEventListener = null;
        mSyncState = SyncState.PAUSED;
    }

    @Override
    public void run() {
        Logger.d(TAG, "run(). channelUrl = " + mChannel.getUrl() + ", isNext = " + mIsNext);

        mSyncState = SyncState.RUNNING;
        if (!mIsApiCallRequired) {
            mSyncState = SyncState.FINISHED;
        }

        // Each pass uses a fresh latch, so the loop handles exactly one page before it reads the
        // chunk edge again.
        while (mSyncState != SyncState.FINISHED && mSyncState != SyncState.PAUSED) {
            mRetryCounter = 0;
            final CountDownLatch loopLatch = new CountDownLatch(1);
            // Read again each pass, so after a merge the next request starts from the widened
            // edge.
            final long timestamp = mIsNext ? mChunk.getEndAt() : mChunk.getStartAt();

            BaseChannel.GetMessagesHandler handler = new BaseChannel.GetMessagesHandler() {
                @Override
                public void onResult(final List<BaseMessage> list, final SendBirdException e) {
                    Logger.d(TAG, "getSucceededMessagesByTimestamp. list size = " + (list == null ? "null" : list.size()) + ", e = " + e);
                    // Kept so a retry reuses this same handler and the same timestamp.
                    final BaseChannel.GetMessagesHandler retryHandler = this;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (e != null) {
                                // Retries leave the latch held; only the fourth failure releases
                                // it, after setting PAUSED.
                                if (mRetryCounter < 3) {
                                    mRetryCounter++;
                                    getMessagesByTimestamp(timestamp, retryHandler);
                                } else {
                                    mSyncState = SyncState.PAUSED;
                                    loopLatch.countDown();
                                }
                                return;
                            }

                            final List<BaseMessage> fetchedList = new ArrayList<>();
                            if (list != null) {
                                fetchedList.addAll(list);
                            }

                            // The edge's flag before this page, put back if the page is not stored.
                            final boolean wasEdgeSynced = mIsNext ? mChunk.isEndSynced() : mChunk.isStartSynced();
                            // if count of fetched message is less than count of fetching, the sync will be finished.
                            if (fetchedList.size() < MESSAGE_QUERY_RESULT_SIZE) {
                                // A page of 37 marks the edge synced and sets FINISHED but is
                                // still stored below; a page of exactly 100 keeps the loop going.
                                mSyncState = SyncState.FINISHED;
                                if (mIsNext) {
                                    mChunk.setEndSynced(true);
                                } else {
                                    mChunk.setStartSynced(true);
                                }
                            }

                            // With nothing to store, the listener is told at once with no error.
                            if (fetchedList.isEmpty()) {
                                onSynced(null);
                                loopLatch.countDown();
                            } else {
                                MessageContainer container = MessageManager.getInstance().getMessageContainer();
                                container.upsertSucceededMessages(fetchedList, true, new MessageContainer.UpsertMessageHandler() {
                                    @Override
                                    public void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e) {
                                        // A page that was not stored leaves the chunk and its edge
                                        // as they were. The sync pauses, as after the last retry,
                                        // and the listener gets the error.
                                        if (e != null) {
                                            if (mIsNext) {
                                                mChunk.setEndSynced(wasEdgeSynced);
                                            } else {
                                                mChunk.setStartSynced(wasEdgeSynced);
                                            }
                                            mSyncState = SyncState.PAUSED;
                                            onSynced(e);
                                            loopLatch.countDown();
                                            return;
                                        }
                                        // The new range comes from the creation times of the first
                                        // and last fetched messages.
                                        final long startAt = fetchedList.get(0).getCreatedAt();
                                        final long endAt = fetchedList.get(fetchedList.size() - 1).getCreatedAt();

                                        MessageChunk newChunk = new MessageChunk(
                                                mChannel.getUrl(),
                                                startAt,
                                                endAt,
                                                mChunk.getFilter());
                                        // The merge widens mChunk only when the page range touches
                                        // it and the filters match: [1000 - 5000] with a page of
                                        // [5000 - 9000] becomes [1000 - 9000].
                                        mChunk.merge(newChunk);

                                        // The latch is released only after the chunk container
                                        // finishes merging, and its error, if any, goes to the
                                        // listener.
                                        MessageManager.getInstance().getMessageChunkContainer().mergeIntersectedChunks(mChunk, new CompletionHandler() {
                                            @Override
                                            public void onCompleted(SendBirdException e) {
                                                onSynced(e);
                                                loopLatch.countDown();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    })).start();
                }
            };

            getMessagesByTimestamp(timestamp, handler);

            try {
                // Blocks this thread until one of the handlers counts down.
                loopLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Logger.d(TAG, "sync finished. channel url = " + mChannel.getUrl() + ", isNext = " + mIsNext);
    }

    private void onSynced(SendBirdException e) {
        // Read once, since stopSync may clear the field from another thread.
        MessageSynchronizer.MessageBackgroundSyncEventListener listener = mEventListener;
        if (listener != null) {
            listener.onSynced(e);
        }
    }

    /**
     * Both directions use the same filter and page size; only the channel call differs by mIsNext.
     */
    private void getMessagesByTimestamp(long ts, BaseChannel.GetMessagesHandler handler) {
        if (mIsNext) {
            mChannel.getNextMessagesByTimestamp(
                    ts,
                    true,
                    MESSAGE_QUERY_RESULT_SIZE,
                    false,
                    mChunk.getFilter().getMessageTypeFilter(),
                    mChunk.getFilter().getCustomType(),
                    mChunk.getFilter().getSenderUserIds(),
                    true,
                    handler);
        } else {
            mChannel.getPreviousMessagesByTimestamp(
                    ts,
                    true,
                    MESSAGE_QUERY_RESULT_SIZE,
                    false,
                    mChunk.getFilter().getMessageTypeFilter(),
                    mChunk.getFilter().getCustomType(),
                    mChunk.getFilter().getSenderUserIds(),
                    true,
                    handler);
        }
    }
}
