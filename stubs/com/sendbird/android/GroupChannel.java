// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GroupChannel extends BaseChannel {
    public interface GroupChannelGetHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    private transient BaseMessage mLastMessage;   // written by hand: its class depends on its type
    private long mMessageOffsetTimestamp;
    private boolean mIsSuper;
    private boolean mIsPublic;
    private List<Member> mMembers;
    private Member.MemberState mMyMemberState;

    GroupChannel(String url, String name, String customType, long createdAt, BaseMessage lastMessage, long messageOffsetTimestamp,
                 boolean isSuper, boolean isPublic, List<Member> members, Member.MemberState myMemberState) {
        super(url, name, customType, createdAt);
        mLastMessage = lastMessage;
        mMessageOffsetTimestamp = messageOffsetTimestamp;
        mIsSuper = isSuper;
        mIsPublic = isPublic;
        mMembers = members;
        mMyMemberState = myMemberState;
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    /**
     * Answers synchronously from the in-process ChatServer before this returns, whereas the SDK
     * fetches the channel over the network and calls the handler later.
     */
    public static void getChannel(String channelUrl, GroupChannelGetHandler handler) {
        GroupChannel channel;
        try {
            synchronized (ChatServer.LOCK) {
                channel = ChatServer.channelCopy(ChatServer.myChannel(channelUrl));
            }
        } catch (SendBirdException e) {
            if (handler != null) {
                handler.onResult(null, e);
            }
            return;
        }
        if (handler != null) {
            handler.onResult(channel, null);
        }
    }

    public BaseMessage getLastMessage() {
        return mLastMessage;
    }

    public long getMessageOffsetTimestamp() {
        return mMessageOffsetTimestamp;
    }

    public boolean isSuper() {
        return mIsSuper;
    }

    public boolean isPublic() {
        return mIsPublic;
    }

    public List<Member> getMembers() {
        return new ArrayList<>(mMembers);
    }

    public Member.MemberState getMyMemberState() {
        return mMyMemberState;
    }

    @Override
    public boolean isGroupChannel() {
        return true;
    }

    @Override
    public byte[] serialize() {
        JsonObject json = ChatServer.GSON.toJsonTree(this).getAsJsonObject();
        json.add("last_message", mLastMessage == null ? null : mLastMessage.toJson());
        return ChatServer.bytes(json);
    }

    static GroupChannel fromBytes(byte[] data) {
        JsonObject json = ChatServer.parse(data);
        try {
            GroupChannel channel = ChatServer.GSON.fromJson(json, GroupChannel.class);
            JsonElement last = json.get("last_message");
            channel.mLastMessage = last.isJsonObject() ? BaseMessage.fromJson(last.getAsJsonObject()) : null;
            return channel;
        } catch (RuntimeException e) {
            return null;   // also when data was not JSON (json == null)
        }
    }
}
