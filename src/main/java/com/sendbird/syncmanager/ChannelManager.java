/*
 * Runs as a process-wide singleton that listens to SendBird channel events and keeps the channel
 * cache, the database and the registered ChannelCollections in step with them. Events that can
 * change a group channel go through upsertChannel: it stores the channel, trims stored messages
 * when the channel's message offset moved forward, then broadcasts to MessageManager and the
 * collections. Events showing that the current user lost a channel go through removeChannelUrl and
 * a removal broadcast instead. init() must run before getInstance(), and deinit() unregisters the
 * event handler.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class ChannelManager {
    private static final String TAG = ChannelManager.class.getSimpleName();

    private static ChannelManager sInstance;

    /**
     * Random UUID used as the key under which mChannelHandler is registered with SendBird, and
     * under which deinit() removes it.
     */
    private String mIdentifier;

    /**
     * Collections that are told about sync pause and resume and about channel upserts and
     * removals. The broadcasts iterate over a copy taken from getCollections().
     */
    private List<ChannelCollection> mCollections;
    private ChannelContainer mContainer;
    /**
     * Latest message offset timestamp seen per channel URL. It is loaded from
     * SharedPreferencesManager at construction and written back whenever checkMessageOffset finds
     * a larger offset.
     */
    private Map<String, Long> mMessageOffsetMap;

    /**
     * The event handler is registered as soon as the instance is built, so events that arrive
     * before setup() already reach the container.
     */
    private ChannelManager() {
        mIdentifier = UUID.randomUUID().toString();
        mCollections = new ArrayList<>();
        mContainer = new ChannelContainer();
        mMessageOffsetMap = SharedPreferencesManager.getInstance().getMessageOffsetMap();

        SendBird.addChannelHandler(mIdentifier, mChannelHandler);
    }

    /**
     * Starts the cache reload and then resets ChannelSynchronizer and ChannelChangeLogSync right
     * away, without waiting for the reload's callback.
     */
    void setup(final CompletionHandler handler) {
        mContainer.setup(handler);
        ChannelSynchronizer.getInstance().clear();
        ChannelChangeLogSync.getInstance().clear();
    }

    /**
     * The channel handler leaves SendBird with the instance, so a later init() does not get
     * every event twice.
     */
    static void deinit() {
        if (sInstance != null) {
            SendBird.removeChannelHandler(sInstance.mIdentifier);
        }
        sInstance = null;
    }

    /**
     * Throws a RuntimeException wrapping SyncManagerError 810100 before init() has run and after
     * deinit().
     */
    static ChannelManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException(SyncManagerError.getException(810100));
        }

        return sInstance;
    }

    /**
     * Only the first call creates an instance; later calls keep the existing one and its
     * registered handler.
     */
    static void init() {
        if (sInstance == null) {
            sInstance = new ChannelManager();
        }
    }

    /**
     * Goes through getInstance(), so after deinit() this throws even when called on an instance
     * that still exists.
     */
    void addChannelCollection(ChannelCollection collection) {
        getInstance().mCollections.add(collection);
    }

    void removeChannelCollection(ChannelCollection collection) {
        getInstance().mCollections.remove(collection);
    }

    /**
     * Collections are told first, then the change-log sync starts with true and the channel
     * synchronizer resumes. pauseSync stops the same parts in the same order.
     */
    void resumeSync() {
        broadcastResumeSync();
        ChannelChangeLogSync.getInstance().start(true);
        ChannelSynchronizer.getInstance().resumeSync();
    }

    void pauseSync() {
        broadcastPauseSync();
        ChannelChangeLogSync.getInstance().stop();
        ChannelSynchronizer.getInstance().pauseSync();
    }

    ChannelContainer getContainer() {
        return mContainer;
    }

    /**
     * Wraps the channel in a one-element list because the container and the broadcast only take
     * lists. A failed database write is printed and nothing is broadcast. After a successful
     * write, the offset check runs and the broadcast follows whatever error that check reports.
     */
    private void upsertChannel(final GroupChannel channel) {
        final List<GroupChannel> channels = new ArrayList<>();
        channels.add(channel);

        getInstance().getContainer().upsertChannels(channels, new ChannelContainer.UpsertChannelHandler() {
            @Override
            public void onResult(List<GroupChannel> insertedChannels, List<GroupChannel> updateChannels, SendBirdException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }

                ChannelManager.getInstance().checkMessageOffset(channel, new CompletionHandler() {
                    @Override
                    public void onCompleted(SendBirdException e) {
                        ChannelManager.getInstance().broadcastChannelUpserted(channels);
                    }
                });
            }
        });
    }

    /**
     * An offset timestamp of 0 means there is nothing to trim, so the handler completes at once
     * with no error.
     */
    void checkMessageOffset(GroupChannel groupChannel, CompletionHandler handler) {
        try {
            if (groupChannel.getMessageOffsetTimestamp() == 0) {
                if (handler != null) {
                    handler.onCompleted(null);
                }
                return;
            }

            Long savedOffset = mMessageOffsetMap.get(groupChannel.getUrl());
            Logger.d(TAG, "checkMessageOffset: savedOffset : " + savedOffset + ", channelOffset : " + groupChannel.getMessageOffsetTimestamp());
            // A missing saved value counts as changed. Example: saved 100 and channel 150 deletes
            // messages before 150 and saves 150. Saved 150 and channel 150 or 120 completes with
            // no deletion.
            boolean offsetChanged = savedOffset == null || groupChannel.getMessageOffsetTimestamp() > savedOffset;
            if (offsetChanged) {
                // The handler goes to the message deletion, so it completes when the deletion
                // finishes. The new offset is recorded and saved without waiting for that.
                MessageManager.getInstance().deleteMessagesBeforeOffset(groupChannel.getUrl(), groupChannel.getMessageOffsetTimestamp(), handler);

                mMessageOffsetMap.put(groupChannel.getUrl(), groupChannel.getMessageOffsetTimestamp());
                SharedPreferencesManager.getInstance().setMessageOffsetMap(mMessageOffsetMap);
            } else {
                if (handler != null) {
                    handler.onCompleted(null);
                }
            }
        } catch (Throwable throwable) {
            // Any throwable still completes the handler with a null error, so upsertChannel goes
            // on to broadcast.
            if (handler != null) {
                handler.onCompleted(null);
            }
        }
    }

    /**
     * Deletes the channel from both database and cache, then broadcasts the removal of that single
     * URL. A failed delete is printed and not broadcast.
     */
    private void removeChannelUrl(final String channelUrl) {
        getInstance().getContainer().removeChannelUrl(channelUrl, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }

                List<String> channelUrls = new ArrayList<>();
                channelUrls.add(channelUrl);
                ChannelManager.this.broadcastChannelRemoved(channelUrls);
            }
        });
    }

    /**
     * Iterating over a copy lets a collection add or remove itself from mCollections during a
     * broadcast without disturbing the loop.
     */
    private List<ChannelCollection> getCollections() {
        return new ArrayList<>(mCollections);
    }

    private void broadcastResumeSync() {
        List<ChannelCollection> collections = getCollections();
        for (ChannelCollection collection : collections) {
            collection.resumeSync();
        }
    }

    private void broadcastPauseSync() {
        List<ChannelCollection> collections = getCollections();
        for (ChannelCollection collection : collections) {
            collection.pauseSync();
        }
    }

    /**
     * Null or empty input does nothing. MessageManager hears about all the channels in one call,
     * then each channel is upserted into every non-null collection. The collection list is copied
     * again for each channel.
     */
    void broadcastChannelUpserted(final List<GroupChannel> channelList) {
        if (channelList == null || channelList.isEmpty()) return;

        MessageManager.getInstance().broadcastChannelUpdated(channelList);
        for (GroupChannel channel : channelList) {
            List<ChannelCollection> collections = getCollections();
            for (ChannelCollection collection : collections) {
                if (collection == null) {
                    continue;
                }

                collection.upsertChannel(channel);
            }
        }
    }

    /**
     * MessageManager and each collection each get the whole URL list once, rather than one call
     * per URL.
     */
    void broadcastChannelRemoved(final List<String> channelUrlList) {
        if (channelUrlList == null || channelUrlList.isEmpty()) return;

        MessageManager.getInstance().broadcastChannelRemoved(channelUrlList);
        List<ChannelCollection> collections = getCollections();
        for (ChannelCollection collection : collections) {
            collection.removeChannelUrls(channelUrlList);
        }
    }

    /**
     * Clears the cached channels, the registered collections and the in-memory offsets. The saved
     * offset map is not written back here.
     */
    void clearCache() {
        mContainer.clear();
        mCollections.clear();
        mMessageOffsetMap.clear();
    }

    /**
     * Same as clearCache(), except that ChannelContainer.clear(userId) also removes each cached
     * channel's message change-log token.
     */
    void clearCache(String userId) {
        mContainer.clear(userId);
        mCollections.clear();
        mMessageOffsetMap.clear();
    }

    /**
     * Registered with SendBird under mIdentifier in the constructor. Events that can change a
     * group channel's state store and broadcast it again through upsertChannel, while received
     * messages and typing updates are only logged.
     */
    private SendBird.ChannelHandler mChannelHandler = new SendBird.ChannelHandler() {
        @Override
        public void onMessageReceived(BaseChannel channel, BaseMessage message) {
            Logger.d(TAG, "onMessageReceived, channel url = " + getChannelUrl(channel) + ", messageId = " + getMessageId(message));
        }

        @Override
        public void onReadReceiptUpdated(GroupChannel channel) {
            Logger.d(TAG, "onReadReceiptUpdated, channel url = " + getChannelUrl(channel));
            ChannelManager.getInstance().upsertChannel(channel);
        }

        @Override
        public void onUserReceivedInvitation(GroupChannel channel, User inviter, List<User> invitees) {
            Logger.d(TAG, "onUserReceivedInvitation, channel = " + getChannelUrl(channel) + ", inviter = " + getUserId(inviter) + ", I am = " + getUserId(SendBird.getCurrentUser()));
            ChannelManager.getInstance().upsertChannel(channel);
        }

        @Override
        public void onUserDeclinedInvitation(GroupChannel channel, User inviter, User invitee) {
            Logger.d(TAG, "onUserDeclinedInvitation, channel = " + getChannelUrl(channel) + ", inviter = " + getUserId(inviter) + ", invitee = " + getUserId(invitee));
            // If the current user is the one who declined, the channel is removed locally. A
            // decline by any other invitee only refreshes the channel.
            if (SendBird.getCurrentUser() != null && invitee.getUserId().equals(SendBird.getCurrentUser().getUserId()) && channel != null) {
                ChannelManager.getInstance().removeChannelUrl(channel.getUrl());
            } else {
                ChannelManager.getInstance().upsertChannel(channel);
            }
        }

        @Override
        public void onUserJoined(GroupChannel channel, User user) {
            Logger.d(TAG, "onUserJoined, channel = " + getChannelUrl(channel) + ", user = " + getUserId(user));
            ChannelManager.getInstance().upsertChannel(channel);
        }

        @Override
        public void onUserLeft(GroupChannel channel, User user) {
            Logger.d(TAG, "onUserLeft, channel = " + getChannelUrl(channel) + ", user = " + getUserId(user));
            // Same rule as for declines: the current user leaving removes the channel, while
            // anyone else leaving updates it.
            if (SendBird.getCurrentUser() != null && user.getUserId().equals(SendBird.getCurrentUser().getUserId()) && channel != null) {
                ChannelManager.getInstance().removeChannelUrl(channel.getUrl());
            } else {
                ChannelManager.getInstance().upsertChannel(channel);
            }
        }

        @Override
        public void onUserMuted(BaseChannel channel, User user) {
            Logger.d(TAG, "onUserMuted, channel = " + getChannelUrl(channel) + ", user = " + getUserId(user));
            // These BaseChannel events can also come from open channels, so only group channels
            // are cast and stored.
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onUserUnmuted(BaseChannel channel, User user) {
            Logger.d(TAG, "onUserUnmuted, channel = " + getChannelUrl(channel) + ", user = " + getUserId(user));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onUserBanned(BaseChannel channel, User user) {
            Logger.d(TAG, "onUserBanned, channel = " + getChannelUrl(channel) + ", user = " + getUserId(user));
            if (channel != null && channel.isGroupChannel()) {
                // A ban of the current user removes the channel, while banning another member only
                // refreshes it.
                if (SendBird.getCurrentUser() != null && user.getUserId().equals(SendBird.getCurrentUser().getUserId())) {
                    ChannelManager.getInstance().removeChannelUrl(channel.getUrl());
                } else {
                    ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
                }
            }
        }

        @Override
        public void onUserUnbanned(BaseChannel channel, User user) {
            Logger.d(TAG, "onUserUnbanned, channel = " + getChannelUrl(channel) + ", user = " + getUserId(user));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onChannelFrozen(BaseChannel channel) {
            Logger.d(TAG, "onChannelFrozen, channel = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onChannelUnfrozen(BaseChannel channel) {
            Logger.d(TAG, "onChannelUnfrozen, channel = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onChannelChanged(BaseChannel channel) {
            Logger.d(TAG, "onChannelChanged, channel = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
            Logger.d(TAG, "onChannelDeleted, channelUrl = " + channelUrl + ", channelType = " + channelType);
            // Removed by URL whatever channelType says, since the event carries no channel object
            // to test.
            ChannelManager.getInstance().removeChannelUrl(channelUrl);
        }

        @Override
        public void onMetaDataCreated(BaseChannel channel, Map<String, String> metaDataMap) {
            Logger.d(TAG, "onMetaDataCreated, channelUrl = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onMetaDataUpdated(BaseChannel channel, Map<String, String> metaDataMap) {
            Logger.d(TAG, "onMetaDataUpdated, channelUrl = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onMetaDataDeleted(BaseChannel channel, List<String> keys) {
            Logger.d(TAG, "onMetaDataDeleted, channelUrl = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onMetaCountersCreated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
            Logger.d(TAG, "onMetaCountersCreated, channelUrl = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onMetaCountersUpdated(BaseChannel channel, Map<String, Integer> metaCounterMap) {
            Logger.d(TAG, "onMetaCountersUpdated, channelUrl = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onMetaCountersDeleted(BaseChannel channel, List<String> keys) {
            Logger.d(TAG, "onMetaCountersDeleted, channelUrl = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel((GroupChannel) channel);
            }
        }

        @Override
        public void onChannelHidden(GroupChannel channel) {
            Logger.d(TAG, "onChannelHidden, channelUrl = " + getChannelUrl(channel));
            if (channel != null && channel.isGroupChannel()) {
                ChannelManager.getInstance().upsertChannel(channel);
            }
        }

        @Override
        public void onTypingStatusUpdated(GroupChannel channel) {
            Logger.d(TAG, "onTypingStatusUpdated, channelUrl = " + getChannelUrl(channel));
        }

        // Logging helpers that print the text "null" instead of throwing when the object is
        // missing.
        private String getChannelUrl(BaseChannel channel) {
            return channel == null ? "null" : channel.getUrl();
        }

        private String getUserId(User user) {
            return user == null ? "null" : user.getUserId();
        }

        private String getMessageId(BaseMessage message) {
            return message == null ? "null" : String.valueOf(message.getMessageId());
        }
    };
}
