// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

import com.google.gson.JsonObject;

/**
 * A message as the app sees it. A message id of 0 means unsent (pending or failed). Text, file url
 * and sender live here so one serializer covers every kind; each subclass exposes its own getters.
 */
public abstract class BaseMessage {
    public enum SendingStatus { PENDING, FAILED, SUCCEEDED }

    long mMessageId;
    String mRequestId = "";
    String mChannelUrl;
    long mCreatedAt;
    long mUpdatedAt;
    String mCustomType = "";
    SendingStatus mStatus = SendingStatus.SUCCEEDED;
    String mText;
    String mFileUrl;
    Sender mSender;

    abstract String type();

    public long getMessageId() {
        return mMessageId;
    }

    public String getChannelUrl() {
        return mChannelUrl;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getCustomType() {
        return mCustomType;
    }

    public byte[] serialize() {
        return ChatServer.bytes(toJson());
    }

    public static BaseMessage buildFromSerializedData(byte[] data) {
        JsonObject json = ChatServer.parse(data);
        try {
            return json == null ? null : fromJson(json);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static BaseMessage buildFromSerializedData(byte[] data, SendingStatus status) {
        BaseMessage message = buildFromSerializedData(data);
        if (message != null) {
            message.mStatus = status;
        }
        return message;
    }

    JsonObject toJson() {
        JsonObject json = ChatServer.GSON.toJsonTree(this).getAsJsonObject();
        json.addProperty("type", type());
        return json;
    }

    static BaseMessage fromJson(JsonObject json) {
        String type = ChatServer.str(json, "type");
        Class<? extends BaseMessage> kind = "user".equals(type) ? UserMessage.class
                : "file".equals(type) ? FileMessage.class : "admin".equals(type) ? AdminMessage.class : null;
        return kind == null ? null : ChatServer.GSON.fromJson(json, kind);
    }

    BaseMessage copy() {
        return fromJson(toJson());
    }

    BaseMessage copyWithStatus(SendingStatus status) {
        BaseMessage message = copy();
        message.mStatus = status;
        if (status != SendingStatus.SUCCEEDED) {
            message.mMessageId = 0;
        }
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BaseMessage)) {
            return false;
        }
        BaseMessage other = (BaseMessage) o;
        return mMessageId == other.mMessageId && mUpdatedAt == other.mUpdatedAt;
    }

    @Override
    public int hashCode() {
        return (int) (mMessageId * 31 + mUpdatedAt);
    }
}
