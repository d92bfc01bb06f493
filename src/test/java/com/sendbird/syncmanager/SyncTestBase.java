package com.sendbird.syncmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.StandInServer;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;
import com.sendbird.syncmanager.handler.ChannelCollectionHandler;
import com.sendbird.syncmanager.handler.CompletionHandler;
import com.sendbird.syncmanager.handler.MessageCollectionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts every test from a new stand-in server and fresh library singletons, connected as "me".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SyncTestBase {
    static final String ME = "me";

    private static int sTestCount;

    Context mContext;
    /**
     * A new channel url for each test, so that a sync thread still finishing a page of an earlier
     * test never writes into this test's channel.
     */
    String mChannelUrl;

    @Before
    public void setUpBase() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mChannelUrl = "ch" + (++sTestCount);
        resetLibrary();
        StandInServer.reset();
        connect();
    }

    @After
    public void tearDownBase() throws Exception {
        restartLibrary();
        StandInServer.reset();
    }

    /**
     * Stops the library and forgets its singletons, as when the app's process ends; the cache
     * and the stand-in server stay.
     */
    static void restartLibrary() throws Exception {
        Field instance = SendBirdSyncManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            SendBirdSyncManager.getInstance().pauseSync();
            MessageManager.getInstance().clearCache();
            // The sync threads end after their current page; let them, before the next test.
            settle();
        }
        resetLibrary();
    }

    private static void resetLibrary() throws Exception {
        Field instance = SendBirdSyncManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ChannelChangeLogSync.getInstance().clear();
        ChannelSynchronizer.getInstance().clear();
        FailedMessageDispatcher.getInstance().clearCache();
        ChannelManager.deinit();
        MessageManager.deinit();
        DatabaseController.deinit();
        SendBirdSyncManager.TEST_MODE = false;
    }

    static void connect() {
        SendBird.connect(ME, new SendBird.ConnectHandler() {
            @Override
            public void onConnected(User user, SendBirdException e) {
            }
        });
    }

    static void disconnect() {
        SendBird.disconnect(new SendBird.DisconnectHandler() {
            @Override
            public void onDisconnected() {
            }
        });
    }

    /**
     * Sets the library up as an app does and waits for the setup to complete without error.
     */
    void setup(SendBirdSyncManager.Options options) {
        final Result result = new Result();
        SendBirdSyncManager.setup(mContext, ME, options, result);
        waitFor(result);
        assertNull(result.mError);
    }

    /**
     * Runs what the library posted to the main thread until the condition holds, for 10 seconds
     * at most.
     */
    static void waitFor(Callable<Boolean> condition) {
        if (!waitUntil(condition, 10000)) {
            fail("condition not met in time");
        }
    }

    static boolean waitUntil(Callable<Boolean> condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }

    /**
     * The stand-in server's lock. While a test holds it, no request is answered.
     */
    static Object standInLock() throws Exception {
        Field lock = Class.forName("com.sendbird.android.ChatServer").getDeclaredField("LOCK");
        lock.setAccessible(true);
        return lock.get(null);
    }

    /**
     * Lets the background work run for a while, for checks that something did not happen.
     */
    static void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GroupChannel channelWithMessages(String url, int count) {
        GroupChannel channel = StandInServer.createChannel(url, url, "", ME, "other");
        for (int i = 0; i < count; i++) {
            StandInServer.postUserMessage(url, "other", "m" + i, "");
        }
        return channel;
    }

    /**
     * Sends as an app does: the pending message is shown at once, and the answer, which the
     * stand-in gives on its own thread, is handed to the collection on the main thread.
     */
    static UserMessage send(GroupChannel channel, final MessageCollection collection, String text) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        UserMessage pending = channel.sendUserMessage(text, new BaseChannel.SendUserMessageHandler() {
            @Override
            public void onSent(final UserMessage message, final SendBirdException e) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        collection.handleSendMessageResponse(message, e);
                    }
                });
            }
        });
        collection.appendMessage(pending);
        return pending;
    }

    /**
     * The channel's succeeded messages as the cache holds them.
     */
    static List<BaseMessage> cachedMessages(String channelUrl) {
        final List<List<BaseMessage>> result = new ArrayList<>();
        MessageManager.getInstance().getMessageContainer().getSucceededMessagesByTimestamp(channelUrl, 0, new MessageFilter(BaseChannel.MessageTypeFilter.ALL, null, null), 1000, true, true, new MessageContainer.GetMessagesHandler() {
            @Override
            public void onResult(List<BaseMessage> messages, SendBirdException e) {
                result.add(messages);
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        return result.get(0);
    }

    /**
     * Waits for the channel sync to cache this many channels, so that a fetch reads them all.
     */
    static void waitForCachedChannels(final int count) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ChannelManager.getInstance().getContainer().getChannels().size() >= count;
            }
        });
    }

    /**
     * A completion handler whose call, and the thread that made it, can be waited for.
     */
    static class Result implements CompletionHandler, Callable<Boolean> {
        volatile boolean mDone;
        volatile SendBirdException mError;
        volatile Thread mThread;

        @Override
        public void onCompleted(SendBirdException e) {
            mError = e;
            mThread = Thread.currentThread();
            mDone = true;
        }

        @Override
        public Boolean call() {
            return mDone;
        }
    }

    /**
     * Records each event as one line, such as "INSERT 1,2,3" or "failed REMOVE REMOVE_EXPIRED r1".
     */
    static class Recorder implements MessageCollectionHandler, ChannelCollectionHandler {
        final List<String> mEvents = new ArrayList<>();
        final List<BaseMessage> mNewMessages = new ArrayList<>();
        final List<GroupChannel> mUpdatedChannels = new ArrayList<>();
        boolean mChannelRemoved;

        @Override
        public void onMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
        }

        @Override
        public void onSucceededMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
            mEvents.add(action + " " + ids(messages));
        }

        @Override
        public void onPendingMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
            mEvents.add("pending " + action + " " + requestIds(messages));
        }

        @Override
        public void onFailedMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action, FailedMessageEventActionReason reason) {
            mEvents.add("failed " + action + " " + reason + " " + requestIds(messages));
        }

        @Override
        public void onNewMessage(MessageCollection collection, BaseMessage message) {
            mNewMessages.add(message);
        }

        @Override
        public void onChannelUpdated(MessageCollection collection, GroupChannel channel) {
            mUpdatedChannels.add(channel);
        }

        @Override
        public void onChannelRemoved(MessageCollection collection, GroupChannel channel) {
            mChannelRemoved = true;
        }

        @Override
        public void onChannelEvent(ChannelCollection collection, List<GroupChannel> channels, ChannelEventAction action) {
            StringBuilder builder = new StringBuilder(action.toString());
            for (GroupChannel channel : channels) {
                builder.append(' ').append(channel.getUrl());
            }
            mEvents.add(builder.toString());
        }

        Callable<Boolean> has(final String event) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mEvents.contains(event);
                }
            };
        }

        /**
         * Whether the INSERT events together name these channels, in this order.
         */
        Callable<Boolean> inserted(final String channelUrls) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    StringBuilder builder = new StringBuilder();
                    for (String event : mEvents) {
                        if (event.startsWith("INSERT ")) {
                            builder.append(builder.length() == 0 ? "" : " ").append(event.substring(7));
                        }
                    }
                    return builder.toString().equals(channelUrls);
                }
            };
        }

        static String ids(List<BaseMessage> messages) {
            StringBuilder builder = new StringBuilder();
            for (BaseMessage message : messages) {
                builder.append(builder.length() == 0 ? "" : ",").append(message.getMessageId());
            }
            return builder.toString();
        }

        static String requestIds(List<BaseMessage> messages) {
            StringBuilder builder = new StringBuilder();
            for (BaseMessage message : messages) {
                builder.append(builder.length() == 0 ? "" : ",").append(SyncManagerUtils.getRequestId(message));
            }
            return builder.toString();
        }
    }
}
