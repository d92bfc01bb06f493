// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A channel copy as the app holds it. Requests go to the in-memory server by the channel's url and
 * answer on the caller's thread; sends answer on the stand-in's worker thread.
 */
public abstract class BaseChannel {
    public enum MessageTypeFilter { ALL, USER, FILE, ADMIN }

    public enum ChannelType { OPEN, GROUP }

    public interface GetMessagesHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    public interface GetMessageChangeLogsByTokenHandler {
        void onResult(List<BaseMessage> updatedMessages, List<Long> deletedMessageIds, boolean hasMore, String token, SendBirdException e);
    }

    public interface SendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface ResendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    String mUrl;
    String mName;
    String mCustomType;
    long mCreatedAt;

    BaseChannel(String url, String name, String customType, long createdAt) {
        mUrl = url;
        mName = name;
        mCustomType = customType;
        mCreatedAt = createdAt;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getName() {
        return mName;
    }

    public String getCustomType() {
        return mCustomType;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public boolean isGroupChannel() {
        return false;
    }

    public abstract byte[] serialize();

    public static BaseChannel buildFromSerializedData(byte[] data) {
        return GroupChannel.fromBytes(data);
    }

    /**
     * In this stub the reverse and includeMetaArray arguments of the three query methods are
     * ignored, and results always come oldest first. The SDK returns them newest first when
     * reverse is true. The stub also calls the handler before the method returns, while the SDK
     * answers asynchronously after a network request.
     */
    public void getPreviousAndNextMessagesByTimestamp(long ts, int prevLimit, int nextLimit, boolean reverse, MessageTypeFilter messageType,
                                                      String customType, List<String> senderUserIds, boolean includeMetaArray, GetMessagesHandler handler) {
        getMessages(ts, prevLimit, true, nextLimit, false, messageType, customType, senderUserIds, handler);
    }

    public void getPreviousMessagesByTimestamp(long ts, boolean isInclusive, int limit, boolean reverse, MessageTypeFilter messageType,
                                               String customType, List<String> senderUserIds, boolean includeMetaArray, GetMessagesHandler handler) {
        getMessages(ts, limit, isInclusive, 0, false, messageType, customType, senderUserIds, handler);
    }

    public void getNextMessagesByTimestamp(long ts, boolean isInclusive, int limit, boolean reverse, MessageTypeFilter messageType,
                                           String customType, List<String> senderUserIds, boolean includeMetaArray, GetMessagesHandler handler) {
        getMessages(ts, 0, false, limit, isInclusive, messageType, customType, senderUserIds, handler);
    }

    /** Up to prevLimit messages before ts, then up to nextLimit after it, ascending. */
    private void getMessages(long ts, int prevLimit, boolean prevInclusive, int nextLimit, boolean nextInclusive, MessageTypeFilter messageType,
                             String customType, List<String> senderUserIds, GetMessagesHandler handler) {
        List<BaseMessage> result;
        SendBirdException error = null;
        synchronized (ChatServer.LOCK) {
            try {
                ChatServer.Chan chan = ChatServer.myChannel(mUrl);
                result = ChatServer.messages(chan, ts, true, prevInclusive, prevLimit, messageType, customType, senderUserIds);
                result.addAll(ChatServer.messages(chan, ts, false, nextInclusive, nextLimit, messageType, customType, senderUserIds));
            } catch (SendBirdException e) {
                result = null;
                error = e;
            }
        }
        if (handler != null) {
            handler.onResult(result, error);
        }
    }

    public void getMessageChangeLogsByTimestamp(long ts, GetMessageChangeLogsByTokenHandler handler) {
        getMessageChangeLogs(null, ts, handler);
    }

    public void getMessageChangeLogsByToken(String token, GetMessageChangeLogsByTokenHandler handler) {
        getMessageChangeLogs(token, 0, handler);
    }

    private void getMessageChangeLogs(String token, long ts, GetMessageChangeLogsByTokenHandler handler) {
        List<BaseMessage> updated = new ArrayList<>();
        List<Long> deleted = new ArrayList<>();
        ChatServer.ChangePage page;
        try {
            synchronized (ChatServer.LOCK) {
                ChatServer.myChannel(mUrl);
                long position = token != null ? ChatServer.positionOf(token) : ChatServer.positionAt(ts);
                page = ChatServer.page(position, mUrl, null);
                for (ChatServer.Change change : page.mChanges) {
                    if (change.mMessage != null) {
                        updated.add(change.mMessage.copy());
                    } else {
                        deleted.add(change.mMessageId);
                    }
                }
            }
        } catch (SendBirdException e) {
            if (handler != null) {
                handler.onResult(null, null, false, null, e);
            }
            return;
        }
        if (handler != null) {
            handler.onResult(updated, deleted, page.mHasMore, String.valueOf(page.mPosition), null);
        }
    }

    /**
     * Returns the pending message at once; the stored message (or a failed copy and the error)
     * arrives on the worker thread.
     */
    public UserMessage sendUserMessage(String text, SendUserMessageHandler handler) {
        UserMessage pending = new UserMessage();
        synchronized (ChatServer.LOCK) {
            pending.mRequestId = UUID.randomUUID().toString();
            pending.mChannelUrl = mUrl;
            pending.mCreatedAt = ChatServer.now();
            pending.mUpdatedAt = pending.mCreatedAt;
            pending.mText = text;
            pending.mSender = ChatServer.currentSender();
            pending.mStatus = BaseMessage.SendingStatus.PENDING;
        }
        submit((UserMessage) pending.copy(), handler, null);
        return pending;
    }

    public UserMessage resendUserMessage(UserMessage failedMessage, ResendUserMessageHandler handler) {
        UserMessage pending = (UserMessage) failedMessage.copyWithStatus(BaseMessage.SendingStatus.PENDING);
        synchronized (ChatServer.LOCK) {
            pending.mSender = ChatServer.currentSender();
        }
        submit((UserMessage) pending.copy(), null, handler);
        return pending;
    }

    private static void submit(final UserMessage outgoing, final SendUserMessageHandler sendHandler, final ResendUserMessageHandler resendHandler) {
        ChatServer.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                UserMessage result;
                SendBirdException error = null;
                try {
                    result = storeOwnMessage(outgoing);
                } catch (SendBirdException e) {
                    result = (UserMessage) outgoing.copyWithStatus(BaseMessage.SendingStatus.FAILED);
                    error = e;
                }
                if (sendHandler != null) {
                    sendHandler.onSent(result, error);
                }
                if (resendHandler != null) {
                    resendHandler.onSent(result, error);
                }
            }
        });
    }

    /** Stores the current user's message (same request id) and tells handlers the channel changed. */
    private static UserMessage storeOwnMessage(UserMessage outgoing) throws SendBirdException {
        UserMessage stored = (UserMessage) outgoing.copy();
        GroupChannel channelCopy;
        List<SendBird.ChannelHandler> handlers;
        synchronized (ChatServer.LOCK) {
            ChatServer.requireConnected();
            ChatServer.Chan chan = ChatServer.sChannels.get(stored.mChannelUrl);
            if (chan == null || !chan.mMembers.contains(ChatServer.sCurrentUser.getUserId())) {
                throw new SendBirdException("Channel no longer exists: " + stored.mChannelUrl, ChatServer.ERR_CHANNEL_GONE);
            }
            stored.mSender = ChatServer.currentSender();
            ChatServer.store(chan, stored);
            ChatServer.recordChannel(chan, chan.mMembers);
            channelCopy = ChatServer.channelCopy(chan);
            handlers = ChatServer.listeners(chan.mMembers);
            stored = (UserMessage) stored.copy();
        }
        for (SendBird.ChannelHandler handler : handlers) {
            handler.onChannelChanged(channelCopy);
        }
        return stored;
    }
}
