/*
 * Keeps an in-memory map of message chunks for the current user, copied from DatabaseController,
 * and answers range lookups over it. The upsert and delete calls change the map only inside their
 * database success callbacks, so the map follows what was stored, while getChunks replaces the
 * whole map with the stored set. Lookups scan the map under one lock and match by channel URL,
 * filter and an inclusive startAt..endAt range, with parent chunks as a fallback. Each database
 * path needs a user id and reports SyncManagerError 810100 without one.
 */
package com.sendbird.syncmanager;

import android.support.annotation.Nullable;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MessageChunkContainer {
    private static final String TAG = MessageChunkContainer.class.getSimpleName();
    /**
     * Chunks keyed by chunk id, so putting a chunk whose id is already present replaces the stored
     * one. Every read and write holds mMessageChunksLock, so a lookup never iterates while a
     * callback changes the map.
     */
    private Map<String, MessageChunk> mMessageChunks;
    private final Object mMessageChunksLock = new Object();

    MessageChunkContainer() {
        mMessageChunks = new HashMap<>();
    }

    void setup(final CompletionHandler handler) {
        synchronized (mMessageChunksLock) {
            // Clearing first means that if the database read below fails, the map stays empty
            // instead of keeping its earlier contents.
            mMessageChunks.clear();
        }
        // The loaded list is dropped here because getChunks has already stored it in the map; only
        // the exception reaches the caller.
        getChunks(new GetMessageChunksHandler() {
            @Override
            public void onResult(List<MessageChunk> messageChunks, SendBirdException e) {
                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    void getChunks(final GetMessageChunksHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        // Without a user id nothing is read and the map is left as it is; the handler gets a null
        // list and SyncManagerError 810100.
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().getAllMessageChunks(userId, new GetMessageChunksHandler() {
            @Override
            public void onResult(List<MessageChunk> messageChunks, SendBirdException e) {
                // On a read error the map keeps its current contents and the handler gets a null
                // list.
                if (e != null) {
                    if (handler != null) {
                        handler.onResult(null, e);
                    }
                    return;
                }

                synchronized (mMessageChunksLock) {
                    // Replacing instead of adding drops cached chunks that are no longer stored;
                    // an empty list from the database leaves the map empty.
                    mMessageChunks.clear();
                    for (MessageChunk chunk : messageChunks) {
                        mMessageChunks.put(chunk.getChunkId(), chunk);
                    }
                }

                if (handler != null) {
                    handler.onResult(messageChunks, e);
                }
            }
        });
    }

    void mergeIntersectedChunks(final MessageChunk chunk, final CompletionHandler handler) {
        List<MessageChunk> deletedChunks = new ArrayList<>();

        MessageChunk intersectedChunk = getIntersectedChunk(chunk);
        // Each pass scans again after merging, because the merged chunk may now intersect chunks
        // the earlier scan passed over.
        while (intersectedChunk != null) {
            chunk.merge(intersectedChunk);

            deletedChunks.add(intersectedChunk);

            synchronized (mMessageChunksLock) {
                // Removing the absorbed chunk from the map before the next scan keeps
                // getIntersectedChunk from returning it again, which would otherwise repeat the
                // loop on the same chunk.
                mMessageChunks.remove(intersectedChunk.getChunkId());
            }

            intersectedChunk = getIntersectedChunk(chunk);
        }

        // delete old chunks from db
        deleteChunks(deletedChunks, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {

                // create or update chunk
                upsertChunk(chunk, new CompletionHandler() {
                    @Override
                    public void onCompleted(SendBirdException e) {
                        // The upsert runs once the delete callback fires, whatever its result, and
                        // the handler receives only the upsert's exception; on success the map
                        // entry is written again after upsertChunk's own put.
                        if (e == null) {
                            synchronized (mMessageChunksLock) {
                                mMessageChunks.put(chunk.getChunkId(), chunk);
                            }
                        }

                        if (handler != null) {
                            handler.onCompleted(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the chunk to the database and stores it in the map under its id only when the write
     * succeeds.
     */
    void upsertChunk(final MessageChunk chunk, final CompletionHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().upsertChunk(userId, chunk, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                if (e == null) {
                    synchronized (mMessageChunksLock) {
                        mMessageChunks.put(chunk.getChunkId(), chunk);
                    }
                }

                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    /**
     * Removes the chunks' ids from the map only when the database delete succeeds; on failure the
     * map still lists them.
     */
    void deleteChunks(final List<MessageChunk> chunks, final CompletionHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();

        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(810100));
            }

            return;
        }

        DatabaseController.getInstance().deleteChunks(userId, chunks, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                if (e == null) {
                    synchronized (mMessageChunksLock) {
                        for (MessageChunk chunk : chunks) {
                            mMessageChunks.remove(chunk.getChunkId());
                        }
                    }
                }
                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    @Nullable
    MessageChunk getCurrentChunk(String channelUrl, MessageFilter filter, long viewpointTimestamp, boolean isSyncedOnce,
                                 boolean needParentChunk) {
        Logger.d(TAG, "getCurrentChunk(). channelUrl = " + channelUrl + ", filter = " + filter +
                ", viewpointTimestamp = " + viewpointTimestamp + ", syncedOnce : " + isSyncedOnce);
        // First looks for an exact hit: a chunk whose inclusive range holds viewpointTimestamp,
        // with an equal filter or, when needParentChunk is set, a parent chunk.
        MessageChunk chunk = getChunkByTimestamp(channelUrl, filter, viewpointTimestamp, needParentChunk);

        // The nearest-chunk fallback is used only after the channel has synced once, so before
        // that a miss returns null.
        if (chunk == null && isSyncedOnce) {
            chunk = getNearestChunk(channelUrl, filter, viewpointTimestamp);
        }
        return chunk;
    }

    @Nullable
    MessageChunk getNearestChunk(String channelUrl, MessageFilter filter, long ts) {
        Logger.d(TAG, "getNearestChunk(). channelUrl = " + channelUrl + ", filter = " + filter + ", ts = " + ts);
        long nearestTimeDiff = Long.MAX_VALUE;
        // A chunk that holds ts has distance zero, so this lookup, with the parent fallback always
        // allowed, wins outright.
        MessageChunk nearestChunk = getChunkByTimestamp(channelUrl, filter, ts, true);

        if (nearestChunk != null) {
            return nearestChunk;
        }

        synchronized (mMessageChunksLock) {
            for (MessageChunk chunk : mMessageChunks.values()) {
                long timeDiffWithStartAt = Math.abs(chunk.getStartAt() - ts);
                long timeDiffWithEndAt = Math.abs(chunk.getEndAt() - ts);
                // Distance is the smaller gap to either edge. Example: chunk [100,200] with ts 250
                // gives gaps 150 and 50, so 50. The strict > below keeps the first chunk found on
                // a tie, which depends on HashMap order.
                long timeDiff = (timeDiffWithStartAt > timeDiffWithEndAt) ? timeDiffWithEndAt : timeDiffWithStartAt;

                if (channelUrl.equals(chunk.getChannelUrl()) && filter.isEquals(chunk.getFilter()) && nearestTimeDiff > timeDiff) {
                    nearestTimeDiff = timeDiff;
                    nearestChunk = chunk;
                }
            }

            if (nearestChunk != null) {
                return nearestChunk;
            }

            // This pass is reached only when no chunk in the channel has an equal filter. It takes
            // the nearest parent chunk, which holds every message of the channel.
            nearestTimeDiff = Long.MAX_VALUE;
            nearestChunk = null;
            for (MessageChunk chunk : mMessageChunks.values()) {
                long timeDiffWithStartAt = Math.abs(chunk.getStartAt() - ts);
                long timeDiffWithEndAt = Math.abs(chunk.getEndAt() - ts);
                long timeDiff = (timeDiffWithStartAt > timeDiffWithEndAt) ? timeDiffWithEndAt : timeDiffWithStartAt;

                if (channelUrl.equals(chunk.getChannelUrl()) && chunk.isParent() && nearestTimeDiff > timeDiff) {
                    nearestTimeDiff = timeDiff;
                    nearestChunk = chunk;
                }
            }
        }

        return nearestChunk;
    }

    @Nullable
    MessageChunk getChunkByTimestamp(String channelUrl, MessageFilter filter, long ts, boolean needParentChunk) {
        Logger.d(TAG, "getChunkByTimestamp(). channelUrl = " + channelUrl + ", filter = " + filter + ", ts = " + ts);
        synchronized (mMessageChunksLock) {
            for (MessageChunk chunk : mMessageChunks.values()) {
                // Both ends are inclusive, so ts 200 matches [100,200]. When several chunks hold
                // ts, HashMap iteration order decides which one is returned.
                if (channelUrl.equals(chunk.getChannelUrl()) && (ts >= chunk.getStartAt()) && (ts <= chunk.getEndAt()) && filter.isEquals(chunk.getFilter())) {
                    return chunk;
                }
            }

            // Parent chunks are tried only after no chunk with an equal filter holds ts.
            if (needParentChunk) {
                for (MessageChunk chunk : mMessageChunks.values()) {
                    if (channelUrl.equals(chunk.getChannelUrl()) && (ts >= chunk.getStartAt()) && (ts <= chunk.getEndAt()) && chunk.isParent()) {
                        return chunk;
                    }
                }
            }
        }

        return null;
    }

    @Nullable
    MessageChunk getIntersectedChunk(MessageChunk chunk) {
        Logger.d(TAG, "getIntersectedChunk(). chunk range = " + chunk.getRangeAsString());
        synchronized (mMessageChunksLock) {
            for (MessageChunk chk : mMessageChunks.values()) {
                // Only an equal filter and isIntersectWith decide a match, and the first hit in
                // map order is returned.
                if (!chk.getFilter().isEquals(chunk.getFilter())) {
                    continue;
                }

                if (chunk.isIntersectWith(chk)) {
                    Logger.d(TAG, "getIntersectedChunk(). Find! intersected chunk range = " + chk.getRangeAsString());
                    return chk;
                }
            }
        }
        return null;
    }

    List<MessageChunk> getChunksContainingMessageAsEdge(BaseMessage message) {
        List<MessageChunk> chunkList = new ArrayList<>();

        synchronized (mMessageChunksLock) {
            for (MessageChunk chunk : mMessageChunks.values()) {
                // Only the end edge counts: a chunk matches when it is in the same channel and its
                // endAt equals the message's createdAt.
                if (message.getChannelUrl().equals(chunk.getChannelUrl()) && message.getCreatedAt() == chunk.getEndAt()) {
                    chunkList.add(chunk);
                }
            }
        }

        return chunkList;
    }

    void getPreviousMessageInChunk(MessageChunk chunk, final MessageContainer.GetSingleMessageHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, SyncManagerError.getException(810100));
            }

            return;
        }

        // Passes the chunk's channel URL and endAt to the database lookup; handler receives its
        // result unchanged.
        DatabaseController.getInstance().getPreviousSucceededMessageByTimestamp(userId, chunk.getChannelUrl(), chunk.getEndAt(), handler);
    }

    List<MessageChunk> getChunksStartAtBeforeOffset(String channelUrl, long offset) {
        List<MessageChunk> chunkList = new ArrayList<>();

        synchronized (mMessageChunksLock) {
            for (MessageChunk chunk : mMessageChunks.values()) {
                // The comparison is inclusive, so a chunk starting exactly at offset is returned.
                if (channelUrl.equals(chunk.getChannelUrl()) && chunk.getStartAt() <= offset) {
                    chunkList.add(chunk);
                }
            }
        }

        return chunkList;
    }

    /**
     * Empties only the map; stored chunks stay in the database until setup or getChunks reloads
     * them.
     */
    public void clear() {
        synchronized (mMessageChunksLock) {
            mMessageChunks.clear();
        }
    }

    /**
     * On error, the callers shown here pass a null list.
     */
    interface GetMessageChunksHandler {
        void onResult(List<MessageChunk> messageChunks, SendBirdException e);
    }
}
