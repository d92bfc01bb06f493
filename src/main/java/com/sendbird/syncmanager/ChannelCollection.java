/*
 * Keeps a filtered, sorted, paged list of group channels for one GroupChannelListQuery and reports
 * each change to a handler on the UI thread as INSERT, REMOVE, MOVE or UPDATE events. fetch reads
 * channels from the shared container, filters them with the query's rules, sorts them in the query
 * order, and appends the next page after the last channel already held. If a page is short, it
 * waits for a sync callback to fetch the rest. Change-log results arrive through a subscriber and
 * are merged by diffing them against the held list and the per-URL offsets. Every change to the
 * list, the offsets and the page boundary runs on one single-thread executor, so these changes
 * happen one at a time, and remove() stops that executor and detaches the collection.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.Member;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.ChannelCollectionHandler;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Usage is to construct one per query, set a handler, call fetch for each page, and call remove
 * when done so the executor and the registrations made in the constructor are released.
 */
public class ChannelCollection {

    private static final String TAG = ChannelCollection.class.getSimpleName();

    private GroupChannelListQuery mQuery;
    private ChannelCollectionHandler mCollectionHandler;
    /**
     * Channels held so far, in query order; pages are appended in sorted order and
     * diffWithCurrentChannels re-sorts after merging. It is only changed inside executor tasks.
     */
    private List<GroupChannel> mChannels = new ArrayList<>();
    /**
     * Offset per URL, recorded when a channel is fetched or inserted and updated when it moves. A
     * URL present here counts as already fetched, and comparing a new offset with the stored one
     * decides UPDATE versus MOVE.
     */
    private Map<String, String> mOffsetMap = new ConcurrentHashMap<>();
    /**
     * Offset of the last held channel, which marks the page boundary. While it is empty,
     * isOutOfOffset reports every channel as outside, so diffs insert nothing until a fetch or the
     * first-insert path in upsertChannel sets it.
     */
    private String mOffset = "";
    private ExecutorService mExecutorService;
    /**
     * Set by the public fetch and cleared at the end of the page task, so that only one page load
     * runs at a time.
     */
    private boolean mIsLoading = false;
    private boolean mIsCollectionRemoved = false;

    public ChannelCollection(GroupChannelListQuery query) {
        mQuery = query;
        mExecutorService = Executors.newSingleThreadExecutor();
        ChannelManager.getInstance().addChannelCollection(this);

        ChannelSynchronizer.getInstance().startSync(mQuery);

        // mSubscriber is an instance field initializer, which Java runs before the constructor
        // body, so it is already set here even though it is declared at the end of the class.
        ChannelChangeLogSync.getInstance().subscribe(mSubscriber);
        ChannelChangeLogSync.getInstance().start(false);
    }

    /**
     * Events are delivered only while a handler is set; onChannelEvent checks the field when the
     * UI runnable runs, not when the event is queued.
     */
    public void setCollectionHandler(ChannelCollectionHandler handler) {
        mCollectionHandler = handler;
    }

    public GroupChannelListQuery getQuery() {
        return mQuery;
    }

    public void remove() {
        Logger.d(TAG, "remove()");
        // The flag is set before shutdown so that runOnSingleThreadPool rejects tasks from
        // container callbacks that arrive during teardown.
        mIsCollectionRemoved = true;
        ChannelManager.getInstance().removeChannelCollection(this);
        ChannelChangeLogSync.getInstance().unsubscribe(mSubscriber);
        // shutdownNow drops queued tasks and interrupts a running one, so a page load in progress
        // may never complete its handler.
        mExecutorService.shutdownNow();
        ChannelSynchronizer.getInstance().stopSync(mQuery);
    }

    /**
     * Because the method is synchronized, the check and the set of mIsLoading happen together. A
     * second call while loading gets the error for code 810200 on the UI thread and changes no
     * state.
     */
    public synchronized void fetch(final CompletionHandler handler) {
        Logger.d(TAG, "fetch()");

        if (mIsLoading) {
            Logger.d(TAG, "Loading is already in progress. Finish fetch");
            SendBirdSyncManager.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810200));
                    }
                }
            });
            return;
        }
        mIsLoading = true;

        // The page size is the query's limit; the private overload also serves the follow-up fetch
        // for a short page.
        fetch(mQuery.getLimit(), handler);
    }

    void pauseSync() {
    }

    void resumeSync() {
    }

    /**
     * Merges one changed channel into the list after the container answers, on the executor.
     */
    void upsertChannel(final GroupChannel channel) {
        Logger.d(TAG, "upsertChannel.");

        if (channel == null) {
            return;
        }

        ChannelManager.getInstance().getContainer().getGroupChannelListQuery(mQuery.getCustomTypesFilter(), mQuery.isIncludeEmpty(),
                mQuery.getOrder(), new ChannelContainer.GetGroupChannelListQueryHandler() {
            @Override
            public void onResult(final GroupChannelListQuery query, final String savePoint, SendBirdException e) {
                runOnSingleThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        // A channel that fails the query filters produces no event, even if it was
                        // held before.
                        List<GroupChannel> filteredChannels = filterChannels(Collections.singletonList(channel));
                        if (filteredChannels.size() == 0) {
                            return;
                        }

                        // With no more pages, no save point and an empty list, mOffset is still
                        // empty, and diffWithCurrentChannels would treat the channel as out of
                        // offset and drop it. This path inserts it directly and makes its offset
                        // the page boundary.
                        if (query != null && !query.hasNext() && (savePoint == null || savePoint.isEmpty())
                                && mChannels.size() == 0) {

                            mChannels.add(channel);
                            String offset = SyncManagerUtils.getOffset(channel, mQuery);
                            mOffset = offset;
                            mOffsetMap.put(channel.getUrl(), offset);

                            onChannelEvent(filteredChannels, ChannelEventAction.INSERT);

                        } else {
                            diffWithCurrentChannels(filteredChannels);
                        }
                    }
                });
            }
        });
    }

    /**
     * The query and save point returned by the container are not used here; the call only delays
     * the merge until the container has answered, and the merge then runs on the executor.
     */
    void upsertChannels(final List<GroupChannel> channels) {
        if (channels == null || channels.size() == 0) {
            return;
        }

        Logger.d(TAG, "upsertChannels. size = " + channels.size());
        ChannelManager.getInstance().getContainer().getGroupChannelListQuery(mQuery.getCustomTypesFilter(), mQuery.isIncludeEmpty(),
                mQuery.getOrder(), new ChannelContainer.GetGroupChannelListQueryHandler() {
            @Override
            public void onResult(GroupChannelListQuery query, String savePoint, SendBirdException e) {
                runOnSingleThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        List<GroupChannel> filteredChannels = filterChannels(channels);
                        if (filteredChannels.size() == 0) {
                            return;
                        }

                        diffWithCurrentChannels(filteredChannels);
                    }
                });
            }
        });
    }

    /**
     * Drops the held channels whose URL is listed and emits one REMOVE event with them. Listed
     * URLs that are not held are ignored.
     */
    void removeChannelUrls(final List<String> channelUrls) {
        Logger.d(TAG, "removeChannelUrls. size = " + channelUrls.size());
        runOnSingleThreadPool(new Runnable() {
            @Override
            public void run() {
                List<GroupChannel> removedChannels = new ArrayList<>();
                // Removing through the iterator avoids ConcurrentModificationException. The break
                // stops at the first matching URL. The offset goes too, so a channel that comes
                // back is inserted again.
                Iterator<GroupChannel> it = mChannels.iterator();

                while (it.hasNext()) {
                    GroupChannel channel = it.next();

                    for (String channelUrl : channelUrls) {
                        if (channel.getUrl().equals(channelUrl)) {
                            removedChannels.add(channel);
                            it.remove();
                            mOffsetMap.remove(channelUrl);
                            break;
                        }
                    }
                }

                // If nothing matched, the list is empty and onChannelEvent emits nothing.
                onChannelEvent(removedChannels, ChannelEventAction.REMOVE);
            }
        });
    }

    /**
     * Builds the next page from the container's whole channel set, filtering and sorting it with
     * the same rules as the held list, so its position can be found by URL.
     */
    private void fetch(final int limit, final CompletionHandler handler) {
        Logger.d(TAG, getName() + " fetch() limit = " + limit);

        ChannelManager.getInstance().getContainer().getGroupChannelListQuery(mQuery.getCustomTypesFilter(), mQuery.isIncludeEmpty(),
                mQuery.getOrder(), new ChannelContainer.GetGroupChannelListQueryHandler() {
            @Override
            public void onResult(final GroupChannelListQuery query, final String savePoint, SendBirdException e) {
                runOnSingleThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        System.currentTimeMillis();

                        List<GroupChannel> channels = ChannelManager.getInstance().getContainer().getChannels();
                        channels = filterChannels(channels);

                        // Sort with Order
                        Collections.sort(channels, mChannelComparator);
                        List<GroupChannel> fetchedChannels = new ArrayList<>();

                        // The page starts right after the last held channel. If that channel is
                        // not in the sorted set any more, every channel is skipped and the page is
                        // empty.
                        GroupChannel lastChannel = mChannels.size() == 0 ? null : mChannels.get(mChannels.size()-1);
                        boolean isLastChannelFound = lastChannel == null;

                        for (GroupChannel channel : channels) {
                            if (!isLastChannelFound) {
                                if (channel.getUrl().equals(lastChannel.getUrl())) {
                                    isLastChannelFound = true;
                                }
                                continue;
                            }

                            // Is out of savePoint ?
                            if (query != null && query.hasNext() && isOutOfSavePoint(channel, savePoint)) {
                                continue;
                            }

                            fetchedChannels.add(channel);
                            // Stops at the limit, so at most limit channels are added per call.
                            if (fetchedChannels.size() >= limit) {
                                break;
                            }
                        }

                        // Save offsets to 'mOffsetMap'
                        for (GroupChannel groupChannel : fetchedChannels) {
                            String offset = SyncManagerUtils.getOffset(groupChannel, mQuery);
                            mOffsetMap.put(groupChannel.getUrl(), offset);
                        }

                        mChannels.addAll(fetchedChannels);
                        if (mChannels.size() > 0) {
                            // The new page boundary is the offset of the last held channel, which
                            // stays unchanged when the page is empty.
                            mOffset = SyncManagerUtils.getOffset(mChannels.get(mChannels.size() - 1), mQuery);
                        }

                        onChannelEvent(fetchedChannels, ChannelEventAction.INSERT);

                        // For example, with a limit of 20 and 12 channels found, a listener
                        // waiting for 8 more is registered, and its onSynced fetches up to 8 once
                        // the synchronizer reports.
                        if (fetchedChannels.size() < limit) {
                            // It needs to fetch additionally.
                            int insufficientChannelCount = limit - fetchedChannels.size();
                            ChannelSynchronizer.getInstance().subscribe(ChannelCollection.this, new ChannelSynchronizerEventListenerImpl(insufficientChannelCount));
                        }

                        // Cleared before the completion callback is posted, so a new fetch can
                        // start from inside that handler.
                        mIsLoading = false;

                        SendBirdSyncManager.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (handler != null) {
                                    handler.onCompleted(null);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Classifies each incoming channel against the held list and the page boundary, then emits the
     * events grouped by action in the order insert, remove, move, update.
     */
    private void diffWithCurrentChannels(List<GroupChannel> channels) {
        List<GroupChannel> insertedChannels = new ArrayList<>();
        List<GroupChannel> updatedChannels = new ArrayList<>();
        List<GroupChannel> removedChannels = new ArrayList<>();
        List<GroupChannel> movedChannels = new ArrayList<>();

        // Held instances are first replaced by the new objects with the same URL, so UPDATE and
        // MOVE results and the later sort use the fresh data.
        updateChannels(channels);

        for (GroupChannel channel : channels) {
            String offset = SyncManagerUtils.getOffset(channel, mQuery);

            if (mOffsetMap.containsKey(channel.getUrl())) {
                // Previously fetched channels
                if (isOutOfOffset(channel)) {
                    removedChannels.add(channel);
                    mOffsetMap.remove(channel.getUrl());
                    removeFetchedChannel(channel);

                } else if (offset.equals(mOffsetMap.get(channel.getUrl()))) {
                    // Same position
                    updatedChannels.add(channel);

                } else {
                    // The position has been moved.
                    movedChannels.add(channel);
                    // Only the stored offset changes here; the channel stays in mChannels and the
                    // sort below moves it to its new place.
                    mOffsetMap.put(channel.getUrl(), offset);
                }
            } else {
                // New to not yet having fetched
                if (!isOutOfOffset(channel)) {
                    insertedChannels.add(channel);
                    mOffsetMap.put(channel.getUrl(), offset);
                    mChannels.add(channel);
                }
            }
        }

        // Re-sorting is required because inserted channels were appended at the end and moved
        // channels keep their old index.
        Collections.sort(mChannels, mChannelComparator);

        onChannelEvent(insertedChannels, ChannelEventAction.INSERT);
        onChannelEvent(removedChannels, ChannelEventAction.REMOVE);
        onChannelEvent(movedChannels, ChannelEventAction.MOVE);
        onChannelEvent(updatedChannels, ChannelEventAction.UPDATE);
    }

    /**
     * Replaces each held channel with the new object that has the same URL, matching only the
     * first one. New channels that are not held are skipped, and null entries are skipped on both
     * sides.
     */
    private void updateChannels(List<GroupChannel> newChannels) {
        if (newChannels == null) {
            return;
        }

        for (GroupChannel newChannel : newChannels) {
            if (newChannel == null) {
                continue;
            }

            // Update dataSource.
            for (int i = 0; i < mChannels.size(); i++) {
                GroupChannel oldChannel = mChannels.get(i);
                if (oldChannel == null) {
                    continue;
                }
                if (newChannel.getUrl().equals(oldChannel.getUrl())) {
                    mChannels.set(i, newChannel);
                    break;
                }
            }
        }
    }

    /**
     * Linear search by URL; returns null for a null URL or a channel that is not held.
     */
    protected GroupChannel getChannel(String channelUrl) {
        if (channelUrl != null && mChannels != null) {
            for (GroupChannel groupChannel : mChannels) {
                if (groupChannel != null && groupChannel.getUrl().equals(channelUrl)) {
                    return groupChannel;
                }
            }
        }

        return null;
    }

    /**
     * Used only in log messages to tell collections apart.
     */
    private String name = "";
    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Tasks offered after remove() or after shutdown are silently dropped, not run.
     */
    private void runOnSingleThreadPool(Runnable runnable) {
        if (!mExecutorService.isShutdown() && !mIsCollectionRemoved) {
            mExecutorService.execute(runnable);
        }
    }

    /**
     * Remembers how many channels the short page lacked and fetches that many when the
     * synchronizer reports, without a completion handler, whatever the exception.
     */
    private class ChannelSynchronizerEventListenerImpl implements ChannelSynchronizer.ChannelSynchronizerEventListener {

        private int mInsufficientChannelCount;

        ChannelSynchronizerEventListenerImpl(int insufficientChannelCount) {
            mInsufficientChannelCount = insufficientChannelCount;
        }

        @Override
        public void onSynced(SendBirdException e) {
            Logger.d(TAG, getName() + " onSynced. insufficientChannelCount = " + mInsufficientChannelCount);
            fetch(mInsufficientChannelCount, null);
        }
    }

    /**
     * An empty or null save point means no limit, so nothing is out of range.
     */
    private boolean isOutOfSavePoint(GroupChannel channel, String savePoint) {
        if (savePoint == null || savePoint.isEmpty()) {
            return false;
        }
        return (compareTo(channel, savePoint, mQuery.getOrder()) > 0);
    }

    /**
     * True when the channel sorts after the last held channel, meaning it lies beyond the loaded
     * pages.
     */
    private boolean isOutOfOffset(GroupChannel channel) {
        if (mOffset == null || mOffset.isEmpty()) {
            return true;
        }
        return (compareTo(channel, mOffset, mQuery.getOrder()) > 0);
    }

    /**
     * Removes only the first held channel with the same URL.
     */
    private void removeFetchedChannel(GroupChannel channel) {
        for (int i = 0; i < mChannels.size(); i++) {
            if (channel.getUrl().equals(mChannels.get(i).getUrl())) {
                mChannels.remove(i);
                break;
            }
        }
    }

    private int findIndexOfChannel(GroupChannel channel) {
        if (mChannels.size() == 0) {
            return 0;
        }

        int index = mChannels.size();

        for (int i = 0; i < mChannels.size(); i++) {
            GroupChannel c = mChannels.get(i);

            if (c.getUrl().equals(channel.getUrl())) {
                return i;
            }

            if (compareTo(channel, c, mQuery.getOrder()) < 0) {
                index = i;
                break;
            }
        }

        return index;
    }

    private int getIndexOfChannel(GroupChannel channel) {
        if (mChannels == null || mChannels.size() == 0) {
            return -1;
        }

        for (int i = 0; i < mChannels.size(); i++) {
            if (mChannels.get(i).getUrl().equals(channel.getUrl())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Orders channels with the query's order, using the same rules as the offset comparisons so
     * that sorted positions and boundary checks agree.
     */
    private Comparator<GroupChannel> mChannelComparator = new Comparator<GroupChannel>() {
        @Override
        public int compare(GroupChannel c1, GroupChannel c2) {
            return compareTo(c1, c2, mQuery.getOrder());
        }
    };

    /**
     * Returns a negative value when c1 comes first. Both time orders put the newer item first:
     * creation times 200 and 100 give -1, so 200 sorts ahead.
     */
    private int compareTo(GroupChannel c1, GroupChannel c2, GroupChannelListQuery.Order order) {

        switch(order) {
            case CHRONOLOGICAL:
                if (c1.getCreatedAt() > c2.getCreatedAt()) {
                    return -1;
                }
                if (c1.getCreatedAt() < c2.getCreatedAt()) {
                    return 1;
                }
                return 0;
            case LATEST_LAST_MESSAGE:
                BaseMessage m1 = c1.getLastMessage();
                BaseMessage m2 = c2.getLastMessage();

                // A channel without a last message is placed by its own creation time.
                long createdAt1 = (m1 != null ? m1.getCreatedAt() : c1.getCreatedAt());
                long createdAt2 = (m2 != null ? m2.getCreatedAt() : c2.getCreatedAt());

                if (createdAt1 > createdAt2) {
                    return -1;
                }

                if (createdAt1 < createdAt2) {
                    return 1;
                }

                return 0;
            case CHANNEL_NAME_ALPHABETICAL:
                // Names sort in ascending String order, which is case-sensitive.
                return c1.getName().compareTo(c2.getName());
        }

        return 0;
    }

    /**
     * Compares a channel with an offset or save point string using the same direction as the
     * channel comparator, so a positive result means the channel sorts after that point.
     */
    private int compareTo(GroupChannel channel, String savePoint, GroupChannelListQuery.Order order) {
        switch(order) {
            case CHRONOLOGICAL:
                // For the time orders the string must be a decimal long, or Long.valueOf throws
                // NumberFormatException.
                long createdAt = Long.valueOf(savePoint);

                if (channel.getCreatedAt() > createdAt) {
                    return -1;
                }
                if (channel.getCreatedAt() < createdAt) {
                    return 1;
                }
                return 0;
            case LATEST_LAST_MESSAGE:
                long createdAt1 = (channel.getLastMessage() == null ? channel.getCreatedAt() : channel.getLastMessage().getCreatedAt());
                long createdAt2 = Long.valueOf(savePoint);

                if (createdAt1 > createdAt2) {
                    return -1;
                }

                if (createdAt1 < createdAt2) {
                    return 1;
                }

                return 0;
            case CHANNEL_NAME_ALPHABETICAL:
                return channel.getName().compareTo(savePoint);
        }

        return 0;
    }

    /**
     * Empty or null lists are ignored, so callers can pass each action's list without checking it.
     * The list is handed to the handler by reference on the UI thread.
     */
    private void onChannelEvent(final List<GroupChannel> list, final ChannelEventAction action) {
        if (list == null || list.size() == 0) {
            return;
        }

        Logger.d(TAG, "onChannelEvent. list size = " + list.size() + ", action = " + action);

        SendBirdSyncManager.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (mCollectionHandler != null) {
                    mCollectionHandler.onChannelEvent(ChannelCollection.this, list, action);
                }
            }
        });
    }

    /**
     * Applies the query's filters to local channels; a channel is kept only if it passes every
     * filter that is set, and a null filter value means that filter is off.
     */
    private List<GroupChannel> filterChannels(List<GroupChannel> channels) {
        List<GroupChannel> filteredChannels = new ArrayList<>();

        for (GroupChannel groupChannel : channels) {
            // include empty
            if (!mQuery.isIncludeEmpty() && groupChannel.getLastMessage() == null) {
                continue;
            }

            // Super
            if ((mQuery.getSuperChannelFilter() == GroupChannelListQuery.SuperChannelFilter.SUPER_CHANNEL_ONLY && !groupChannel.isSuper()) ||
                    mQuery.getSuperChannelFilter() == GroupChannelListQuery.SuperChannelFilter.NONSUPER_CHANNEL_ONLY && groupChannel.isSuper()) {
                continue;
            }
            // Public
            if ((mQuery.getPublicChannelFilter() == GroupChannelListQuery.PublicChannelFilter.PUBLIC && !groupChannel.isPublic()) ||
                    mQuery.getPublicChannelFilter() == GroupChannelListQuery.PublicChannelFilter.PRIVATE && groupChannel.isPublic()) {
                continue;
            }

            // channelUrlFilters
            List<String> channelUrlsFilter = mQuery.getChannelUrlsFilter();
            if (channelUrlsFilter != null) {
                boolean isExists = false;

                for (String url : channelUrlsFilter) {
                    // The URL filter lists whole channel URLs.
                    if (groupChannel.getUrl().equals(url)) {
                        isExists = true;
                        break;
                    }
                }

                if (!isExists) {
                    continue;
                }
            }

            // setCustomTypeStartsWithFilter
            String customTypeStartsWith = mQuery.getCustomTypeStartsWithFilter();
            // The prefix filter compares the channel's custom type with startsWith, while the
            // custom types list below requires an exact match.
            if (customTypeStartsWith != null && !groupChannel.getCustomType().startsWith(customTypeStartsWith)) {
                continue;
            }

            // customTypesFilter
            List<String> customTypes = mQuery.getCustomTypesFilter();
            if (customTypes != null) {
                boolean isExists = false;

                for(String customType : customTypes) {
                    if (groupChannel.getCustomType().equals(customType)) {
                        isExists = true;
                        break;
                    }
                }
                if (!isExists) {
                    continue;
                }
            }

            // setUserIdsExactFilter
            List<String> userIdsExactFilters = mQuery.getUserIdsExactFilter();
            if (userIdsExactFilters != null) {
                // Check same count
                if (groupChannel.getMembers().size() != userIdsExactFilters.size()) {
                    continue;
                }

                // Check exactly matched
                boolean isMembersExactlyIn = true;
                for (Member member : groupChannel.getMembers()) {
                    boolean isExists = false;

                    for (String userId : userIdsExactFilters) {
                        if (userId.equals(member.getUserId())) {
                            isExists = true;
                            break;
                        }
                    }

                    if (!isExists) {
                        isMembersExactlyIn = false;
                        break;
                    }
                }

                if (!isMembersExactlyIn) {
                    continue;
                }
            }


            // setUserIdsIncludeFilter
            List<String> userIdsIncludeFilter = mQuery.getUserIdsIncludeFilter();
            // Counts how many filter IDs are found among the members. For example, with filter [a,
            // b] and only member a, the count is 1: AND drops the channel because 1 < 2, and OR
            // keeps it because the count is not 0.
            if (userIdsIncludeFilter != null) {
                int isMembersInclude = 0;

                for (String userIdFilter : userIdsIncludeFilter) {
                    for (Member member : groupChannel.getMembers()) {
                        if (member.getUserId().equals(userIdFilter)) {
                            isMembersInclude++;
                            break;
                        }
                    }
                }

                if ((mQuery.getUserIdsIncludeFilterQueryType() == GroupChannelListQuery.QueryType.AND && isMembersInclude < userIdsIncludeFilter.size()) ||
                        (mQuery.getUserIdsIncludeFilterQueryType() == GroupChannelListQuery.QueryType.OR && isMembersInclude == 0)) {
                    continue;
                }
            }

            // setNicknameContainsFilter
            String nicknameContainsFilter = mQuery.getNicknameContainsFilter();
            if (nicknameContainsFilter != null) {
                boolean isExists = false;
                for (Member member : groupChannel.getMembers()) {
                    if (member.getNickname().contains(nicknameContainsFilter)) {
                        isExists = true;
                        break;
                    }
                }
                if (!isExists) {
                    continue;
                }
            }

            // setChannelNameContainsFilter
            if (mQuery.getChannelNameContainsFilter() != null && !groupChannel.getName().contains(mQuery.getChannelNameContainsFilter())) {
                continue;
            }

            // setMemberStateFilter
            if (mQuery.getMemberStateFilter() != GroupChannelListQuery.MemberStateFilter.ALL) {
                if (mQuery.getMemberStateFilter() == GroupChannelListQuery.MemberStateFilter.JOINED) {
                    if (!groupChannel.getMyMemberState().equals(Member.MemberState.JOINED)) {
                        continue;
                    }

                } else if (groupChannel.getMyMemberState() != Member.MemberState.INVITED) {
                    continue;
                }
            }

            filteredChannels.add(groupChannel);
        }

        return filteredChannels;
    }

    /**
     * Change-log results feed both paths: updated channels go through the diff merge, and deleted
     * URLs go through removal.
     */
    private ChannelChangeLogSync.ChannelChangeLogSubscriber mSubscriber = new ChannelChangeLogSync.ChannelChangeLogSubscriber() {
        @Override
        public void onSynced(List<GroupChannel> updatedChannels, List<String> deletedChannelUrls) {
            upsertChannels(updatedChannels);
            removeChannelUrls(deletedChannelUrls);
        }
    };
}
