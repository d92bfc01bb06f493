/*
 * Holds a group channel's failed user messages in two lists: one the queue retries by itself, and
 * one left for manual resending. It replays the automatic list one message at a time.
 * appendMessages files each message by the resend policy and starts a timer. Each timer run
 * resends the head of the automatic list, and the send's callback either schedules the next run or
 * resets the state. Errors lengthen the delay, and once the configured number of runs is used up
 * the whole automatic list moves to the manual list. The lists are guarded by mMessageListLock,
 * the run state by the queue's own monitor, and a reference count empties the queue when it
 * reaches zero.
 */
package com.sendbird.syncmanager;

import android.support.annotation.NonNull;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.UserMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class FailedMessageQueue {
    private static final String TAG = FailedMessageQueue.class.getSimpleName();

    private GroupChannel mChannel;

    /**
     * Messages the timer resends, in the order set by SyncManagerUtils.sortMessages; each run
     * takes index 0.
     */
    private final List<BaseMessage> mAutomaticMessages;
    /**
     * Messages left for the caller to resend: those filed under the MANUAL policy and those moved
     * here once automatic retries run out.
     */
    private final List<BaseMessage> mManualMessages;
    private final Object mMessageListLock = new Object();

    /**
     * Request ids of every message added to either list, so a message whose id is already present
     * is not queued twice; backed by a concurrent map.
     */
    private Set<String> mRequestIdSet;

    /**
     * Wait in milliseconds before the next timer run: 0 after a reset, resume or success, and
     * grown by increaseDelayTime after each failed send.
     */
    private long mDelayTime;
    private Timer mTimer;
    private boolean mIsRunning;
    /**
     * True from the start of a send round until reset, pause, or a callback finds the queue
     * paused; while set, appendMessages and resumeResending do not schedule a timer.
     */
    private boolean mIsResending;
    /**
     * Set while a resend is out, so a timer run after a pause and resume does not send again.
     */
    private boolean mIsSending;

    /**
     * Reference count starting at 1; decreaseCount empties the queue when it reaches 0.
     */
    private int mCollectionReferenceCount;

    /**
     * Timer runs since the last success or reset, compared with the configured automatic retry
     * count.
     */
    private int mRetryCount;

    FailedMessageQueue(@NonNull GroupChannel channel) {
        this.mChannel = channel;
        this.mAutomaticMessages = new ArrayList<>();
        this.mManualMessages = new ArrayList<>();
        this.mRequestIdSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        this.mDelayTime = 0;
        // Starts in the running state, so the first appendMessages schedules a run with no delay.
        this.mIsRunning = true;
        this.mIsResending = false;
        this.mCollectionReferenceCount = 1;
        this.mRetryCount = 0;
    }

    /**
     * Returns the automatic list itself rather than a copy, so callers see later changes; manual
     * messages are not included.
     */
    List<BaseMessage> getMessages() {
        return mAutomaticMessages;
    }

    void appendMessages(@NonNull List<BaseMessage> messages) {
        // Read once, outside the lock, so every message in this batch goes to the same list.
        SendBirdSyncManager.MessageResendPolicy policy = SendBirdSyncManager.getInstance().getOptions().getMessageResendPolicy();
        synchronized (mMessageListLock) {
            for (BaseMessage message : messages) {
                appendMessage(message, policy);
            }
            // Both lists are re-sorted after the whole batch is added, so the head the timer takes
            // follows the sort order.
            SyncManagerUtils.sortMessages(mAutomaticMessages);
            SyncManagerUtils.sortMessages(mManualMessages);
        }
        // Runs outside the list lock; schedules a run after mDelayTime unless a send round is
        // under way, replacing any pending timer.
        if (mIsRunning && !mIsResending) {
            resendMessage();
        }
    }

    void removeMessages(@NonNull List<String> removedRequestIds) {
        synchronized (mMessageListLock) {
            for (String requestId : removedRequestIds) {
                removeMessage(requestId);
            }
        }
    }

    /**
     * The delay goes back to 0, so the next run starts at once; the monitor keeps this from
     * interleaving with pause or with the send callback's final check.
     */
    synchronized void resumeResending() {
        mIsRunning = true;
        mDelayTime = 0;
        if (!mIsResending) {
            resendMessage();
        }
    }

    /**
     * Cancels only a pending timer run; a send already out still completes, and its callback sees
     * mIsRunning false and clears mIsResending instead of rescheduling.
     */
    synchronized void pauseResending() {
        mIsRunning = false;
        mIsResending = false;
        cancelResending();
    }

    void increaseCount() {
        mCollectionReferenceCount++;
    }

    /**
     * Reaching 0 empties both lists and stops the timer; a further call takes the count to -1 and
     * does not clear again.
     */
    void decreaseCount() {
        mCollectionReferenceCount--;
        if (mCollectionReferenceCount == 0) {
            clear();
        }
    }

    int getCollectionReferenceCount() {
        return mCollectionReferenceCount;
    }

    /**
     * Caller holds mMessageListLock. Skips messages with no request id, messages that are not
     * UserMessage, and ids already in mRequestIdSet. A policy other than MANUAL or AUTOMATIC
     * records the id without putting the message in either list.
     */
    private void appendMessage(BaseMessage message, SendBirdSyncManager.MessageResendPolicy policy) {
        String requestId = SyncManagerUtils.getRequestId(message);
        if (requestId == null || requestId.isEmpty()) {
            return;
        }

        if (message instanceof UserMessage) {
            if (!mRequestIdSet.contains(requestId)) {
                if (policy == SendBirdSyncManager.MessageResendPolicy.MANUAL) {
                    mManualMessages.add(message);
                } else if (policy == SendBirdSyncManager.MessageResendPolicy.AUTOMATIC) {
                    mAutomaticMessages.add(message);
                }

                mRequestIdSet.add(requestId);
            }
        }
    }

    /**
     * Caller holds mMessageListLock. Searches only when the id is known, checks the automatic list
     * before the manual one, and removes the first match together with its id.
     */
    private void removeMessage(String requestId) {
        if (requestId == null || requestId.isEmpty()) {
            return;
        }

        if (mRequestIdSet.contains(requestId)) {
            for (int i = 0; i < mAutomaticMessages.size(); i++) {
                if (requestId.equals(SyncManagerUtils.getRequestId(mAutomaticMessages.get(i)))) {
                    mAutomaticMessages.remove(i);
                    mRequestIdSet.remove(requestId);
                    return;
                }
            }

            for (int i = 0; i < mManualMessages.size(); i++) {
                if (requestId.equals(SyncManagerUtils.getRequestId(mManualMessages.get(i)))) {
                    mManualMessages.remove(i);
                    mRequestIdSet.remove(requestId);
                    return;
                }
            }
        }
    }

    /**
     * Empties both lists and stops the timer; mRequestIdSet, the delay and the retry count keep
     * their values.
     */
    private void clear() {
        synchronized (mMessageListLock) {
            mAutomaticMessages.clear();
            mManualMessages.clear();
        }
        cancelResending();
    }

    /**
     * Returns to idle: the next run starts with no delay and a fresh retry count, and new appends
     * may schedule a timer again.
     */
    private void reset() {
        mDelayTime = 0;
        mRetryCount = 0;
        mIsResending = false;
    }

    /**
     * Adds 2 seconds per failure up to a 10 second cap: 0, 2000, 4000, 6000, 8000, 10000, and then
     * it stays at 10000.
     */
    private void increaseDelayTime() {
        if (mDelayTime < 10000) {
            mDelayTime += 2000;
        } else {
            mDelayTime = 10000;
        }
    }

    /**
     * Each call cancels the previous Timer and any run it had pending, then schedules one run on a
     * new Timer after mDelayTime ms.
     */
    private void resendMessage() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();
        mTimer.schedule(new ResendingMessageTimerTask(), mDelayTime);
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is nulled and resendMessage builds a
     * fresh one.
     */
    private void cancelResending() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * One timer run: it stops if a send is out or the list is empty, and switches everything to
     * manual once retries are used up. Otherwise it resends the head and leaves the next step to
     * the send callback.
     */
    private class ResendingMessageTimerTask extends TimerTask {
        @Override
        public void run() {
            // A send that is still out answers for itself and schedules the next run.
            if (mIsSending) {
                return;
            }
            // An empty list ends the round and clears the delay and retry count.
            if (mAutomaticMessages.size() == 0) {
                reset();
                return;
            }

            Logger.i(TAG, "[resendingMessageRunnable] run()");
            // With a configured count of 3, runs 1 to 3 send and run 4 moves the list to manual;
            // only a success or a reset clears the count.
            mRetryCount++;
            if (mRetryCount > SendBirdSyncManager.getInstance().getOptions().getAutomaticMessageResendRetryCount()) {
                // The moved messages are copied before the clear, so the broadcast can still list
                // them as resend-failed.
                List<BaseMessage> switchedMessages = new ArrayList<>();
                synchronized (mMessageListLock) {
                    switchedMessages.addAll(mAutomaticMessages);
                    mManualMessages.addAll(mAutomaticMessages);
                    mAutomaticMessages.clear();
                }
                MessageManager.getInstance().broadcastFailedMessagesUpdated(mChannel.getUrl(), switchedMessages, FailedMessageEventActionReason.UPDATE_RESEND_FAILED);

                reset();
                return;
            }

            // Marks the round as under way, so appends and resume do not start another timer
            // meanwhile.
            mIsResending = true;
            // Always resends the head of the sorted automatic list; the next run retries it until
            // it is removed. The head is read under the lock, in case the list emptied meanwhile.
            final UserMessage message;
            synchronized (mMessageListLock) {
                if (mAutomaticMessages.size() == 0) {
                    reset();
                    return;
                }
                message = (UserMessage) mAutomaticMessages.get(0);
            }
            // A null head is dropped and the next run is scheduled straight away.
            if (message != null) {
                // Set before the call, so a timer run that starts before the callback returns
                // exits at once.
                mIsSending = true;
                mChannel.resendUserMessage(
                        message,
                        new BaseChannel.ResendUserMessageHandler() {
                            @Override
                            public void onSent(UserMessage userMessage, SendBirdException e) {
                                if (e != null) {
                                    Logger.d(TAG, e.getMessage());
                                    // Error code 800110 takes the message out of the queue and
                                    // reports it as removed instead of retrying it.
                                    if (e.getCode() == 800110) {
                                        synchronized (mMessageListLock) {
                                            removeMessage(SyncManagerUtils.getRequestId(message));
                                        }
                                        FailedMessageDispatcher.getInstance().removeMessages(
                                                message.getChannelUrl(),
                                                Collections.singletonList(message),
                                                FailedMessageEventActionReason.REMOVE_UNKNOWN,
                                                null);
                                    } else {
                                        // Other errors keep the message at the head and lengthen
                                        // the wait before the next try.
                                        increaseDelayTime();
                                    }
                                } else {
                                    synchronized (mMessageListLock) {
                                        removeMessage(SyncManagerUtils.getRequestId(message));
                                    }
                                    // A success clears the backoff and retry count, so the next
                                    // message starts fresh.
                                    mDelayTime = 0;
                                    mRetryCount = 0;

                                    // Listeners hear that the failed copy was removed and that the
                                    // sent copy was added as a succeeded message.
                                    FailedMessageDispatcher.getInstance().removeMessages(
                                            message.getChannelUrl(),
                                            Collections.singletonList(message),
                                            FailedMessageEventActionReason.REMOVE_RESEND_SUCCEEDED,
                                            null);
                                    MessageManager.getInstance().appendSucceededMessages(
                                            userMessage.getChannelUrl(),
                                            Collections.singletonList(userMessage));
                                }

                                // Either the queue is empty and the state resets, or the next send
                                // is scheduled with the current delay. If resending was paused
                                // while this send was out, resuming schedules it instead; the lock
                                // keeps a pause or resume from running between check and schedule.
                                synchronized (FailedMessageQueue.this) {
                                    mIsSending = false;
                                    if (mAutomaticMessages.size() == 0) {
                                        reset();
                                    } else if (mIsRunning) {
                                        resendMessage();
                                    } else {
                                        mIsResending = false;
                                    }
                                }
                            }
                        });
            } else {
                mAutomaticMessages.remove(0);
                resendMessage();
            }
        }
    }
}
