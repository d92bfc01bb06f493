package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.StandInServer;

import org.junit.Test;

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
}
