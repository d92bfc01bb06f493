/*
 * Covers how a MessageCollection is created and filled by the sync, and holds helpers that other
 * tests reuse. Fetch turns a fetch callback into a condition for waitFor. insertedIds reads
 * message ids back from the Recorder's INSERT events. fetchUntil waits for the first stored chunk,
 * then repeats fetches in one direction until a condition holds. The tests seed a channel, run
 * setup and resumeSync, open a collection and fetch. They then check the inserted ids, hasMore,
 * error codes, filtering, limits, viewpoint resets, trimming at capacity, the response to a
 * message offset, and reads from the cache after a restart.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.StandInServer;
import com.sendbird.syncmanager.handler.FetchCompletionHandler;
import com.sendbird.syncmanager.handler.MessageCollectionCreateHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageCollectionTest extends SyncTestBase {
    /**
     * Accepts every message type with no custom type and no sender limit. Other test classes reuse
     * it.
     */
    static final MessageFilter ALL = new MessageFilter(BaseChannel.MessageTypeFilter.ALL, null, null);

    /**
     * A fetch whose answer can be waited for.
     */
    static class Fetch implements FetchCompletionHandler, Callable<Boolean> {
        /**
         * Written last in onCompleted, after mHasMore and mError. Because all three fields are
         * volatile, a waiter on another thread that sees it true also sees the answer.
         */
        volatile boolean mDone;
        volatile boolean mHasMore;
        volatile SendBirdException mError;

        @Override
        public void onCompleted(boolean hasMore, SendBirdException e) {
            mHasMore = hasMore;
            mError = e;
            mDone = true;
        }

        @Override
        public Boolean call() {
            return mDone;
        }
    }

    /**
     * Reads ids from every event that starts with "INSERT " and has text after it. The text after
     * the seven-character prefix is split on commas, so "INSERT 1,2,3" adds 1, 2 and 3. An event
     * of just "INSERT " adds nothing. A part that is not a number would make Long.valueOf throw.
     */
    static List<Long> insertedIds(Recorder recorder) {
        List<Long> ids = new ArrayList<>();
        for (String event : recorder.mEvents) {
            if (event.startsWith("INSERT ") && event.length() > 7) {
                for (String id : event.substring(7).split(",")) {
                    ids.add(Long.valueOf(id));
                }
            }
        }
        return ids;
    }

    /**
     * Attaches the recorder before any fetch, so the recorder sees the collection's events from
     * the first fetch on.
     */
    MessageCollection open(GroupChannel channel, MessageFilter filter, long viewpoint, Recorder recorder) {
        MessageCollection collection = new MessageCollection(channel, filter, viewpoint);
        collection.setCollectionHandler(recorder);
        return collection;
    }

    /**
     * Fetches in one direction, as an app does while the user scrolls, until the collection holds
     * the given count of messages. The first fetch waits for the first sync to be stored.
     */
    static void fetchUntil(final MessageCollection collection, MessageCollection.Direction direction, final int count) {
        fetchUntil(collection, direction, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return collection.getMessageCount() >= count;
            }
        });
        // Requires exactly count, so a fetch that overshoots fails the test.
        assertEquals(count, collection.getMessageCount());
    }

    /**
     * Sends at most 20 fetches. Each waits up to 2000 ms for its own answer or for the condition,
     * must carry no error, and is followed by settle. Any Exception from the callables is rethrown
     * as an AssertionError, so callers need not declare it.
     */
    static void fetchUntil(MessageCollection collection, MessageCollection.Direction direction, final Callable<Boolean> done) {
        waitForFirstChunk(collection.getChannelUrl());
        try {
            // The condition is checked before each fetch, so no fetch is sent once it already
            // holds.
            for (int i = 0; i < 20 && !done.call(); i++) {
                final Fetch fetch = new Fetch();
                collection.fetchSucceededMessages(direction, fetch);
                waitUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // The wait can end on the condition before this fetch answers. The error
                        // check then sees mError still null.
                        return fetch.mDone || done.call();
                    }
                }, 2000);
                assertNull(fetch.mError);
                settle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the collection's first sync to store a chunk, so that a first fetch reads it.
     */
    static void waitForFirstChunk(final String channelUrl) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes Long.MAX_VALUE as the offset, so the wait ends once the container returns
                // any chunk for the channel.
                return !MessageManager.getInstance().getMessageChunkContainer().getChunksStartAtBeforeOffset(channelUrl, Long.MAX_VALUE).isEmpty();
            }
        });
    }

    /**
     * Runs MessageCollection.create and waits for its callback. It returns the collection, or null
     * with the exception left in error[0]. error[0] is reset first, so an error from an earlier
     * call cannot end the wait at once.
     */
    private static MessageCollection create(String channelUrl, final SendBirdException[] error) {
        final MessageCollection[] created = new MessageCollection[1];
        error[0] = null;
        MessageCollection.create(channelUrl, ALL, Long.MAX_VALUE, new MessageCollectionCreateHandler() {
            @Override
            public void onResult(MessageCollection collection, SendBirdException e) {
                created[0] = collection;
                error[0] = e;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return created[0] != null || error[0] != null;
            }
        });
        return created[0];
    }

    @Test
    public void createFindsTheChannelOrAnswersAnError() {
        channelWithMessages("known", 1);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        SendBirdException[] error = new SendBirdException[1];
        // A URL the server does not know yields no collection and an error.
        assertNull(create("unknown", error));
        assertNotNull(error[0]);

        // From the server, then from the cache once the channel list has synced.
        assertEquals("known", create("known", error).getChannel().getUrl());
        Recorder recorder = new Recorder();
        ChannelCollection channels = new ChannelCollection(GroupChannel.createMyGroupChannelListQuery());
        channels.setCollectionHandler(recorder);
        // The channel must be cached and inserted by a ChannelCollection before disconnecting, so
        // that the last create is answered from the cache.
        waitForCachedChannels(1);
        channels.fetch(null);
        waitFor(recorder.has("INSERT known"));
        disconnect();
        assertEquals("known", create("known", error).getChannel().getUrl());
    }

    @Test
    public void fetchBringsEveryMessageAroundTheViewpoint() {
        GroupChannel channel = channelWithMessages(mChannelUrl, 50);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        final Recorder recorder = new Recorder();
        MessageCollection collection = open(channel, ALL, Long.MAX_VALUE, recorder);
        waitForFirstChunk(mChannelUrl);

        Fetch first = new Fetch();
        Fetch second = new Fetch();
        // The second fetch is sent before the first answers and fails with code 810200. The first
        // still completes and reports more messages.
        collection.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, first);
        collection.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, second);
        waitFor(second);
        assertEquals(810200, second.mError.getCode());
        waitFor(first);
        assertTrue(first.mHasMore);
        // Pages back to all 50. A fetch past the oldest message then reports no more.
        fetchUntil(collection, MessageCollection.Direction.PREVIOUS, 50);
        assertEquals(50, insertedIds(recorder).size());
        Fetch last = new Fetch();
        collection.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, last);
        waitFor(last);
        assertFalse(last.mHasMore);
        // updateMessage with the seeded text m0 gives a message object for id 1. contains then
        // shows that the oldest message is held.
        assertTrue(collection.contains(StandInServer.updateMessage(mChannelUrl, 1, "m0")));
    }

    @Test
    public void anOfflineFetchIsAnsweredWithTheSyncError() {
        GroupChannel channel = channelWithMessages(mChannelUrl, 10);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        // A first collection fills the cache with all 10 messages while the connection is up.
        fetchUntil(open(channel, ALL, Long.MAX_VALUE, new Recorder()), MessageCollection.Direction.PREVIOUS, 10);
        disconnect();

        Recorder recorder = new Recorder();
        MessageCollection collection = open(channel, ALL, Long.MAX_VALUE, recorder);
        Fetch fetch = new Fetch();
        collection.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, fetch);
        waitFor(fetch);
        // Offline, the new collection's fetch fails with code 800101, yet the 10 cached messages
        // still arrive as inserts.
        assertEquals(800101, fetch.mError.getCode());
        assertEquals(10, insertedIds(recorder).size());
    }

    @Test
    public void onlyMessagesThatTheFilterAcceptsArrive() {
        GroupChannel channel = channelWithMessages(mChannelUrl, 0);
        List<Long> expected = new ArrayList<>();
        // ME sends when i%3 is 0, "other" sends the rest, and even i get custom type a. The filter
        // takes user messages of type a from other, so expected gets the even i not divisible by
        // 3: 2, 4, 8, 10, 14 and so on, 13 in all.
        for (int i = 0; i < 40; i++) {
            BaseMessage message = StandInServer.postUserMessage(mChannelUrl, i % 3 == 0 ? ME : "other", "m" + i, i % 2 == 0 ? "a" : "b");
            if (i % 2 == 0 && i % 3 != 0) {
                expected.add(message.getMessageId());
            }
        }
        // A file message and an admin message, which the USER filter must keep out.
        StandInServer.postFileMessage(mChannelUrl, "other", "file");
        StandInServer.postAdminMessage(mChannelUrl, "admin");
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        Recorder recorder = new Recorder();
        MessageFilter filter = new MessageFilter(BaseChannel.MessageTypeFilter.USER, "a", Arrays.asList("other"));
        MessageCollection collection = open(channel, filter, Long.MAX_VALUE, recorder);

        fetchUntil(collection, MessageCollection.Direction.PREVIOUS, expected.size());
        List<Long> ids = insertedIds(recorder);
        // Sorted because expected is in ascending send order.
        Collections.sort(ids);
        assertEquals(expected, ids);
    }

    @Test
    public void limitAndFetchAllNext() {
        GroupChannel channel = channelWithMessages(mChannelUrl, 45);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        Recorder recorder = new Recorder();
        // With viewpoint 0, a NEXT fetch starts at the oldest message.
        final MessageCollection collection = open(channel, ALL, 0, recorder);
        waitForFirstChunk(mChannelUrl);
        // A limit of 5 makes the first fetch insert ids 1 to 5 and report more to come.
        collection.setLimit(5);
        Fetch fetch = new Fetch();
        collection.fetchSucceededMessages(MessageCollection.Direction.NEXT, fetch);
        waitFor(fetch);
        assertTrue(fetch.mHasMore);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), insertedIds(recorder));

        Fetch all = new Fetch();
        // fetchAllNextMessages reports no more, but the test still waits for the count to reach 45
        // before checking the inserts.
        collection.fetchAllNextMessages(all);
        waitFor(all);
        assertFalse(all.mHasMore);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return collection.getMessageCount() == 45;
            }
        });
        assertEquals(45, insertedIds(recorder).size());
    }

    @Test
    public void resetViewpointClearsAndLoadsAroundTheNewOne() {
        GroupChannel channel = channelWithMessages(mChannelUrl, 60);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        final Recorder recorder = new Recorder();
        final MessageCollection collection = open(channel, ALL, Long.MAX_VALUE, recorder);
        fetchUntil(collection, MessageCollection.Direction.PREVIOUS, 60);

        // Only message 10's createdAt is used, as the new viewpoint.
        BaseMessage tenth = StandInServer.updateMessage(mChannelUrl, 10, "m9");
        recorder.mEvents.clear();
        // The reset shows up as a CLEAR event. A NEXT fetch then starts at message 10, which is
        // included, and does not reach message 60.
        collection.resetViewpointTimestamp(tenth.getCreatedAt());
        waitFor(recorder.has("CLEAR "));
        Fetch fetch = new Fetch();
        collection.fetchSucceededMessages(MessageCollection.Direction.NEXT, fetch);
        waitFor(fetch);
        List<Long> ids = insertedIds(recorder);
        assertEquals(10L, (long) ids.get(0));
        assertFalse(ids.contains(60L));
    }

    @Test
    public void messagesPastTheCapacityAreTrimmedFromTheFarEnd() {
        GroupChannel channel = channelWithMessages(mChannelUrl, 210);
        // 210 messages against a capacity of 200, fetched 100 at a time.
        setup(new SendBirdSyncManager.Options.Builder().setMessageCollectionCapacity(200).build());
        SendBirdSyncManager.getInstance().resumeSync();
        final Recorder recorder = new Recorder();
        final MessageCollection collection = open(channel, ALL, Long.MAX_VALUE, recorder);
        collection.setLimit(100);
        final BaseMessage oldest = StandInServer.updateMessage(mChannelUrl, 1, "m0");
        fetchUntil(collection, MessageCollection.Direction.PREVIOUS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return collection.contains(oldest);
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return collection.getMessageCount() == 200 && recorder.mEvents.toString().contains("REMOVE");
            }
        });
        // Older messages were inserted last, so the newest ones leave.
        assertFalse(collection.contains(StandInServer.updateMessage(mChannelUrl, 210, "m209")));
    }

    @Test
    public void aNewMessageOffsetClearsAndReinsertsTheRest() {
        GroupChannel channel = channelWithMessages(mChannelUrl, 20);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        final Recorder recorder = new Recorder();
        MessageCollection collection = open(channel, ALL, Long.MAX_VALUE, recorder);
        fetchUntil(collection, MessageCollection.Direction.PREVIOUS, 20);
        recorder.mEvents.clear();

        // The offset is set to message 10's createdAt. The collection must answer with a CLEAR
        // event directly followed by an insert of 11 to 20, leaving 10 messages.
        StandInServer.setMessageOffset(mChannelUrl, StandInServer.updateMessage(mChannelUrl, 10, "m9").getCreatedAt());
        waitFor(recorder.has("INSERT 11,12,13,14,15,16,17,18,19,20"));
        assertEquals("CLEAR ", recorder.mEvents.get(recorder.mEvents.indexOf("INSERT 11,12,13,14,15,16,17,18,19,20") - 1));
        assertEquals(10, collection.getMessageCount());
    }

    @Test
    public void messagesShownFromTheCacheStayWhenTheSyncConfirmsThem() throws Exception {
        GroupChannel channel = channelWithMessages(mChannelUrl, 10);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        fetchUntil(open(channel, ALL, Long.MAX_VALUE, new Recorder()), MessageCollection.Direction.PREVIOUS, 10);

        // After a restart the first fetch reads the cache before the sync has confirmed it.
        restartLibrary();
        setup(new SendBirdSyncManager.Options.Builder().build());
        final Recorder recorder = new Recorder();
        final MessageCollection collection = open(channel, ALL, Long.MAX_VALUE, recorder);
        // No waitForFirstChunk before this fetch, so it is answered from the cache.
        collection.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, new Fetch());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return insertedIds(recorder).size() == 10;
            }
        });
        settle();
        assertEquals(10, collection.getMessageCount());
        // The 10 messages are already held, so fetchUntil sends no fetch. The sync that confirms
        // them must not insert them again, so the insert count stays at 10.
        fetchUntil(collection, MessageCollection.Direction.PREVIOUS, 10);
        settle();
        assertEquals(10, insertedIds(recorder).size());
    }
}
