package com.sendbird.syncmanager.example;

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
import com.sendbird.syncmanager.ChannelCollection;
import com.sendbird.syncmanager.ChannelEventAction;
import com.sendbird.syncmanager.FailedMessageEventActionReason;
import com.sendbird.syncmanager.MessageCollection;
import com.sendbird.syncmanager.MessageEventAction;
import com.sendbird.syncmanager.MessageFilter;
import com.sendbird.syncmanager.SendBirdSyncManager;
import com.sendbird.syncmanager.handler.ChannelCollectionHandler;
import com.sendbird.syncmanager.handler.CompletionHandler;
import com.sendbird.syncmanager.handler.MessageCollectionCreateHandler;
import com.sendbird.syncmanager.handler.MessageCollectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library as an app uses it, against the stand-in server. Run it with
 * mvn test -Dtest=Example; it prints each event that arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set only inside the create callback at the collection step, then read by the send, append
     * and remove steps, so pump(1500) must let that callback run first.
     */
    private MessageCollection mMessageCollection;

    @Test
    public void run() {
        // The server is seeded before connecting, so the later sync has a channel and a message to
        // fetch.
        StandInServer.createChannel("general", "General", "", "me", "alice");
        StandInServer.postUserMessage("general", "alice", "Hello!", "");
        SendBird.connect("me", new SendBird.ConnectHandler() {
            @Override
            public void onConnected(User user, SendBirdException e) {
                print("connected as " + user.getUserId());
            }
        });

        SendBirdSyncManager.setup(RuntimeEnvironment.getApplication(), "me", new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                print("setup done, error = " + e);
            }
        });
        // Gives setup time to finish before getInstance is used.
        pump(300);
        SendBirdSyncManager.getInstance().resumeSync();

        ChannelCollection channelCollection = new ChannelCollection(GroupChannel.createMyGroupChannelListQuery());
        channelCollection.setCollectionHandler(new ChannelCollectionHandler() {
            @Override
            public void onChannelEvent(ChannelCollection collection, List<GroupChannel> channels, ChannelEventAction action) {
                for (GroupChannel channel : channels) {
                    print("channel " + action + ": " + channel.getName());
                }
            }
        });
        // The list's first fetch reads the cache, so let the background sync fill it first.
        pump(500);
        // No completion handler is passed; results arrive only through onChannelEvent above.
        channelCollection.fetch(null);
        pump(1000);

        MessageFilter filter = new MessageFilter(BaseChannel.MessageTypeFilter.ALL, null, null);
        MessageCollection.create("general", filter, Long.MAX_VALUE, new MessageCollectionCreateHandler() {
            @Override
            public void onResult(MessageCollection collection, SendBirdException e) {
                mMessageCollection = collection;
                collection.setCollectionHandler(new PrintingHandler());
                // PREVIOUS loads older messages. The existing message from alice arrives through
                // the succeeded-event callback of PrintingHandler.
                collection.fetch(MessageCollection.Direction.PREVIOUS, null);
            }
        });
        pump(1500);

        final Handler mainThread = new Handler(Looper.getMainLooper());
        UserMessage pending = mMessageCollection.getChannel().sendUserMessage("Hi alice", new BaseChannel.SendUserMessageHandler() {
            @Override
            public void onSent(final UserMessage message, final SendBirdException e) {
                // The answer is handed to the collection on the main thread, after the pending
                // message has been shown.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mMessageCollection.handleSendMessageResponse(message, e);
                    }
                });
            }
        });
        // The answer is posted to the main looper and runs only when pump(1000) below idles it, so
        // the pending message is always appended before handleSendMessageResponse sees the answer.
        mMessageCollection.appendMessage(pending);
        pump(1000);

        // Posting from the server side as alice plays an incoming message; the pump lets it reach
        // the collection.
        StandInServer.postUserMessage("general", "alice", "How are you?", "");
        pump(1000);

        // Both collections are removed before sync is paused.
        mMessageCollection.remove();
        channelCollection.remove();
        SendBirdSyncManager.getInstance().pauseSync();
    }

    /**
     * The Robolectric main looper does not run queued work by itself in this test. idle() runs
     * whatever is queued, and repeating it every 10 ms picks up work posted from other threads,
     * such as the send answer. Work that arrives after the deadline waits for the next pump.
     */
    private static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // An interrupt is ignored, and the loop carries on until the deadline.
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * User messages show their text and other kinds show their id, joined by ", ". The separator
     * is skipped while the builder is still empty, so the result looks like "Hello!, How are
     * you?".
     */
    private static String texts(List<BaseMessage> messages) {
        StringBuilder builder = new StringBuilder();
        for (BaseMessage message : messages) {
            builder.append(builder.length() == 0 ? "" : ", ")
                    .append(message instanceof UserMessage ? ((UserMessage) message).getMessage() : String.valueOf(message.getMessageId()));
        }
        return builder.toString();
    }

    /**
     * Prints every callback except onMessageEvent, whose body is empty, so list changes appear
     * only through the succeeded, pending and failed variants.
     */
    private static class PrintingHandler implements MessageCollectionHandler {
        @Override
        public void onMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
        }

        @Override
        public void onSucceededMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
            print("message " + action + ": " + texts(messages));
        }

        @Override
        public void onPendingMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action) {
            print("pending message " + action + ": " + texts(messages));
        }

        @Override
        public void onFailedMessageEvent(MessageCollection collection, List<BaseMessage> messages, MessageEventAction action, FailedMessageEventActionReason reason) {
            print("failed message " + action + " (" + reason + "): " + texts(messages));
        }

        @Override
        public void onNewMessage(MessageCollection collection, BaseMessage message) {
            // Only the id is printed here, not the text.
            print("new message from the channel: " + message.getMessageId());
        }

        @Override
        public void onChannelUpdated(MessageCollection collection, GroupChannel channel) {
            print("channel updated: " + channel.getName());
        }

        @Override
        public void onChannelRemoved(MessageCollection collection, GroupChannel channel) {
            print("channel removed: " + channel.getUrl());
        }
    }
}
