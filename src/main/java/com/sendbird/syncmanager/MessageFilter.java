/*
 * Describes which messages a synced view should hold: a message type, a custom type and a set of
 * sender ids, where an empty custom type or id list means no restriction. isValidMessage applies
 * these to a single message, toJson and the package-private string constructor carry a filter
 * through a JSON string with matching keys, and isEquals and isParent compare filters. The public
 * constructor turns a null custom type into an empty string and a null id list into an empty list,
 * so later checks see empty values rather than null.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.UserMessage;
import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonParser;
import com.sendbird.android.shadow.com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class MessageFilter {
    private BaseChannel.MessageTypeFilter mMessageTypeFilter;
    private String mCustomType;
    private List<String> mSenderUserIds;

    public MessageFilter(BaseChannel.MessageTypeFilter messageTypeFilter, String customType, List<String> senderUserIds) {
        mMessageTypeFilter = messageTypeFilter;
        mCustomType = customType;
        mSenderUserIds = senderUserIds;

        if (mCustomType == null) {
            mCustomType = "";
        }

        if (mSenderUserIds == null) {
            mSenderUserIds = new ArrayList<>();
        }
    }

    /**
     * Rebuilds a filter from the string written by toJson, reading the same three keys. Malformed
     * JSON or a value of the wrong JSON type is swallowed, leaving every field not yet assigned at
     * null.
     */
    MessageFilter(String json) {
        JsonParser parser = new JsonParser();

        try {
            JsonObject obj = parser.parse(json).getAsJsonObject();
            mMessageTypeFilter = toMessageTypeFilter(obj.get("message_type_filter").getAsString());
            mCustomType = obj.get("custom_type").getAsString();

            mSenderUserIds = new ArrayList<>();
            JsonArray array = obj.get("senderUserIds").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                mSenderUserIds.add(array.get(i).getAsString());
            }
        } catch (JsonSyntaxException ignored) { // the json contains invalid symbols
        } catch (UnsupportedOperationException ignore) {    // a value has an unexpected type
        }
    }

    public BaseChannel.MessageTypeFilter getMessageTypeFilter() {
        return mMessageTypeFilter;
    }

    public String getCustomType() {
        return mCustomType;
    }

    public List<String> getSenderUserIds() {
        return mSenderUserIds;
    }

    private String getMessageTypeFilterAsString() {
        // "all" is the fallback, so a filter value outside these four cases is written as "all".
        String keyMessageTypeFilter = "all";
        switch (mMessageTypeFilter) {
            case ALL:
                keyMessageTypeFilter = "all";
                break;
            case FILE:
                keyMessageTypeFilter = "file";
                break;
            case ADMIN:
                keyMessageTypeFilter = "admin";
                break;
            case USER:
                keyMessageTypeFilter = "user";
                break;
        }
        return keyMessageTypeFilter;
    }

    /**
     * Inverse of getMessageTypeFilterAsString: "user" maps to USER, while any string outside the
     * four known keys, such as "video", maps to ALL.
     */
    private BaseChannel.MessageTypeFilter toMessageTypeFilter(String messageTypeFilter) {
        switch (messageTypeFilter) {
            case "all":
                return BaseChannel.MessageTypeFilter.ALL;
            case "file":
                return BaseChannel.MessageTypeFilter.FILE;
            case "admin":
                return BaseChannel.MessageTypeFilter.ADMIN;
            case "user":
                return BaseChannel.MessageTypeFilter.USER;
        }

        return BaseChannel.MessageTypeFilter.ALL;
    }

    /**
     * Produces the string the JSON constructor reads back. For example, USER with custom type ""
     * and ids [a, b] gives
     * {"message_type_filter":"user","custom_type":"","senderUserIds":["a","b"]}. A null id list is
     * written as an empty array.
     */
    String toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("message_type_filter", getMessageTypeFilterAsString());
        jsonObject.addProperty("custom_type", mCustomType);

        JsonArray jsonArray = new JsonArray();
        if (mSenderUserIds != null) {
            for (String senderUserId : mSenderUserIds) {
                jsonArray.add(senderUserId);
            }
        }
        jsonObject.add("senderUserIds", jsonArray);
        return jsonObject.toString();
    }

    /**
     * Compares by value: same message type, same custom type string, and the same number of sender
     * ids, with each of this filter's ids found in the other's list. Order does not matter, so [a,
     * b] and [b, a] count as equal.
     */
    boolean isEquals(MessageFilter filter) {
        if (this.mMessageTypeFilter != filter.getMessageTypeFilter()) {
            return false;
        }

        if (!this.mCustomType.equals(filter.getCustomType())) {
            return false;
        }

        if (this.mSenderUserIds.size() != filter.getSenderUserIds().size()) {
            return false;
        }

        for (String senderUserId : this.mSenderUserIds) {
            if (filter.getSenderUserIds().indexOf(senderUserId) == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the filter restricts nothing: type ALL, no custom type and no sender ids.
     * isValidMessage then accepts every message, since each of its three checks is skipped.
     */
    boolean isParent() {
        return this.mMessageTypeFilter == BaseChannel.MessageTypeFilter.ALL && (this.mCustomType == null || this.mCustomType.isEmpty()) &&
                (this.mSenderUserIds == null || this.mSenderUserIds.isEmpty());
    }

    /**
     *
     * @param message BaseMessage instance.
     * @return true if message fulfills the filter, or false otherwise.
     */
    boolean isValidMessage(BaseMessage message) {
        // An empty custom type disables this check; otherwise the message's custom type must match
        // exactly.
        if (this.mCustomType != null && !this.mCustomType.isEmpty() && !this.mCustomType.equals(message.getCustomType())) {
            return false;
        }

        // Only user and file messages carry a sender here. So whenever any sender ids are set, an
        // admin message yields a null id and is rejected.
        if (this.mSenderUserIds != null && this.mSenderUserIds.size() != 0) {
            String senderId = null;
            if (message instanceof UserMessage) {
                senderId = ((UserMessage) message).getSender().getUserId();
            } else if (message instanceof FileMessage) {
                senderId = ((FileMessage) message).getSender().getUserId();
            }

            if (senderId == null) {
                return false;
            }

            boolean isSenderExists = false;
            for (String sender : this.mSenderUserIds) {
                if (sender.equals(senderId)) {
                    isSenderExists = true;
                    break;
                }
            }

            if (!isSenderExists) {
                return false;
            }
        }

        // ALL passes every message type; each other filter value demands the matching subclass.
        // Example: filter FILE with ids [u1] rejects a UserMessage from u1 here, even though it
        // passed the earlier checks.
        if (this.mMessageTypeFilter == BaseChannel.MessageTypeFilter.USER && !(message instanceof UserMessage) ||
                this.mMessageTypeFilter == BaseChannel.MessageTypeFilter.FILE && !(message instanceof FileMessage) ||
                this.mMessageTypeFilter == BaseChannel.MessageTypeFilter.ADMIN && !(message instanceof AdminMessage)) {
            return false;
        }

        return true;
    }
}
