/*
 * Pairs a pending message with a closed time window [startAt, endAt] that is tested for overlap
 * against other ranges. Instances come from two sources. from(Cursor) rebuilds one from a stored
 * row, restoring its saved window. The list constructor opens a window at the later of the last
 * connection time and the last listed message's creation time, running to Long.MAX_VALUE. Equality
 * and hashing use the request id and both bounds.
 */
package com.sendbird.syncmanager;

import android.database.Cursor;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.SendBird;

import java.util.List;

final class PendingMessageWrapper {
    static PendingMessageWrapper from(Cursor cursor) {
        byte[] data = cursor.getBlob(cursor.getColumnIndex("serialized_data"));
        // A row without serialized data yields null, so callers must handle a missing wrapper.
        if (null == data) {
            return null;
        }
        BaseMessage baseMessage = BaseMessage.buildFromSerializedData(data);
        return new PendingMessageWrapper(baseMessage
                , cursor.getLong(cursor.getColumnIndex("start_at"))
                , cursor.getLong(cursor.getColumnIndex("end_at")));
    }

    private final BaseMessage pendingMessage;
    private final long startAt;
    private final long endAt;

    PendingMessageWrapper(BaseMessage msg, List<BaseMessage> messages) {
        pendingMessage = msg;
        if (messages.isEmpty()) {
            startAt = SendBird.getLastConnectedAt();
        } else {
            // The last list element sets the lower bound; e.g. last connected 100 and createdAt
            // 150 give startAt 150.
            final BaseMessage lastSynced = messages.get(messages.size() - 1);
            startAt = Math.max(SendBird.getLastConnectedAt(), lastSynced.getCreatedAt());
        }
        endAt = Long.MAX_VALUE;
    }

    private PendingMessageWrapper(BaseMessage msg, long startAt, long endAt) {
        this.pendingMessage = msg;
        this.startAt = startAt;
        this.endAt = endAt;
    }

    String getRequestId() {
        return SyncManagerUtils.getRequestId(pendingMessage);
    }

    boolean hasOverlapWith(long start, long end) {
        // Closed-interval test, so touching windows count: [10,20] and [20,30] overlap.
        return start <= getEndAt() && getStartAt() <= end;
    }

    BaseMessage getPendingMessage() {
        return pendingMessage;
    }

    long getStartAt() {
        return startAt;
    }

    long getEndAt() {
        return endAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PendingMessageWrapper)) return false;
        PendingMessageWrapper wrapper = (PendingMessageWrapper) o;
        return getStartAt() == wrapper.getStartAt() &&
                getEndAt() == wrapper.getEndAt() &&
                SyncManagerUtils.equals(getRequestId(), wrapper.getRequestId());
    }

    @Override
    public int hashCode() {
        return HashUtils.generateHashCode(getRequestId(), getStartAt(), getEndAt());
    }

    @Override
    public String toString() {
        return "PendingMessageWrapper{" +
                "message=" + pendingMessage.getMessage() +
                ", startAt=" + startAt +
                ", endAt=" + endAt +
                ", pendingMessage=" + pendingMessage +
                '}';
    }
}
