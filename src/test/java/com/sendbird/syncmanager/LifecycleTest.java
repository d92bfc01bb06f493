/*
 * Checks how sync responds to the app's lifecycle calls. A paused sync holds back the data a
 * collection fetches until resume. A pause in the middle of the first sync stops paging after the
 * first stored page. clearCache empties the stored channels and messages and the in-memory channel
 * list. Callbacks arrive on the thread the options choose. The tests seed channels, run setup,
 * drive pauseSync, resumeSync and clearCache, and poll the cache through cachedCount and
 * cachedChannelCount.
 */
package com.sendbird.syncmanager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class LifecycleTest extends SyncTestBase {

    @Test
    public void pausedSyncWaitsForResume() {
        GroupChannel channel = channelWithMessages(mChannelUrl, 5);
        setup(new SendBirdSyncManager.Options.Builder().build());
        // Sync is paused before the collection exists.
        SendBirdSyncManager.getInstance().pauseSync();
        Recorder recorder = new Recorder();
        MessageCollection collection = new MessageCollection(channel, MessageCollectionTest.ALL, Long.MAX_VALUE);
        collection.setCollectionHandler(recorder);
        MessageCollectionTest.Fetch fetch = new MessageCollectionTest.Fetch();
        collection.fetchSucceededMessages(MessageCollection.Direction.PREVIOUS, fetch);
        waitFor(fetch);
        // With nothing synced, the fetch still answers, reports no more messages and inserts none.
        // settle gives a late insert time to show up before the count is checked.
        assertFalse(fetch.mHasMore);
        settle();
        assertEquals(0, collection.getMessageCount());

        SendBirdSyncManager.getInstance().resumeSync();
        // Resuming lets the sync run, and all five seeded messages arrive in one insert.
        waitFor(recorder.has("INSERT 1,2,3,4,5"));
    }

    @Test
    public void aPauseDuringTheFirstFetchHoldsTheSyncUntilResume() throws Exception {
        // 150 messages need several pages. The checks below show that the first stored page holds
        // 30.
        final GroupChannel channel = channelWithMessages(mChannelUrl, 150);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        settle();
        // While the test holds the stand-in's lock, the first fetch cannot be answered.
        synchronized (standInLock()) {
            MessageCollection collection = new MessageCollection(channel, MessageCollectionTest.ALL, Long.MAX_VALUE);
            // The sync state is read from the private mSynchronizer field by reflection.
            Field field = MessageCollection.class.getDeclaredField("mSynchronizer");
            field.setAccessible(true);
            final MessageSynchronizer synchronizer = (MessageSynchronizer) field.get(collection);
            // Waits until the first sync is RUNNING. Its request cannot be answered while the lock
            // is held, so the pause lands in the middle of it.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return synchronizer.getSyncState(false) == BackgroundSyncThread.SyncState.RUNNING;
                }
            });
            SendBirdSyncManager.getInstance().pauseSync();
        }
        // The first page is stored, but no sync thread pages further until resume.
        waitFor(cachedCount(30));
        // settle first, so a page stored after the pause would push the count above 30 and fail
        // the check.
        settle();
        assertEquals(30, cachedMessages(mChannelUrl).size());
        SendBirdSyncManager.getInstance().resumeSync();
        waitFor(cachedCount(150));
    }

    /**
     * Gives waitFor a condition that holds only when the test channel's cached message count
     * equals count exactly.
     */
    private Callable<Boolean> cachedCount(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cachedMessages(mChannelUrl).size() == count;
            }
        };
    }

    @Test
    public void clearCacheEmptiesTheCache() {
        GroupChannel channel = channelWithMessages(mChannelUrl, 3);
        setup(new SendBirdSyncManager.Options.Builder().build());
        SendBirdSyncManager.getInstance().resumeSync();
        MessageCollection collection = new MessageCollection(channel, MessageCollectionTest.ALL, Long.MAX_VALUE);
        MessageCollectionTest.fetchUntil(collection, MessageCollection.Direction.PREVIOUS, 3);

        // The variant that takes ME must clear the stored channels, the stored messages and the
        // channel container's list.
        SendBirdSyncManager.getInstance().clearCache(ME);
        assertEquals(0, cachedChannelCount());
        assertEquals(0, cachedMessages(mChannelUrl).size());
        assertTrue(ChannelManager.getInstance().getContainer().getChannels().isEmpty());

        // A new collection refills the cache, and the no-argument clearCache empties it again.
        collection = new MessageCollection(channel, MessageCollectionTest.ALL, Long.MAX_VALUE);
        MessageCollectionTest.fetchUntil(collection, MessageCollection.Direction.PREVIOUS, 3);
        SendBirdSyncManager.getInstance().clearCache();
        assertEquals(0, cachedMessages(mChannelUrl).size());
    }

    /**
     * Returns the number of channels stored for ME. count starts at -1, which no list size can be,
     * so the wait ends only after the callback has run. The one-element array lets the anonymous
     * handler write a result that the enclosing method reads.
     */
    private int cachedChannelCount() {
        final int[] count = {-1};
        DatabaseController.getInstance().getAllChannels(ME, new ChannelContainer.GetChannelsHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendBirdException e) {
                count[0] = channels.size();
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count[0] >= 0;
            }
        });
        return count[0];
    }

    @Test
    public void callbacksRunOnTheChosenThread() {
        Result singleThread = new Result();
        // Each setup gets its own Result, whose mThread records the thread its callback ran on.
        SendBirdSyncManager.setup(mContext, ME, new SendBirdSyncManager.Options.Builder()
                .setThreadOption(SendBirdSyncManager.Options.ThreadOption.SINGLE_THREAD, null).build(), singleThread);
        waitFor(singleThread);
        // With SINGLE_THREAD, the callback must not run on the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), singleThread.mThread);

        HandlerThread handlerThread = new HandlerThread("callbacks");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        Result onHandler = new Result();
        SendBirdSyncManager.setup(mContext, ME, new SendBirdSyncManager.Options.Builder()
                .setThreadOption(SendBirdSyncManager.Options.ThreadOption.HANDLER, handler).build(), onHandler);
        waitFor(onHandler);
        // With HANDLER, the callback runs on the given handler's thread.
        assertSame(handlerThread, onHandler.mThread);

        ChannelCollection channels = new ChannelCollection(GroupChannel.createMyGroupChannelListQuery());
        Result fetched = new Result();
        channels.fetch(fetched);
        waitFor(fetched);
        // Collection callbacks also follow the HANDLER option, not only the setup callback.
        assertSame(handlerThread, fetched.mThread);
        // Removes the collection and stops the thread so neither outlives the test.
        channels.remove();
        handlerThread.quit();
    }
}
