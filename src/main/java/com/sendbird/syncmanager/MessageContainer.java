/*
 * Reads and writes the current user's messages through DatabaseController, and every database call
 * first checks for a user id, reporting SyncManagerError 810100 without touching the database when
 * none is set. The two read paths fetch candidate messages, walk them away from ts in the
 * requested direction, keep those past ts (or at ts when inclusive) that pass a chunk-range or
 * filter test, cut at a limit and return them oldest first. Write and remove calls hand the
 * caller's handler straight to the database.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class communicates with database that manages message table.
 * <p>
 * This simply reads messages in ascending order from database, and then do filter out messages which are out of chunk's range.
 */
class MessageContainer {
    private static final String TAG = MessageContainer.class.getSimpleName();

    MessageContainer() {
    }

    /**
     * Completes synchronously with a null exception; no state is loaded.
     */
    void setup(CompletionHandler handler) {
        // always succeeds
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    /**
     * Reads all of the chunk's messages, then keeps those on one side of ts that lie inside the
     * chunk's range, cut near limit.
     */
    void getMessagesInChunk(final MessageChunk chunk, final long ts, final boolean isNext, int limit,
                            final boolean isInclusive, final GetMessagesHandler handler) {
        Logger.d(TAG, "getMessagesInChunk(). chunkId = " + chunk.getChunkId() + ", ts = " + ts + ", inclusive : " +
                isInclusive + ", isNext = " + isNext);

        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().getMessagesByChunk(userId, chunk, new GetMessagesHandler() {
            @Override
            public void onResult(List<BaseMessage> messages, SendBirdException e) {
                // On error, whatever list the database returned goes through unfiltered together
                // with the error.
                if (e != null) {
                    if (handler != null) {
                        handler.onResult(messages, e);
                    }
                    return;
                }

                List<BaseMessage> result = new ArrayList<>();

                // Backward walks from the newest end so the messages closest to ts come first,
                // then reverses. The check follows the add and spares messages at ts. Example:
                // limit 2, inclusive, ts 100, times [80,90,100,100,100]: all three at 100 are
                // added, then 90 is added and stops the loop, giving [90,100,100,100].
                if (!isNext) {
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        BaseMessage message = messages.get(i);
                        if ((message.getCreatedAt() < ts || (isInclusive && message.getCreatedAt() == ts))) {
                            if (!chunk.isMessageInChunk(message)) {
                                continue;
                            }

                            result.add(message);

                            // With limit 0 the first qualifying message not at ts is still added
                            // before this check ends the loop.
                            if (result.size() >= limit && message.getCreatedAt() != ts) {
                                break;
                            }
                        }
                    }

                    Collections.reverse(result);
                } else {
                    // Forward walks oldest first over messages after ts, with the same
                    // add-then-check rule.
                    for (int i = 0; i < messages.size(); i++) {
                        BaseMessage message = messages.get(i);
                        if ((message.getCreatedAt() > ts || (isInclusive && message.getCreatedAt() == ts))) {
                            if (!chunk.isMessageInChunk(message)) {
                                continue;
                            }

                            result.add(message);

                            if (result.size() >= limit && message.getCreatedAt() != ts) {
                                break;
                            }
                        }
                    }
                }

                if (handler != null) {
                    handler.onResult(result, null);
                }
            }
        });
    }

    /**
     * Same walk as getMessagesInChunk, but over the channel's succeeded messages around ts, kept
     * by filter.isValidMessage instead of a chunk range.
     */
    void getSucceededMessagesByTimestamp(final String channelUrl, final long ts, final MessageFilter filter, int limit, final boolean isNext,
                                         final boolean isInclusive, final GetMessagesHandler handler) {
        Logger.d(TAG, "getSucceededMessagesByTimestamp(). ts = " + ts + ", isNext = " + isNext);

        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().getSucceededMessagesByTimestamp(userId, channelUrl, ts, isNext, new GetMessagesHandler() {
            @Override
            public void onResult(List<BaseMessage> messages, SendBirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onResult(messages, e);
                    }
                    return;
                }

                List<BaseMessage> result = new ArrayList<>();

                if (!isNext) {
                    for (int i = messages.size() - 1; i >= 0; i--) {
                        BaseMessage message = messages.get(i);
                        if ((message.getCreatedAt() < ts || (isInclusive && message.getCreatedAt() == ts))) {
                            if (!filter.isValidMessage(message)) {
                                continue;
                            }

                            // Here the check comes before the add, so a full result takes only
                            // further messages at ts. Same example: limit 2, inclusive, ts 100,
                            // times [80,90,100,100,100] gives [100,100,100], since 90 trips the
                            // check. With limit 0 the result holds only messages at ts.
                            if (result.size() >= limit && message.getCreatedAt() != ts) {
                                break;
                            }

                            result.add(message);
                        }
                    }

                    // Reversed so the result is in ascending createdAt order in both directions.
                    Collections.reverse(result);
                } else {
                    for (int i = 0; i < messages.size(); i++) {
                        BaseMessage message = messages.get(i);
                        if ((message.getCreatedAt() > ts || (isInclusive && message.getCreatedAt() == ts))) {
                            if (!filter.isValidMessage(message)) {
                                continue;
                            }

                            // Forward uses the same check-before-add rule, so at most limit
                            // messages past ts are taken, plus any at ts.
                            if (result.size() >= limit && message.getCreatedAt() != ts) {
                                break;
                            }

                            result.add(message);
                        }
                    }
                }

                if (handler != null) {
                    handler.onResult(result, null);
                }
            }
        });
    }

    /**
     * The database's list of failed messages for the channel goes straight to handler.
     */
    void loadFailedMessages(String channelUrl, GetMessagesHandler handler) {
        Logger.d(TAG, "loadFailedMessages(). channelUrl = " + channelUrl);

        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().getFailedMessages(userId, channelUrl, handler);
    }

    /**
     * On a missing user id both the upserted and skipped lists are null.
     */
    void upsertSucceededMessages(List<BaseMessage> messages, boolean isVisible, UpsertMessageHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, null, SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().upsertSucceededMessages(userId, messages, isVisible, handler);
    }

    /**
     * Which messages were removed is reported by the database through handler.
     */
    void removeSucceededMessages(List<Long> messageIds, final DeleteMessageHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().removeSucceededMessages(userId, messageIds, handler);
    }

    /**
     * Removes every stored message of the channel through the database; chunks are not touched
     * here.
     */
    void removeAllMessagesInChannel(String channelUrl, CompletionHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().removeAllMessagesInChannel(userId, channelUrl, handler);
    }

    /**
     * Which messages count as before offset is decided by DatabaseController.
     */
    void removeMessagesBeforeOffset(String channelUrl, long offset, CompletionHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().removeMessagesBeforeMessageOffset(userId, channelUrl, offset, handler);
    }

    void upsertFailedMessages(String channelUrl, List<BaseMessage> messages, UpsertMessageHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, null, SyncManagerError.getException(810100));
            }

            return;
        }

        // channelUrl comes before userId in this call, unlike the other DatabaseController calls
        // in this class.
        DatabaseController.getInstance().upsertFailedMessages(channelUrl, userId, messages, handler);
    }

    /**
     * Failed messages are removed by request id, not by message id as in removeSucceededMessages.
     */
    void removeFailedMessages(List<String> requestIds, CompletionHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().removeFailedMessages(userId, requestIds, handler);
    }

    /**
     * Covers all channels of the user; the handler's map and timestamp come from the database.
     */
    void removeExpiredFailedMessages(RemoveExpiredMessagesHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, null, SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().removeExpiredFailedMessages(userId, handler);
    }

    /**
     * The request ids of the removed failed messages come back through handler.
     */
    void removeExceedingMaxCountFailedMessages(String channelUrl, RemoveExceedingMessagesHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().removeExceedingMaxCountFailedMessages(userId, channelUrl, handler);
    }

    /**
     * Result of a lookup of one message; on a missing user id the message is null.
     */
    interface GetSingleMessageHandler {
        void onResult(BaseMessage message, SendBirdException e);
    }

    interface GetMessagesHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    /**
     * Carries the messages that were written and those that were skipped, both null on a missing
     * user id.
     */
    interface UpsertMessageHandler {
        void onResult(List<BaseMessage> upsertedMessages, List<BaseMessage> skippedMessages, SendBirdException e);
    }

    interface DeleteMessageHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    /**
     * Gives request ids grouped under a string key, plus a timestamp, as returned by the database.
     */
    interface RemoveExpiredMessagesHandler {
        void onResult(Map<String, List<String>> requestIdsByChannel, Long timestamp, SendBirdException e);
    }

    interface RemoveExceedingMessagesHandler {
        void onResult(List<String> requestIds, SendBirdException e);
    }
}
