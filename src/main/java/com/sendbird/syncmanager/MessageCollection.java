/*
 * MessageCollection keeps an in-memory, time-ordered view of one group channel's messages for a
 * UI. Succeeded messages are held in three lists: chunk messages, which fall inside the
 * synchronizer's current chunk, and previous and next temp messages, which lie outside it. Two
 * further lists hold the current user's pending and failed messages. Messages enter through fetch
 * and load (reading the local MessageContainer), through MessageManager and
 * FailedMessageDispatcher callbacks, and through the append, update and delete calls. Changes to
 * the succeeded lists run on a per-collection single-thread executor; the pending and failed lists
 * are guarded by their own locks. Changes are posted to the MessageCollectionHandler on the UI
 * thread as a general message event plus an event for the message's category.
 */
package com.sendbird.syncmanager;

import android.support.annotation.NonNull;
import android.util.Log;

import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.Sender;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;
import com.sendbird.syncmanager.handler.CompletionHandler;
import com.sendbird.syncmanager.handler.FetchCompletionHandler;
import com.sendbird.syncmanager.handler.MessageCollectionCreateHandler;
import com.sendbird.syncmanager.handler.MessageCollectionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Construction registers the instance with MessageManager and FailedMessageDispatcher and starts
 * syncing, so each collection should be ended with remove(), which undoes both and stops its
 * executor.
 */
public class MessageCollection {
    private static final String TAG = MessageCollection.class.getSimpleName();

    /**
     * PREVIOUS loads older messages before the oldest loaded edge and NEXT loads newer ones after
     * the newest edge; fetchSucceededMessages maps them to load(false, ...) and load(true, ...).
     */
    public enum Direction {
        PREVIOUS, NEXT
    }

    // These fields should access in execution context
    private GroupChannel mChannel;
    private MessageFilter mFilter;
    /**
     * Anchor time used wherever no loaded message can serve as an edge: load and onSynced query
     * from it when no offset exists, and onSucceededMessagesInserted splits new messages on it
     * while the chunk list is empty.
     */
    private long mViewpointTimestamp;
    /**
     * Page size passed to load by fetchSucceededMessages; it is also the minimum page size the
     * sync listener reuses on later rounds.
     */
    private int mLimit = 20;
    // Messages also have temp messages.
    private List<BaseMessage> mChunkMessages;
    /**
     * Succeeded messages older than the split point that are not in the chunk list; sorted on each
     * insertion, and diffed into the chunk list once a sync covers them.
     */
    private List<BaseMessage> mPrevTempMessages;
    /**
     * Succeeded messages at or after the split point that are not in the chunk list; handled the
     * same way as the previous temp list.
     */
    private List<BaseMessage> mNextTempMessages;
    /**
     * The current user's messages with message id 0 that have not yet been acknowledged, matched
     * by request id; read and written only under mPendingMessagesLock.
     */
    private List<BaseMessage> mPendingMessages;
    /**
     * The current user's failed messages, matched by request id and guarded by
     * mFailedMessagesLock; they are not counted by getMessageCount or trimmed by checkCapacity.
     */
    private List<BaseMessage> mFailedMessages;

    /**
     * Read on the UI thread when each posted event runs, so events queued before
     * setCollectionHandler reach whichever handler is set by then; a null handler drops them.
     */
    private MessageCollectionHandler mMessageCollectionHandler;
    /**
     * Single worker thread, so the Runnables passed to runOnSingleThreadPool run one at a time in
     * submission order; this ordering is what keeps the unsynchronized succeeded lists consistent.
     */
    private ExecutorService mExecutorService;
    /**
     * Replaced whole by resetViewpointTimestamp; every other use reads the current instance
     * through this field.
     */
    private MessageSynchronizer mSynchronizer;
    /**
     * Set when a NEXT load starts and cleared only when load finishes storing its result, so a
     * second NEXT fetch in between is refused with an error.
     */
    private boolean mIsNextLoading = false;
    /**
     * Counterpart of mIsNextLoading for PREVIOUS loads.
     */
    private boolean mIsPrevLoading = false;
    /**
     * True from the start of applyChangeLog until its last page is applied, its request fails, or
     * pauseSync runs; resumeSync will not start a second pass while it is set.
     */
    private boolean mIsApplyingChangeLog = false;
    /**
     * Checked by runOnSingleThreadPool so that, once remove() has run, no further work is queued
     * even if a callback arrives afterwards.
     */
    private boolean mIsCollectionRemoved = false;
    private final Object mPendingMessagesLock = new Object();
    private final Object mFailedMessagesLock = new Object();

    /**
     * Creates collection instance to use interactions through entire life cycle.
     * @param channelUrl Channel url to match messages.
     * @param filter MessageFilter of collection to fetch failed, pending, succeeded messages.
     * @param viewpointTimestamp Viewpoint timestamp of messages to load around.
     * @param handler Handler to receive result.
     **/
    public static void create(final String channelUrl,
                              @NonNull final MessageFilter filter,
                              final long viewpointTimestamp,
                              final MessageCollectionCreateHandler handler) {
        Logger.d(TAG, "create(). channelUrl = " + channelUrl + ", filter = " + filter + ", viewpointTimestamp = " + viewpointTimestamp);
        // The local channel cache is tried first; the collection is always handed to the caller on
        // the UI thread, whichever source supplied the channel.
        ChannelManager.getInstance().getContainer().getChannel(channelUrl, new ChannelContainer.GetChannelHandler() {
            @Override
            public void onResult(GroupChannel channel, SendBirdException e) {
                // Only a null channel triggers the server fallback; the cache's exception is not
                // checked when a channel is returned.
                if (channel == null) {
                    Logger.d(TAG, "create(). failed to get local channel");
                    // Fallback to the server copy of the channel; a failure is passed to the
                    // handler with a null collection.
                    GroupChannel.getChannel(channelUrl, new GroupChannel.GroupChannelGetHandler() {
                        @Override
                        public void onResult(final GroupChannel groupChannel, final SendBirdException e) {
                            if (e != null) {
                                SendBirdSyncManager.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (handler != null) {
                                            handler.onResult(null, e);
                                        }
                                    }
                                });
                                return;
                            }

                            SendBirdSyncManager.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (handler != null) {
                                        // The constructor runs on the UI thread here, so
                                        // registration and the first resumeSync are started from
                                        // that thread.
                                        handler.onResult(new MessageCollection(groupChannel, filter, viewpointTimestamp), null);
                                    }
                                }
                            });
                        }
                    });
                    return;
                }

                SendBirdSyncManager.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onResult(new MessageCollection(channel, filter, viewpointTimestamp), null);
                        }
                    }
                });
            }
        });
    }

    /**
     * Field order matters: the lists and the executor exist before the instance is registered with
     * MessageManager, so any callback routed to it finds initialised state.
     */
    public MessageCollection(@NonNull GroupChannel channel,
                             @NonNull MessageFilter filter,
                             long viewpointTimestamp) {
        mChannel = channel;
        mFilter = filter;
        mViewpointTimestamp = viewpointTimestamp;

        mChunkMessages = new ArrayList<>();
        mPrevTempMessages = new ArrayList<>();
        mNextTempMessages = new ArrayList<>();
        mPendingMessages = new ArrayList<>();
        mFailedMessages = new ArrayList<>();

        // The synchronizer is created but not started here; resumeSync starts it only after the
        // change log has been applied.
        mSynchronizer = new MessageSynchronizer(channel, filter, viewpointTimestamp);

        // Create unique queue to one collection.
        mExecutorService = Executors.newSingleThreadExecutor();

        MessageManager.getInstance().addMessageCollection(this);

        // Gives FailedMessageDispatcher a per-channel queue, which remove() deletes again by
        // channel url.
        FailedMessageDispatcher.getInstance().createQueue(mChannel);

        // Applies the channel's stored change log and then starts background sync toward newer
        // messages.
        resumeSync();
    }

    /**
     * Removes message collection.
     **/
    public void remove() {
        Logger.d(TAG, "remove(), channel url = " + mChannel.getUrl());
        // Set before the teardown steps so that work arriving from callbacks during teardown is
        // already refused by runOnSingleThreadPool.
        mIsCollectionRemoved = true;
        MessageManager.getInstance().removeMessageCollection(this);
        FailedMessageDispatcher.getInstance().removeQueue(mChannel.getUrl());
        mSynchronizer.stop();
        // shutdownNow interrupts the running task and discards queued ones, so pending loads and
        // events never reach the handler after removal.
        mExecutorService.shutdownNow();
    }

    public void setLimit(int limit) {
        // No bounds check; the value goes to load unchanged on the next fetchSucceededMessages
        // call.
        mLimit = limit;
    }

    /**
     * Set message collection handler
     * @param handler message collection handler to manage callbacks related with messages in collection.
     */
    public void setCollectionHandler(MessageCollectionHandler handler) {
        mMessageCollectionHandler = handler;
    }

    /**
     * Get succeeded messages from local cache or api response.
     * To check what messages are fetched by this function, set collection handler.
     *
     * @param direction A direction of messages to be fetched.
     * @param handler A result handler.
     */
    public void fetch(final Direction direction, final CompletionHandler handler) {
        Logger.d(TAG, "fetch(). direction = " + direction);
        // Thin wrapper: the hasMore flag reported by fetchSucceededMessages is logged and then
        // discarded, and only the exception reaches the caller.
        fetchSucceededMessages(direction, new FetchCompletionHandler() {
            @Override
            public void onCompleted(boolean hasMore, SendBirdException e) {
                Logger.d(MessageCollection.TAG, "fetch onCompleted(). direction = " + direction + ", hasMore : " + hasMore);
                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    /**
     * Get succeeded messages from local cache or api response.
     * To check what messages are fetched by this function, set collection handler.
     *
     * @param direction A direction of messages to be fetched.
     * @param handler A result handler.
     */
    public void fetchSucceededMessages(Direction direction, FetchCompletionHandler handler) {
        // At most one load per direction can run at a time; a refused call is answered on the UI
        // thread with error 810200 and leaves the flag as it was. A null direction matches neither
        // branch, so nothing loads and the handler is never called.
        if (direction == Direction.PREVIOUS) {
            if (mIsPrevLoading) {
                SendBirdSyncManager.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onCompleted(false, SyncManagerError.getException(810200));
                        }
                    }
                });
                return;
            } else {
                mIsPrevLoading = true;
            }

            // Loads up to mLimit messages older than the current oldest edge, or around
            // mViewpointTimestamp when nothing is loaded.
            load(false, mLimit, handler);
        } else if (direction == Direction.NEXT) {
            if (mIsNextLoading) {
                SendBirdSyncManager.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onCompleted(false, SyncManagerError.getException(810200));
                        }
                    }
                });
                return;
            } else {
                mIsNextLoading = true;
            }

            load(true, mLimit, handler);
        }
    }

    /**
     * Get all missing next messages from local cache or api response.
     * To check what messages are fetched by this function, set collection handler.
     *
     * @param completionHandler A result handler.
     */
    public void fetchAllNextMessages(FetchCompletionHandler completionHandler) {
        // Unlike fetchSucceededMessages, this does not check the NEXT loading flag before setting
        // it.
        Logger.d(TAG, "fetchAllNextMessages()");

        mIsNextLoading = true;
        // With Integer.MAX_VALUE as the limit, the chunk count always falls short, so load
        // subscribes a sync listener with a very large remaining count; completion then depends on
        // the synchronizer and on onSynced rounds.
        load(true, Integer.MAX_VALUE, completionHandler);
    }

    /**
     * Get previously failed messages from local cache.
     */
    public void fetchFailedMessages(final CompletionHandler handler) {
        Logger.d(TAG, "fetchFailedMessages().");
        // Loads the channel's stored failed messages that match mFilter and reconciles them with
        // the in-memory failed list by request id.
        FailedMessageDispatcher.getInstance().loadFailedMessages(mChannel.getUrl(), mFilter, new MessageContainer.GetMessagesHandler() {
            @Override
            public void onResult(final List<BaseMessage> failedMessages, final SendBirdException e) {
                if (e != null) {
                    SendBirdSyncManager.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                handler.onCompleted(e);
                            }
                        }
                    });
                    return;
                }

                // A null or empty result leaves the existing failed list untouched rather than
                // clearing it.
                if (failedMessages != null && failedMessages.size() > 0) {
                    List<BaseMessage> insertedFailedMessageList = new ArrayList<>(failedMessages);
                    List<BaseMessage> deletedFailedMessageList = new ArrayList<>();
                    synchronized (mFailedMessagesLock) {
                        // Each existing failed message whose non-empty request id appears among
                        // the loaded ones is kept as the existing instance, and the loaded
                        // duplicate is dropped; otherwise the existing message is removed. For
                        // example, existing {a, b} and loaded {b, c} yield a removed, b kept and c
                        // appended, giving {b, c}.
                        Iterator<BaseMessage> fmIt = mFailedMessages.iterator();
                        while (fmIt.hasNext()) {
                            BaseMessage prevFailedMessage = fmIt.next();
                            String prevRequestId = SyncManagerUtils.getRequestId(prevFailedMessage);

                            boolean found = false;
                            Iterator<BaseMessage> it = insertedFailedMessageList.iterator();
                            while (it.hasNext()) {
                                BaseMessage insertedFailedMessage = it.next();
                                if (prevRequestId.length() > 0 && prevRequestId.equals(
                                        SyncManagerUtils.getRequestId(insertedFailedMessage))) {
                                    it.remove();
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                deletedFailedMessageList.add(prevFailedMessage);
                                fmIt.remove();
                            }
                        }

                        // Whatever remains in the loaded copy had no in-memory counterpart, so it
                        // is appended as new.
                        mFailedMessages.addAll(insertedFailedMessageList);
                    }

                    // Only failed-message events are posted here, not general message events; the
                    // removal reason is REMOVE_UNKNOWN because the store no longer holds those
                    // messages.
                    onFailedMessageEvent(deletedFailedMessageList, MessageEventAction.REMOVE, FailedMessageEventActionReason.REMOVE_UNKNOWN);
                    onFailedMessageEvent(insertedFailedMessageList, MessageEventAction.INSERT, null);
                }

                SendBirdSyncManager.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            // e is always null at this point, because the error case returned
                            // earlier.
                            handler.onCompleted(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reset viewpoint timestamp of collection
     * @param viewpointTimestamp Viewpoint to focus while collection is running when synchronization starts.
     */
    public void resetViewpointTimestamp(long viewpointTimestamp) {
        Logger.d(TAG, "resetViewpointTimestamp(). viewpointTimestamp = " + viewpointTimestamp);
        // Stores the new viewpoint, then restarts sync around it with a fresh synchronizer; the
        // change log is not replayed, and the loading flags and the pending and failed lists are
        // left as they are.
        mViewpointTimestamp = viewpointTimestamp;
        mSynchronizer.stop();
        mSynchronizer = new MessageSynchronizer(mChannel, mFilter, mViewpointTimestamp);
        mSynchronizer.start();
        // The clear is queued on the executor so it runs after any list work already queued; the
        // CLEAR events below are posted directly.
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                mPrevTempMessages.clear();
                mNextTempMessages.clear();
                mChunkMessages.clear();
            }
        });

        onMessageEvent(new ArrayList<BaseMessage>(), MessageEventAction.CLEAR);
        onSucceededMessageEvent(new ArrayList<BaseMessage>(), MessageEventAction.CLEAR);
    }

    /**
     * Append new message to collection.
     *
     * @param message A message will be added.
     */
    public void appendMessage(final BaseMessage message) {
        // Routes a message by its id: an id of 0 means not yet acknowledged (pending or failed),
        // and any other id means the server accepted it.
        if (message == null) {
            Logger.d(TAG, "appendMessage(). given message is null");
            return;
        }

        // Messages from other users are ignored; see isMyMessage for how a message without sender
        // details is judged.
        if (!isMyMessage(message)) {
            Logger.d(TAG, "appendMessage(). given message is not my message");
            return;
        }

        Logger.d(TAG, "appendMessage(). message id = " + message.getMessageId());
        if (message.getMessageId() == 0) {
            if (message instanceof UserMessage) {
                // A pending user message is shown at once as pending.
                if (((UserMessage) message).getRequestState() == UserMessage.RequestState.PENDING) {
                    addPendingMessage(message);
                } else if (((UserMessage) message).getRequestState() == UserMessage.RequestState.FAILED && !containsFailedMessage(message)) {
                    removePendingMessage(message);
                    FailedMessageDispatcher.getInstance().upsertMessages(message.getChannelUrl(), Collections.singletonList(message), null);
                }
            } else {
                // Any non-user message with id 0 is treated as pending, whatever its request
                // state.
                addPendingMessage(message);
            }
        } else {
            // A sent message replaces its pending copy (matched by request id), is removed from
            // the failed store as a successful resend, and is handed to MessageManager as
            // succeeded.
            removePendingMessage(message);
            FailedMessageDispatcher.getInstance().removeMessages(mChannel.getUrl(), Arrays.asList(message), FailedMessageEventActionReason.REMOVE_RESEND_SUCCEEDED, null);
            MessageManager.getInstance().appendSucceededMessages(message.getChannelUrl(), Collections.singletonList(message));
        }
    }

    /**
     * Update a message which is included in collection.
     *
     * @param message A message will be updated.
     */
    public void updateMessage(BaseMessage message) {
        if (message == null) {
            Logger.d(TAG, "updateMessage(). given message is null");
            return;
        }

        if (!isMyMessage(message)) {
            Logger.d(TAG, "deleteMessage(). given message is not my message");
            return;
        }

        Logger.d(TAG, "updateMessage. message id = " + message.getMessageId());
        // Only succeeded messages can be updated; pending and failed messages with id 0 are
        // ignored.
        if (message.getMessageId() == 0) {
            return;
        }

        MessageManager.getInstance().updateSucceededMessages(message.getChannelUrl(), true, Collections.singletonList(message));
    }


    /**
     * Delete a message from collection.
     *
     * @param message A message will be deleted.
     */
    public void deleteMessage(BaseMessage message) {
        if (message == null) {
            Logger.d(TAG, "deleteMessage(). given message is null");
            return;
        }

        if (!isMyMessage(message)) {
            Logger.d(TAG, "deleteMessage(). given message is not my message");
            return;
        }

        Logger.d(TAG, "deleteMessage. message id = " + message.getMessageId());
        // For id 0, only PENDING and FAILED request states are handled; any other state is
        // ignored.
        if (message.getMessageId() == 0) {
            if (SyncManagerUtils.getRequestState(message) == UserMessage.RequestState.PENDING) {
                removePendingMessage(message);
            } else if (SyncManagerUtils.getRequestState(message) == UserMessage.RequestState.FAILED) {
                // The pending copy is removed as well, in case the message was still listed as
                // pending when it failed.
                removePendingMessage(message);
                FailedMessageDispatcher.getInstance().removeMessages(mChannel.getUrl(), Collections.singletonList(message), FailedMessageEventActionReason.REMOVE_MANUAL_ACTION, null);
            }
        } else {
            // A succeeded message is deleted through MessageManager by id; the collection's own
            // lists are not changed here.
            MessageManager.getInstance().deleteSucceededMessages(mChannel.getUrl(), Collections.singletonList(message.getMessageId()));
        }
    }

    /**
     * Failed message will be added to collection.
     **/
    private void addFailedMessage(BaseMessage message) {
        // Duplicates are detected by non-empty request id. The message is reported both as a
        // general INSERT and as a failed INSERT with no reason.
        if (containsFailedMessage(message)) {
            return;
        }

        synchronized (mFailedMessagesLock) {
            mFailedMessages.add(message);
        }

        onMessageEvent(Arrays.asList(message), MessageEventAction.INSERT);
        onFailedMessageEvent(Arrays.asList(message), MessageEventAction.INSERT, null);
    }

    /**
     * Add pending message when a message which has not received from server yet added to collection.
     * @param message A pending message will be added.
     */
    private void addPendingMessage(BaseMessage message) {
        // Duplicate check by non-empty request id; a message with a non-zero id never counts as
        // already pending.
        if (containsPendingMessage(message)) {
            return;
        }

        synchronized (mPendingMessagesLock) {
            mPendingMessages.add(message);
        }

        onMessageEvent(Arrays.asList(message), MessageEventAction.INSERT);
        onPendingMessageEvent(Arrays.asList(message), MessageEventAction.INSERT);
    }

    /**
     * Get group channel
     * @return GroupChannel which message collection is associated with.
     */
    public GroupChannel getChannel() {
        return mChannel;
    }

    /**
     * Count of messages in collection
     * @return count of messages in collection
     */
    public int getMessageCount() {
        // Counts only succeeded messages; pending and failed messages are excluded, which is the
        // count checkCapacity trims against.
        return mChunkMessages.size() + mNextTempMessages.size() + mPrevTempMessages.size();
    }

    /**
     * Check the message is included in collection
     * @return Return false when collection does not include the message otherwise true.
     */
    public boolean contains(BaseMessage message) {
        // Messages with id 0 are never reported as contained, since only succeeded messages are
        // searched.
        if (message == null || message.getMessageId() == 0) {
            return false;
        }

        // Builds a full copy of the three succeeded lists for a linear id scan.
        List<BaseMessage> succeededMessages = getSucceededMessages();
        for (BaseMessage succeededMessage : succeededMessages) {
            if (succeededMessage.getMessageId() == message.getMessageId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Handle send message api response.
     * Use this function when you want to handle message manually.
     */
    public void handleSendMessageResponse(BaseMessage message, SendBirdException e) {
        if (message == null) {
            Logger.d(TAG, "handleSendMessageResponse(). given message is null");
            return;
        }

        // On error the resend policy decides the message's fate. NONE deletes it; MANUAL and
        // AUTOMATIC keep a user message via appendMessage, which files it as failed when its state
        // is FAILED, while other message types are deleted.
        if (e != null) {
            switch (SendBirdSyncManager.getInstance().getOptions().getMessageResendPolicy()) {
                case NONE: {
                    deleteMessage(message);
                    break;
                }
                case MANUAL:
                case AUTOMATIC: {
                    if (message instanceof UserMessage) {
                        appendMessage(message);
                    } else {
                        deleteMessage(message);
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            // On success the message normally has a server id, so appendMessage moves it from
            // pending to succeeded.
            appendMessage(message);
        }
    }

    String getChannelUrl() {
        return mChannel.getUrl();
    }

    List<BaseMessage> getSucceededMessages() {
        // The returned list is a concatenation of chunk, then next temp, then previous temp
        // messages, not a chronological merge; callers that need order sort it, as
        // removeMessagesBeforeOffset does.
        List<BaseMessage> succeededMessages = new ArrayList<>();
        succeededMessages.addAll(mChunkMessages);
        succeededMessages.addAll(mNextTempMessages);
        succeededMessages.addAll(mPrevTempMessages);

        return succeededMessages;
    }

    void onSucceededMessagesInserted(final List<BaseMessage> insertedMessages) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                // Messages with id 0 are skipped, as are ids already in the chunk list; ids
                // already held in the temp lists are filtered later by addToTempMessages.
                List<BaseMessage> insertedMessageList = new ArrayList<>();
                for (BaseMessage insertedMessage : insertedMessages) {
                    if (insertedMessage.getMessageId() != 0 &&
                            !isMessageInLoadedChunkMessage(insertedMessage.getMessageId())) {
                        insertedMessageList.add(insertedMessage);
                    }
                }

                // An empty view accepts any inserted message, because there is no loaded range it
                // could fall outside of.
                boolean isViewEmpty = mChunkMessages.isEmpty() &&
                        mPrevTempMessages.isEmpty() &&
                        mNextTempMessages.isEmpty();
                List<BaseMessage> nextTempMessages = new ArrayList<>();
                List<BaseMessage> prevTempMessages = new ArrayList<>();

                // Split point: the oldest chunk message, or the viewpoint when there are no chunk
                // messages. With a chunk starting at 1000, a message created at 900 goes to
                // previous temp and one created at 1000 goes to next temp.
                long baseTs = mChunkMessages.isEmpty() ? mViewpointTimestamp :
                        mChunkMessages.get(0).getCreatedAt();

                Logger.d(TAG, "chuckMessage isEmpty : " + mChunkMessages.isEmpty() + ", baseTs : " + baseTs);
                for (BaseMessage message : insertedMessageList) {
                    if (message.getCreatedAt() < baseTs) {
                        prevTempMessages.add(message);
                    } else {
                        nextTempMessages.add(message);
                    }
                }

                if (isViewEmpty) {
                    addToTempMessages(prevTempMessages, false);
                    addToTempMessages(nextTempMessages, true);
                    onMessageEvent(insertedMessageList, MessageEventAction.INSERT);
                    onSucceededMessageEvent(insertedMessageList, MessageEventAction.INSERT);
                } else {
                    // A non-empty view accepts new messages only when they would join its newest
                    // end.
                    MessageChunk currentChunk = MessageManager.getInstance().getMessageChunkContainer().getCurrentChunk(
                            mChannel.getUrl(),
                            mFilter,
                            mViewpointTimestamp,
                            mSynchronizer.isSyncedOnce(),
                            true);

                    boolean isBackSyncFinished = mSynchronizer.isSyncFinished(true);

                    Logger.d(TAG, "currentChunk : " + (currentChunk == null ? null : currentChunk.getRangeAsString()) + ", " +
                            "isBack : " + isBackSyncFinished);
                    // none of message is in chunk
                    if (currentChunk == null) {
                        // With no chunk, messages are shown only once isSyncFinished(true) holds;
                        // otherwise they are dropped and are expected to come back through a later
                        // load or sync.
                        if (isBackSyncFinished) {
                            addToTempMessages(prevTempMessages, false);
                            addToTempMessages(nextTempMessages, true);
                            onMessageEvent(insertedMessageList, MessageEventAction.INSERT);
                            onSucceededMessageEvent(insertedMessageList, MessageEventAction.INSERT);
                        } else {
                            // discard messages
                        }
                    } else {
                        long chunkTs = currentChunk.getEndAt();
                        BaseMessage latestChunkMessage = mChunkMessages.size() > 0 ?
                                mChunkMessages.get(mChunkMessages.size() - 1) : null;
                        Logger.d(TAG, "backSyncFinished : " + isBackSyncFinished +
                                ", latestChunk : " + (latestChunkMessage == null ? -1 : latestChunkMessage.getCreatedAt()) +
                                ", chunk : " + currentChunk.getRangeAsString() +
                                ", chunkTx : " + chunkTs);
                        // With a chunk, messages are accepted only if isSyncFinished(true) holds
                        // and the newest loaded chunk message reaches the chunk's end (or there
                        // are no chunk messages). For example, with the chunk ending at 2000 and
                        // the newest chunk message at 1800, the messages are dropped.
                        if (isBackSyncFinished &&
                                (latestChunkMessage == null || latestChunkMessage.getCreatedAt() >= chunkTs)) {
                            addToTempMessages(prevTempMessages, false);
                            addToTempMessages(nextTempMessages, true);
                            onMessageEvent(insertedMessageList, MessageEventAction.INSERT);
                            onSucceededMessageEvent(insertedMessageList, MessageEventAction.INSERT);
                        } else {
                            // discard messages
                        }
                    }
                }

                // New messages arrive at the newest end, so any excess is trimmed from the oldest
                // end.
                checkCapacity(true);

                // onNewMessage fires for every filtered inserted message, including those dropped
                // by the acceptance checks above.
                for (BaseMessage message : insertedMessageList) {
                    onNewMessage(message);
                }
            }
        });
    }

    void onSucceededMessagesUpdated(final List<BaseMessage> updatedMessages) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                List<BaseMessage> updatedMessageList = new ArrayList<>();
                // Each update replaces the first message with the same id, searching chunk, then
                // previous temp, then next temp; the list positions are kept. Unloaded messages
                // are ignored and not reported.
                for (BaseMessage updatedMessage : updatedMessages) {
                    boolean isMessageFound = false;
                    for (int i = 0; i < mChunkMessages.size(); i++) {
                        if (mChunkMessages.get(i).getMessageId() == updatedMessage.getMessageId()) {
                            updatedMessageList.add(updatedMessage);
                            mChunkMessages.set(i, updatedMessage);
                            isMessageFound = true;
                            break;
                        }
                    }

                    if (!isMessageFound) {
                        for (int i = 0; i < mPrevTempMessages.size(); i++) {
                            if (mPrevTempMessages.get(i).getMessageId() == updatedMessage.getMessageId()) {
                                updatedMessageList.add(updatedMessage);
                                mPrevTempMessages.set(i, updatedMessage);
                                isMessageFound = true;
                                break;
                            }
                        }
                    }

                    if (!isMessageFound) {
                        for (int i = 0; i < mNextTempMessages.size(); i++) {
                            if (mNextTempMessages.get(i).getMessageId() == updatedMessage.getMessageId()) {
                                updatedMessageList.add(updatedMessage);
                                mNextTempMessages.set(i, updatedMessage);
                                break;
                            }
                        }
                    }
                }

                onMessageEvent(updatedMessageList, MessageEventAction.UPDATE);
                onSucceededMessageEvent(updatedMessageList, MessageEventAction.UPDATE);
            }
        });
    }

    void removeMessagesBeforeOffset(final long offset) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                // Removes every succeeded message created at or before the offset, in all three
                // lists; pending and failed messages are untouched.
                boolean messagesRemoved = false;
                Iterator<BaseMessage> it = mChunkMessages.iterator();
                while (it.hasNext()) {
                    BaseMessage message = it.next();
                    if (message.getCreatedAt() <= offset) {
                        it.remove();
                        messagesRemoved = true;
                    }
                }

                it = mPrevTempMessages.iterator();
                while (it.hasNext()) {
                    BaseMessage message = it.next();
                    if (message.getCreatedAt() <= offset) {
                        it.remove();
                        messagesRemoved = true;
                    }
                }

                it = mNextTempMessages.iterator();
                while (it.hasNext()) {
                    BaseMessage message = it.next();
                    if (message.getCreatedAt() <= offset) {
                        it.remove();
                        messagesRemoved =true;
                    }
                }

                // Rather than reporting each removal, the handler is cleared and all remaining
                // messages are re-sent sorted. For example, with an offset of 500 and messages at
                // 400, 500 and 600, the first two are removed, the view is cleared, and 600 is
                // inserted again.
                if (messagesRemoved) {
                    onMessageEvent(new ArrayList<BaseMessage>(), MessageEventAction.CLEAR);
                    onSucceededMessageEvent(new ArrayList<BaseMessage>(), MessageEventAction.CLEAR);

                    // reapply all messages
                    List<BaseMessage> succeededMessages = getSucceededMessages();
                    SyncManagerUtils.sortMessages(succeededMessages);
                    onMessageEvent(succeededMessages, MessageEventAction.INSERT);
                    onSucceededMessageEvent(succeededMessages, MessageEventAction.INSERT);
                }
            }
        });
    }

    void onSucceededMessagesDeleted(final List<Long> removedMessageIds) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                List<BaseMessage> deletedMessages = new ArrayList<>();
                // For each id, the first match is removed, searching chunk, then previous temp,
                // then next temp; ids that are not loaded are ignored.
                for (Long messageId : removedMessageIds) {
                    boolean isMessageFound = false;
                    Iterator<BaseMessage> it = mChunkMessages.iterator();
                    while (it.hasNext()) {
                        BaseMessage message = it.next();
                        if (message.getMessageId() == messageId) {
                            deletedMessages.add(message);
                            it.remove();
                            isMessageFound = true;
                            break;
                        }
                    }

                    if (!isMessageFound) {
                        it = mPrevTempMessages.iterator();
                        while (it.hasNext()) {
                            BaseMessage message = it.next();
                            if (message.getMessageId() == messageId) {
                                deletedMessages.add(message);
                                it.remove();
                                isMessageFound = true;
                                break;
                            }
                        }
                    }

                    if (!isMessageFound) {
                        it = mNextTempMessages.iterator();
                        while (it.hasNext()) {
                            BaseMessage message = it.next();
                            if (message.getMessageId() == messageId) {
                                deletedMessages.add(message);
                                it.remove();
                                break;
                            }
                        }
                    }
                }

                onMessageEvent(deletedMessages, MessageEventAction.REMOVE);
                onSucceededMessageEvent(deletedMessages, MessageEventAction.REMOVE);
            }
        });
    }

    void onChannelUpdated(final GroupChannel channel) {
        // The channel reference is swapped on the calling thread rather than on the executor; the
        // handler is then told on the UI thread.
        mChannel = channel;
        SendBirdSyncManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mMessageCollectionHandler != null) {
                    mMessageCollectionHandler.onChannelUpdated(MessageCollection.this, channel);
                }
            }
        });
    }

    void onChannelRemoved() {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                // All five lists are emptied on the executor, but no CLEAR or REMOVE message
                // events are posted; the handler receives only onChannelRemoved.
                mChunkMessages.clear();
                mPrevTempMessages.clear();
                mNextTempMessages.clear();
                synchronized (mPendingMessagesLock) {
                    mPendingMessages.clear();
                }
                synchronized (mFailedMessagesLock) {
                    mFailedMessages.clear();
                }

                SendBirdSyncManager.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mMessageCollectionHandler != null) {
                            mMessageCollectionHandler.onChannelRemoved(MessageCollection.this, mChannel);
                        }
                    }
                });
            }
        });
    }

    List<BaseMessage> getFailedMessages() {
        // Returns a snapshot copy taken under the lock, so callers can iterate it without holding
        // the lock.
        synchronized (mFailedMessagesLock) {
            return new ArrayList<>(mFailedMessages);
        }
    }

    void onFailedMessagesInserted(final List<BaseMessage> insertedMessages) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                List<BaseMessage> insertedFailedMessageList = new ArrayList<>();
                for (BaseMessage insertedMessage : insertedMessages) {
                    // Only messages with id 0 are accepted, and a message whose non-empty request
                    // id is already in the list is skipped; only a failed event is posted, not a
                    // general message event.
                    if (insertedMessage.getMessageId() == 0 && !containsFailedMessage(insertedMessage)) {
                        insertedFailedMessageList.add(insertedMessage);
                    }
                }

                synchronized (mFailedMessagesLock) {
                    mFailedMessages.addAll(insertedFailedMessageList);
                }
                onFailedMessageEvent(insertedFailedMessageList, MessageEventAction.INSERT, FailedMessageEventActionReason.NONE);
            }
        });
    }

    void onFailedMessagesUpdated(final List<BaseMessage> updatedMessages, final FailedMessageEventActionReason reason) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                List<BaseMessage> updatedFailedMessageList = new ArrayList<>();
                for (BaseMessage updatedMessage : updatedMessages) {
                    // The index is looked up and then written under two separate lock
                    // acquisitions; messages with no request-id match are ignored.
                    Integer index = getFailedMessageIndex(updatedMessage);
                    if (index != null) {
                        updatedFailedMessageList.add(updatedMessage);
                        synchronized (mFailedMessagesLock) {
                            mFailedMessages.set(index, updatedMessage);
                        }
                    }
                }

                onFailedMessageEvent(updatedFailedMessageList, MessageEventAction.UPDATE, reason);
            }
        });
    }

    void onFailedMessagesDeleted(final List<String> removedRequestIds, final FailedMessageEventActionReason reason) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                List<BaseMessage> deletedFailedMessageList = new ArrayList<>();
                synchronized (mFailedMessagesLock) {
                    // For each request id, the first failed message with the same id is removed;
                    // null or empty ids never match.
                    for (String requestId : removedRequestIds) {
                        Iterator<BaseMessage> it = mFailedMessages.iterator();
                        while (it.hasNext()) {
                            BaseMessage message = it.next();
                            if (requestId != null && requestId.length() > 0 && requestId.equals(SyncManagerUtils.getRequestId(message))) {
                                deletedFailedMessageList.add(message);
                                it.remove();
                                break;
                            }
                        }
                    }
                }

                onFailedMessageEvent(deletedFailedMessageList, MessageEventAction.REMOVE, reason);
            }
        });
    }

    void resumeSync() {
        // The default resume syncs toward newer messages with no extra listener.
        resumeSync(true, null);
    }

    void resumeSync(final boolean isNext, final MessageSynchronizer.MessageBackgroundSyncEventListener eventListener) {
        Logger.d(TAG, "resumeSync(). isNext : " + isNext + ", eventListener : " + eventListener);
        // Without a channel, a supplied listener is told at once that syncing ended with no error.
        if (mChannel == null) {
            if (eventListener != null) {
                eventListener.onSynced(null);
            }
            return ;
        }

        // While a change-log pass runs, the listener is subscribed and the caller returns; error
        // 810210 is only printed and the synchronizer is not started again here.
        if (mIsApplyingChangeLog) {
            if (eventListener != null) {
                mSynchronizer.subscribe(isNext, eventListener);
            }

            SyncManagerError.getException(810210).printStackTrace();
            return ;
        }

        // Sync starts only after the change log completes, and it starts even if the change-log
        // request failed, since e is only logged; a pause during that window prevents the start.
        applyChangeLog(new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                Logger.d(TAG, "applyChangeLog onCompleted(). e : " + e);
                if (!SendBirdSyncManager.getInstance().isPaused()) {
                    if (eventListener != null) {
                        mSynchronizer.subscribe(isNext, eventListener);
                    }

                    mSynchronizer.start();
                }
            }
        });
    }

    void pauseSync() {
        Logger.d(TAG, "pauseSync()");
        // Clearing the flag lets a later resumeSync start a new pass, even though callbacks of a
        // change-log request already in flight can still arrive and apply their page.
        mIsApplyingChangeLog = false;
        mSynchronizer.stop();
    }

    private void applyChangeLog(final CompletionHandler completionHandler) {
        Logger.d(TAG, "applyChangeLog()");
        // Change-log pages chain through the same handler until hasMore is false; the completion
        // handler runs on the executor thread, or on the callback's own thread when the request
        // fails.
        mIsApplyingChangeLog = true;

        final String token = SharedPreferencesManager.getInstance().getMessageChangeLogToken(mChannel.getUrl());
        final BaseChannel.GetMessageChangeLogsByTokenHandler handler = new BaseChannel.GetMessageChangeLogsByTokenHandler() {
            @Override
            public void onResult(final List<BaseMessage> updatedMessages,
                                 final List<Long> deletedMessageIds,
                                 final boolean hasMore,
                                 final String token,
                                 SendBirdException e) {
                Logger.d(TAG, "updatedMessages = [" + updatedMessages + "], deletedMessageIds = [" + deletedMessageIds + "], hasMore = [" + hasMore + "], token = [" + token + "], e = [" + e + "]");
                if (e != null) {
                    e.printStackTrace();
                    mIsApplyingChangeLog = false;
                    if (completionHandler != null) {
                        completionHandler.onCompleted(e);
                    }
                    return ;
                }

                // The new token is stored before the page is applied, so the next pass continues
                // after this page.
                SharedPreferencesManager.getInstance().setMessageChangeLogToken(mChannel.getUrl(), token);
                final BaseChannel.GetMessageChangeLogsByTokenHandler self = this;
                runOnSingleThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        MessageManager.getInstance().updateSucceededMessages(mChannel.getUrl(), false, updatedMessages);
                        MessageManager.getInstance().deleteSucceededMessages(mChannel.getUrl(), deletedMessageIds);

                        if (hasMore) {
                            // The next page reuses this handler, so its error and completion
                            // handling covers every page.
                            mChannel.getMessageChangeLogsByToken(token, self);
                        } else {
                            mIsApplyingChangeLog = false;
                            if (completionHandler != null) {
                                completionHandler.onCompleted(null);
                            }
                        }
                    }
                });
            }
        };

        // With no stored token for the channel, change logs are requested from timestamp 0.
        if (token == null) {
            mChannel.getMessageChangeLogsByTimestamp(0, handler);
        } else {
            mChannel.getMessageChangeLogsByToken(token, handler);
        }
    }

    /**
     * Queries the local container from the loaded edge in the given direction, stores the results,
     * reports them, and then either completes or waits on background sync for more. The
     * synchronized modifier covers only submitting the task; the work itself runs on the executor.
     */
    private synchronized void load(final boolean isNext, final int limit, final FetchCompletionHandler handler) {
        Logger.d(TAG, "load(). channel url = " + mChannel.getUrl() + ", isNext = " + isNext + ", limit = " + limit + ", handler : " + handler);
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                // The chunk is captured before the query so that every message in this result is
                // classified against the same range.
                final MessageChunk currentChunk = MessageManager.getInstance().getMessageChunkContainer().getCurrentChunk(
                        mChannel.getUrl(), mFilter, mViewpointTimestamp, mSynchronizer.isSyncedOnce(), true);

                BaseMessage offset = getOffset(isNext);
                // The edge message's time is the query start; the offset == null flag passed with
                // it is the same condition onSynced names isInclusive.
                long ts = offset == null ? mViewpointTimestamp : offset.getCreatedAt();
                Logger.d(TAG, "load(), isNext : " + isNext + ", currentChunk : " + (currentChunk == null ? null : currentChunk.getRangeAsString()) + ", offset : " + offset + ", ts ; " + ts);
                MessageManager.getInstance().getMessageContainer().getSucceededMessagesByTimestamp(
                        mChannel.getUrl(), ts, mFilter, limit, isNext, offset == null, new MessageContainer.GetMessagesHandler() {
                    @Override
                    public void onResult(final List<BaseMessage> messages, SendBirdException e) {
                        if (e != null) {
                            SendBirdSyncManager.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (handler != null) {
                                        handler.onCompleted(false, e);
                                    }
                                }
                            });
                            return;
                        }

                        runOnSingleThreadPool(new Runnable() {
                            @Override
                            public void run() {
                                List<BaseMessage> chunkMessages = new ArrayList<>();
                                List<BaseMessage> tempMessages = new ArrayList<>();
                                // Without a current chunk every result becomes a temp message;
                                // otherwise chunk membership decides.
                                if (currentChunk == null) {
                                    tempMessages.addAll(messages);
                                } else {
                                    for (BaseMessage message : messages) {
                                        if (currentChunk.isMessageInChunk(message)) {
                                            chunkMessages.add(message);
                                        } else {
                                            tempMessages.add(message);
                                        }
                                    }
                                }

                                // Both add methods strip messages that are already held from the
                                // lists passed in, so the events and the limit check below count
                                // only newly added messages.
                                addToTempMessages(tempMessages, isNext);
                                addToChunkMessages(chunkMessages);

                                List<BaseMessage> finalEventMessages = new ArrayList<>();
                                finalEventMessages.addAll(tempMessages);
                                finalEventMessages.addAll(chunkMessages);
                                SyncManagerUtils.sortMessages(finalEventMessages);

                                // The loading flag is cleared only on success; the error path
                                // above returns without clearing it.
                                if (isNext) {
                                    mIsNextLoading = false;
                                } else {
                                    mIsPrevLoading = false;
                                }

                                onMessageEvent(finalEventMessages, MessageEventAction.INSERT);
                                onSucceededMessageEvent(finalEventMessages, MessageEventAction.INSERT);
                                checkCapacity(isNext);

                                Log.d(TAG, "load, isNext : " + isNext + ", chunkSize : " + chunkMessages.size() + ", limit : " + limit);
                                // Too few new chunk messages means the local store has not been
                                // synced far enough. For example, with a limit of 20 and 12 new
                                // chunk messages, a listener is subscribed to fetch the remaining
                                // 8 after the next sync.
                                if (chunkMessages.size() < limit) {
                                    Log.d(TAG, "isPaused : " + SendBirdSyncManager.getInstance().isPaused() + ", syncState : " + mSynchronizer.getSyncState(isNext));
                                    mSynchronizer.subscribe(
                                            isNext,
                                            new MessageBackgroundSyncEventListenerImpl(isNext, limit,
                                                    limit - chunkMessages.size(),
                                                    handler));

                                    // When paused or already finished in this direction, no sync
                                    // event is expected to follow, so the caller is answered now
                                    // with hasMore false.
                                    if (SendBirdSyncManager.getInstance().isPaused() ||
                                            mSynchronizer.getSyncState(isNext) == BackgroundSyncThread.SyncState.FINISHED) {
                                        SendBirdSyncManager.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (handler != null) {
                                                    handler.onCompleted(false, null);
                                                }
                                            }
                                        });
                                    } else if (mSynchronizer.getSyncState(isNext) == BackgroundSyncThread.SyncState.PAUSED) {
                                        // A sync that failed before the listener subscribed is
                                        // restarted, so that its failure reaches the listener.
                                        mSynchronizer.start();
                                    }
                                } else {
                                    // A full page of new chunk messages suggests more exist, so
                                    // hasMore is true.
                                    SendBirdSyncManager.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (handler != null) {
                                                handler.onCompleted(true, null);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
                // Runs right after the container query is issued, not after its result, so before
                // the listener is subscribed. A failure of this restart is answered by the
                // restart that follows the subscription.
                if (mSynchronizer.getSyncState(isNext) == BackgroundSyncThread.SyncState.PAUSED) {
                    mSynchronizer.start();
                }
            }
        });
    }

    /**
     * Returns the outermost loaded message in the given direction across the chunk and temp lists,
     * or null when nothing is loaded. For example, with NEXT, a newest chunk message at 1000 and a
     * newest temp message at 1200, the temp message is returned; on equal times the temp message
     * wins.
     */
    private BaseMessage getOffset(boolean isNext) {
        BaseMessage chunkMessageOffset = getChunkMessageOffset(isNext);
        BaseMessage tempMessageOffset = getTempMessageOffset(isNext);

        if (chunkMessageOffset == null && tempMessageOffset == null) {
            return null;
        } else if (chunkMessageOffset != null && tempMessageOffset == null) {
            return chunkMessageOffset;
        } else if (chunkMessageOffset == null && tempMessageOffset != null) {
            return tempMessageOffset;
        } else if (isNext) {
            return (chunkMessageOffset.getCreatedAt() > tempMessageOffset.getCreatedAt()) ?
                    chunkMessageOffset : tempMessageOffset;
        } else {
            return (chunkMessageOffset.getCreatedAt() < tempMessageOffset.getCreatedAt()) ?
                    chunkMessageOffset : tempMessageOffset;
        }
    }

    /**
     * Relies on the chunk list being sorted: the last message is the newest and the first is the
     * oldest.
     */
    private BaseMessage getChunkMessageOffset(boolean isNext) {
        if (mChunkMessages.size() == 0) {
            return null;
        }

        return isNext ? mChunkMessages.get(mChunkMessages.size() - 1) : mChunkMessages.get(0);
    }

    /**
     * If the temp list for the requested direction is empty, the nearest edge of the other temp
     * list is used. For example, NEXT with only previous temp messages returns the newest previous
     * temp message.
     */
    private BaseMessage getTempMessageOffset(boolean isNext) {
        if (mNextTempMessages.isEmpty() && mPrevTempMessages.isEmpty()) {
            return null;
        }

        if (isNext) {
            if (mNextTempMessages.isEmpty()) {
                return mPrevTempMessages.get(mPrevTempMessages.size() - 1);
            } else {
                return mNextTempMessages.get(mNextTempMessages.size() - 1);
            }
        } else {
            if (mPrevTempMessages.isEmpty()) {
                return mNextTempMessages.get(0);
            } else {
                return mPrevTempMessages.get(0);
            }
        }
    }

    private void addToChunkMessages(List<BaseMessage> messages) {
        Log.d(TAG, "addToChunkMessages");
        // Messages whose id is already in the chunk list are removed from the caller's list, which
        // therefore changes the list callers later count and report.
        for (Iterator<BaseMessage> it = messages.iterator(); it.hasNext();) {
            BaseMessage message = it.next();
            for (BaseMessage chunkMessage : mChunkMessages) {
                if (chunkMessage.getMessageId() == message.getMessageId()) {
                    it.remove();
                    break;
                }
            }
        }

        mChunkMessages.addAll(messages);
        // Re-sorting after every addition keeps index 0 the oldest, which getChunkMessageOffset
        // and the split point in onSucceededMessagesInserted rely on.
        SyncManagerUtils.sortMessages(mChunkMessages);
    }

    private void addToTempMessages(List<BaseMessage> messages, boolean isNext) {
        Log.d(TAG, "addToTempMessages");

        // Duplicates are checked against both temp lists, not the chunk list, and removed from the
        // caller's list in place.
        for (Iterator<BaseMessage> it = messages.iterator(); it.hasNext();) {
            BaseMessage message = it.next();
            boolean isRemoved = false;
            for (BaseMessage prevMessage : mPrevTempMessages) {
                if (message.getMessageId() == prevMessage.getMessageId()) {
                    it.remove();
                    isRemoved = true;
                    break;
                }
            }

            if (!isRemoved) {
                for (BaseMessage nextMessage : mNextTempMessages) {
                    if (message.getMessageId() == nextMessage.getMessageId()) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        if (isNext) {
            mNextTempMessages.addAll(messages);
            SyncManagerUtils.sortMessages(mNextTempMessages);
        } else {
            mPrevTempMessages.addAll(messages);
            SyncManagerUtils.sortMessages(mPrevTempMessages);
        }
    }

    /**
     * Removes the first pending message with the same request id and reports it as a general and a
     * pending REMOVE; unlike containsPendingMessage, an empty request id is not excluded here.
     */
    private void removePendingMessage(BaseMessage message) {
        BaseMessage removedMessage = null;
        synchronized (mPendingMessagesLock) {
            for (int i = 0; i < mPendingMessages.size(); i++) {
                BaseMessage pendingMessage = mPendingMessages.get(i);
                if (SyncManagerUtils.getRequestId(pendingMessage).equals(SyncManagerUtils.getRequestId(message))) {
                    removedMessage = mPendingMessages.remove(i);
                    break;
                }
            }
        }

        if (removedMessage != null) {
            onMessageEvent(Arrays.asList(removedMessage), MessageEventAction.REMOVE);
            onPendingMessageEvent(Arrays.asList(removedMessage), MessageEventAction.REMOVE);
        }
    }

    /**
     * Returns true only for a message with id 0 whose non-empty request id matches a pending
     * message.
     */
    private boolean containsPendingMessage(BaseMessage message) {
        if (message == null || message.getMessageId() != 0) {
            return false;
        }

        synchronized (mPendingMessagesLock) {
            for (int i = 0; i < mPendingMessages.size(); i++) {
                String pendingMessageRequestId = SyncManagerUtils.getRequestId(mPendingMessages.get(i));
                if (pendingMessageRequestId.length() > 0 && pendingMessageRequestId.equals(
                        SyncManagerUtils.getRequestId(message))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same request-id match as containsPendingMessage, applied to the failed list.
     */
    private boolean containsFailedMessage(BaseMessage message) {
        if (message == null || message.getMessageId() != 0) {
            return false;
        }

        synchronized (mFailedMessagesLock) {
            for (int i = 0; i < mFailedMessages.size(); i++) {
                String failedMessageRequestId = SyncManagerUtils.getRequestId(mFailedMessages.get(i));
                if (failedMessageRequestId.length() > 0 && failedMessageRequestId.equals(
                        SyncManagerUtils.getRequestId(message))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the list index of the first failed message with a matching non-empty request id, or
     * null when there is none or the message has a non-zero id.
     */
    private Integer getFailedMessageIndex(BaseMessage message) {
        Integer index = null;
        if (message == null || message.getMessageId() != 0) {
            return null;
        }

        synchronized (mFailedMessagesLock) {
            for (int i = 0; i < mFailedMessages.size(); i++) {
                String failedMessageRequestId = SyncManagerUtils.getRequestId(mFailedMessages.get(i));
                if (failedMessageRequestId.length() > 0 && failedMessageRequestId.equals(
                        SyncManagerUtils.getRequestId(message))) {
                    index = i;
                    break;
                }
            }

            return index;
        }
    }

    /**
     * Queued on the executor, so it runs after the task that called it has finished. The excess is
     * removed from the side opposite the insertion. For example, with a capacity of 100 and 112
     * messages after a NEXT insert, 12 messages go from the oldest end.
     */
    private void checkCapacity(final boolean isInsertedToNextDirection) {
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                int exceedingSize = getMessageCount() - SendBirdSyncManager.getInstance().getOptions().getMessageCollectionCapacity();
                if (exceedingSize > 0) {
                    removeMessagesExceedingCapacity(exceedingSize, !isInsertedToNextDirection);
                }
            }
        });
    }

    /**
     * Removes up to count messages one edge at a time and stops early when removeEdgeMessage
     * returns null; removals are reported in sorted order.
     */
    private void removeMessagesExceedingCapacity(int count, boolean isNext) {
        List<BaseMessage> removedMessages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BaseMessage message = removeEdgeMessage(isNext);
            if (message == null) {
                break;
            }

            removedMessages.add(message);
        }

        SyncManagerUtils.sortMessages(removedMessages);
        onMessageEvent(removedMessages, MessageEventAction.REMOVE);
        onSucceededMessageEvent(removedMessages, MessageEventAction.REMOVE);
    }

    /**
     * Compares the chunk list's edge with the temp lists' edge and removes whichever lies further
     * out in the direction. Missing edges use 0 or Long.MAX_VALUE so the other side wins. When
     * both edges share a creation time, neither branch matches and null is returned.
     */
    private BaseMessage removeEdgeMessage(boolean isNext) {
        BaseMessage chunkMessage = getChunkMessageOffset(isNext);
        BaseMessage tempMessage = null;

        List<BaseMessage> tempMessages = isNext ? mNextTempMessages : mPrevTempMessages;
        if (tempMessages.size() == 0) {
            tempMessages = isNext ? mPrevTempMessages : mNextTempMessages;
        }

        if (tempMessages.size() > 0) {
            tempMessage = isNext ? tempMessages.get(tempMessages.size() - 1) : tempMessages.get(0);
        }

        if (chunkMessage == null && tempMessage == null) {
            return null;
        }

        long chunkMessageCreatedAt = chunkMessage == null ?
                (isNext ? 0 : Long.MAX_VALUE) : chunkMessage.getCreatedAt();
        long tempMessageCreatedAt = tempMessage == null ?
                (isNext ? 0 : Long.MAX_VALUE) : tempMessage.getCreatedAt();
        if ((isNext && chunkMessageCreatedAt > tempMessageCreatedAt) ||
                (!isNext && chunkMessageCreatedAt < tempMessageCreatedAt)) {
            mChunkMessages.remove(chunkMessage);
            return chunkMessage;
        } else if ((isNext && tempMessageCreatedAt > chunkMessageCreatedAt) ||
                (!isNext && tempMessageCreatedAt < chunkMessageCreatedAt)) {
            // The temp edge may come from either temp list because of the fallback above, so the
            // next list is tried first and then the previous list.
            if (mNextTempMessages.remove(tempMessage)) {
                return tempMessage;
            } else {
                mPrevTempMessages.remove(tempMessage);
                return tempMessage;
            }
        }

        return null;
    }

    private void onMessageEvent(final List<BaseMessage> messages, final MessageEventAction action) {
        Logger.d(TAG, "onMessageEvent. list size = " + messages.size() + ", action = " + action);
        // Empty lists are not posted except for CLEAR, which carries no messages by design.
        if (action != MessageEventAction.CLEAR && messages.size() == 0) {
            return;
        }

        SendBirdSyncManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mMessageCollectionHandler != null) {
                    mMessageCollectionHandler.onMessageEvent(MessageCollection.this, messages, action);
                }
            }
        });
    }

    /**
     * Paired with onMessageEvent for succeeded messages, so the handler gets both a general and a
     * category-specific callback.
     */
    private void onSucceededMessageEvent(final List<BaseMessage> messages, final MessageEventAction action) {
        Logger.d(TAG, "onSucceededMessageEvent. list size = " + messages.size() + ", action = " + action);
        if (action != MessageEventAction.CLEAR && messages.size() == 0) {
            return;
        }

        SendBirdSyncManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mMessageCollectionHandler != null) {
                    mMessageCollectionHandler.onSucceededMessageEvent(MessageCollection.this, messages, action);
                }
            }
        });
    }

    /**
     * Paired with onMessageEvent for pending messages.
     */
    private void onPendingMessageEvent(final List<BaseMessage> messages, final MessageEventAction action) {
        Logger.d(TAG, "onPendingMessageEvent. list size = " + messages.size() + ", action = " + action);
        if (action != MessageEventAction.CLEAR && messages.size() == 0) {
            return;
        }

        SendBirdSyncManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mMessageCollectionHandler != null) {
                    mMessageCollectionHandler.onPendingMessageEvent(MessageCollection.this, messages, action);
                }
            }
        });
    }

    /**
     * The reason is passed through unchanged and may be null, as for inserts from
     * fetchFailedMessages and addFailedMessage.
     */
    private void onFailedMessageEvent(final List<BaseMessage> messages, final MessageEventAction action, final FailedMessageEventActionReason reason) {
        Logger.d(TAG, "onFailedMessageEvent. list size = " + messages.size() + ", action = " + action);
        if (action != MessageEventAction.CLEAR && messages.size() == 0) {
            return;
        }

        SendBirdSyncManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mMessageCollectionHandler != null) {
                    mMessageCollectionHandler.onFailedMessageEvent(MessageCollection.this, messages, action, reason);
                }
            }
        });
    }

    /**
     * Called for each accepted-or-not inserted message from onSucceededMessagesInserted; posted
     * alone, without a matching list event.
     */
    private void onNewMessage(final BaseMessage message) {
        Logger.d(TAG, "onNewMessage. messageId = " + (message == null ? null : message.getMessageId()));
        if (message == null) {
            return;
        }

        SendBirdSyncManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mMessageCollectionHandler != null) {
                    mMessageCollectionHandler.onNewMessage(MessageCollection.this, message);
                }
            }
        });
    }

    /**
     * Work submitted after remove() or after the executor shuts down is silently dropped, so
     * callbacks waiting on that work are never answered.
     */
    private void runOnSingleThreadPool(Runnable runnable) {
        if (!mExecutorService.isShutdown() && !mIsCollectionRemoved) {
            mExecutorService.execute(runnable);
        }
    }

    /**
     * Only the chunk list is searched; temp messages do not count as loaded here.
     */
    private boolean isMessageInLoadedChunkMessage(long messageId) {
        for (int i = 0; i < mChunkMessages.size(); i++) {
            if (mChunkMessages.get(i).getMessageId() == messageId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Continues a fetch after background sync: it holds the direction, the page size and how many
     * messages are still owed, and may resubscribe itself or start a new load until that count is
     * used up.
     */
    private class MessageBackgroundSyncEventListenerImpl implements MessageSynchronizer.MessageBackgroundSyncEventListener {
        boolean mIsNext;
        int mFetchLimit;
        int mRemainingFetchCount;

        FetchCompletionHandler fetchCompletionHandler;

        MessageBackgroundSyncEventListenerImpl(boolean isNext, int fetchLimit, int remainingFetchCount, FetchCompletionHandler fetchCompletionHandler) {
            mIsNext = isNext;
            mFetchLimit = fetchLimit;

            mRemainingFetchCount = remainingFetchCount;

            this.fetchCompletionHandler = fetchCompletionHandler;
        }

        @Override
        public void onSynced(final SendBirdException e) {
            // Runs on the executor so that its reads and changes of the temp and chunk lists are
            // serialised with every other list update.
            Logger.d(TAG, "onSynced(). channel url = " + mChannel.getUrl() + ", isNext = " + mIsNext);
            runOnSingleThreadPool(new Runnable() {
                @Override
                public void run() {
                    if (e != null) {
                        SendBirdSyncManager.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (fetchCompletionHandler != null) {
                                    fetchCompletionHandler.onCompleted(false, e);
                                }
                            }
                        });
                        return;
                    }

                    // This is the collection's own list, not a copy, so clearing it and the
                    // removals in diffWithChunkMessages change the collection's state directly.
                    List<BaseMessage> tempMessages = mIsNext ? mNextTempMessages : mPrevTempMessages;

                    if (tempMessages.size() == 0) {
                        // With nothing to reconcile, a plain load is started again, requesting at
                        // least one full page. For example, a fetch limit of 20 with 8 still owed
                        // requests 20.
                        load(mIsNext, Math.max(mFetchLimit, mRemainingFetchCount), fetchCompletionHandler);
                    } else {
                        Logger.d(TAG, "onSynced(). diff with previous messages");
                        MessageChunk currentChunk = MessageManager.getInstance().getMessageChunkContainer().getCurrentChunk(
                                mChannel.getUrl(), mFilter, mViewpointTimestamp, mSynchronizer.isSyncedOnce(), true);
                        // Without a chunk, synced data cannot be matched against the temp
                        // messages, so the fetch ends with hasMore false.
                        if (currentChunk == null) {
                            // nothing to do
                            Logger.d(TAG, "onSynced(). There is no chunk.");
                            SendBirdSyncManager.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (fetchCompletionHandler != null) {
                                        fetchCompletionHandler.onCompleted(false, null);
                                    }
                                }
                            });
                        } else if (!currentChunk.isMessageInChunk(tempMessages.get(0)) &&
                                !currentChunk.isMessageInChunk(tempMessages.get(tempMessages.size() - 1))) {
                            // temp messages lie outside the current chunk: drop them and load again
                            Logger.d(TAG, "none in chunk");
                            onMessageEvent(tempMessages, MessageEventAction.REMOVE);
                            onSucceededMessageEvent(tempMessages, MessageEventAction.REMOVE);
                            tempMessages.clear();
                            load(mIsNext, Math.max(mFetchLimit, mRemainingFetchCount), fetchCompletionHandler);
                        } else {
                            // The chunk read starts from the chunk list's own edge, because the
                            // temp messages beyond it are the ones being reconciled.
                            BaseMessage offset = getChunkMessageOffset(mIsNext);
                            long ts = offset == null ? mViewpointTimestamp : offset.getCreatedAt();
                            boolean isInclusive = offset == null;
                            // The read must cover at least every temp message so that each one can
                            // be matched or found missing.
                            int limit = Math.max(mFetchLimit, tempMessages.size());

                            Logger.d(TAG, "onSynced() next : " + mIsNext + ", currentChunk : " + currentChunk.getRangeAsString() + ", offset : " + offset + ", ts : " + ts + ", isInclusive : " + isInclusive + ", fetchLimit : " + mFetchLimit + ", limit : " + limit);

                            // The latch holds the executor thread for up to 10 seconds until the
                            // container answers, so queued list work does not run before the diff
                            // has been applied.
                            final CountDownLatch countDownLatch = new CountDownLatch(1);
                            MessageManager.getInstance().getMessageContainer().getMessagesInChunk(
                                    currentChunk, ts, mIsNext, limit, isInclusive, new MessageContainer.GetMessagesHandler() {
                                @Override
                                public void onResult(List<BaseMessage> messages, SendBirdException e) {
                                    if (e != null) {
                                        SendBirdSyncManager.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (fetchCompletionHandler != null) {
                                                    fetchCompletionHandler.onCompleted(false, e);
                                                }
                                            }
                                        });
                                        countDownLatch.countDown();
                                        e.printStackTrace();
                                        return;
                                    }

                                    Logger.d(TAG, "handleChunkMessages(). messages : " + (messages == null ? -1 : messages.size()) + ", temp messages : " + tempMessages.size());
                                    List<BaseMessage> insertedMessages = new ArrayList<>();
                                    if (messages != null) {
                                        insertedMessages.addAll(messages);
                                    }
                                    // After the diff, the temp list passed in is empty and the
                                    // read list holds only messages that were not already loaded.
                                    diffWithChunkMessages(insertedMessages, tempMessages);
                                    // Every pending message is dropped once synced chunk data has
                                    // been merged.
                                    checkPendingMessages();
                                    checkCapacity(mIsNext);

                                    int chunkCount = messages == null ? 0 : messages.size();
                                    mRemainingFetchCount -= chunkCount;
                                    // A read that filled its limit, capped at 100, suggests more
                                    // remain. For example, a limit of 20 gives a threshold of 20,
                                    // and a limit of 150 gives 100.
                                    handleFetchedResult(chunkCount >= Math.min(limit, 100));
                                    countDownLatch.countDown();
                                }
                            });

                            try {
                                countDownLatch.await(10, TimeUnit.SECONDS);
                            } catch (InterruptedException ex) {
                                Logger.e(TAG, Log.getStackTraceString(ex));
                            }
                        }
                    }
                }
            });
        }

        /**
         * Diffs temp messages against messages read from the chunk. Matched ones move from the
         * temp list to the chunk list, and are reported as UPDATE where their content differs.
         * Temp messages with no match are reported as REMOVE. The other chunk messages join the
         * chunk list and are reported as INSERT. Both lists are modified in place.
         */
        private void diffWithChunkMessages(@NonNull List<BaseMessage> insertedMessages, @NonNull List<BaseMessage> tempMessages) {
            Logger.d(TAG, "diffWithChunkMessages. inserted : " + insertedMessages.size() + ", tempMessages : " + tempMessages.size());

            List<BaseMessage> removedMessages = new ArrayList<>();
            List<BaseMessage> updatedMessages = new ArrayList<>();
            List<BaseMessage> matchedMessages = new ArrayList<>();

            for (Iterator<BaseMessage> tempIt = tempMessages.iterator(); tempIt.hasNext();) {
                BaseMessage tempMessage = tempIt.next();
                boolean isMessageFound = false;
                for (Iterator<BaseMessage> insertIt = insertedMessages.iterator(); insertIt.hasNext();) {
                    BaseMessage message = insertIt.next();
                    if (tempMessage.getMessageId() == message.getMessageId()) {
                        isMessageFound = true;
                        // Matched messages whose content differs from the temp copy are reported
                        // as UPDATE; equal ones move silently.
                        if (!tempMessage.equals(message)) {
                            updatedMessages.add(message);
                        }
                        matchedMessages.add(message);

                        tempIt.remove();
                        insertIt.remove();
                        break;
                    }
                }

                if (!isMessageFound) {
                    removedMessages.add(tempMessage);
                    tempIt.remove();
                }
            }

            // The instances read from the chunk replace the temp copies, so the stored message is
            // the synced version.
            addToChunkMessages(matchedMessages);
            addToChunkMessages(insertedMessages);
            onMessageEvent(removedMessages, MessageEventAction.REMOVE);
            onSucceededMessageEvent(removedMessages, MessageEventAction.REMOVE);
            onMessageEvent(updatedMessages, MessageEventAction.UPDATE);
            onSucceededMessageEvent(updatedMessages, MessageEventAction.UPDATE);
            // Read messages whose ids were already in the chunk list were stripped by
            // addToChunkMessages, so only genuinely new ones are reported as INSERT.
            onMessageEvent(insertedMessages, MessageEventAction.INSERT);
            onSucceededMessageEvent(insertedMessages, MessageEventAction.INSERT);
        }

        private void checkPendingMessages() {
            Logger.d(TAG, "checkPendingMessages. pendingMessages : " + mPendingMessages.size());
            // The emptiness check outside the lock only skips the work; the copy and clear below
            // hold the lock.
            if (!mPendingMessages.isEmpty()) {
                // The copy and the clear share the lock, so a message appended meanwhile is
                // either reported or kept.
                List<BaseMessage> pendingMessages;
                synchronized (mPendingMessagesLock) {
                    pendingMessages = new ArrayList<>(mPendingMessages);
                    mPendingMessages.clear();
                }
                onMessageEvent(pendingMessages, MessageEventAction.REMOVE);
                // The pending event gets its own copy so the two handler calls do not share one
                // list instance.
                onPendingMessageEvent(new ArrayList<>(pendingMessages), MessageEventAction.REMOVE);
            }
        }

        /**
         * Four outcomes: a full read with messages still owed waits for the next sync; a full read
         * with none owed completes with hasMore true; a short read with messages owed loads again;
         * a short read with none owed completes with hasMore false. For example, 8 owed and 20
         * read leaves -12 and completes with true.
         */
        private void handleFetchedResult(boolean hasFetchedToLimit) {
            Logger.d(TAG, "handleFetchedResult. hasFetchedToLimit : " + hasFetchedToLimit);
            if (hasFetchedToLimit) {
                if (mRemainingFetchCount > 0) {
                    mSynchronizer.subscribe(mIsNext, this);
                } else {
                    SendBirdSyncManager.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fetchCompletionHandler != null) {
                                fetchCompletionHandler.onCompleted(true, null);
                            }
                        }
                    });
                }
            } else {
                if (mRemainingFetchCount > 0) {
                    load(mIsNext, Math.max(mFetchLimit, mRemainingFetchCount), fetchCompletionHandler);
                } else {
                    SendBirdSyncManager.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fetchCompletionHandler != null) {
                                fetchCompletionHandler.onCompleted(false, null);
                            }
                        }
                    });
                }
            }
        }
    }

    private boolean isMyMessage(BaseMessage message) {
        // Admin messages never count as the user's own.
        if (message instanceof AdminMessage) {
            return false;
        }

        Sender sender = null;
        if (message instanceof UserMessage) {
            sender = ((UserMessage) message).getSender();
        } else {
            // Any message that is neither an admin nor a user message is read as a file message.
            sender = ((FileMessage) message).getSender();
        }

        User currentUser = SendBird.getCurrentUser();
        // When both user ids are known they decide the result; otherwise a message with a server
        // id counts as someone else's, and one with id 0 counts as the current user's, since
        // locally created messages have no id yet.
        if (sender != null && sender.getUserId() != null && currentUser != null) {
            return currentUser.getUserId().equals(sender.getUserId());
        } else if (message.getMessageId() > 0) {
            return false;
        } else {
            return true;
        }
    }
}
