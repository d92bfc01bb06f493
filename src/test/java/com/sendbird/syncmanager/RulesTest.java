package com.sendbird.syncmanager;

import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.StandInServer;
import com.sendbird.android.UserMessage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on: filters, chunk ranges, chunk lookups, the limit of the message
 * reads, the message table's guards, and the channel offsets and query keys.
 */
public class RulesTest extends SyncTestBase {
    static final BaseChannel.MessageTypeFilter ALL = BaseChannel.MessageTypeFilter.ALL;
    static final BaseChannel.MessageTypeFilter USER = BaseChannel.MessageTypeFilter.USER;
    static final BaseChannel.MessageTypeFilter FILE = BaseChannel.MessageTypeFilter.FILE;
    static final BaseChannel.MessageTypeFilter ADMIN = BaseChannel.MessageTypeFilter.ADMIN;

    static MessageFilter filter(BaseChannel.MessageTypeFilter type, String customType, String... senders) {
        return new MessageFilter(type, customType, senders.length == 0 ? null : Arrays.asList(senders));
    }

    /**
     * A message read whose answer can be waited for.
     */
    static class Read implements MessageContainer.GetMessagesHandler, MessageContainer.UpsertMessageHandler,
            MessageContainer.DeleteMessageHandler, Callable<Boolean> {
        volatile boolean mDone;
        volatile List<BaseMessage> mMessages;
        volatile List<BaseMessage> mUpdated;
        volatile SendBirdException mError;

        @Override
        public void onResult(List<BaseMessage> messages, SendBirdException e) {
            mMessages = messages;
            mError = e;
            mDone = true;
        }

        @Override
        public void onResult(List<BaseMessage> inserted, List<BaseMessage> updated, SendBirdException e) {
            mUpdated = updated;
            onResult(inserted, e);
        }

        @Override
        public Boolean call() {
            return mDone;
        }

        String ids() {
            waitFor(this);
            assertNull(mError);
            return Recorder.ids(mMessages);
        }
    }

    static MessageContainer messages() {
        return MessageManager.getInstance().getMessageContainer();
    }

    static MessageChunkContainer chunks() {
        return MessageManager.getInstance().getMessageChunkContainer();
    }

    static Read upsert(BaseMessage... list) {
        Read read = new Read();
        messages().upsertSucceededMessages(new ArrayList<>(Arrays.asList(list)), true, read);
        waitFor(read);
        assertNull(read.mError);
        return read;
    }

    static String byTimestamp(long ts, MessageFilter filter, int limit, boolean isNext, boolean isInclusive) {
        Read read = new Read();
        messages().getSucceededMessagesByTimestamp("c", ts, filter, limit, isNext, isInclusive, read);
        return read.ids();
    }

    static String inChunk(MessageChunk chunk, long ts, boolean isNext, int limit, boolean isInclusive) {
        Read read = new Read();
        messages().getMessagesInChunk(chunk, ts, isNext, limit, isInclusive, read);
        return read.ids();
    }

    static void done(Result result) {
        waitFor(result);
        assertNull(result.mError);
    }

    static MessageChunk putChunk(String url, long startAt, long endAt, MessageFilter filter) {
        MessageChunk chunk = new MessageChunk(url, startAt, endAt, filter);
        Result result = new Result();
        chunks().upsertChunk(chunk, result);
        done(result);
        return chunk;
    }

    static String id(BaseMessage message) {
        return String.valueOf(message.getMessageId());
    }

    @Test
    public void messageFilterRules() {
        StandInServer.createChannel("c", "c", "", ME, "other");
        UserMessage user = StandInServer.postUserMessage("c", "other", "hi", "a");
        FileMessage file = StandInServer.postFileMessage("c", "other", "https://f");
        AdminMessage admin = StandInServer.postAdminMessage("c", "notice");

        // The JSON round trip keeps every type, the custom type and the senders.
        for (BaseChannel.MessageTypeFilter type : BaseChannel.MessageTypeFilter.values()) {
            MessageFilter original = filter(type, "ct", "a", "b");
            MessageFilter back = new MessageFilter(original.toJson());
            assertEquals(type, back.getMessageTypeFilter());
            assertTrue(type.toString(), back.isEquals(original));
        }
        assertTrue(new MessageFilter(filter(ALL, null).toJson()).isParent());
        // An unknown type string falls back to ALL.
        assertEquals(ALL, new MessageFilter("{\"message_type_filter\":\"bogus\",\"custom_type\":\"\",\"senderUserIds\":[]}").getMessageTypeFilter());

        // isEquals ignores sender order and differs on type, custom type or sender.
        assertTrue(filter(USER, "ct", "a", "b").isEquals(filter(USER, "ct", "b", "a")));
        assertFalse(filter(USER, "ct", "a").isEquals(filter(FILE, "ct", "a")));
        assertFalse(filter(USER, "ct", "a").isEquals(filter(USER, "other", "a")));
        assertFalse(filter(USER, "ct", "a").isEquals(filter(USER, "ct", "b")));
        assertFalse(filter(USER, "ct", "a").isEquals(filter(USER, "ct", "a", "b")));

        // Only type ALL, no custom type and no senders make a parent.
        assertTrue(filter(ALL, "").isParent());
        assertFalse(filter(USER, "").isParent());
        assertFalse(filter(ALL, "a").isParent());
        assertFalse(filter(ALL, "", "other").isParent());

        // A custom type must match; the sender list rejects admin messages and other senders.
        assertTrue(filter(ALL, "a").isValidMessage(user));
        assertFalse(filter(ALL, "a").isValidMessage(file));
        assertTrue(filter(ALL, "", "other").isValidMessage(file));
        assertFalse(filter(ALL, "", "other").isValidMessage(admin));
        assertFalse(filter(ALL, "", "me").isValidMessage(user));

        // Each type accepts only its own message class, ALL accepts all.
        BaseMessage[] all = {user, file, admin};
        BaseChannel.MessageTypeFilter[] types = {USER, FILE, ADMIN};
        for (int t = 0; t < types.length; t++) {
            for (int m = 0; m < all.length; m++) {
                assertEquals(types[t] + " " + m, t == m, filter(types[t], "").isValidMessage(all[m]));
            }
            assertTrue(filter(ALL, "").isValidMessage(all[t]));
        }

        // Malformed JSON, or a value of the wrong type, is swallowed and leaves the fields unset.
        MessageFilter broken = new MessageFilter("{");
        assertNull(broken.getMessageTypeFilter());
        assertFalse(broken.isParent());
        broken.isValidMessage(user);
        MessageFilter partial = new MessageFilter("{\"message_type_filter\":\"user\",\"custom_type\":{}}");
        assertEquals(USER, partial.getMessageTypeFilter());
        assertNull(partial.getCustomType());
    }

    @Test
    public void messageChunkRangeRules() {
        MessageFilter all = filter(ALL, "");
        MessageChunk chunk = new MessageChunk("id", "c", 100, 200, all, true, false);

        // Merging widens on overlap with the same filter and leaves the synced flags alone.
        chunk.merge(new MessageChunk("c", 150, 300, all));
        assertEquals("[100 - 300]", chunk.getRangeAsString());
        assertTrue(chunk.isStartSynced());
        assertFalse(chunk.isEndSynced());
        chunk.merge(new MessageChunk("c", 50, 120, filter(ALL, "")));
        assertEquals("[50 - 300]", chunk.getRangeAsString());
        // A contained chunk never narrows it; a disjoint one or another filter leaves it as is.
        chunk.merge(new MessageChunk("c", 120, 130, all));
        chunk.merge(new MessageChunk("c", 301, 400, all));
        chunk.merge(new MessageChunk("c", 250, 400, filter(USER, "")));
        assertEquals("[50 - 300]", chunk.getRangeAsString());

        // Touching ranges intersect, either way round; the same object and another channel never.
        MessageChunk left = new MessageChunk("c", 100, 200, all);
        MessageChunk right = new MessageChunk("c", 200, 300, all);
        assertTrue(left.isIntersectWith(right));
        assertTrue(right.isIntersectWith(left));
        assertFalse(left.isIntersectWith(new MessageChunk("c", 201, 300, all)));
        assertFalse(left.isIntersectWith(left));
        assertFalse(left.isIntersectWith(new MessageChunk("d", 100, 200, all)));

        // Both ends are inclusive, and the filter must accept the message.
        StandInServer.createChannel("c", "c", "", ME, "other");
        UserMessage message = StandInServer.postUserMessage("c", "other", "hi", "a");
        long t = message.getCreatedAt();
        assertTrue(new MessageChunk("c", t, t, all).isMessageInChunk(message));
        assertFalse(new MessageChunk("c", t + 1, t + 10, all).isMessageInChunk(message));
        assertFalse(new MessageChunk("c", t - 10, t - 1, all).isMessageInChunk(message));
        assertFalse(new MessageChunk("c", t, t, filter(ALL, "b")).isMessageInChunk(message));
    }

    @Test
    public void chunkContainerLookupRules() {
        setup(new SendBirdSyncManager.Options.Builder().build());
        MessageFilter user = filter(USER, "");
        MessageChunk parent = putChunk("c", 100, 200, filter(ALL, ""));
        MessageChunk own = putChunk("c", 150, 250, user);
        putChunk("c", 260, 280, filter(FILE, ""));
        MessageChunk far = putChunk("c", 500, 600, user);
        MessageChunk parentOnly = putChunk("e", 100, 200, filter(ALL, ""));
        putChunk("f", 100, 200, user);
        MessageChunkContainer container = chunks();

        // An equal-filter chunk wins over a parent chunk that also contains ts; ends are inclusive.
        assertSame(own, container.getChunkByTimestamp("c", user, 160, true));
        assertSame(own, container.getChunkByTimestamp("c", user, 250, false));
        // The parent chunk is a fallback only when asked for, and a non-parent chunk never is.
        assertNull(container.getChunkByTimestamp("c", user, 120, false));
        assertSame(parent, container.getChunkByTimestamp("c", user, 120, true));
        assertNull(container.getChunkByTimestamp("c", user, 270, true));
        assertNull(container.getChunkByTimestamp("d", filter(ALL, ""), 150, true));

        // Outside every chunk: nothing before the first sync, the nearest equal-filter chunk after.
        assertNull(container.getCurrentChunk("c", user, 300, false, false));
        assertSame(own, container.getCurrentChunk("c", user, 300, true, false));
        assertSame(far, container.getCurrentChunk("c", user, 450, true, false));
        // With no equal-filter chunk in the channel, the nearest parent chunk serves, and a chunk
        // of a narrower filter never serves a parent query.
        assertSame(parentOnly, container.getNearestChunk("e", user, 300));
        assertNull(container.getNearestChunk("f", filter(ALL, ""), 300));

        // Merging absorbs every overlapping same-filter chunk, also one reached only after
        // widening, and keeps chunks of another filter or channel, in the cache and the database.
        putChunk("c", 100, 150, user);
        putChunk("d", 100, 700, user);
        MessageChunk merged = new MessageChunk("c", 240, 300, user);
        Result result = new Result();
        container.mergeIntersectedChunks(merged, result);
        done(result);
        assertEquals("[100 - 300]", merged.getRangeAsString());
        assertSame(merged, container.getChunkByTimestamp("c", user, 120, false));
        final List<String> stored = new ArrayList<>();
        final Result read = new Result();
        container.getChunks(new MessageChunkContainer.GetMessageChunksHandler() {
            @Override
            public void onResult(List<MessageChunk> list, SendBirdException e) {
                for (MessageChunk chunk : list) {
                    stored.add(chunk.getChannelUrl() + " " + chunk.getFilter().getMessageTypeFilter() + " " + chunk.getRangeAsString());
                }
                read.onCompleted(e);
            }
        });
        done(read);
        Collections.sort(stored);
        assertEquals(Arrays.asList("c ALL [100 - 200]", "c FILE [260 - 280]", "c USER [100 - 300]",
                "c USER [500 - 600]", "d USER [100 - 700]", "e ALL [100 - 200]", "f USER [100 - 200]"), stored);
    }

    @Test
    public void messageReadLimitRules() {
        setup(new SendBirdSyncManager.Options.Builder().build());
        StandInServer.createChannel("c", "c", "", ME, "other");
        List<BaseMessage> list = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            list.add(StandInServer.postUserMessage("c", "other", "m" + i, i == 3 ? "b" : "a"));
        }
        BaseMessage m1 = list.get(0), m2 = list.get(1), m3 = list.get(2), m4 = list.get(3), m5 = list.get(4);
        upsert(list.toArray(new BaseMessage[0]));
        MessageFilter all = filter(ALL, "");
        String ids24 = id(m2) + "," + id(m4);

        // Backwards keeps the messages closest to ts, in ascending order; inclusive takes ts too.
        assertEquals(id(m3) + "," + id(m4), byTimestamp(m4.getCreatedAt(), all, 2, false, true));
        assertEquals(id(m2) + "," + id(m3), byTimestamp(m4.getCreatedAt(), all, 2, false, false));
        // Forwards, exclusive; messages the filter rejects do not count against the limit.
        assertEquals(id(m4) + "," + id(m5), byTimestamp(m3.getCreatedAt(), all, 2, true, false));
        assertEquals(ids24, byTimestamp(m1.getCreatedAt(), filter(ALL, "a"), 2, true, false));
        // The limit is checked before adding: once reached, only a message at ts still gets in.
        assertEquals(id(m4), byTimestamp(m4.getCreatedAt(), all, 1, false, true));
        assertEquals(id(m4), byTimestamp(m4.getCreatedAt(), all, 0, false, true));
        assertEquals("", byTimestamp(m4.getCreatedAt(), all, 0, false, false));

        // In a chunk the limit is checked after adding and not at ts, so it can be exceeded.
        MessageChunk chunk = new MessageChunk("c", m2.getCreatedAt(), m4.getCreatedAt(), all);
        assertEquals(id(m3) + "," + id(m4), inChunk(chunk, m4.getCreatedAt(), false, 1, true));
        assertEquals(id(m3), inChunk(chunk, m4.getCreatedAt(), false, 0, false));
        assertEquals(id(m2) + "," + id(m3), inChunk(chunk, m2.getCreatedAt(), true, 1, true));
        // The chunk's range and filter bound the result whatever the limit.
        assertEquals(id(m2) + "," + id(m3) + "," + id(m4), inChunk(chunk, m5.getCreatedAt(), false, 10, true));
        MessageChunk typed = new MessageChunk("c", m2.getCreatedAt(), m4.getCreatedAt(), filter(ALL, "a"));
        assertEquals(ids24, inChunk(typed, m1.getCreatedAt(), true, 10, false));
    }

    @Test
    public void messageTableGuards() {
        setup(new SendBirdSyncManager.Options.Builder().build());
        StandInServer.createChannel("c", "c", "", ME, "other");
        UserMessage m1 = StandInServer.postUserMessage("c", "other", "one", "");
        UserMessage m2 = StandInServer.postUserMessage("c", "other", "two", "");
        UserMessage m3 = StandInServer.postUserMessage("c", "other", "three", "");
        upsert(m1, m2, m3);
        MessageFilter all = filter(ALL, "");

        // A newer copy replaces the stored one; an older copy afterwards is skipped.
        UserMessage edited = (UserMessage) StandInServer.updateMessage("c", m2.getMessageId(), "edited");
        assertEquals(id(m2), Recorder.ids(upsert(edited).mUpdated));
        Read stale = upsert(m2);
        assertEquals("", Recorder.ids(stale.mMessages) + Recorder.ids(stale.mUpdated));
        Read read = new Read();
        messages().getSucceededMessagesByTimestamp("c", m2.getCreatedAt(), all, 1, true, true, read);
        read.ids();
        assertEquals("edited", ((UserMessage) read.mMessages.get(0)).getMessage());

        // A removed message is no longer read, and upserting it again does not bring it back.
        Read removed = new Read();
        messages().removeSucceededMessages(Collections.singletonList(m1.getMessageId()), removed);
        assertEquals(id(m1), removed.ids());
        upsert(StandInServer.updateMessage("c", m1.getMessageId(), "again"));
        assertEquals(id(m2) + "," + id(m3), byTimestamp(m1.getCreatedAt(), all, 10, true, true));

        // Removing before an offset includes the message exactly at the offset.
        Result result = new Result();
        messages().removeMessagesBeforeOffset("c", m2.getCreatedAt(), result);
        done(result);
        assertEquals(id(m3), byTimestamp(m1.getCreatedAt(), all, 10, true, true));
    }

    @Test
    public void utilityRules() {
        GroupChannel empty = StandInServer.createChannel("url-e", "Zed", "", ME);
        StandInServer.createChannel("url-f", "Amy", "", ME);
        UserMessage last = StandInServer.postUserMessage("url-f", ME, "hi", "");
        final GroupChannel[] full = new GroupChannel[1];
        GroupChannel.getChannel("url-f", new GroupChannel.GroupChannelGetHandler() {
            @Override
            public void onResult(GroupChannel channel, SendBirdException e) {
                full[0] = channel;
            }
        });
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();

        // The offset follows the query's order.
        query.setOrder(GroupChannelListQuery.Order.CHRONOLOGICAL);
        assertEquals(String.valueOf(full[0].getCreatedAt()), SyncManagerUtils.getOffset(full[0], query));
        query.setOrder(GroupChannelListQuery.Order.LATEST_LAST_MESSAGE);
        assertEquals(String.valueOf(last.getCreatedAt()), SyncManagerUtils.getOffset(full[0], query));
        assertEquals(String.valueOf(empty.getCreatedAt()), SyncManagerUtils.getOffset(empty, query));
        query.setOrder(GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL);
        assertEquals("Amy", SyncManagerUtils.getOffset(full[0], query));

        // The same custom types give the same key in any order, other types another key.
        assertEquals(SyncManagerUtils.concatenateCustomTypes(Arrays.asList("b", "a")),
                SyncManagerUtils.concatenateCustomTypes(Arrays.asList("a", "b")));
        assertFalse(SyncManagerUtils.concatenateCustomTypes(Arrays.asList("a", "b"))
                .equals(SyncManagerUtils.concatenateCustomTypes(Arrays.asList("a", "c"))));
    }
}
