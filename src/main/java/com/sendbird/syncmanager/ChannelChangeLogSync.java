/*
 * Keeps local channels in step with the server's channel change logs on a single background
 * thread. A singleton holds the thread, a subscriber list guarded by its own lock, and a flag set
 * once the server reports no more changes; after that, start does nothing unless forcedResume is
 * true. Each loop iteration fetches one batch by the stored token, or by the current time when
 * none is stored, saves the new token, and waits up to 60 seconds for message-offset checks on the
 * changed channels. It then upserts the changed channels, removes the deleted URLs, notifies
 * subscribers and broadcasts through MessageManager. A latch holds the loop until that chain ends,
 * and the loop stops on a fetch error, when no changes remain, or on stop or clear.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class ChannelChangeLogSync {
    private static final String TAG = ChannelChangeLogSync.class.getSimpleName();

    private ChannelChangeLogSyncThread mThread;

    /**
     * Set when the server answers that it has no more changes; only clear() resets it. While it is
     * set, start(false) returns at once.
     */
    private boolean mIsSyncFinished = false;


    private static ChannelChangeLogSync sInstance;

    private ChannelChangeLogSync() {
    }

    /**
     * Lazily creates the shared instance on the first call; later calls return the same object.
     */
    static ChannelChangeLogSync getInstance() {
        if (sInstance == null) {
            sInstance = new ChannelChangeLogSync();
        }
        return sInstance;
    }

    private final List<ChannelChangeLogSubscriber> mSubscribers = new ArrayList<>();

    /**
     * Resets the finished flag, drops all subscribers and stops any thread, so a following
     * start(false) syncs again.
     */
    void clear() {
        mIsSyncFinished = false;
        synchronized (mSubscribers) {
            mSubscribers.clear();
        }
        if (mThread != null) {
            mThread.stopSync();
            mThread = null;
        }
    }

    /**
     * A subscriber that is already present is ignored, so each one is notified once per batch.
     */
    void subscribe(ChannelChangeLogSubscriber subscriber) {
        synchronized (mSubscribers) {
            if (mSubscribers.contains(subscriber)) {
                return;
            }
            mSubscribers.add(subscriber);
        }
    }

    void unsubscribe(ChannelChangeLogSubscriber subscriber) {
        synchronized (mSubscribers) {
            mSubscribers.remove(subscriber);
        }
    }

    void start(boolean forcedResume) {
        if (!forcedResume && mIsSyncFinished) {
            return;
        }

        // At most one change-log thread runs at a time. A thread that has ended is replaced.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new ChannelChangeLogSyncThread();
            mThread.start();
        }
    }

    /**
     * Leaves the finished flag and subscribers as they are; the thread completes its current batch
     * before its loop sees the flag.
     */
    void stop() {
        if (mThread != null) {
            mThread.stopSync();
            mThread = null;
        }
    }

    class ChannelChangeLogSyncThread extends Thread {
        boolean mIsStopped = false;

        @Override
        public void run() {
            Logger.d(TAG, "ChannelChangeLogSyncThread run()");

            while (!mIsStopped) {
                final CountDownLatch lock = new CountDownLatch(1);

                // The token is read again on each iteration, so it picks up the one saved by the
                // previous batch.
                final String token = SharedPreferencesManager.getInstance().getChannelChangeLogToken();

                SendBird.GetMyGroupChannelChangeLogsHandler handler = new SendBird.GetMyGroupChannelChangeLogsHandler() {
                    @Override
                    public void onResult(final List<GroupChannel> upsertedChannels, final List<String> deletedChannelUrls, boolean hasMore, final String token, SendBirdException e) {
                        Logger.d(TAG, "ChannelChangeLogSyncThread onResult(). updatedChannels = " + (upsertedChannels == null ? "null" : upsertedChannels.size()) + ", deletedChannelUrls = " + (deletedChannelUrls == null ? "null" : deletedChannelUrls.size()) + ", hasMore = " + hasMore + ", token = " + token + ", e = " + e);
                        if (e != null) {
                            // A fetch error ends the thread without touching the stored token, so
                            // the next start resumes from the same token.
                            mIsStopped = true;
                            lock.countDown();
                            return;
                        }
                        // The token is saved before any local writes, so a later failure in this
                        // chain does not cause this batch to be fetched again.
                        SharedPreferencesManager.getInstance().setChannelChangeLogToken(token);

                        // On the last batch the sync is marked finished, and the loop ends once
                        // this batch's chain releases the latch.
                        if (!hasMore) {
                            mIsSyncFinished = true;
                            mIsStopped = true;
                        }

                        if (upsertedChannels != null) {
                            // One count per changed channel, so five channels give a count of 5
                            // and each checkMessageOffset completion removes one. The wait ends
                            // after 60 seconds even if some checks have not completed.
                            final CountDownLatch checkOffsetLock = new CountDownLatch(upsertedChannels.size());
                            for (GroupChannel updatedChannel : upsertedChannels) {
                                ChannelManager.getInstance().checkMessageOffset(updatedChannel, new CompletionHandler() {
                                    @Override
                                    public void onCompleted(SendBirdException e) {
                                        checkOffsetLock.countDown();
                                    }
                                });
                            }

                            try {
                                checkOffsetLock.await(60, TimeUnit.SECONDS);
                            } catch (InterruptedException ignored) {
                            }
                        }

                        // upsertedChannels is passed on as received, including when it is null.
                        ChannelManager.getInstance().getContainer().upsertChannels(upsertedChannels, new ChannelContainer.UpsertChannelHandler() {
                            @Override
                            public void onResult(List<GroupChannel> insertedChannels, final List<GroupChannel> updatedChannels, SendBirdException e) {
                                // A store error still releases the loop, so the next batch
                                // is fetched.
                                if (e != null) {
                                    e.printStackTrace();
                                    lock.countDown();
                                    return;
                                }

                                ChannelManager.getInstance().getContainer().removeChannelUrls(deletedChannelUrls, new CompletionHandler() {
                                    @Override
                                    public void onCompleted(SendBirdException e) {
                                        // A removal error skips subscriber notification and
                                        // broadcasts for this batch, although its token has
                                        // already been saved.
                                        if (e != null) {
                                            e.printStackTrace();
                                            lock.countDown();
                                            return;
                                        }


                                        // Subscribers are notified while the list's lock is held,
                                        // so subscribe or unsubscribe on another thread waits
                                        // until all have been told.
                                        synchronized (mSubscribers) {
                                            for (ChannelChangeLogSubscriber subscriber : mSubscribers) {
                                                subscriber.onSynced(upsertedChannels, deletedChannelUrls);
                                            }
                                        }

                                        // The broadcast carries only the channels the container
                                        // reports as updated, while subscribers get the full list
                                        // the server returned.
                                        MessageManager.getInstance().broadcastChannelUpdated(updatedChannels);
                                        MessageManager.getInstance().broadcastChannelRemoved(deletedChannelUrls);

                                        lock.countDown();
                                    }
                                });
                            }
                        });
                    }
                };

                // Without a stored token the log is requested from the current time, so only
                // changes from now on are fetched.
                if (token == null) {
                    long timestamp = Calendar.getInstance().getTimeInMillis();
                    SendBird.getMyGroupChannelChangeLogsByTimestamp(timestamp, null, true, handler);
                } else {
                    SendBird.getMyGroupChannelChangeLogsByToken(token, null, true, handler);
                }

                try {
                    // Blocks until the batch chain counts down; an interrupt only ends the wait,
                    // and the loop then checks mIsStopped again.
                    lock.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        void stopSync() {
            mIsStopped = true;
        }
    }

    /**
     * Called once per stored batch with the changed channels and deleted URLs as the server
     * returned them.
     */
    interface ChannelChangeLogSubscriber {
        void onSynced(List<GroupChannel> updatedChannels, List<String> deletedChannelUrls);
    }
}
