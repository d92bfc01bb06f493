// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Connection, current user, channel event handlers and the current user's channel change logs.
 * Answers come on the caller's thread.
 */
public class SendBird {
    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    public interface GetMyGroupChannelChangeLogsHandler {
        void onResult(List<GroupChannel> updatedChannels, List<String> deletedChannelUrls, boolean hasMore, String token, SendBirdException e);
    }

    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);
        public void onMessageDeleted(BaseChannel channel, long msgId) {}
        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {}
        public void onReadReceiptUpdated(GroupChannel channel) {}
        public void onUserReceivedInvitation(GroupChannel channel, User inviter, List<User> invitees) {}
        public void onUserDeclinedInvitation(GroupChannel channel, User inviter, User invitee) {}
        public void onUserJoined(GroupChannel channel, User user) {}
        public void onUserLeft(GroupChannel channel, User user) {}
        public void onUserMuted(BaseChannel channel, User user) {}
        public void onUserUnmuted(BaseChannel channel, User user) {}
        public void onUserBanned(BaseChannel channel, User user) {}
        public void onUserUnbanned(BaseChannel channel, User user) {}
        public void onChannelFrozen(BaseChannel channel) {}
        public void onChannelUnfrozen(BaseChannel channel) {}
        public void onChannelChanged(BaseChannel channel) {}
        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {}
        public void onMetaDataCreated(BaseChannel channel, Map<String, String> metaDataMap) {}
        public void onMetaDataUpdated(BaseChannel channel, Map<String, String> metaDataMap) {}
        public void onMetaDataDeleted(BaseChannel channel, List<String> keys) {}
        public void onMetaCountersCreated(BaseChannel channel, Map<String, Integer> metaCounterMap) {}
        public void onMetaCountersUpdated(BaseChannel channel, Map<String, Integer> metaCounterMap) {}
        public void onMetaCountersDeleted(BaseChannel channel, List<String> keys) {}
        public void onChannelHidden(GroupChannel channel) {}
        public void onTypingStatusUpdated(GroupChannel channel) {}
    }

    /**
     * Needs no prior initialization call and no network: the user is set and the handler runs
     * before this returns, whereas the SDK requires initialization first and answers
     * asynchronously.
     */
    public static void connect(String userId, ConnectHandler handler) {
        if (userId == null || userId.isEmpty()) {
            if (handler != null) {
                handler.onConnected(null, new SendBirdException("User id is required.", ChatServer.ERR_INVALID_PARAMETER));
            }
            return;
        }
        User user = new User(userId, userId);
        synchronized (ChatServer.LOCK) {
            ChatServer.sCurrentUser = user;
            ChatServer.sConnected = true;
        }
        if (handler != null) {
            handler.onConnected(user, null);
        }
    }

    public static void disconnect(DisconnectHandler handler) {
        synchronized (ChatServer.LOCK) {
            ChatServer.sConnected = false;
        }
        if (handler != null) {
            handler.onDisconnected();
        }
    }

    public static User getCurrentUser() {
        synchronized (ChatServer.LOCK) {
            return ChatServer.sCurrentUser;
        }
    }

    public static void addChannelHandler(String identifier, ChannelHandler handler) {
        synchronized (ChatServer.LOCK) {
            ChatServer.sHandlers.put(identifier, handler);
        }
    }

    public static void removeChannelHandler(String identifier) {
        synchronized (ChatServer.LOCK) {
            ChatServer.sHandlers.remove(identifier);
        }
    }

    public static void getMyGroupChannelChangeLogsByTimestamp(long ts, List<String> customTypes, boolean includeEmpty,
                                                              GetMyGroupChannelChangeLogsHandler handler) {
        getMyGroupChannelChangeLogs(null, ts, customTypes, includeEmpty, handler);
    }

    public static void getMyGroupChannelChangeLogsByToken(String token, List<String> customTypes, boolean includeEmpty,
                                                          GetMyGroupChannelChangeLogsHandler handler) {
        getMyGroupChannelChangeLogs(token, 0, customTypes, includeEmpty, handler);
    }

    /**
     * Channels told to the current user since the position: still a member now means updated (a
     * current copy), otherwise deleted (channel gone, or the user left or was removed).
     */
    private static void getMyGroupChannelChangeLogs(String token, long ts, List<String> customTypes, boolean includeEmpty,
                                                    GetMyGroupChannelChangeLogsHandler handler) {
        List<GroupChannel> updated = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        ChatServer.ChangePage page;
        try {
            synchronized (ChatServer.LOCK) {
                ChatServer.requireConnected();
                String me = ChatServer.sCurrentUser.getUserId();
                long position = token != null ? ChatServer.positionOf(token) : ChatServer.positionAt(ts);
                page = ChatServer.page(position, null, me);
                for (ChatServer.Change change : page.mChanges) {
                    ChatServer.Chan chan = ChatServer.sChannels.get(change.mUrl);
                    if (chan != null && chan.mMembers.contains(me)) {
                        if ((customTypes == null || customTypes.contains(chan.mCustomType))
                                && (includeEmpty || ChatServer.lastMessage(chan) != null)) {
                            updated.add(ChatServer.channelCopy(chan));
                        }
                    } else if (customTypes == null || customTypes.contains(change.mCustomType)) {
                        deleted.add(change.mUrl);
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
}
