/*
 * Exercises what happens to a message whose send fails while disconnected, under each resend
 * policy and under the limits that purge failed messages. Each test opens a collection over a
 * channel seeded with two messages. The first open call in a test also builds the channel, runs
 * setup with the given options and resumes sync; later calls pass null options and only reopen a
 * collection. sendFailing disconnects and then sends, so the message ends up failed. The tests
 * then reconnect, pause or resume sync and wait for the events the Recorder collects.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;

import org.junit.Test;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Sends fail while the stand-in is disconnected.
 */
public class FailedMessageTest extends SyncTestBase {
    /**
     * Set by the first open call in a test. A non-null value means setup has already run, so a
     * reopen keeps the same channel and options.
     */
    private GroupChannel mChannel;

    /**
     * Attaches the recorder, then fetches backwards until both seeded messages are held, so any
     * later event comes from the failing send. Options take effect only on the first call, when
     * setup runs.
     */
    private MessageCollection open(SendBirdSyncManager.Options options, Recorder recorder) {
        if (mChannel == null) {
            mChannel = channelWithMessages(mChannelUrl, 2);
            setup(options);
            SendBirdSyncManager.getInstance().resumeSync();
        }
        MessageCollection collection = new MessageCollection(mChannel, MessageCollectionTest.ALL, Long.MAX_VALUE);
        collection.setCollectionHandler(recorder);
        MessageCollectionTest.fetchUntil(collection, MessageCollection.Direction.PREVIOUS, 2);
        return collection;
    }

    /**
     * Disconnects before sending, so the send fails. Returns the request id that the
     * failed-message events carry. The connection stays down until the test calls connect.
     */
    private String sendFailing(final MessageCollection collection) {
        disconnect();
        return send(mChannel, collection, "hello").getRequestId();
    }

    /**
     * Returns the builder unbuilt, so callers can chain more limits before build.
     */
    private static SendBirdSyncManager.Options.Builder policy(SendBirdSyncManager.MessageResendPolicy policy) {
        return new SendBirdSyncManager.Options.Builder().setMessageResendPolicy(policy);
    }

    @Test
    public void policyNoneDropsTheFailedMessage() {
        Recorder recorder = new Recorder();
        MessageCollection collection = open(policy(SendBirdSyncManager.MessageResendPolicy.NONE).build(), recorder);
        String requestId = sendFailing(collection);
        // Under NONE the pending copy is removed. settle gives any late event time to arrive, and
        // the check then finds no failed event.
        waitFor(recorder.has("pending REMOVE " + requestId));
        settle();
        assertFalse(recorder.mEvents.toString().contains("failed"));

        connect();
        Recorder reopened = new Recorder();
        // After reconnecting, a reopened collection still reports no failed message, so the
        // dropped message does not come back.
        open(null, reopened).fetchFailedMessages(null);
        settle();
        assertFalse(reopened.mEvents.toString().contains("failed"));
    }

    @Test
    public void policyManualKeepsItUntilTheUserDeletesIt() {
        Recorder recorder = new Recorder();
        MessageCollection collection = open(policy(SendBirdSyncManager.MessageResendPolicy.MANUAL).build(), recorder);
        final String requestId = sendFailing(collection);
        waitFor(recorder.has("failed INSERT NONE " + requestId));
        // The first collection is removed, so the failed message must reach the reopened one from
        // storage. There it arrives with a null reason instead of NONE.
        collection.remove();

        connect();
        final Recorder reopened = new Recorder();
        MessageCollection again = open(null, reopened);
        Result result = new Result();
        again.fetchFailedMessages(result);
        waitFor(result);
        waitFor(reopened.has("failed INSERT null " + requestId));

        // Deleting by hand is what ends a MANUAL failed message. get(0) relies on this being the
        // only failed message.
        again.deleteMessage(again.getFailedMessages().get(0));
        waitFor(reopened.has("failed REMOVE REMOVE_MANUAL_ACTION " + requestId));
    }

    @Test
    public void policyAutomaticResendsWhenConnectedAndResumed() {
        Recorder recorder = new Recorder();
        MessageCollection collection = open(policy(SendBirdSyncManager.MessageResendPolicy.AUTOMATIC).build(), recorder);
        String requestId = sendFailing(collection);
        waitFor(recorder.has("failed INSERT NONE " + requestId));

        // Paused, nothing is resent, though the next retry falls due after 2 seconds. A resend
        // already out fails before the connection is back.
        SendBirdSyncManager.getInstance().pauseSync();
        settle();
        // The connection comes back while sync stays paused. The loop lets time pass, so the
        // assert shows that the pause alone held the resend back.
        connect();
        for (int i = 0; i < 6; i++) {
            settle();
        }
        assertFalse(recorder.mEvents.toString().contains("REMOVE_RESEND_SUCCEEDED"));
        SendBirdSyncManager.getInstance().resumeSync();
        waitFor(recorder.has("failed REMOVE REMOVE_RESEND_SUCCEEDED " + requestId));
        // The resent message reaches the collection as id 3, after the two seeded messages.
        waitFor(recorder.has("INSERT 3"));
    }

    @Test
    public void aResendOutDuringAPauseAndResumeIsSentOnce() throws Exception {
        Recorder recorder = new Recorder();
        MessageCollection collection = open(policy(SendBirdSyncManager.MessageResendPolicy.AUTOMATIC).build(), recorder);
        String requestId = sendFailing(collection);
        waitFor(recorder.has("failed INSERT NONE " + requestId));

        // A resend, sent or about to be, waits for the stand-in while the app pauses and resumes.
        synchronized (standInLock()) {
            connect();
            // Polls every thread's stack until one is BLOCKED inside resendUserMessage or
            // storeOwnMessage. This shows the resend has reached the held lock before the pause is
            // issued.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                        for (StackTraceElement element : entry.getValue()) {
                            if (entry.getKey().getState() == Thread.State.BLOCKED && element.getMethodName().matches("resendUserMessage|storeOwnMessage")) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            SendBirdSyncManager.getInstance().pauseSync();
            SendBirdSyncManager.getInstance().resumeSync();
            // The queues resume once the collections have synced, here before the answer.
            FailedMessageDispatcher.getInstance().resumeAllQueues();
            settle();
        }
        waitFor(recorder.has("INSERT 3"));
        settle();
        // Only one INSERT of message 3 may appear. An "INSERT 4" event would mean the pause and
        // resume had sent the message a second time.
        assertFalse(recorder.mEvents.contains("INSERT 4"));
    }

    @Test
    public void automaticResendsPastTheRetryCountTurnManual() {
        Recorder recorder = new Recorder();
        // With a retry count of 1, the resends run out while the connection stays down. The
        // message is then reported as an update with reason UPDATE_RESEND_FAILED.
        MessageCollection collection = open(policy(SendBirdSyncManager.MessageResendPolicy.AUTOMATIC).setAutomaticMessageResendRetryCount(1).build(), recorder);
        String requestId = sendFailing(collection);
        waitFor(recorder.has("failed UPDATE UPDATE_RESEND_FAILED " + requestId));
    }

    @Test
    public void failedMessagesPastTheMaximumCountArePurged() {
        Recorder recorder = new Recorder();
        // With at most one failed message per channel, the second failure pushes out the first.
        // The second is left as the only failed message.
        MessageCollection collection = open(policy(SendBirdSyncManager.MessageResendPolicy.MANUAL).setMaxFailedMessageCountPerChannel(1).build(), recorder);
        String first = sendFailing(collection);
        waitFor(recorder.has("failed INSERT NONE " + first));
        String second = sendFailing(collection);
        waitFor(recorder.has("failed REMOVE REMOVE_EXCEEDED_MAX_COUNT " + first));
        assertEquals(1, collection.getFailedMessages().size());
        assertEquals(second, SyncManagerUtils.getRequestId(collection.getFailedMessages().get(0)));
    }

    @Test
    public void failedMessagesPastTheRetentionDaysArePurged() {
        SendBirdSyncManager.TEST_MODE = true;
        Recorder recorder = new Recorder();
        // With a retention of zero days, the failed message is already past its limit. The extra
        // resumeSync comes before the wait for the REMOVE_EXPIRED event.
        MessageCollection collection = open(policy(SendBirdSyncManager.MessageResendPolicy.MANUAL).setFailedMessageRetentionDays(0).build(), recorder);
        String requestId = sendFailing(collection);
        waitFor(recorder.has("failed INSERT NONE " + requestId));
        SendBirdSyncManager.getInstance().resumeSync();
        waitFor(recorder.has("failed REMOVE REMOVE_EXPIRED " + requestId));
    }
}
