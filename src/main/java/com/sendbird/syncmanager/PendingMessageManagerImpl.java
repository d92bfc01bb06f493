/*
 * Tracks one channel's pending messages in memory, saves each new one to the local database after
 * a short delay, and settles them against chunks of synced messages. Every public call posts its
 * work to a single-thread executor, so the maps change one task at a time and in call order.
 * Database work goes through SyncManagerDb tasks: each task's call takes a one-permit fair
 * semaphore and its onResult gives the permit back. Because the insert is delayed, a remove or
 * clear that comes soon enough cancels the insert and needs no database delete. When a chunk
 * covers a pending message's time range, the message is settled as sent if its request id is in
 * the chunk and as failed otherwise; it is then removed and delete or failed events are broadcast.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;
import com.sendbird.syncmanager.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class PendingMessageManagerImpl implements PmManager {
    /**
     * A remove or clear within this many seconds of an add cancels the insert, so no database row
     * is written and none has to be deleted.
     */
    private static final int WRITE_DELAY_SEC = 3;
    /**
     * One permit, fair: each DB task below takes it in call and returns it in onResult, so at most
     * one of them is between those two points at a time, and waiters are served in arrival order.
     */
    private final Semaphore dbSema = new Semaphore(1, true);
    /**
     * Held around the shutdown check and the submit, so that executor shutdown cannot fall between
     * them.
     */
    private final Object executorLock = new Object();
    /**
     * Does the same for dbExecutor, in delayDbOperation and shutdownDbExecutor.
     */
    private final Object dbExecutorLock = new Object();
    /**
     * A single worker thread runs posted tasks one after another in submit order, so the plain
     * HashMaps below can be changed from these tasks without further locking.
     */
    private final ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs the delayed inserts scheduled by delayDbOperation; the futures it returns are kept in
     * futures.
     */
    private final ScheduledExecutorService dbExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Request id to wrapper for messages added in this session. Until sendAllEvents is set, it
     * marks an add as a duplicate and limits delete events to these messages.
     */
    private final Map<String, PendingMessageWrapper> pmFromCurrentSession = new HashMap<>();
    /**
     * Request id to wrapper for every known pending message, both those loaded from the database
     * and those added. Chunks are settled against this set.
     */
    private final Map<String, PendingMessageWrapper> allPendingMessages = new HashMap<>();
    /**
     * Messages added whose delayed insert has not yet reported TRUE; destroy writes whatever is
     * left here in one batch.
     */
    private final Map<String, PendingMessageWrapper> messagesNotYetWrittenToDb = new HashMap<>();
    /**
     * Request id to delayed insert. cancel(false) returning true means the insert was never handed
     * to SyncManagerDb.
     */
    private final Map<String, ScheduledFuture<?>> futures = new HashMap<>();
    private final MessageCollection collection;
    /**
     * Static, so every instance shares it; here it is only logged, in tryResolve.
     */
    static final Map<String, String> resolutionLog = new HashMap<>();
    /**
     * Set by onChannelRemoved. DB tasks that see it skip their write but still hold the permit
     * until their onResult.
     */
    private final AtomicBoolean channelRemoved = new AtomicBoolean(false);
    /**
     * Set by sendAllEvents and read only inside executor tasks. Once true, add dedupes against all
     * known messages, and delete events are no longer limited to this session.
     */
    private boolean sendAllEvents = false;

    /**
     * Called first in each DBJobTask.call below; the matching release is in that task's onResult.
     */
    private void acquireDbLock() {
        try {
            dbSema.acquire();
        } catch (InterruptedException e) {
            Logger.e(e);
        }
    }

    private void releaseDbLock() {
        dbSema.release();
    }

    private boolean postToExecutor(Runnable task) {
        synchronized (executorLock) {
            // A post after shutdown is dropped, and false tells the caller. The check and the
            // submit share executorLock, so shutdown cannot slip between them and make submit
            // throw RejectedExecutionException.
            if (executor.isShutdown()) {
                return false;
            }
            executor.submit(task);
            return true;
        }
    }

    private void shutdownExecutor() {
        synchronized (executorLock) {
            executor.shutdown();
        }
    }

    /**
     * A scheduled executor keeps its existing delayed tasks by default after shutdown, so inserts
     * already scheduled still fire; only new schedules are refused.
     */
    private void shutdownDbExecutor() {
        synchronized (dbExecutorLock) {
            dbExecutor.shutdown();
        }
    }

    PendingMessageManagerImpl(MessageCollection collection) {
        Logger.d("create");
        this.collection = collection;
        // Loading is posted like any other call, so the request for stored rows is made before
        // tasks posted later are started.
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                SyncManagerDb.addTaskAndGet(new DBJobTask<List<PendingMessageWrapper>>() {
                    @Override
                    public List<PendingMessageWrapper> call(String userId) throws SendBirdException {
                        // Both branches of onResult below return this permit.
                        acquireDbLock();
                        return DatabaseController.getInstance().getPendingMessages(userId, collection.getChannelUrl());
                    }

                    @Override
                    public void onResult(List<PendingMessageWrapper> result, SendBirdException e) {
                        if (null != e) {
                            Logger.e(e);
                            releaseDbLock();
                            return;
                        }
                        // Rows are keyed by request id, so a later add with the same id replaces
                        // the loaded wrapper in this map.
                        for (PendingMessageWrapper wrapper : result) {
                            allPendingMessages.put(wrapper.getRequestId(), wrapper);
                        }

                        Logger.d("loaded pending messages =" + wrappersAsString(allPendingMessages.values()));
                        releaseDbLock();
                    }
                });
            }
        });
    }

    @Override
    public void sendAllEvents(CompletionHandler handler) {
        Logger.d("sendAllEvents");
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the broadcast, so every add or resolution posted after
                // this call runs in the all-messages mode.
                sendAllEvents = true;
                List<BaseMessage> allMessages = new ArrayList<>(allPendingMessages.size());
                for (PendingMessageWrapper message : allPendingMessages.values()) {
                    allMessages.add(message.getPendingMessage());
                }

                // Broadcasts every known pending message as fetched, loaded or added, then
                // completes the handler with a null error.
                MessageManager.getInstance().broadcastPendingMessagesFetched(collection.getChannelUrl(), allMessages);
                handler.onCompleted(null);
            }
        });
    }

    @Override
    public void destroy() {
        Logger.d("destroy");

        postToExecutor(new Runnable() {
            @Override
            public void run() {

                // Clears the in-memory state, writes any messages whose insert never ran in one
                // batch, then shuts both executors.
                allPendingMessages.clear();
                for (Map.Entry<String, ScheduledFuture<?>> entry : futures.entrySet()) {
                    // cancel(false) fails when the delayed runnable has already handed its insert
                    // to SyncManagerDb. That message is dropped from the batch so it is not
                    // written twice. Example: A's insert has fired and B's is cancelled, so only B
                    // stays in the batch.
                    boolean writtenToDB = !entry.getValue().cancel(false);
                    if (writtenToDB) {
                        messagesNotYetWrittenToDb.remove(entry.getKey());
                    }
                }
                futures.clear();
                pmFromCurrentSession.clear();

                // When nothing is left to write, no DB task is queued.
                if (messagesNotYetWrittenToDb.isEmpty()) {
                    shutdownExecutor();
                    shutdownDbExecutor();
                    return;
                }

                SyncManagerDb.addTask(new DBJobTask<Void>() {
                    @Override
                    public Void call(String userId) throws SendBirdException {
                        acquireDbLock();
                        // onResult gives the permit back, also when the channel was removed.
                        if (channelRemoved.get()) {
                            return null;
                        }

                        DatabaseController.getInstance().insertPendingMessages(userId, messagesNotYetWrittenToDb.values());
                        return null;
                    }

                    @Override
                    public void onResult(Void result, SendBirdException e) {
                        // Cleared whether the batch succeeded, failed or was skipped because the
                        // channel was removed.
                        messagesNotYetWrittenToDb.clear();
                        releaseDbLock();
                    }
                });

                // The batch task went to SyncManagerDb, not to either executor, so shutting the
                // executors here does not drop it.
                shutdownExecutor();
                shutdownDbExecutor();
            }
        });
    }

    @Override
    public void add(final List<BaseMessage> chunkMessages, final BaseMessage pendingMessage, final Runnable onAdded) {
        Logger.d("chunkMessages: " + SyncManagerUtils.asString(chunkMessages) + ", "
                + "pendingMessage=" + pendingMessage.getMessage() + ", "
                + "raw=" + pendingMessage);
        postToExecutor(new Runnable() {
            @Override
            public void run() {

                // In all-messages mode, any id already known is ignored, whether it was loaded or
                // added.
                if (sendAllEvents && allPendingMessages.containsKey(pendingMessage.getRequestId())) {
                    Logger.d("message already in set: " + pendingMessage.getRequestId());
                    return;
                }

                final PendingMessageWrapper wrapper = new PendingMessageWrapper(pendingMessage, chunkMessages);
                Logger.d("new wrapper=" + wrapper);


                // Before sendAllEvents, only ids added in this session count as duplicates; a
                // loaded wrapper with the same id is replaced below.
                if (!sendAllEvents && pmFromCurrentSession.containsKey(pendingMessage.getRequestId())) {
                    Logger.d("message already in currentSession: " + wrappersAsString(pmFromCurrentSession.values()));
                    return;
                }

                if (!sendAllEvents) {
                    // In all-messages mode the session map is not updated; delete events are not
                    // filtered by it then.
                    pmFromCurrentSession.put(wrapper.getRequestId(), wrapper);
                }

                allPendingMessages.put(wrapper.getRequestId(), wrapper);
                // The message stays here until its insert reports TRUE, so destroy can still write
                // it.
                messagesNotYetWrittenToDb.put(wrapper.getRequestId(), wrapper);
                // onAdded runs on the executor thread, before the delayed insert is even
                // scheduled.
                onAdded.run();

                // Example: an add at time t followed by a remove before t+3s cancels this insert,
                // so the message never reaches the database.
                delayDbOperation(pendingMessage, new DBJobTask<Boolean>() {
                    @Override
                    public Boolean call(String userId) throws SendBirdException {
                        acquireDbLock();
                        // onResult gives the permit back, also when the channel was removed.
                        if (channelRemoved.get()) {
                            // FALSE leaves the message in messagesNotYetWrittenToDb.
                            return Boolean.FALSE;
                        }

                        return DatabaseController.getInstance().insertPendingMessage(userId, wrapper);
                    }

                    @Override
                    public void onResult(Boolean result, final SendBirdException e) {
                        // Result handling goes back on the executor because futures and
                        // messagesNotYetWrittenToDb are changed by tasks on that executor. Once
                        // the executor is shut, the post is dropped and the permit is given back
                        // here.
                        boolean posted = postToExecutor(new Runnable() {
                            @Override
                            public void run() {

                                futures.remove(wrapper.getRequestId());

                                if (null != e) {
                                    Logger.e(e);
                                } else if (Boolean.TRUE == result) {
                                    messagesNotYetWrittenToDb.remove(wrapper.getRequestId());
                                }
                                releaseDbLock();
                            }
                        });
                        if (!posted) {
                            releaseDbLock();
                        }
                    }
                });
            }
        });
    }

    // Queues the task on the DB after WRITE_DELAY_SEC seconds; the future is kept so the write can be cancelled.
    private void delayDbOperation(BaseMessage pendingMessage, final DBJobTask<?> task) {
        // Once dbExecutor is shut, nothing is scheduled and no future is stored. The message then
        // lives only in memory and in messagesNotYetWrittenToDb.
        synchronized (dbExecutorLock) {
            if (dbExecutor.isShutdown()) {
                return;
            }
            ScheduledFuture<?> future = dbExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    // The runnable only hands the task to SyncManagerDb. Once it has fired,
                    // cancel(false) on its future returns false.
                    SyncManagerDb.addTask(task);
                }
            }, WRITE_DELAY_SEC, TimeUnit.SECONDS);

            // Keyed by request id so that remove, removeMultiple, clear and destroy can find and
            // cancel it.
            futures.put(pendingMessage.getRequestId(), future);
        }
    }

    @Override
    public void remove(final BaseMessage pendingMessage, final Consumer<BaseMessage> onRemoved) {
        Logger.d("remove");
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                Logger.d("remove single w/ collection");

                // The future is taken out first. Example: a remove 1s after the add cancels the
                // insert and the callback gets the message at once; a remove 5s after gets false,
                // so a DB delete is queued and the callback waits for its result.
                ScheduledFuture<?> future = futures.remove(pendingMessage.getRequestId());
                boolean cancelled = false;
                if (null != future) {
                    cancelled = future.cancel(false);
                }

                removeInternal(pendingMessage, cancelled, onRemoved);
            }
        });
    }

    /**
     * Drops the message from every map. The database is touched only when the insert may already
     * have reached it.
     */
    private void removeInternal(final BaseMessage pendingMessage, final boolean cancelled, final Consumer<BaseMessage> onRemoved) {
        Logger.d("removeInternal multiple w/ collection");
        PendingMessageWrapper removed = allPendingMessages.remove(pendingMessage.getRequestId());
        messagesNotYetWrittenToDb.remove(pendingMessage.getRequestId());
        // A removed message may be added again with the same request id.
        pmFromCurrentSession.remove(pendingMessage.getRequestId());

        // For an unknown id the callback gets null, with no DB work.
        if (null == removed) {
            Logger.d("no such message in set: " + pendingMessage.getRequestId());
            onRemoved.accept(null);
            return;
        }

        if (cancelled) {
            onRemoved.accept(removed.getPendingMessage());
            return;
        }

        // The delete also takes the DB permit, so it never overlaps an insert of this manager
        // between call and onResult.
        SyncManagerDb.addTask(new DBJobTask<Boolean>() {
            @Override
            public Boolean call(String userId) throws SendBirdException {
                acquireDbLock();
                return DatabaseController.getInstance().removePendingMessage(userId, pendingMessage);
            }

            @Override
            public void onResult(Boolean result, SendBirdException e) {
                // The callback gets the removed message only when the database reports TRUE; FALSE
                // or an error gives null.
                if (Boolean.TRUE == result && null != onRemoved) {
                    onRemoved.accept(removed.getPendingMessage());
                } else {
                    onRemoved.accept(null);
                }
                releaseDbLock();
            }
        });
    }

    @Override
    public void removeMultiple(final Collection<? extends BaseMessage> deleteTarget, final Consumer<? super List<BaseMessage>> onRemoved) {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                removeMultipleInternal(deleteTarget, onRemoved);
                // A removed message may be added again with the same request id.
                for (BaseMessage pendingMessage : deleteTarget) {
                    pmFromCurrentSession.remove(pendingMessage.getRequestId());
                }
            }
        });
    }

    private void removeMultipleInternal(Collection<? extends BaseMessage> deleteTarget, final Consumer<? super List<BaseMessage>> onRemoved) {
        Logger.d("remove multiple w/ collection");
        // Starts from every target and drops those whose insert was cancelled; it only decides
        // whether a DB call is needed at all.
        final Collection<BaseMessage> dbDeleteTarget = new HashSet<>(deleteTarget);
        for (BaseMessage pendingMessage : deleteTarget) {
            ScheduledFuture<?> future = futures.remove(pendingMessage.getRequestId());
            if (null != future) {
                boolean cancelled = future.cancel(false);
                // Example: targets A and B, where A's insert is cancelled and B's has already
                // fired, leave {B}, so the DB delete still runs.
                if (cancelled) {
                    dbDeleteTarget.remove(pendingMessage);
                }
            }
        }

        final Collection<String> requestIds = new HashSet<>();

        for (BaseMessage pendingMessage : deleteTarget) {
            requestIds.add(pendingMessage.getRequestId());
        }

        // Holds only targets known in memory, so it can be shorter than deleteTarget.
        final List<BaseMessage> removed = new ArrayList<>();
        for (String requestId : requestIds) {
            if (allPendingMessages.containsKey(requestId)) {
                removed.add(allPendingMessages.get(requestId).getPendingMessage());
            }
        }

        allPendingMessages.keySet().removeAll(requestIds);
        messagesNotYetWrittenToDb.keySet().removeAll(requestIds);

        // When no target's insert reached SyncManagerDb, the callback runs at once with no DB
        // call.
        if (dbDeleteTarget.isEmpty()) {
            if (null != onRemoved) {
                onRemoved.accept(removed);
            }
            return;
        }

        SyncManagerDb.addTask(new DBJobTask<Boolean>() {
            @Override
            public Boolean call(String userId) throws SendBirdException {
                acquireDbLock();
                // Deletes by the ids of all targets, including those whose insert was cancelled.
                return DatabaseController.getInstance().removePendingMessages(userId, collection.getChannelUrl(), requestIds);
            }

            @Override
            public void onResult(Boolean result, SendBirdException e) {
                // The callback runs only on TRUE; on FALSE or an error it is not called.
                if (Boolean.TRUE == result && null != onRemoved) {
                    onRemoved.accept(removed);
                }
                releaseDbLock();
            }
        });
    }

    @Override
    public void clear(final MessageCollection collection, final Consumer<? super Collection<BaseMessage>> onCleared) {
        Logger.d("clear");
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                final Collection<BaseMessage> copyBaseMessage = new HashSet<>();
                final Collection<String> copyRequestId = new HashSet<>();

                // The cancel results are ignored, because the DB delete below covers every known
                // id whether or not it was written.
                Iterator<Map.Entry<String, ScheduledFuture<?>>> iterator = futures.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ScheduledFuture<?>> entry = iterator.next();
                    entry.getValue().cancel(false);
                    iterator.remove();
                }

                for (PendingMessageWrapper wrapper : allPendingMessages.values()) {
                    copyBaseMessage.add(wrapper.getPendingMessage());
                    copyRequestId.add(wrapper.getRequestId());
                }

                allPendingMessages.clear();
                messagesNotYetWrittenToDb.clear();
                pmFromCurrentSession.clear();

                // With nothing in memory, an empty set is reported and no DB call is made.
                if (copyBaseMessage.isEmpty()) {
                    if (null != onCleared) {
                        onCleared.accept(Collections.<BaseMessage>emptySet());
                    }
                    return;
                }

                SyncManagerDb.addTask(new DBJobTask<Boolean>() {
                    @Override
                    public Boolean call(String userId) throws SendBirdException {
                        acquireDbLock();
                        // Uses the channel URL of the collection passed in, not the one held in
                        // the field.
                        return DatabaseController.getInstance().removePendingMessages(userId, collection.getChannelUrl(), copyRequestId);
                    }

                    @Override
                    public void onResult(Boolean result, SendBirdException e) {
                        // On error onCleared is not called, but the in-memory maps were already
                        // cleared above.
                        if (null != e) {
                            Logger.e(e);
                            releaseDbLock();
                            return;
                        }

                        if (Boolean.TRUE == result && null != onCleared) {
                            onCleared.accept(copyBaseMessage);
                        }
                        releaseDbLock();
                    }
                });
            }
        });
    }


    @Override
    public void onChunkUpserted(final List<? extends BaseMessage> chunkMessages, final SyncFinished syncFinished) {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                Logger.d("onChunkUpserted: chunkMessages=" + SyncManagerUtils.asString(chunkMessages) + ", syncFinished=" + syncFinished);
                // The chunk bounds below read its first and last elements, so an empty chunk must
                // stop here.
                if (chunkMessages.isEmpty()) {
                    Logger.e("empty chunk in onChunkUpdated.");
                    return;
                }

                if (allPendingMessages.isEmpty()) {
                    Logger.d("allPendingMessages.isEmpty");
                    return;
                }

                // Example: a chunk created from 100 to 200 gives the range [MIN_VALUE, 200] when
                // syncFinished is PREV, and [100, 200] when it is neither PREV, NEXT nor BOTH.
                final long chunkStartAt = getChunkStartAt(chunkMessages, syncFinished);
                final long chunkEndAt = getChunkEndAt(chunkMessages, syncFinished);

                Resolution resolution = tryResolve(allPendingMessages.values(), chunkMessages, chunkStartAt, chunkEndAt);
                removeAndSendEvents(resolution);
            }
        });
    }

    @Override
    public void onEmptyChunkCreated(final long timestamp, final SyncFinished syncFinished) {
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                Logger.d("onEmptyChunkCreated: syncFinished=" + syncFinished);

                if (allPendingMessages.isEmpty()) {
                    return;
                }

                // Both bounds are the one timestamp unless an end is open. With no messages in the
                // chunk, no wrapper can be found in it, so tryResolve can only mark fully covered
                // ones as failed.
                final long chunkStartAt = getChunkStartAt(timestamp, syncFinished);
                final long chunkEndAt = getChunkEndAt(timestamp, syncFinished);

                Resolution resolution = tryResolve(allPendingMessages.values(), Collections.<BaseMessage>emptySet(), chunkStartAt, chunkEndAt);
                removeAndSendEvents(resolution);
            }
        });
    }

    private void removeAndSendEvents(final Resolution resolution) {
        int totalSize = resolution.succeeded.size() + resolution.failed.size();
        if (0 == totalSize) {
            return;
        }

        // succeeded and failed are filled by an if/else in tryResolve, so no request id is in
        // both.
        final Map<String, BaseMessage> merged = new HashMap<>(totalSize);
        merged.putAll(resolution.succeeded);
        merged.putAll(resolution.failed);

        // The callback, and so every event, only comes when removeMultipleInternal either needs no
        // DB call or gets TRUE from the database.
        removeMultipleInternal(merged.values(), new Consumer<List<BaseMessage>>() {
            @Override
            public void accept(List<BaseMessage> ignored) {
                // This may run on a DB thread, so the session map is read on the executor.
                postToExecutor(new Runnable() {
                    @Override
                    public void run() {
                        MessageManager messageManager = MessageManager.getInstance();

                        // Until sendAllEvents is set, delete events are limited to messages added
                        // in this session. Failed events below are not filtered. A resolved
                        // message may then be added again with the same request id.
                        if (!sendAllEvents) {
                            merged.keySet().retainAll(pmFromCurrentSession.keySet());
                            pmFromCurrentSession.keySet().removeAll(merged.keySet());
                        }

                        if (!merged.isEmpty()) {
                            messageManager.broadcastPendingMessagesDeleted(collection.getChannelUrl(), merged.values());
                        }
                        // Failed events come from resolution.failed, which the filtering above
                        // does not change.
                        if (!resolution.failed.isEmpty()) {
                            messageManager.broadcastPendingMessagesFailed(collection.getChannelUrl(), resolution.failed.values());
                        }
                    }
                });
            }
        });
    }

    /**
     * Both maps go from request id to message. succeeded holds the pending message itself, and
     * failed holds a copy whose status is FAILED.
     */
    private static class Resolution {
        final Map<String, BaseMessage> succeeded;
        final Map<String, BaseMessage> failed;

        Resolution(Map<String, BaseMessage> succeeded, Map<String, BaseMessage> failed) {
            this.succeeded = succeeded;
            this.failed = failed;
        }
    }

    private static Resolution tryResolve(
            final Collection<PendingMessageWrapper> searchTarget,
            final Collection<? extends BaseMessage> chunkMessages,
            final long chunkStartAt,
            final long chunkEndAt) {
        Logger.d("searchTarget=" + wrappersAsString(searchTarget) + ", chunkMessages=" + SyncManagerUtils.asString(chunkMessages));

        Map<String, BaseMessage> succeeded = new HashMap<>();
        Map<String, BaseMessage> failed = new HashMap<>();
        for (PendingMessageWrapper wrapper : searchTarget) {
            // A wrapper outside the chunk's range stays pending.
            if (!wrapper.hasOverlapWith(chunkStartAt, chunkEndAt)) {
                continue;
            }

            // A request id found in the chunk means the message was sent, whether or not the chunk
            // covers the wrapper's whole range.
            if (contains(chunkMessages, wrapper)) {
                succeeded.put(wrapper.getRequestId(), wrapper.getPendingMessage());
            } else if (chunkStartAt <= wrapper.getStartAt() && wrapper.getEndAt() <= chunkEndAt) {
                // Fully covered by the chunk but not found in it: the message was not sent.
                byte[] serialized = wrapper.getPendingMessage().serialize();
                // The copy is rebuilt from the serialized bytes with FAILED status; the wrapper's
                // own message is not changed. Example: for chunk [100, 200], a wrapper from 120 to
                // 150 that is missing from the chunk fails, while one from 150 to 250 stays
                // pending.
                BaseMessage failedMessage = BaseMessage.buildFromSerializedData(serialized, BaseMessage.SendingStatus.FAILED);
                failed.put(wrapper.getRequestId(), failedMessage);
            }
        }

        Logger.d("succeeded=" + SyncManagerUtils.asString(succeeded.values()));
        Logger.d("failed=" + SyncManagerUtils.asString(failed.values()));
        Logger.d(resolutionLog.toString());
        return new Resolution(succeeded, failed);
    }

    private static long getChunkStartAt(List<? extends BaseMessage> chunk, SyncFinished syncFinished) {
        Logger.d("syncFinished=" + syncFinished);
        // PREV or BOTH means nothing older is left to sync, so the start opens to Long.MIN_VALUE;
        // otherwise it is the createdAt of the first message.
        if (SyncFinished.PREV == syncFinished || SyncFinished.BOTH == syncFinished) {
            return Long.MIN_VALUE;
        }
        return chunk.get(0).getCreatedAt();
    }

    private static long getChunkStartAt(long timestamp, SyncFinished syncFinished) {
        if (SyncFinished.PREV == syncFinished || SyncFinished.BOTH == syncFinished) {
            return Long.MIN_VALUE;
        }
        return timestamp;
    }

    private static long getChunkEndAt(List<? extends BaseMessage> chunk, SyncFinished syncFinished) {
        // NEXT or BOTH opens the end to Long.MAX_VALUE; otherwise it is the createdAt of the last
        // message.
        if (SyncFinished.NEXT == syncFinished || SyncFinished.BOTH == syncFinished) {
            return Long.MAX_VALUE;
        }
        return chunk.get(chunk.size() - 1).getCreatedAt();
    }

    private static long getChunkEndAt(long timestamp, SyncFinished syncFinished) {
        if (SyncFinished.NEXT == syncFinished || SyncFinished.BOTH == syncFinished) {
            return Long.MAX_VALUE;
        }
        return timestamp;
    }


    /**
     * Labels how the chunk and the wrapper relate, for logging, testing the open bounds first.
     * Example: chunk [100, 200] and a wrapper from 150 to 250 fail the pmInChunk and chunkInPm
     * tests and give overlapAtPmStart.
     */
    private static String getType(long chunkStartAt, long chunkEndAt, PendingMessageWrapper wrapper) {
        Logger.d("chunkStartAt=" + chunkStartAt + ", chunkEndAt=" + chunkEndAt + ", "
                + "pmStart=" + wrapper.getStartAt() + ", pmEnd=" + wrapper.getEndAt());
        if (Long.MIN_VALUE == chunkStartAt && Long.MAX_VALUE == chunkEndAt) {
            return "allComplete";
        } else if (Long.MIN_VALUE == chunkStartAt) {
            return "prevComplete";
        } else if (Long.MAX_VALUE == chunkEndAt) {
            return "nextComplete";
        } else if (!wrapper.hasOverlapWith(chunkStartAt, chunkEndAt)) {
            return "no overlap";
        } else if (chunkStartAt <= wrapper.getStartAt() && wrapper.getEndAt() <= chunkEndAt) {
            return "pmInChunk";
        } else if (wrapper.getStartAt() <= chunkStartAt && chunkEndAt <= wrapper.getEndAt()) {
            return "chunkInPm";
        } else if (chunkStartAt <= wrapper.getStartAt() && chunkEndAt <= wrapper.getEndAt()) {
            return "overlapAtPmStart";
        } else if (wrapper.getStartAt() <= chunkStartAt && wrapper.getEndAt() <= chunkEndAt) {
            return "overlapAtPmEnd";
        } else {
            throw new IllegalStateException("chunkStartAt=" + chunkEndAt + ", chunkEndAt=" + chunkEndAt + ", wrapper=" + wrapper);
        }
    }

    /**
     * Joins the message texts with ", ". Example: texts a and b build "a, b, ", and the delete
     * takes out the last comma, leaving "a, b ".
     */
    private static String wrappersAsString(Collection<PendingMessageWrapper> messages) {
        if (messages.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (PendingMessageWrapper message : messages) {
            sb.append(message.getPendingMessage().getMessage()).append(", ");
        }

        if (sb.length() > 2) {
            sb.delete(sb.length() - 2, sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * A linear scan that compares request ids, so each wrapper costs one pass over the chunk.
     */
    private static boolean contains(Iterable<? extends BaseMessage> chunkMessages, PendingMessageWrapper wrapper) {
        Logger.d("contains: target=" + wrapper.getRequestId());
        for (BaseMessage baseMessage : chunkMessages) {
            Logger.d("\tcompare with:" + SyncManagerUtils.getRequestId(baseMessage));
            if (SyncManagerUtils.getRequestId(baseMessage).equals(wrapper.getRequestId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onChannelRemoved() {
        Logger.d("onChannelRemoved");

        // dbExecutor is shut first so that no new delayed insert is scheduled. The flag is set
        // before the post, so a DB task whose call runs after this point skips its write.
        shutdownDbExecutor();
        channelRemoved.set(true);
        postToExecutor(new Runnable() {
            @Override
            public void run() {
                allPendingMessages.clear();
                messagesNotYetWrittenToDb.clear();
                pmFromCurrentSession.clear();

                for (ScheduledFuture<?> future : futures.values()) {
                    // The cancel results are ignored; an insert that has already fired sees
                    // channelRemoved if its call has not run yet.
                    future.cancel(false);
                }
                futures.clear();
                try {
                    // Deletes every stored row for the channel directly on the executor thread,
                    // not through SyncManagerDb.
                    DatabaseController.getInstance().removeAllPendingMessagesForChannel(SendBirdSyncManager.getInstance().getUserId(), collection.getChannelUrl());
                } catch (SendBirdException e) {
                    Logger.e(e);
                }
            }
        });
        // Shut after the post, so the clearing task above still runs while later posts are
        // dropped.
        shutdownExecutor();
    }
}
