// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pages the current user's channels. The paging position (sort key and url of the last channel
 * handed out) is part of the query's state and survives serialize / buildFromSerializedData.
 */
public class GroupChannelListQuery {
    public enum Order { CHRONOLOGICAL, LATEST_LAST_MESSAGE, CHANNEL_NAME_ALPHABETICAL }

    public enum HiddenChannelFilter { UNHIDDEN, HIDDEN, ALL }

    public enum MemberStateFilter { ALL, JOINED, INVITED }

    public enum SuperChannelFilter { ALL, SUPER_CHANNEL_ONLY, NONSUPER_CHANNEL_ONLY }

    public enum PublicChannelFilter { ALL, PUBLIC, PRIVATE }

    public enum UnreadChannelFilter { ALL, UNREAD_MESSAGE }

    public enum QueryType { AND, OR }

    public interface GroupChannelListQueryResultHandler {
        void onResult(List<GroupChannel> channels, SendBirdException e);
    }

    private int mLimit = 20;
    private Order mOrder = Order.CHRONOLOGICAL;
    private boolean mIncludeEmpty = true;
    private List<String> mCustomTypesFilter;
    private List<String> mChannelUrlsFilter;
    private SuperChannelFilter mSuperChannelFilter = SuperChannelFilter.ALL;
    private PublicChannelFilter mPublicChannelFilter = PublicChannelFilter.ALL;
    private String mCustomTypeStartsWithFilter;
    private List<String> mUserIdsExactFilter;
    private List<String> mUserIdsIncludeFilter;
    private QueryType mUserIdsIncludeFilterQueryType = QueryType.AND;
    private String mNicknameContainsFilter;
    private String mChannelNameContainsFilter;
    private MemberStateFilter mMemberStateFilter = MemberStateFilter.ALL;
    private String mMetaDataOrderKeyFilter;
    private HiddenChannelFilter mHiddenChannelFilter = HiddenChannelFilter.UNHIDDEN;
    private UnreadChannelFilter mUnreadChannelFilter = UnreadChannelFilter.ALL;
    private boolean mHasNext = true;
    private boolean mHasPosition = false;
    private long mPositionTime;
    private String mPositionName;
    private String mPositionUrl;

    GroupChannelListQuery() {
    }

    public int getLimit() { return mLimit; }
    public Order getOrder() { return mOrder; }
    public boolean isIncludeEmpty() { return mIncludeEmpty; }
    public List<String> getCustomTypesFilter() { return mCustomTypesFilter; }
    public List<String> getChannelUrlsFilter() { return mChannelUrlsFilter; }
    public SuperChannelFilter getSuperChannelFilter() { return mSuperChannelFilter; }
    public PublicChannelFilter getPublicChannelFilter() { return mPublicChannelFilter; }
    public String getCustomTypeStartsWithFilter() { return mCustomTypeStartsWithFilter; }
    public List<String> getUserIdsExactFilter() { return mUserIdsExactFilter; }
    public List<String> getUserIdsIncludeFilter() { return mUserIdsIncludeFilter; }
    public QueryType getUserIdsIncludeFilterQueryType() { return mUserIdsIncludeFilterQueryType; }
    public String getNicknameContainsFilter() { return mNicknameContainsFilter; }
    public String getChannelNameContainsFilter() { return mChannelNameContainsFilter; }
    public MemberStateFilter getMemberStateFilter() { return mMemberStateFilter; }

    public synchronized boolean hasNext() {
        return mHasNext;
    }

    public void setLimit(int limit) { mLimit = limit; }
    public void setOrder(Order order) { mOrder = order; }
    public void setIncludeEmpty(boolean includeEmpty) { mIncludeEmpty = includeEmpty; }
    public void setCustomTypesFilter(List<String> customTypes) { mCustomTypesFilter = customTypes == null ? null : new ArrayList<>(customTypes); }
    /**
     * This setter and the ones below it only store a value that next() never reads, so nickname,
     * meta data key, hidden, member state, super, public and unread filters select nothing here,
     * while the SDK sends them with the request and the server applies them.
     */
    public void setNicknameContainsFilter(String nickname) { mNicknameContainsFilter = nickname; }
    public void setMetaDataOrderKeyFilter(String key) { mMetaDataOrderKeyFilter = key; }
    public void setHiddenChannelFilter(HiddenChannelFilter filter) { mHiddenChannelFilter = filter; }
    public void setMemberStateFilter(MemberStateFilter filter) { mMemberStateFilter = filter; }
    public void setSuperChannelFilter(SuperChannelFilter filter) { mSuperChannelFilter = filter; }
    public void setPublicChannelFilter(PublicChannelFilter filter) { mPublicChannelFilter = filter; }
    public void setUnreadChannelFilter(UnreadChannelFilter filter) { mUnreadChannelFilter = filter; }

    /**
     * Next page of the current user's channels after the paging position, in the query's order
     * (ties broken by url), by the limit, custom types and include-empty flag; the library sets
     * the other filters to all.
     */
    public void next(GroupChannelListQueryResultHandler handler) {
        // The page is built and the handler called before next() returns, while the SDK loads the
        // page in the background and answers later.
        List<GroupChannel> page = new ArrayList<>();
        // A second next() from another thread waits here for the first to finish, whereas the SDK
        // answers an overlapping call with a query-in-progress error.
        synchronized (this) {
            List<GroupChannel> after = new ArrayList<>();
            try {
                synchronized (ChatServer.LOCK) {
                    ChatServer.requireConnected();
                    String me = ChatServer.sCurrentUser.getUserId();
                    for (ChatServer.Chan chan : ChatServer.sChannels.values()) {
                        if (chan.mMembers.contains(me)) {
                            GroupChannel channel = ChatServer.channelCopy(chan);
                            if (accepts(channel) && (!mHasPosition || comparePosition(channel, mPositionTime, mPositionName, mPositionUrl) > 0)) {
                                after.add(channel);
                            }
                        }
                    }
                }
            } catch (SendBirdException e) {
                if (handler != null) {
                    handler.onResult(null, e);
                }
                return;
            }
            Collections.sort(after, new Comparator<GroupChannel>() {
                @Override
                public int compare(GroupChannel c1, GroupChannel c2) {
                    return comparePosition(c1, sortTime(c2), c2.getName(), c2.getUrl());
                }
            });
            page.addAll(after.subList(0, Math.min(Math.max(mLimit, 1), after.size())));
            if (!page.isEmpty()) {
                GroupChannel last = page.get(page.size() - 1);
                mHasPosition = true;
                mPositionTime = sortTime(last);
                mPositionName = last.getName();
                mPositionUrl = last.getUrl();
            }
            mHasNext = after.size() > page.size();
        }
        if (handler != null) {
            handler.onResult(page, null);
        }
    }

    private boolean accepts(GroupChannel channel) {
        if (!mIncludeEmpty && channel.getLastMessage() == null) {
            return false;
        }
        if (mCustomTypesFilter != null && !mCustomTypesFilter.contains(channel.getCustomType())) {
            return false;
        }
        return true;
    }

    private long sortTime(GroupChannel channel) {
        if (mOrder == Order.LATEST_LAST_MESSAGE && channel.getLastMessage() != null) {
            return channel.getLastMessage().getCreatedAt();
        }
        return channel.getCreatedAt();
    }

    /** Negative when the channel comes before the given position: newest first, or name ascending. */
    private int comparePosition(GroupChannel channel, long time, String name, String url) {
        int result = mOrder == Order.CHANNEL_NAME_ALPHABETICAL
                ? channel.getName().compareTo(name)
                : Long.compare(time, sortTime(channel));
        return result != 0 ? result : channel.getUrl().compareTo(url);
    }

    public synchronized byte[] serialize() {
        return ChatServer.GSON.toJson(this).getBytes(ChatServer.UTF8);
    }

    public static GroupChannelListQuery buildFromSerializedData(byte[] data) {
        try {
            return ChatServer.GSON.fromJson(new String(data, ChatServer.UTF8), GroupChannelListQuery.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
