/*
 * Keeps failed messages in step across three places: the stored copies in the message container, a
 * resend queue per channel held in memory, and the channel's collections, which hear of each
 * change through MessageManager broadcasts. Writes go to the container first, and the queue update
 * and broadcasts follow only on success. removeMessages is the exception: it empties the queue
 * entry before the store call. A retention timer purges expired messages and reschedules itself
 * for when the oldest remaining one expires. setup drops every queue, so it belongs before the
 * first createQueue.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one FailedMessageQueue per channel with an open collection, stores failed messages
 * through MessageContainer, purges them by age and by count, and tells the channel's collections
 * through MessageManager.
 */
class FailedMessageDispatcher {
    private static final String TAG = FailedMessageDispatcher.class.getSimpleName();
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, computed as a long.
     */
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    private static FailedMessageDispatcher sInstance;

    /**
     * Channel url to queue. Container callbacks such as the one in upsertMessages read it without
     * taking the instance lock.
     */
    private final Map<String, FailedMessageQueue> mQueueMap = new ConcurrentHashMap<>();
    /**
     * Daemon timer for the next retention pass, or null when none is scheduled. A new Timer is
     * made each time, because a cancelled Timer cannot schedule again.
     */
    private Timer mRetentionTimer;

    private FailedMessageDispatcher() {
    }

    static synchronized FailedMessageDispatcher getInstance() {
        if (sInstance == null) {
            sInstance = new FailedMessageDispatcher();
        }
        return sInstance;
    }

    /**
     * Forgets the queues of an earlier setup and purges expired failed messages.
     */
    void setup(final CompletionHandler handler) {
        // Pauses and drops all queues and the retention timer first. Unlike
        // startFailedMessageRetentionChecker, this purge broadcasts nothing; only the error
        // reaches the handler.
        clearCache();
        getContainer().removeExpiredFailedMessages(new MessageContainer.RemoveExpiredMessagesHandler() {
            @Override
            public void onResult(Map<String, List<String>> requestIdsByChannel, Long timestamp, SendBirdException e) {
                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    /**
     * A new queue is filled with the channel's stored failed messages, so that automatic ones are
     * resent.
     */
    synchronized void createQueue(GroupChannel channel) {
        // A second collection on the same channel shares the queue and only raises its reference
        // count.
        FailedMessageQueue queue = mQueueMap.get(channel.getUrl());
        if (queue != null) {
            queue.increaseCount();
            return;
        }

        // The queue goes into the map before the async load, so a createQueue or upsertMessages
        // arriving meanwhile finds it. The loaded messages are appended whenever they arrive.
        final FailedMessageQueue newQueue = new FailedMessageQueue(channel);
        mQueueMap.put(channel.getUrl(), newQueue);
        getContainer().loadFailedMessages(channel.getUrl(), new MessageContainer.GetMessagesHandler() {
            @Override
            public void onResult(List<BaseMessage> messages, SendBirdException e) {
                // A failed or empty load leaves the queue empty, and no error is reported
                // anywhere.
                if (e == null && messages != null && !messages.isEmpty()) {
                    newQueue.appendMessages(messages);
                }
            }
        });
    }

    synchronized void removeQueue(String channelUrl) {
        FailedMessageQueue queue = mQueueMap.get(channelUrl);
        if (queue == null) {
            return;
        }

        // The queue leaves the map when its last collection is gone. For example, two createQueue
        // calls need two removeQueue calls.
        queue.decreaseCount();
        if (queue.getCollectionReferenceCount() <= 0) {
            mQueueMap.remove(channelUrl);
        }
    }

    /**
     * Stores the messages, broadcasts the inserted and updated ones, and queues them for
     * resending. It then trims the channel's stored failed messages to the maximum count and
     * broadcasts those removals. The handler runs once: after the trim, or on an upsert error.
     */
    void upsertMessages(final String channelUrl, final List<BaseMessage> messages, final CompletionHandler handler) {
        getContainer().upsertFailedMessages(channelUrl, messages, new MessageContainer.UpsertMessageHandler() {
            @Override
            public void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e) {
                if (e != null) {
                    complete(handler, e);
                    return;
                }

                MessageManager.getInstance().broadcastFailedMessagesInserted(channelUrl, insertedMessages);
                MessageManager.getInstance().broadcastFailedMessagesUpdated(channelUrl, updatedMessages, FailedMessageEventActionReason.NONE);

                // Only a channel with an open queue gets the messages queued. The stored copies
                // stay either way.
                FailedMessageQueue queue = mQueueMap.get(channelUrl);
                if (queue != null) {
                    queue.appendMessages(messages);
                }

                // The trim runs after the new messages are stored, so they count towards the
                // maximum.
                getContainer().removeExceedingMaxCountFailedMessages(channelUrl, new MessageContainer.RemoveExceedingMessagesHandler() {
                    @Override
                    public void onResult(List<String> requestIds, SendBirdException e) {
                        if (e == null) {
                            removeFromQueue(channelUrl, requestIds);
                            MessageManager.getInstance().broadcastFailedMessagesDeleted(channelUrl, requestIds, FailedMessageEventActionReason.REMOVE_EXCEEDED_MAX_COUNT);
                        }
                        complete(handler, e);
                    }
                });
            }
        });
    }

    void removeMessages(final String channelUrl, List<BaseMessage> messages, final FailedMessageEventActionReason reason, final CompletionHandler handler) {
        final List<String> requestIds = new ArrayList<>();
        for (BaseMessage message : messages) {
            requestIds.add(SyncManagerUtils.getRequestId(message));
        }

        // The queue loses the messages at once, even if the store delete later fails. The
        // broadcast and the handler wait for the store.
        removeFromQueue(channelUrl, requestIds);
        getContainer().removeFailedMessages(requestIds, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                if (e == null) {
                    MessageManager.getInstance().broadcastFailedMessagesDeleted(channelUrl, requestIds, reason);
                }
                complete(handler, e);
            }
        });
    }

    /**
     * The channel's stored failed messages that the filter accepts.
     */
    void loadFailedMessages(String channelUrl, final MessageFilter filter, final MessageContainer.GetMessagesHandler handler) {
        getContainer().loadFailedMessages(channelUrl, new MessageContainer.GetMessagesHandler() {
            @Override
            public void onResult(List<BaseMessage> messages, SendBirdException e) {
                // Stays null when the load gave no list, so the handler can tell that case from an
                // empty result. The error passes through unchanged.
                List<BaseMessage> filteredMessages = null;
                if (messages != null) {
                    filteredMessages = new ArrayList<>();
                    for (BaseMessage message : messages) {
                        // The filter is called for each loaded message, so it must not be null
                        // whenever the load returns a list.
                        if (filter.isValidMessage(message)) {
                            filteredMessages.add(message);
                        }
                    }
                }

                if (handler != null) {
                    handler.onResult(filteredMessages, e);
                }
            }
        });
    }

    /**
     * Purges expired failed messages now, and again when the oldest remaining one expires.
     */
    synchronized void startFailedMessageRetentionChecker() {
        // Cancels any scheduled pass first, so repeated calls leave at most one timer.
        cancelRetentionTimer();
        getContainer().removeExpiredFailedMessages(new MessageContainer.RemoveExpiredMessagesHandler() {
            @Override
            public void onResult(Map<String, List<String>> requestIdsByChannel, Long timestamp, SendBirdException e) {
                if (e != null) {
                    Logger.e(TAG, e);
                    return;
                }

                // Each channel's purged ids leave its queue and are broadcast with REMOVE_EXPIRED.
                for (Map.Entry<String, List<String>> entry : requestIdsByChannel.entrySet()) {
                    removeFromQueue(entry.getKey(), entry.getValue());
                    MessageManager.getInstance().broadcastFailedMessagesDeleted(entry.getKey(), entry.getValue(), FailedMessageEventActionReason.REMOVE_EXPIRED);
                }

                // A retention of 0 days (test mode) would make this a busy loop, so a due time that
                // has already passed is left to the next resume.
                long retentionDays = SendBirdSyncManager.getInstance().getOptions().getFailedMessageRetentionDays();
                // Example: with the oldest remaining message at time T and 7 retention days, delay
                // = T + 7 × 86,400,000 − now. The next pass then runs when that message turns 7
                // days old. timestamp is unboxed here, so it must not be null once e is null.
                long delay = timestamp + retentionDays * DAY_IN_MILLIS - System.currentTimeMillis();
                // The callback may run after the outer method has returned, so the timer swap
                // takes the lock again. The second cancel discards a timer that another pass
                // scheduled in the meantime.
                synchronized (FailedMessageDispatcher.this) {
                    cancelRetentionTimer();
                    if (delay <= 0) {
                        return;
                    }
                    // A daemon timer thread, so a pending pass does not keep the process alive.
                    mRetentionTimer = new Timer(true);
                    mRetentionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Each pass reschedules itself through a full new run of this method.
                            startFailedMessageRetentionChecker();
                        }
                    }, delay);
                }
            }
        });
    }

    /**
     * Queues stay in the map, so resumeAllQueues can restart them. The retention checker has to be
     * started again separately.
     */
    synchronized void pause() {
        cancelRetentionTimer();
        for (FailedMessageQueue queue : mQueueMap.values()) {
            queue.pauseResending();
        }
    }

    synchronized void resumeAllQueues() {
        for (FailedMessageQueue queue : mQueueMap.values()) {
            queue.resumeResending();
        }
    }

    /**
     * Pauses each queue before dropping it from the map. The stored failed messages are left as
     * they are.
     */
    synchronized void clearCache() {
        cancelRetentionTimer();
        for (FailedMessageQueue queue : mQueueMap.values()) {
            queue.pauseResending();
        }
        mQueueMap.clear();
    }

    /**
     * Ignores a channel with no open queue and a null id list.
     */
    private void removeFromQueue(String channelUrl, List<String> requestIds) {
        FailedMessageQueue queue = mQueueMap.get(channelUrl);
        if (queue != null && requestIds != null) {
            queue.removeMessages(requestIds);
        }
    }

    private void cancelRetentionTimer() {
        if (mRetentionTimer != null) {
            mRetentionTimer.cancel();
            mRetentionTimer = null;
        }
    }

    /**
     * Looked up on each call, so the dispatcher uses whatever container MessageManager holds at
     * that time.
     */
    private MessageContainer getContainer() {
        return MessageManager.getInstance().getMessageContainer();
    }

    /**
     * Handlers may be null throughout; this skips them.
     */
    private void complete(CompletionHandler handler, SendBirdException e) {
        if (handler != null) {
            handler.onCompleted(e);
        }
    }
}
