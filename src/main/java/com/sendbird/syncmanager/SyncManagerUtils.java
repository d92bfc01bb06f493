/*
 * Static helpers shared by the sync classes: ordering offsets and key parts for channel queries,
 * request ids and states for messages, and sorting messages by creation time.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.UserMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SyncManagerUtils {
    /**
     * The channel's place in the query's order, as ChannelCollection.compareTo reads it back.
     */
    static String getOffset(GroupChannel channel, GroupChannelListQuery query) {
        // For LATEST_LAST_MESSAGE, a channel without a last message falls back to its own creation
        // time. Orders other than the two named cases use the creation time, as decimal text.
        switch (query.getOrder()) {
            case LATEST_LAST_MESSAGE:
                BaseMessage lastMessage = channel.getLastMessage();
                return String.valueOf(lastMessage != null ? lastMessage.getCreatedAt() : channel.getCreatedAt());
            case CHANNEL_NAME_ALPHABETICAL:
                return channel.getName();
            default:
                return String.valueOf(channel.getCreatedAt());
        }
    }

    /**
     * Only user and file messages carry a request id. Any other message, or a missing id, gives
     * the empty string and never null.
     */
    static String getRequestId(BaseMessage message) {
        String requestId = null;
        if (message instanceof UserMessage) {
            requestId = ((UserMessage) message).getRequestId();
        } else if (message instanceof FileMessage) {
            requestId = ((FileMessage) message).getRequestId();
        }
        return requestId == null ? "" : requestId;
    }

    /**
     * Returns null for any message that is not a UserMessage.
     */
    static UserMessage.RequestState getRequestState(BaseMessage message) {
        return message instanceof UserMessage ? ((UserMessage) message).getRequestState() : null;
    }

    static void sortMessages(List<BaseMessage> messages) {
        Collections.sort(messages, new Comparator<BaseMessage>() {
            @Override
            public int compare(BaseMessage m1, BaseMessage m2) {
                // Sorts ascending by creation time. Collections.sort is stable, so messages with
                // equal times keep their input order.
                return Long.compare(m1.getCreatedAt(), m2.getCreatedAt());
            }
        });
    }

    /**
     * Sorted, so the same filter gives the same key whatever order the types were given in.
     */
    static String concatenateCustomTypes(List<String> customTypes) {
        // For example, [b, a] gives "a,b,": every type, the last one included, is followed by a
        // comma.
        if (customTypes == null) {
            return "";
        }
        // Copies before sorting, so the caller's list keeps its order.
        List<String> sortedCustomTypes = new ArrayList<>(customTypes);
        Collections.sort(sortedCustomTypes);
        StringBuilder builder = new StringBuilder();
        for (String customType : sortedCustomTypes) {
            builder.append(customType).append(',');
        }
        return builder.toString();
    }

    static int orderToCode(GroupChannelListQuery.Order order) {
        // Every order other than the two named ones maps to 2.
        switch (order) {
            case CHRONOLOGICAL:
                return 0;
            case LATEST_LAST_MESSAGE:
                return 1;
            default:
                return 2;
        }
    }
}
