/*
 * Checks the library's setup: getInstance fails before any setup, a setup with a user id completes
 * and exposes that id, one without a user id reports error 810300 to its handler, and a fresh
 * setup after a restart reads a channel from the cache while the server is out of reach.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class SetupTest extends SyncTestBase {

    @Test
    public void setupCompletesAndOpensTheCache() {
        // Before setup, getInstance throws a RuntimeException whose cause is a SendBirdException
        // carrying the code.
        try {
            SendBirdSyncManager.getInstance();
            fail("getInstance before setup must throw");
        } catch (RuntimeException e) {
            assertEquals(810100, ((SendBirdException) e.getCause()).getCode());
        }

        Result result = new Result();
        SendBirdSyncManager.setup(mContext, ME, result);
        waitFor(result);
        assertNull(result.mError);
        assertEquals(ME, SendBirdSyncManager.getInstance().getUserId());
        assertEquals("1.1.14", SendBirdSyncManager.getSDKVersion());

        // The logger level is static, so it is set back to none before the test ends.
        SendBirdSyncManager.setLoggerLevel(SendBirdSyncManager.LOGGER_INFO);
        assertEquals(Logger.INFO, Logger.sLevel);
        SendBirdSyncManager.setLoggerLevel(SendBirdSyncManager.LOGGER_NONE);
    }

    @Test
    public void setupWithoutUserIdAnswers810300() {
        Result result = new Result();
        // A null user id still completes through the handler, with an error instead of a throw.
        SendBirdSyncManager.setup(mContext, null, result);
        waitFor(result);
        assertEquals(810300, result.mError.getCode());
    }

    @Test
    public void aNewSetupReloadsTheCachedChannels() throws Exception {
        // Created on the server before setup, so the channel sync finds it and caches it.
        channelWithMessages("cached", 1);
        setup(new SendBirdSyncManager.Options.Builder().build());
        final Recorder recorder = new Recorder();
        ChannelCollection collection = new ChannelCollection(GroupChannel.createMyGroupChannelListQuery());
        collection.setCollectionHandler(recorder);
        // Waiting for the cache first means the fetch reads the channel.
        waitForCachedChannels(1);
        collection.fetch(null);
        waitFor(recorder.has("INSERT cached"));
        collection.remove();

        // The app starts again with the server out of reach: the channel comes from the cache.
        restartLibrary();
        disconnect();
        setup(new SendBirdSyncManager.Options.Builder().build());
        final Recorder restarted = new Recorder();
        ChannelCollection again = new ChannelCollection(GroupChannel.createMyGroupChannelListQuery());
        again.setCollectionHandler(restarted);
        again.fetch(null);
        waitFor(restarted.has("INSERT cached"));
        // The new ChannelManager holds exactly the one channel loaded from the cache.
        assertEquals(1, ChannelManager.getInstance().getContainer().getChannels().size());
    }
}
