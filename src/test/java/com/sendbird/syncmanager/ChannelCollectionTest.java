/*
 * Drives ChannelCollection end to end against server state that each test builds first: fetch
 * order and the busy error, live channel events, catching up after a pause, a message collection
 * opened before the channel list, and where the background channel sync resumes. A test then calls
 * setup and usually resumeSync, opens a collection with a Recorder as handler, and waits on
 * recorded events. The asserted strings, such as "INSERT c b a", name the action followed by
 * channel urls in the order they were reported.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.StandInServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChannelCollectionTest extends SyncTestBase {

    /**
     * Builds a collection over the current user's group channels in the given order without
     * fetching. The Recorder catches every event it sends.
     */
    private ChannelCollection open(GroupChannelListQuery.Order order, Recorder recorder) {
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setOrder(order);
        ChannelCollection collection = new ChannelCollection(query);
        collection.setCollectionHandler(recorder);
        return collection;
    }

    @Test
    public void fetchInsertsTheChannelsInTheQueryOrder() {
        channelWithMessages("a", 1);
        channelWithMessages("b", 1);
        channelWithMessages("c", 1);
        // A channel whose only member is another user, so it must not appear among the three
        // inserted.
        StandInServer.createChannel("not-mine", "x", "", "other");
        setup(new SendBirdSyncManager.Options.Builder().build());
        // Lets the background channel sync fill the cache that waitForCachedChannels then waits
        // on.
        SendBirdSyncManager.getInstance().resumeSync();

        Recorder recorder = new Recorder();
        ChannelCollection collection = open(GroupChannelListQuery.Order.CHRONOLOGICAL, recorder);
        waitForCachedChannels(3);
        Result first = new Result();
        Result second = new Result();
        // Two fetches back to back: the second arrives while the first is still loading and fails
        // with 810200, so it is waited on first.
        collection.fetch(first);
        collection.fetch(second);
        waitFor(second);
        assertEquals(810200, second.mError.getCode());
        waitFor(first);
        assertEquals(null, first.mError);
        // CHRONOLOGICAL lists the newest channel first, so a, b, c, made in that order, come out
        // as c b a.
        waitFor(recorder.inserted("c b a"));

        // A removed collection gets no more events, so the rename must not show up as an UPDATE.
        collection.remove();
        StandInServer.renameChannel("a", "renamed");
        settle();
        assertFalse(recorder.mEvents.toString().contains("UPDATE"));
    }

    @Test
    public void liveChannelEventsUpdateTheCollections() {
        channelWithMessages("a", 1);
        channelWithMessages("b", 1);
        GroupChannel c = channelWithMessages("c", 1);
        channelWithMessages("d", 1);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        Recorder recorder = new Recorder();
        // Each channel has one message, so the last-message order is the reverse of creation: d c
        // b a.
        ChannelCollection collection = open(GroupChannelListQuery.Order.LATEST_LAST_MESSAGE, recorder);
        waitForCachedChannels(4);
        collection.fetch(null);
        waitFor(recorder.inserted("d c b a"));
        final Recorder messages = new Recorder();
        // Opened on c to check that channel updates and removal reach message collections too.
        new MessageCollection(c, MessageCollectionTest.ALL, Long.MAX_VALUE).setCollectionHandler(messages);

        StandInServer.postUserMessage("a", "other", "news", "");
        // A new message in a moves it to the front of the last-message order, which is reported as
        // MOVE.
        waitFor(recorder.has("MOVE a"));
        StandInServer.renameChannel("c", "renamed");
        waitFor(recorder.has("UPDATE c"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The message collection's latest channel update must carry the new name.
                return messages.mUpdatedChannels.size() > 0 && "renamed".equals(messages.mUpdatedChannels.get(messages.mUpdatedChannels.size() - 1).getName());
            }
        });
        // Losing membership removes b from the list, just as deleting c does below.
        StandInServer.removeMember("b", ME);
        waitFor(recorder.has("REMOVE b"));
        StandInServer.deleteChannel("c");
        waitFor(recorder.has("REMOVE c"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.mChannelRemoved;
            }
        });
        // A channel that comes back under a removed url is new to the list.
        StandInServer.createChannel("c", "C", "", ME);
        waitFor(recorder.has("INSERT c"));
        // A channel with the user among several members joins the list as well.
        StandInServer.createChannel("f", "F", "", ME, "alice");
        waitFor(recorder.has("INSERT f"));
        // A channel that arrives together with a message is inserted too.
        channelWithMessages("e", 1);
        waitFor(recorder.has("INSERT e"));
    }

    @Test
    public void changesMadeWhilePausedArriveThroughTheChangeLogs() {
        channelWithMessages("a", 1);
        channelWithMessages("b", 1);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        Recorder recorder = new Recorder();
        ChannelCollection collection = open(GroupChannelListQuery.Order.CHRONOLOGICAL, recorder);
        waitForCachedChannels(2);
        collection.fetch(null);
        waitFor(recorder.inserted("b a"));
        // Lets the first sync finish, so later events come only from the changes below.
        settle();

        // Paused and offline, the collection receives no live events for the rename and the
        // delete.
        SendBirdSyncManager.getInstance().pauseSync();
        disconnect();
        StandInServer.renameChannel("a", "renamed");
        StandInServer.deleteChannel("b");
        // Reconnecting while still paused must not yet deliver the removal.
        connect();
        settle();
        assertFalse(recorder.mEvents.contains("REMOVE b"));

        // resumeSync catches up through the change logs and reports both the rename and the
        // delete.
        SendBirdSyncManager.getInstance().resumeSync();
        waitFor(recorder.has("UPDATE a"));
        waitFor(recorder.has("REMOVE b"));
    }

    @Test
    public void aMessageViewOfAnUncachedChannelLeavesTheChannelListWhole() {
        // MessageCollection.create touches a before any channel collection exists, and the channel
        // list opened afterwards must still insert a.
        channelWithMessages("a", 1);
        setup(new SendBirdSyncManager.Options.Builder().build());
        final MessageCollection[] created = new MessageCollection[1];
        MessageCollection.create("a", MessageCollectionTest.ALL, Long.MAX_VALUE, new com.sendbird.syncmanager.handler.MessageCollectionCreateHandler() {
            @Override
            public void onResult(MessageCollection collection, SendBirdException e) {
                created[0] = collection;
            }
        });
        // create reports asynchronously, so the test polls until the collection arrives.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return created[0] != null;
            }
        });

        Recorder recorder = new Recorder();
        ChannelCollection collection = open(GroupChannelListQuery.Order.CHRONOLOGICAL, recorder);
        waitForCachedChannels(1);
        Result result = new Result();
        collection.fetch(result);
        waitFor(result);
        waitFor(recorder.has("INSERT a"));
    }

    @Test
    public void theChannelSyncSavesItsPlaceAndResumesFromIt() {
        // Made first, c0 is the oldest channel and ends the chronological list.
        GroupChannel oldest = channelWithMessages("c0", 0);
        GroupChannel last = null;
        // 150 channels in all, c0 to c149, none with messages.
        for (int i = 1; i < 150; i++) {
            last = channelWithMessages("c" + i, 0);
        }
        // The app starts later than the channels were made, so the change logs don't bring them.
        while (System.currentTimeMillis() <= last.getCreatedAt()) {
            settle();
        }
        setup(new SendBirdSyncManager.Options.Builder().build());
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        // A first page of 100, newest first, runs from c149 down to c50.
        query.setLimit(100);
        final List<GroupChannel> firstPage = new ArrayList<>();
        // The handler fills firstPage before next returns, which the get(99) right after depends
        // on.
        query.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendBirdException e) {
                firstPage.addAll(channels);
            }
        });
        Result saved = new Result();
        // Index 99 is c50: its offset is saved as if a sync had already cached the first page.
        ChannelManager.getInstance().getContainer().upsertGroupChannelListQuery(query, SyncManagerUtils.getOffset(firstPage.get(99), query), saved);
        waitFor(saved);
        // A query of another order keeps its own save point.
        GroupChannelListQuery latest = GroupChannel.createMyGroupChannelListQuery();
        latest.setOrder(GroupChannelListQuery.Order.LATEST_LAST_MESSAGE);
        Result latestSaved = new Result();
        // The token "x" is only checked for coming back unchanged.
        ChannelManager.getInstance().getContainer().upsertGroupChannelListQuery(latest, "x", latestSaved);
        waitFor(latestSaved);

        // The sync goes on from the saved page: only the second page reaches the cache.
        final Recorder recorder = new Recorder();
        ChannelCollection collection = open(GroupChannelListQuery.Order.CHRONOLOGICAL, recorder);
        // 150 − 100 = 50, so c49 down to c0 are cached; settle then confirms no more arrive.
        waitForCachedChannels(50);
        settle();
        assertEquals(50, ChannelManager.getInstance().getContainer().getChannels().size());
        collection.fetch(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !recorder.mEvents.isEmpty();
            }
        });
        // The fetch shows only cached channels, so c149 from the skipped page never appears and
        // the first batch starts at c49.
        assertFalse(recorder.mEvents.toString().contains("c149"));
        assertTrue(recorder.mEvents.get(0).startsWith("INSERT c49 c48"));

        final String[] savePoint = new String[2];
        final GroupChannelListQuery[] stored = new GroupChannelListQuery[2];
        GroupChannelListQuery.Order[] orders = {GroupChannelListQuery.Order.CHRONOLOGICAL, GroupChannelListQuery.Order.LATEST_LAST_MESSAGE};
        for (int i = 0; i < 2; i++) {
            final int index = i;
            ChannelManager.getInstance().getContainer().getGroupChannelListQuery(null, true, orders[i], new ChannelContainer.GetGroupChannelListQueryHandler() {
                @Override
                public void onResult(GroupChannelListQuery query, String queryToken, SendBirdException e) {
                    stored[index] = query;
                    savePoint[index] = queryToken;
                }
            });
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored[0] != null && stored[1] != null;
            }
        });
        // Once the sync has reached c0, the chronological query has no next page and its save
        // point is c0's offset, while the other order still holds "x".
        assertFalse(stored[0].hasNext());
        assertEquals(SyncManagerUtils.getOffset(oldest, query), savePoint[0]);
        assertEquals("x", savePoint[1]);
    }

    @Test
    public void cachedChannelsPastTheSavePointWaitForTheSync() {
        String[] names = {"Ann", "Bob", "Cid", "Dan"};
        for (String name : names) {
            // Each channel's url and name are the same word, so the alphabetical order is Ann,
            // Bob, Cid, Dan.
            StandInServer.createChannel(name, name, "", ME);
        }
        setup(new SendBirdSyncManager.Options.Builder().build());
        GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
        query.setOrder(GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL);
        // Pages of two: Ann and Bob, then Cid and Dan.
        query.setLimit(2);
        final List<GroupChannel> cached = new ArrayList<>();
        query.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendBirdException e) {
                cached.addAll(channels);
            }
        });
        Result saved = new Result();
        // Saves the alphabetical query at Bob, the end of its first page.
        ChannelManager.getInstance().getContainer().upsertGroupChannelListQuery(query, "Bob", saved);
        waitFor(saved);
        // The second page is fetched only so that Cid and Dan get cached too.
        query.next(new GroupChannelListQuery.GroupChannelListQueryResultHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendBirdException e) {
                cached.addAll(channels);
            }
        });
        // All four are cached, but the saved sync has only reached Bob.
        final Result upserted = new Result();
        ChannelManager.getInstance().getContainer().upsertChannels(cached, new ChannelContainer.UpsertChannelHandler() {
            @Override
            public void onResult(List<GroupChannel> insertedChannels, List<GroupChannel> updateChannels, SendBirdException e) {
                upserted.onCompleted(e);
            }
        });
        waitFor(upserted);

        // Offline, the collection can draw only on the cache.
        disconnect();
        Recorder recorder = new Recorder();
        GroupChannelListQuery pageOfThree = GroupChannel.createMyGroupChannelListQuery();
        pageOfThree.setOrder(GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL);
        // A page of three would reach Cid, but the fetch stops at the save point Bob, so only Ann
        // and Bob are inserted.
        pageOfThree.setLimit(3);
        ChannelCollection collection = new ChannelCollection(pageOfThree);
        collection.setCollectionHandler(recorder);
        Result fetched = new Result();
        collection.fetch(fetched);
        waitFor(fetched);
        settle();
        assertEquals("[INSERT Ann Bob]", recorder.mEvents.toString());

        // After the sync the short page gets the one channel it lacked.
        connect();
        SendBirdSyncManager.getInstance().resumeSync();
        waitFor(recorder.inserted("Ann Bob Cid"));
        settle();
        assertFalse(recorder.mEvents.toString().contains("Dan"));
    }
}
