package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.StandInServer;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ChannelCollectionTest extends SyncTestBase {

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
        StandInServer.createChannel("not-mine", "x", "", "other");
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();

        Recorder recorder = new Recorder();
        ChannelCollection collection = open(GroupChannelListQuery.Order.CHRONOLOGICAL, recorder);
        Result first = new Result();
        Result second = new Result();
        collection.fetch(first);
        collection.fetch(second);
        waitFor(second);
        assertEquals(810200, second.mError.getCode());
        waitFor(first);
        assertEquals(null, first.mError);
        waitFor(recorder.has("INSERT c b a"));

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
        ChannelCollection collection = open(GroupChannelListQuery.Order.LATEST_LAST_MESSAGE, recorder);
        collection.fetch(null);
        waitFor(recorder.has("INSERT d c b a"));
        final Recorder messages = new Recorder();
        new MessageCollection(c, MessageCollectionTest.ALL, Long.MAX_VALUE).setCollectionHandler(messages);

        StandInServer.postUserMessage("a", "other", "news", "");
        waitFor(recorder.has("MOVE a"));
        StandInServer.renameChannel("c", "renamed");
        waitFor(recorder.has("UPDATE c"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.mUpdatedChannels.size() > 0 && "renamed".equals(messages.mUpdatedChannels.get(messages.mUpdatedChannels.size() - 1).getName());
            }
        });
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
        collection.fetch(null);
        waitFor(recorder.has("INSERT b a"));
        settle();

        SendBirdSyncManager.getInstance().pauseSync();
        disconnect();
        StandInServer.renameChannel("a", "renamed");
        StandInServer.deleteChannel("b");
        connect();
        settle();
        assertFalse(recorder.mEvents.contains("REMOVE b"));

        SendBirdSyncManager.getInstance().resumeSync();
        waitFor(recorder.has("UPDATE a"));
        waitFor(recorder.has("REMOVE b"));
    }
}
