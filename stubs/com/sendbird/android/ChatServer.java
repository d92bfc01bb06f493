// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The stand-in's in-memory chat server and connection. All state lives here and is guarded by
 * LOCK; everything handed out is a fresh copy. Methods without their own lock expect the caller
 * to hold LOCK.
 */
final class ChatServer {
    static final int ERR_INVALID_PARAMETER = 400111;
    static final int ERR_CHANNEL_NOT_FOUND = 400201;
    static final int ERR_NOT_CONNECTED = 800101;
    static final int ERR_CHANNEL_GONE = 800110;
    static final int PAGE_SIZE = 100;

    static final Object LOCK = new Object();
    static final Charset UTF8 = Charset.forName("UTF-8");
    /** Serializes the stand-in's own objects field by field (nulls kept, so round trips are exact). */
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    static final class Chan {
        String mUrl;
        String mName;
        String mCustomType;
        long mCreatedAt;
        long mOffset;
        final List<String> mMembers = new ArrayList<>();
        final List<BaseMessage> mMessages = new ArrayList<>();   // ascending by created time
    }

    /**
     * One entry of the server's change record. A channel change is told to mAudience (the members
     * at that moment); a message change has mMessage set for an edit and null for a deletion.
     */
    static final class Change {
        long mSeq;
        long mTime;
        boolean mIsChannel;
        String mUrl;
        String mCustomType;
        Set<String> mAudience;
        long mMessageId;
        BaseMessage mMessage;
    }

    static final class ChangePage {
        final List<Change> mChanges = new ArrayList<>();
        long mPosition;
        boolean mHasMore;
    }

    static final Map<String, Chan> sChannels = new LinkedHashMap<>();
    private static final List<Change> sChanges = new ArrayList<>();
    // the client side: who is connected, and the app's channel handlers
    static final Map<String, SendBird.ChannelHandler> sHandlers = new LinkedHashMap<>();
    static User sCurrentUser;
    static boolean sConnected;
    private static long sLastTime;
    private static long sLastMessageId;
    private static long sLastSeq;
    /** The stand-in's own single daemon thread, on which send and resend answers arrive. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "chat-sdk-stand-in-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private ChatServer() {
    }

    static void reset() {
        synchronized (LOCK) {
            sChannels.clear();
            sChanges.clear();
            sHandlers.clear();
            sCurrentUser = null;
            sConnected = false;
            sLastMessageId = 0;
            sLastSeq = 0;
        }
    }

    /** Server clock: never gives the same time twice. */
    static long now() {
        sLastTime = Math.max(System.currentTimeMillis(), sLastTime + 1);
        return sLastTime;
    }

    static Sender currentSender() {
        return sCurrentUser == null ? null : new Sender(sCurrentUser.getUserId(), sCurrentUser.getNickname());
    }

    /** The handlers to tell about a change seen by these users: none unless connected and among them. */
    static List<SendBird.ChannelHandler> listeners(Collection<String> audience) {
        if (!sConnected || sCurrentUser == null || !audience.contains(sCurrentUser.getUserId())) {
            return new ArrayList<>();
        }
        return new ArrayList<>(sHandlers.values());
    }

    static void requireConnected() throws SendBirdException {
        if (!sConnected) {
            throw new SendBirdException("Not connected.", ERR_NOT_CONNECTED);
        }
    }

    /** A channel the connected current user is a member of. */
    static Chan myChannel(String url) throws SendBirdException {
        requireConnected();
        Chan chan = url == null ? null : sChannels.get(url);
        if (chan == null || !chan.mMembers.contains(sCurrentUser.getUserId())) {
            throw new SendBirdException("Channel not found: " + url, ERR_CHANNEL_NOT_FOUND);
        }
        return chan;
    }

    /** For the control side: throws IllegalArgumentException for an unknown channel. */
    static Chan channel(String url) {
        Chan chan = url == null ? null : sChannels.get(url);
        if (chan == null) {
            throw new IllegalArgumentException("Unknown channel: " + url);
        }
        return chan;
    }

    static BaseMessage findMessage(Chan chan, long messageId) {
        for (BaseMessage message : chan.mMessages) {
            if (message.mMessageId == messageId) {
                return message;
            }
        }
        throw new IllegalArgumentException("Unknown message " + messageId + " in " + chan.mUrl);
    }

    static BaseMessage lastMessage(Chan chan) {
        if (chan.mMessages.isEmpty()) {
            return null;
        }
        BaseMessage last = chan.mMessages.get(chan.mMessages.size() - 1);
        return last.mCreatedAt > chan.mOffset ? last : null;
    }

    static GroupChannel channelCopy(Chan chan) {
        List<Member> members = new ArrayList<>();
        for (String userId : chan.mMembers) {
            members.add(new Member(userId, userId, Member.MemberState.JOINED));
        }
        boolean isMember = sCurrentUser != null && chan.mMembers.contains(sCurrentUser.getUserId());
        BaseMessage last = lastMessage(chan);
        return new GroupChannel(chan.mUrl, chan.mName, chan.mCustomType, chan.mCreatedAt, last == null ? null : last.copy(),
                chan.mOffset, false, false, members, isMember ? Member.MemberState.JOINED : Member.MemberState.NONE);
    }

    /** Gives the message a new id and server times, stores it as the channel's newest message. */
    static void store(Chan chan, BaseMessage message) {
        message.mMessageId = ++sLastMessageId;
        message.mChannelUrl = chan.mUrl;
        message.mCreatedAt = now();
        message.mUpdatedAt = message.mCreatedAt;
        message.mStatus = BaseMessage.SendingStatus.SUCCEEDED;
        chan.mMessages.add(message);
    }

    static void recordChannel(Chan chan, Collection<String> audience) {
        Change change = newChange(chan);
        change.mIsChannel = true;
        change.mAudience = new HashSet<>(audience);
    }

    static void recordMessage(Chan chan, long messageId, BaseMessage editedOrNull) {
        Change change = newChange(chan);
        change.mMessageId = messageId;
        change.mMessage = editedOrNull == null ? null : editedOrNull.copy();
    }

    private static Change newChange(Chan chan) {
        Change change = new Change();
        change.mSeq = ++sLastSeq;
        change.mTime = now();
        change.mUrl = chan.mUrl;
        change.mCustomType = chan.mCustomType;
        sChanges.add(change);
        return change;
    }

    // ---- change record paging; a token is the decimal sequence number of the last change read ----

    static long positionOf(String token) throws SendBirdException {
        try {
            long position = Long.parseLong(token);
            if (position >= 0) {
                return position;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new SendBirdException("Invalid token: " + token, ERR_INVALID_PARAMETER);
    }

    /** The position just before the first change recorded at or after the time. */
    static long positionAt(long timestamp) {
        long position = 0;
        for (Change change : sChanges) {
            if (change.mTime >= timestamp) {
                break;
            }
            position = change.mSeq;
        }
        return position;
    }

    /**
     * Reads changes after the position: of one channel's messages when channelUrl is set, else of
     * channels told to userId. Consolidated (latest change per message / channel), at most
     * PAGE_SIZE of them.
     */
    static ChangePage page(long position, String channelUrl, String userId) {
        Map<Object, Change> latest = new LinkedHashMap<>();
        ChangePage page = new ChangePage();
        page.mPosition = Math.max(position, 0);
        for (Change change : sChanges) {
            if (change.mSeq <= position) {
                continue;
            }
            boolean relevant = channelUrl != null
                    ? !change.mIsChannel && channelUrl.equals(change.mUrl)
                    : change.mIsChannel && change.mAudience.contains(userId);
            if (relevant) {
                Object key = channelUrl != null ? (Object) change.mMessageId : change.mUrl;
                if (!latest.containsKey(key) && latest.size() >= PAGE_SIZE) {
                    page.mHasMore = true;
                    break;
                }
                latest.remove(key);
                latest.put(key, change);
            }
            page.mPosition = change.mSeq;
        }
        page.mChanges.addAll(latest.values());
        return page;
    }

    // ---- message queries ----

    static boolean matches(BaseMessage message, BaseChannel.MessageTypeFilter type, String customType, List<String> senderUserIds) {
        if (type == BaseChannel.MessageTypeFilter.USER && !(message instanceof UserMessage)
                || type == BaseChannel.MessageTypeFilter.FILE && !(message instanceof FileMessage)
                || type == BaseChannel.MessageTypeFilter.ADMIN && !(message instanceof AdminMessage)) {
            return false;
        }
        if (customType != null && !customType.isEmpty() && !customType.equals(message.mCustomType)) {
            return false;
        }
        if (senderUserIds != null && !senderUserIds.isEmpty()) {
            return message.mSender != null && senderUserIds.contains(message.mSender.getUserId());
        }
        return true;
    }

    /**
     * Up to limit matching messages on one side of ts (older side: the newest ones; newer side:
     * the oldest ones), returned ascending as copies.
     */
    static List<BaseMessage> messages(Chan chan, long ts, boolean older, boolean inclusive, int limit,
                                      BaseChannel.MessageTypeFilter type, String customType, List<String> senderUserIds) {
        List<BaseMessage> result = new ArrayList<>();
        int n = chan.mMessages.size();
        for (int k = 0; k < n && result.size() < limit; k++) {
            BaseMessage message = chan.mMessages.get(older ? n - 1 - k : k);
            long at = message.mCreatedAt;
            boolean inRange = older ? (at < ts || inclusive && at == ts) : (at > ts || inclusive && at == ts);
            if (inRange && at > chan.mOffset && matches(message, type, customType, senderUserIds)) {
                result.add(message.copy());
            }
        }
        if (older) {
            java.util.Collections.reverse(result);
        }
        return result;
    }

    // ---- JSON helpers for serialization ----

    static byte[] bytes(JsonObject json) {
        return json.toString().getBytes(UTF8);
    }

    static JsonObject parse(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(new String(data, UTF8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String str(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
