package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.StandInServer;
import com.sendbird.android.UserMessage;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SendFlowTest extends SyncTestBase {
    private GroupChannel mChannel;
    private Recorder mRecorder;
    private MessageCollection mCollection;

    /**
     * Seeds the channel with count messages from "other", sets the library up and resumes sync.
     * The handler is attached before the fetch so that the first page's INSERT events are recorded
     * too.
     */
    private void openWithMessages(int count) {
        mChannel = channelWithMessages(mChannelUrl, count);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        mRecorder = new Recorder();
        mCollection = new MessageCollection(mChannel, MessageCollectionTest.ALL, Long.MAX_VALUE);
        mCollection.setCollectionHandler(mRecorder);
        MessageCollectionTest.fetchUntil(mCollection, MessageCollection.Direction.PREVIOUS, count);
    }

    @Test
    public void aSentMessageReplacesItsPendingCopy() {
        openWithMessages(3);
        // The pending copy is appended at once; its request id is the only key that ties its
        // pending events to the later succeeded message.
        UserMessage pending = send(mChannel, mCollection, "hello");
        String requestId = pending.getRequestId();
        waitFor(mRecorder.has("pending INSERT " + requestId));
        waitFor(mRecorder.has("pending REMOVE " + requestId));
        // The three seeded messages are expected as ids 1 to 3, so the sent one is id 4 and the
        // count goes from 3 to 4.
        waitFor(mRecorder.has("INSERT 4"));
        assertEquals(4, mCollection.getMessageCount());

        // Edits and deletions of the user's own message; the server's events are kept out.
        disconnect();
        BaseMessage edited = StandInServer.updateMessage(mChannelUrl, 4, "edited");
        mCollection.updateMessage(edited);
        waitFor(mRecorder.has("UPDATE 4"));
        mCollection.deleteMessage(edited);
        waitFor(mRecorder.has("REMOVE 4"));

        // Messages 1 and 2 belong to "other", and the last two calls get null; none of these four
        // calls may add an event.
        int events = mRecorder.mEvents.size();
        mCollection.updateMessage(StandInServer.updateMessage(mChannelUrl, 1, "not mine"));
        mCollection.deleteMessage(StandInServer.updateMessage(mChannelUrl, 2, "not mine"));
        mCollection.appendMessage(null);
        mCollection.deleteMessage(null);
        settle();
        assertEquals(events, mRecorder.mEvents.size());
    }

    @Test
    public void othersMessagesReachTheCollectionAndTheCache() throws Exception {
        // A library set up again after a restart gets each event once.
        setup(new SendBirdSyncManager.Options.Builder().build());
        // The singletons are forgotten here, so the setup in openWithMessages starts anew; a
        // doubled registration would deliver the message twice and break the count of one new
        // message.
        restartLibrary();
        openWithMessages(3);
        // Arrives through a server event rather than through send, so it gets INSERT and
        // onNewMessage.
        BaseMessage received = StandInServer.postUserMessage(mChannelUrl, "other", "news", "");
        waitFor(mRecorder.has("INSERT " + received.getMessageId()));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mRecorder.mNewMessages.size() == 1;
            }
        });
        StandInServer.updateMessage(mChannelUrl, received.getMessageId(), "edited");
        waitFor(mRecorder.has("UPDATE " + received.getMessageId()));
        StandInServer.deleteMessage(mChannelUrl, 2);
        waitFor(mRecorder.has("REMOVE 2"));

        // Three seeded plus one received minus deleted id 2 leaves ids 1, 3 and 4, so index 2 is
        // the edited message.
        List<BaseMessage> cached = cachedMessages(mChannelUrl);
        assertEquals(3, cached.size());
        assertEquals("edited", ((UserMessage) cached.get(2)).getMessage());
        // Three inserts from the first fetch plus one for the received message.
        assertEquals(4, MessageCollectionTest.insertedIds(mRecorder).size());
        assertEquals(1, mRecorder.mNewMessages.size());
    }

    @Test
    public void editsAndDeletionsMadeWhilePausedApplyOnResume() {
        openWithMessages(5);
        settle();
        SendBirdSyncManager.getInstance().pauseSync();
        disconnect();
        StandInServer.updateMessage(mChannelUrl, 1, "edited");
        StandInServer.deleteMessage(mChannelUrl, 3);
        connect();
        settle();
        // While sync is paused, reconnecting must not deliver the deletion made during the
        // disconnect.
        assertFalse(mRecorder.mEvents.contains("REMOVE 3"));

        SendBirdSyncManager.getInstance().resumeSync();
        waitFor(mRecorder.has("UPDATE 1"));
        waitFor(mRecorder.has("REMOVE 3"));
        // Five seeded minus the deleted id 3 leaves 4, in the collection and in the cache alike.
        assertEquals(4, mCollection.getMessageCount());
        assertTrue(cachedMessages(mChannelUrl).size() == 4);
    }
}
