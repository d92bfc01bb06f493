// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Control side of the stand-in, for the example and the tests: what other members and the server
 * do. Works connected or not; changes are always recorded for the change logs, and events go to
 * the registered handlers only while connected and only when the current user is (or, for a
 * removal or deletion, was) a member of the channel. Unknown channel or message:
 * IllegalArgumentException.
 */
public final class StandInServer {
    private StandInServer() {
    }

    /** What to tell whom once the server lock is released. */
    private static final class Notice {
        GroupChannel mChannel;
        List<SendBird.ChannelHandler> mHandlers;
    }

    private static Notice notice(ChatServer.Chan chan, Collection<String> audience, boolean recordChannelChange) {
        if (recordChannelChange) {
            ChatServer.recordChannel(chan, audience);
        }
        Notice notice = new Notice();
        notice.mChannel = ChatServer.channelCopy(chan);
        notice.mHandlers = ChatServer.listeners(audience);
        return notice;
    }

    /** Forgets all server state, the current user, the connection and all channel handlers. */
    public static void reset() {
        ChatServer.reset();
    }

    /** Tells the members' handlers that each member joined. */
    public static GroupChannel createChannel(String url, String name, String customType, String... memberUserIds) {
        Notice notice;
        synchronized (ChatServer.LOCK) {
            if (url == null || ChatServer.sChannels.containsKey(url)) {
                throw new IllegalArgumentException("Channel url missing or taken: " + url);
            }
            ChatServer.Chan chan = new ChatServer.Chan();
            chan.mUrl = url;
            chan.mName = name == null ? "" : name;
            chan.mCustomType = customType == null ? "" : customType;
            chan.mCreatedAt = ChatServer.now();
            for (String userId : memberUserIds) {
                if (!chan.mMembers.contains(userId)) {
                    chan.mMembers.add(userId);
                }
            }
            ChatServer.sChannels.put(url, chan);
            notice = notice(chan, chan.mMembers, true);
        }
        for (User member : notice.mChannel.getMembers()) {
            for (SendBird.ChannelHandler handler : notice.mHandlers) {
                handler.onUserJoined(notice.mChannel, member);
            }
        }
        return notice.mChannel;
    }

    public static UserMessage postUserMessage(String channelUrl, String senderUserId, String text, String customType) {
        UserMessage message = new UserMessage();
        message.mSender = new Sender(senderUserId, senderUserId);
        message.mText = text;
        message.mCustomType = customType == null ? "" : customType;
        return (UserMessage) post(channelUrl, message);
    }

    public static FileMessage postFileMessage(String channelUrl, String senderUserId, String fileUrl) {
        FileMessage message = new FileMessage();
        message.mSender = new Sender(senderUserId, senderUserId);
        message.mFileUrl = fileUrl;
        return (FileMessage) post(channelUrl, message);
    }

    public static AdminMessage postAdminMessage(String channelUrl, String text) {
        AdminMessage message = new AdminMessage();
        message.mText = text;
        return (AdminMessage) post(channelUrl, message);
    }

    private static BaseMessage post(String channelUrl, BaseMessage message) {
        Notice notice;
        BaseMessage stored;
        synchronized (ChatServer.LOCK) {
            ChatServer.Chan chan = ChatServer.channel(channelUrl);
            message.mRequestId = UUID.randomUUID().toString();
            ChatServer.store(chan, message);
            notice = notice(chan, chan.mMembers, true);
            stored = message.copy();
        }
        for (SendBird.ChannelHandler handler : notice.mHandlers) {
            handler.onMessageReceived(notice.mChannel, stored.copy());
            handler.onChannelChanged(notice.mChannel);
        }
        return stored;
    }

    /**
     * Edits the text of a user or admin message. When it is the channel's last message, the
     * channel counts as changed too (recorded, and onChannelChanged follows onMessageUpdated).
     */
    public static BaseMessage updateMessage(String channelUrl, long messageId, String text) {
        Notice notice;
        BaseMessage updated;
        boolean wasLast;
        synchronized (ChatServer.LOCK) {
            ChatServer.Chan chan = ChatServer.channel(channelUrl);
            BaseMessage message = ChatServer.findMessage(chan, messageId);
            if (message instanceof FileMessage) {
                throw new IllegalArgumentException("A file message has no text: " + messageId);
            }
            message.mText = text;
            message.mUpdatedAt = ChatServer.now();
            ChatServer.recordMessage(chan, messageId, message);
            wasLast = message == ChatServer.lastMessage(chan);
            notice = notice(chan, chan.mMembers, wasLast);
            updated = message.copy();
        }
        for (SendBird.ChannelHandler handler : notice.mHandlers) {
            handler.onMessageUpdated(notice.mChannel, updated.copy());
            if (wasLast) {
                handler.onChannelChanged(notice.mChannel);
            }
        }
        return updated;
    }

    /** Deletes a message. When it was the last message, the channel counts as changed too. */
    public static void deleteMessage(String channelUrl, long messageId) {
        Notice notice;
        boolean wasLast;
        synchronized (ChatServer.LOCK) {
            ChatServer.Chan chan = ChatServer.channel(channelUrl);
            BaseMessage message = ChatServer.findMessage(chan, messageId);
            wasLast = message == ChatServer.lastMessage(chan);
            chan.mMessages.remove(message);
            ChatServer.recordMessage(chan, messageId, null);
            notice = notice(chan, chan.mMembers, wasLast);
        }
        for (SendBird.ChannelHandler handler : notice.mHandlers) {
            handler.onMessageDeleted(notice.mChannel, messageId);
            if (wasLast) {
                handler.onChannelChanged(notice.mChannel);
            }
        }
    }

    public static void renameChannel(String channelUrl, String name) {
        Notice notice;
        synchronized (ChatServer.LOCK) {
            ChatServer.Chan chan = ChatServer.channel(channelUrl);
            chan.mName = name == null ? "" : name;
            notice = notice(chan, chan.mMembers, true);
        }
        for (SendBird.ChannelHandler handler : notice.mHandlers) {
            handler.onChannelChanged(notice.mChannel);
        }
    }

    /** Hides messages created at or before the timestamp from queries and the last message. */
    public static void setMessageOffset(String channelUrl, long timestamp) {
        Notice notice;
        synchronized (ChatServer.LOCK) {
            ChatServer.Chan chan = ChatServer.channel(channelUrl);
            chan.mOffset = timestamp;
            notice = notice(chan, chan.mMembers, true);
        }
        for (SendBird.ChannelHandler handler : notice.mHandlers) {
            handler.onChannelChanged(notice.mChannel);
        }
    }

    /** Removes a member (no-op for a non-member); for that user the channel then counts as deleted. */
    public static void removeMember(String channelUrl, String userId) {
        Notice notice;
        synchronized (ChatServer.LOCK) {
            ChatServer.Chan chan = ChatServer.channel(channelUrl);
            List<String> before = new ArrayList<>(chan.mMembers);
            if (!chan.mMembers.remove(userId)) {
                return;
            }
            notice = notice(chan, before, true);
        }
        User user = new User(userId, userId);
        for (SendBird.ChannelHandler handler : notice.mHandlers) {
            handler.onUserLeft(notice.mChannel, user);
        }
    }

    public static void deleteChannel(String channelUrl) {
        Notice notice;
        synchronized (ChatServer.LOCK) {
            ChatServer.Chan chan = ChatServer.channel(channelUrl);
            ChatServer.sChannels.remove(channelUrl);
            notice = notice(chan, chan.mMembers, true);
        }
        for (SendBird.ChannelHandler handler : notice.mHandlers) {
            handler.onChannelDeleted(channelUrl, BaseChannel.ChannelType.GROUP);
        }
    }
}
