/*
 * Contract for a component that keeps pending messages, with callback-based add, remove and clear
 * operations. It also has hooks that run when chunks are upserted or created empty. SyncFinished
 * tells those hooks which ends of a MessageChunk finished syncing.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.Collection;
import java.util.List;

interface PmManager {
    enum SyncFinished {
        PREV,
        NEXT,
        BOTH,
        NONE;

        static SyncFinished from(MessageChunk chunk) {
            // Chunks loaded from the database report NONE whatever their synced flags. Otherwise
            // start-synced maps to PREV, end-synced to NEXT, and both to BOTH.
            if (chunk.isFromDB) {
                return NONE;
            } else if (chunk.isStartSynced() && chunk.isEndSynced()) {
                return BOTH;
            } else if (chunk.isStartSynced()) {
                return PREV;
            } else if (chunk.isEndSynced()) {
                return NEXT;
            }
            return NONE;
        }
    }

    void clear(MessageCollection ms, Consumer<? super Collection<BaseMessage>> callback);

    void onChannelRemoved();

    void add(List<BaseMessage> messages, BaseMessage pm, Runnable callback);

    void remove(BaseMessage message, Consumer<BaseMessage> callback);

    void removeMultiple(Collection<? extends BaseMessage> messages, Consumer<? super List<BaseMessage>> callback);

    void sendAllEvents(CompletionHandler handler);

    void destroy();

    void onChunkUpserted(List<? extends BaseMessage> list, SyncFinished syncFinished);

    void onEmptyChunkCreated(long watermark, SyncFinished syncFinished);
}
