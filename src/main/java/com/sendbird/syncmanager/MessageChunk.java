/*
 * Describes a cached span of one channel's messages: an inclusive creation-time range, the filter
 * those messages passed, and whether each edge has been synced. The four-argument constructor
 * makes a fresh chunk whose id is the channel URL plus a random UUID, with both edges unsynced.
 * The seven-argument constructor rebuilds a chunk with a known id and known flags. merge widens
 * the range to cover another chunk in the same channel that overlaps it and has an equal filter.
 */
package com.sendbird.syncmanager;

import android.support.annotation.NonNull;

import com.sendbird.android.BaseMessage;

import java.util.UUID;

/**
 * MessageChunk represents a message local cache of range.
 */
class MessageChunk {
    private static final String TAG = MessageChunk.class.getSimpleName();

    private String mChunkId;
    private String mChannelUrl;

    private long mStartAt;
    private long mEndAt;

    private MessageFilter mFilter;

    private boolean mIsStartSynced;
    private boolean mIsEndSynced;

    public MessageChunk(@NonNull String chunkId, @NonNull String channelUrl, long startAt, long endAt, @NonNull MessageFilter filter, boolean startSynced, boolean endSynced) {
        this.mChunkId = chunkId;
        this.mChannelUrl = channelUrl;
        this.mStartAt = startAt;
        this.mEndAt = endAt;
        this.mFilter = filter;

        this.mIsStartSynced = startSynced;
        this.mIsEndSynced = endSynced;
    }

    public MessageChunk(@NonNull String channelUrl, long startAt, long endAt, @NonNull MessageFilter filter) {
        this.mChunkId = channelUrl + "_" + UUID.randomUUID().toString();
        this.mChannelUrl = channelUrl;
        this.mStartAt = startAt;
        this.mEndAt = endAt;
        this.mFilter = filter;

        this.mIsStartSynced = false;
        this.mIsEndSynced = false;
    }

    public String getChunkId() {
        return mChunkId;
    }

    public String getChannelUrl() {
        return mChannelUrl;
    }

    public void setStartAt(long startAt) {
        mStartAt = startAt;
    }

    public long getStartAt() {
        return mStartAt;
    }

    public void setEndAt(long endAt) {
        mEndAt = endAt;
    }

    public long getEndAt() {
        return mEndAt;
    }

    public MessageFilter getFilter() {
        return mFilter;
    }

    public boolean isStartSynced() {
        return mIsStartSynced;
    }

    public boolean isEndSynced() {
        return mIsEndSynced;
    }

    public void setStartSynced(boolean start) {
        mIsStartSynced = start;
    }

    public void setEndSynced(boolean end) {
        mIsEndSynced = end;
    }

    public boolean isParent() {
        return mFilter.isParent();
    }

    /**
     * Both bounds are inclusive, and the message must also pass the filter.
     */
    public boolean isMessageInChunk(BaseMessage message) {
        return message.getCreatedAt() >= mStartAt
                && message.getCreatedAt() <= mEndAt
                && mFilter.isValidMessage(message);
    }

    void merge(MessageChunk chunk) {
        Logger.d(TAG, "merge(). acquirer range = " + getRangeAsString() + ", merged = " + chunk.getRangeAsString());
        // Chunks that do not overlap, or whose filters differ, leave this chunk unchanged; the id
        // and synced flags are never touched.
        if (!isIntersectWith(chunk) || !mFilter.isEquals(chunk.getFilter())) {
            return;
        }

        // Keeps the smaller start and the larger end: [100 - 300] with [200 - 500] gives [100 -
        // 500].
        mStartAt = mStartAt <= chunk.getStartAt() ? mStartAt : chunk.getStartAt();
        mEndAt = mEndAt >= chunk.getEndAt() ? mEndAt : chunk.getEndAt();
    }

    /**
     * Closed-range overlap within one channel; filters are not compared here. Null or the same
     * instance gives false, and touching ranges such as [100 - 200] and [200 - 300] count as
     * overlapping.
     */
    boolean isIntersectWith(MessageChunk chunk) {
        if (chunk == null) {
            return false;
        }

        if (this == chunk) {
            return false;
        }

        if (!chunk.getChannelUrl().equals(mChannelUrl)) {
            return false;
        }

        return (getStartAt() <= chunk.getEndAt()
                && getEndAt() >= chunk.getStartAt());
    }

    String getRangeAsString()  {
        return "[" + getStartAt() + " - " + getEndAt() + "]";
    }
}
