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
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MessageCollectionTest extends SyncTestBase {
    static final MessageFilter ALL = new MessageFilter(BaseChannel.MessageTypeFilter.ALL, null, null);

    /**
     * A fetch whose answer can be waited for.
     */
    static class Fetch implements FetchCompletionHandler, Callable<Boolean> {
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

    MessageCollection open(GroupChannel channel, MessageFilter filter, long viewpoint, Recorder recorder) {
        MessageCollection collection = new MessageCollection(channel, filter, viewpoint);
        collection.setCollectionHandler(recorder);
        return collection;
    }

    /**
     * Fetches in one direction until the answer says there is no more.
     */
    static void fetchAll(MessageCollection collection, MessageCollection.Direction direction) {
        for (int i = 0; i < 10; i++) {
            Fetch fetch = new Fetch();
            collection.fetchSucceededMessages(direction, fetch);
            waitFor(fetch);
            assertNull(fetch.mError);
            if (!fetch.mHasMore) {
                return;
            }
        }
    }

    @Test
    public void createFindsTheChannelOrAnswersAnError() {
        channelWithMessages("known", 1);
        setup(new SendBirdSyncManager.Options.Builder().build());
        final MessageCollection[] created = new MessageCollection[1];
        final SendBirdException[] errors = new SendBirdException[2];
        MessageCollection.create("known", ALL, Long.MAX_VALUE, new MessageCollectionCreateHandler() {
            @Override
            public void onResult(MessageCollection collection, SendBirdException e) {
                created[0] = collection;
                errors[0] = e;
            }
        });
        MessageCollection.create("unknown", ALL, Long.MAX_VALUE, new MessageCollectionCreateHandler() {
            @Override
            public void onResult(MessageCollection collection, SendBirdException e) {
                errors[1] = e;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return created[0] != null && errors[1] != null;
            }
        });
        assertNull(errors[0]);
        assertEquals("known", created[0].getChannel().getUrl());
    }

    @Test
    public void fetchBringsEveryMessageAroundTheViewpoint() {
        GroupChannel channel = channelWithMessages("ch", 50);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        Recorder recorder = new Recorder();
        MessageCollection collection = open(channel, ALL, Long.MAX_VALUE, recorder);

        Fetch first = new Fetch();
        Fetch second = new Fetch();
        collection.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, first);
        collection.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, second);
        waitFor(second);
        assertEquals(810200, second.mError.getCode());
        waitFor(first);
        assertTrue(first.mHasMore);
        fetchAll(collection, MessageCollection.Direction.PREVIOUS);

        List<Long> ids = insertedIds(recorder);
        assertEquals(50, ids.size());
        assertEquals(50, collection.getMessageCount());
        assertTrue(collection.contains(StandInServer.postUserMessage("ch", "other", "late", "")) == false);
    }
}
