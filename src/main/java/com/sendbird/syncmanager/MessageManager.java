/*
 * Keeps one process-wide hub that stores synced messages and fans changes out to the open
 * MessageCollections. init() creates the instance, which registers an SDK channel handler under a
 * random id. Received, updated and deleted messages go first to the MessageContainer and then,
 * once that store answers without error, to each registered collection whose channel URL matches.
 * Deletions also reshape the MessageChunkContainer's chunks so that their bounds point at messages
 * still stored. resumeSync and pauseSync drive the collections and the FailedMessageDispatcher
 * together, and deinit() unregisters the handler.
 */
package com.sendbird.syncmanager;

import android.util.Log;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class MessageManager {
    private static final String TAG = MessageManager.class.getSimpleName();

    /**
     * Set by init() and cleared by deinit(); getInstance() fails while it is null.
     */
    private static MessageManager sInstance;

    private String mIdentifier;
    private MessageContainer mMessageContainer;
    private MessageChunkContainer mMessageChunkContainer;

    private List<MessageCollection> mMessageCollections = new ArrayList<>();

    private MessageManager() {
        // The random identifier keys the SDK channel handler, so deinit() can remove exactly this
        // registration.
        mIdentifier = UUID.randomUUID().toString();

        mMessageContainer = new MessageContainer();
        mMessageChunkContainer = new MessageChunkContainer();

        // mChannelHandler is a field initializer, so it is already assigned when the constructor
        // body reaches this line.
        SendBird.addChannelHandler(mIdentifier, mChannelHandler);
    }

    /**
     * Throws a RuntimeException before init() or after deinit() instead of returning null.
     */
    public static MessageManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException(SyncManagerError.getException(810100));
        }
        return sInstance;
    }

    static void init() {
        // Repeated calls keep the first instance. deinit() unregisters its channel handler and
        // drops the reference.
        if (sInstance == null) {
            sInstance = new MessageManager();
        }
    }

    static void deinit() {
        if (sInstance != null) {
            SendBird.removeChannelHandler(sInstance.mIdentifier);
        }
        sInstance = null;
    }

    void setup(final CompletionHandler handler) {
        // The chunk container is set up only after the message container finishes, even on error.
        // The message container's error comes first, then the chunk container's.
        mMessageContainer.setup(new CompletionHandler() {
            @Override
            public void onCompleted(final SendBirdException messageError) {
                mMessageChunkContainer.setup(new CompletionHandler() {
                    @Override
                    public void onCompleted(SendBirdException e) {
                        if (handler != null) {
                            handler.onCompleted(messageError != null ? messageError : e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Acts on the current singleton's list, not necessarily on this object's. Collections stay
     * registered until removed here or cleared by clearCache.
     */
    void addMessageCollection(MessageCollection messageCollection) {
        getInstance().mMessageCollections.add(messageCollection);
    }

    void removeMessageCollection(MessageCollection messageCollection) {
        getInstance().mMessageCollections.remove(messageCollection);
    }

    /**
     * An empty list returns at once, so collections never get an empty event; only collections on
     * the given channel are told.
     */
    void broadcastFailedMessagesInserted(String channelUrl, List<BaseMessage> failedMessages) {
        if (failedMessages.size() == 0) {
            return;
        }

        for (MessageCollection messageCollection : getInstance().getMessageCollections()) {
            if (!messageCollection.getChannelUrl().equals(channelUrl)) {
                continue;
            }
            messageCollection.onFailedMessagesInserted(failedMessages);
        }
    }

    void broadcastFailedMessagesUpdated(String channelUrl, List<BaseMessage> updatedFailedMessages, FailedMessageEventActionReason reason) {
        if (updatedFailedMessages.size() == 0) {
            return;
        }

        for (MessageCollection messageCollection : getInstance().getMessageCollections()) {
            if (!messageCollection.getChannelUrl().equals(channelUrl)) {
                continue;
            }
            messageCollection.onFailedMessagesUpdated(updatedFailedMessages, reason);
        }
    }

    /**
     * Unlike the two methods above, this one also accepts a null id list and ignores it.
     */
    void broadcastFailedMessagesDeleted(String channelUrl, List<String> requestIds, FailedMessageEventActionReason reason) {
        if (requestIds == null || requestIds.size() == 0) {
            return;
        }

        for (MessageCollection messageCollection : getInstance().getMessageCollections()) {
            if (!channelUrl.equals(messageCollection.getChannelUrl())) {
                continue;
            }
            messageCollection.onFailedMessagesDeleted(requestIds, reason);
        }
    }

    void appendSucceededMessages(final String channelUrl, final List<BaseMessage> messages) {
        // Received messages are stored as visible. If the store reports an error, no collection is
        // notified; otherwise matching collections get the full input list rather than just
        // insertedMessages.
        getInstance().getMessageContainer().upsertSucceededMessages(messages, true, new MessageContainer.UpsertMessageHandler() {
            @Override
            public void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e) {
                if (e != null) {
                    return;
                }

                for (MessageCollection messageCollection : MessageManager.getInstance().getMessageCollections()) {
                    if (!messageCollection.getChannelUrl().equals(channelUrl)) {
                        continue;
                    }
                    messageCollection.onSucceededMessagesInserted(messages);
                }
            }
        });
    }

    void updateSucceededMessages(final String channelUrl, boolean isVisible, final List<BaseMessage> messages) {
        // Same flow as appendSucceededMessages, except that the caller chooses visibility and
        // collections receive an update event.
        getInstance().getMessageContainer().upsertSucceededMessages(messages, isVisible, new MessageContainer.UpsertMessageHandler() {
            @Override
            public void onResult(List<BaseMessage> insertedMessages, List<BaseMessage> updatedMessages, SendBirdException e) {
                if (e != null) {
                    return;
                }

                for (MessageCollection messageCollection : MessageManager.getInstance().getMessageCollections()) {
                    if (!messageCollection.getChannelUrl().equals(channelUrl)) {
                        continue;
                    }
                    messageCollection.onSucceededMessagesUpdated(messages);
                }
            }
        });
    }

    void deleteSucceededMessages(final String channelUrl, final List<Long> messageIds) {
        getInstance().getMessageContainer().removeSucceededMessages(messageIds, new MessageContainer.DeleteMessageHandler() {
            @Override
            public void onResult(List<BaseMessage> deletedMessages, SendBirdException e) {
                if (e != null || deletedMessages == null) {
                    return;
                }

                for (final BaseMessage deletedMessage : deletedMessages) {
                    // A chunk's edges are its startAt and endAt. A deleted edge message would
                    // leave the chunk bounded by a message that is no longer stored.
                    List<MessageChunk> deletedMessageEdgeChunkList = mMessageChunkContainer.getChunksContainingMessageAsEdge(deletedMessage);    // containing message as edge - startAt or endAt

                    if (deletedMessageEdgeChunkList == null || deletedMessageEdgeChunkList.size() == 0) {
                        continue;
                    }

                    // One count per edge chunk. Every path below counts down once, either directly
                    // on a lookup error or through handler after the upsert or delete completes.
                    final CountDownLatch lock = new CountDownLatch(deletedMessageEdgeChunkList.size());

                    final CompletionHandler handler = new CompletionHandler() {
                        @Override
                        public void onCompleted(SendBirdException e) {
                            lock.countDown();
                        }
                    };

                    for (final MessageChunk chunk : deletedMessageEdgeChunkList) {
                        // The message before the deleted one decides whether the chunk shrinks or
                        // disappears.
                        mMessageChunkContainer.getPreviousMessageInChunk(chunk, new MessageContainer.GetSingleMessageHandler() {
                            @Override
                            public void onResult(BaseMessage baseMessage, SendBirdException e) {
                                if (e != null) {
                                    lock.countDown();
                                    return;
                                }

                                if (baseMessage != null) {
                                    // deleted message was endAt of the chunk.
                                    chunk.setEndAt(baseMessage.getCreatedAt());
                                    mMessageChunkContainer.upsertChunk(chunk, handler);
                                } else {
                                    // deleted message was startAt of the chunk.
                                    mMessageChunkContainer.deleteChunks(Arrays.asList(chunk), handler);
                                }
                            }
                        });
                    }

                    // Blocks this callback until every chunk of this message is settled. This way
                    // chunks are reshaped before the next message is handled and before
                    // collections hear of the deletion.
                    try {
                        lock.await();
                    } catch (InterruptedException interruptedException) {
                        Logger.e(TAG, Log.getStackTraceString(interruptedException));
                    }
                }

                // Collections receive the requested ids rather than deletedMessages.
                for (MessageCollection messageCollection : MessageManager.getInstance().getMessageCollections()) {
                    if (!channelUrl.equals(messageCollection.getChannelUrl())) {
                        continue;
                    }
                    messageCollection.onSucceededMessagesDeleted(messageIds);
                }
            }
        });
    }

    void deleteMessagesBeforeOffset(final String channelUrl, final long offset, final CompletionHandler handler) {
        Logger.d(TAG, "deleteMessagesBeforeOffset: channelUrl : " + channelUrl + ", offset : " + offset);

        // The store's error is not checked; chunk trimming and collection updates run either way.
        getInstance().getMessageContainer().removeMessagesBeforeOffset(channelUrl, offset, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                // handle all chunks
                List<MessageChunk> chunkList = mMessageChunkContainer.getChunksStartAtBeforeOffset(channelUrl, offset);
                // Chunks starting before the offset either straddle it or lie wholly before it.
                // Example with offset 1000: a chunk spanning 500 to 1500 is trimmed to start at
                // 1000 and upserted, while one spanning 200 to 800 is deleted. Each completion
                // counts the latch down.
                final CountDownLatch lock = new CountDownLatch(chunkList.size());

                final CompletionHandler countdownHandler = new CompletionHandler() {
                    @Override
                    public void onCompleted(SendBirdException e) {
                        lock.countDown();
                    }
                };

                for (MessageChunk chunk : chunkList) {
                    if (chunk.getEndAt() > offset) {
                        chunk.setStartAt(offset);
                        mMessageChunkContainer.upsertChunk(chunk, countdownHandler);
                    } else {
                        mMessageChunkContainer.deleteChunks(Collections.singletonList(chunk), countdownHandler);
                    }
                }

                try {
                    // Waits at most ten seconds, so collections are trimmed and the handler is
                    // called even if some chunk operations have not reported back.
                    lock.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException interruptedException) {
                    Logger.e(TAG, Log.getStackTraceString(interruptedException));
                }

                for (MessageCollection messageCollection : getMessageCollections()) {
                    if (!messageCollection.getChannelUrl().equals(channelUrl)) {
                        continue;
                    }

                    messageCollection.removeMessagesBeforeOffset(offset);
                }

                // The caller's handler receives null, and only after the matching collections have
                // been trimmed.
                if (handler != null) {
                    handler.onCompleted(null);
                }
            }
        });
    }

    void broadcastChannelUpdated(List<GroupChannel> channels) {
        Logger.d(TAG, "broadcastChannelUpdated.");

        if (channels == null || channels.isEmpty()) {
            return;
        }

        // Each channel is offered to every collection, and only those with the same URL react.
        for (GroupChannel channel : channels) {
            for (MessageCollection messageCollection : getMessageCollections()) {
                if (!messageCollection.getChannelUrl().equals(channel.getUrl())) {
                    continue;
                }

                messageCollection.onChannelUpdated(channel);
            }
        }
    }

    void broadcastChannelRemoved(List<String> deletedChannelUrls) {
        Logger.d(TAG, "broadcastChannelRemoved.");

        if (deletedChannelUrls == null || deletedChannelUrls.isEmpty()) {
            return;
        }

        for (final String deletedChannelUrl : deletedChannelUrls) {
            // Each removed channel is cleared from the store separately. Its collections are told
            // once that removal completes, whatever error it reports.
            getInstance().getMessageContainer().removeAllMessagesInChannel(deletedChannelUrl, new CompletionHandler() {
                @Override
                public void onCompleted(SendBirdException e) {
                    for (MessageCollection messageCollection : getMessageCollections()) {
                        if (!messageCollection.getChannelUrl().equals(deletedChannelUrl)) {
                            continue;
                        }

                        messageCollection.onChannelRemoved();
                    }
                }
            });
        }
    }

    void resumeSync() {
        // The retention checker starts before any collection resumes.
        FailedMessageDispatcher.getInstance().startFailedMessageRetentionChecker();

        final List<MessageCollection> collections = this.getMessageCollections();

        Logger.e(TAG, "resumeSync. count : " + collections.size());

        // Used only as a shared counter and never awaited: the last collection to report onSynced
        // resumes the failed-message queues. With no collections nothing counts down, so
        // resumeAllQueues is not reached from here.
        final CountDownLatch counter = new CountDownLatch(collections.size());
        for (MessageCollection collection : collections) {
            collection.resumeSync(true, new MessageSynchronizer.MessageBackgroundSyncEventListener() {
                @Override
                public void onSynced(SendBirdException e) {
                    counter.countDown();

                    Logger.e(TAG, "resumeSync onSynced. count : " + counter.getCount());

                    if (counter.getCount() <= 0) {
                        FailedMessageDispatcher.getInstance().resumeAllQueues();
                    }
                }
            });
        }
    }

    void pauseSync() {
        // The dispatcher pauses before the collections. This is the reverse of resumeSync, where
        // queues resume only after every collection has synced.
        FailedMessageDispatcher.getInstance().pause();

        for (MessageCollection collection : this.getMessageCollections()) {
            collection.pauseSync();
        }
    }

    MessageContainer getMessageContainer() {
        return mMessageContainer;
    }

    MessageChunkContainer getMessageChunkContainer() {
        return mMessageChunkContainer;
    }

    /**
     * Returns a copy, so a collection may add or remove collections from inside a callback without
     * breaking the loops that iterate here.
     */
    private List<MessageCollection> getMessageCollections() {
        return new ArrayList<>(mMessageCollections);
    }

    /**
     * Bridges SDK channel events to the methods above; it is registered in the constructor and
     * removed by deinit().
     */
    private SendBird.ChannelHandler mChannelHandler = new SendBird.ChannelHandler() {
        @Override
        public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
            Logger.d(TAG, "onMessageReceived, channelUrl = " + getChannelUrl(baseChannel) + ", messageId = " + getMessageId(baseMessage));
            appendSucceededMessages(getChannelUrl(baseChannel), Collections.singletonList(baseMessage));
        }

        @Override
        public void onMessageDeleted(BaseChannel baseChannel, long msgId) {
            Logger.d(TAG, "onMessageDeleted, channelUrl = " + getChannelUrl(baseChannel) + ", messageId = " + msgId);
            // A deletion without a channel is dropped. The other two events use getChannelUrl,
            // which yields the string "null" for a missing channel.
            if (baseChannel != null) {
                deleteSucceededMessages(baseChannel.getUrl(), Collections.singletonList(msgId));
            }
        }

        @Override
        public void onMessageUpdated(BaseChannel baseChannel, BaseMessage baseMessage) {
            Logger.d(TAG, "onMessageUpdated, channelUrl = " + getChannelUrl(baseChannel) + ", messageId = " + getMessageId(baseMessage));
            updateSucceededMessages(getChannelUrl(baseChannel), true, Collections.singletonList(baseMessage));
        }

        private String getChannelUrl(BaseChannel baseChannel) {
            return baseChannel == null ? "null" : baseChannel.getUrl();
        }

        private String getMessageId(BaseMessage baseMessage) {
            return baseMessage == null ? "null" : String.valueOf(baseMessage.getMessageId());
        }
    };

    public void clearCache() {
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // emptied. Each collection is unregistered before its own remove() runs.
        Iterator<MessageCollection> iterator = mMessageCollections.iterator();
        while (iterator.hasNext()) {
            MessageCollection messageCollection = iterator.next();
            iterator.remove();
            messageCollection.remove();
        }

        // The chunk container is cleared only after all collections are gone.
        mMessageChunkContainer.clear();
    }
}
