/*
 * Keeps an in-memory map of group channels keyed by URL, mirroring the channels that
 * DatabaseController stores for the current SyncManager user. Each database-backed method first
 * reads the user id from SendBirdSyncManager. When that id is null, it reports SyncManagerError
 * 810100 to the handler and does not touch the database. Otherwise it calls DatabaseController and
 * changes the map inside that callback, and only on success. Every map access holds
 * mChannelMapLock, so callbacks and readers such as getChannels() never see the map half-changed.
 * The list-query methods pass straight through to the database and leave the map alone.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBirdException;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ChannelContainer {
    /**
     * Guards every read and write of mChannelMap, since a LinkedHashMap is not synchronized on its
     * own.
     */
    private final Object mChannelMapLock = new Object();
    /**
     * Keyed by channel URL. LinkedHashMap keeps the order in which URLs were first put, and
     * putting an existing URL again replaces the value without moving it.
     */
    private Map<String, GroupChannel> mChannelMap;

    ChannelContainer() {
        mChannelMap = new LinkedHashMap<>();
    }

    /**
     * Empties the cache at once and then reloads it from the database through
     * getChannels(GetChannelsHandler). The caller's handler only learns whether that reload
     * failed; it never receives the channels.
     */
    void setup(final CompletionHandler handler) {
        synchronized (mChannelMapLock) {
            // Cleared before the load, so readers get an empty list rather than stale entries
            // while the database call runs. If the user id is null, the cache stays empty.
            mChannelMap.clear();
        }

        getChannels(new GetChannelsHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendBirdException e) {
                // A failure is only printed here. The cache then keeps whatever the failed load
                // left, and the error is still passed on.
                if (e != null) {
                    e.printStackTrace();
                }

                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    /**
     * Returns a fresh copy, so callers can iterate it without holding the lock and without seeing
     * later cache changes.
     */
    List<GroupChannel> getChannels() {
        return convertChannelMapToList();
    }

    /**
     * Returns the stored channel but caches it only if it is stored and the URL is not cached yet,
     * so an instance already in the cache is not replaced here. The caller gets the database
     * result either way.
     */
    void getChannel(final String channelUrl, final GetChannelHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().getChannel(userId, channelUrl, new GetChannelHandler() {
            @Override
            public void onResult(GroupChannel channel, SendBirdException e) {
                synchronized (mChannelMapLock) {
                    if (channel != null && !mChannelMap.containsKey(channelUrl)) {
                        mChannelMap.put(channelUrl, channel);
                    }
                }

                if (handler != null) {
                    handler.onResult(channel, e);
                }
            }
        });
    }

    /**
     * Replaces the whole cache with the user's channel list from the database, so URLs the
     * database no longer has drop out of the cache.
     */
    void getChannels(final GetChannelsHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().getAllChannels(userId, new GetChannelsHandler() {
            @Override
            public void onResult(List<GroupChannel> channels, SendBirdException e) {
                // On a database error the cache is left as it was, and the handler gets a null
                // list with the error.
                if (e != null) {
                    if (handler != null) {
                        handler.onResult(null, e);
                    }
                    return;
                }

                synchronized (mChannelMapLock) {
                    // Clearing and refilling happen under one hold of the lock, so no reader sees
                    // a half-built map. An empty list from the database leaves the cache empty.
                    mChannelMap.clear();
                    for (GroupChannel channel : channels) {
                        mChannelMap.put(channel.getUrl(), channel);
                    }
                }

                if (handler != null) {
                    handler.onResult(channels, e);
                }
            }
        });
    }

    /**
     * Writes the given channels to the database and, only after that succeeds, puts the same
     * instances into the cache, replacing any cached entry with the same URL.
     */
    void upsertChannels(final List<GroupChannel> channels, final UpsertChannelHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, null, SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().upsertChannels(userId, channels, new UpsertChannelHandler() {
            @Override
            public void onResult(List<GroupChannel> insertedChannels, List<GroupChannel> updatedChannels, SendBirdException e) {
                if (e != null) {
                    if (handler != null) {
                        handler.onResult(null , null, e);
                    }
                    return;
                }

                synchronized (mChannelMapLock) {
                    // The cache takes the caller's list, not the inserted and updated lists from
                    // the database; the handler still gets those two lists. Example: upserting
                    // channels a and b caches both, whether the database reports them as inserted
                    // or updated.
                    for (GroupChannel channel : channels) {
                        mChannelMap.put(channel.getUrl(), channel);
                    }
                }

                if (handler != null) {
                    handler.onResult(insertedChannels, updatedChannels, e);
                }
            }
        });
    }

    void removeChannelUrl(final String channelUrl, final CompletionHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().deleteChannel(userId, channelUrl, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                // The cached entry is dropped only after the database delete succeeds. On error
                // the cache keeps it, and the error goes to the handler.
                if (e == null) {
                    synchronized (mChannelMapLock) {
                        mChannelMap.remove(channelUrl);
                    }
                }

                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    void removeChannelUrls(final List<String> channelUrls, final CompletionHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().deleteChannels(userId, channelUrls, new CompletionHandler() {
            @Override
            public void onCompleted(SendBirdException e) {
                // All listed URLs leave the cache together, and only if the batch delete
                // succeeded. URLs that were never cached are simply not found by remove.
                if (e == null) {
                    synchronized (mChannelMapLock) {
                        for (String channelUrl : channelUrls) {
                            mChannelMap.remove(channelUrl);
                        }
                    }
                }

                if (handler != null) {
                    handler.onCompleted(e);
                }
            }
        });
    }

    /**
     * Pass-through to DatabaseController for stored channel list queries, after the same user-id
     * check. Like the upsert and delete versions below it, it never reads or changes the channel
     * cache.
     */
    void getGroupChannelListQuery(List<String> customTypes, boolean includeEmpty, GroupChannelListQuery.Order order, GetGroupChannelListQueryHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onResult(null, null, SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().getGroupChannelListQueryFromDb(userId, customTypes, includeEmpty, order, handler);
    }

    void upsertGroupChannelListQuery(GroupChannelListQuery query, String savePoint, CompletionHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().upsertGroupChannelListQuery(userId, query, savePoint, handler);
    }

    void deleteGroupChannelListQuery(GroupChannelListQuery query, CompletionHandler handler) {
        String userId = SendBirdSyncManager.getInstance().getUserId();
        if (userId == null) {
            if (handler != null) {
                handler.onCompleted(SyncManagerError.getException(810100));
            }
            return;
        }

        DatabaseController.getInstance().deleteGroupChannelListQuery(userId, query, handler);
    }


    /**
     * Copies the values in map order into a new list while holding the lock, so the caller's list
     * stays fixed even if the cache changes afterwards.
     */
    private List<GroupChannel> convertChannelMapToList() {
        List<GroupChannel> channels = new ArrayList<>();
        synchronized (mChannelMapLock) {
            if (mChannelMap != null) {
                channels.addAll(mChannelMap.values());
            }
        }
        return channels;
    }

    void clear() {
        synchronized (mChannelMapLock) {
            mChannelMap.clear();
        }
    }

    /**
     * Unlike clear(), this also asks SharedPreferencesManager to remove the message change-log
     * token for each cached channel URL before emptying the cache. Both steps run under the lock.
     */
    void clear(String userId) {
        synchronized (mChannelMapLock) {
            for (GroupChannel groupChannel : mChannelMap.values()) {
                SharedPreferencesManager.getInstance().removeMessageChangeLogToken(groupChannel.getUrl());
            }

            mChannelMap.clear();
        }
    }

    /**
     * Callback types for the asynchronous methods above. On the container's own error paths the
     * result arguments are null and the exception is non-null.
     */
    interface GetChannelHandler {
        void onResult(GroupChannel channel, SendBirdException e);
    }

    interface GetChannelsHandler {
        void onResult(List<GroupChannel> channels, SendBirdException e);
    }

    interface UpsertChannelHandler {
        void onResult(List<GroupChannel> insertedChannels, List<GroupChannel> updateChannels, SendBirdException e);
    }

    interface GetGroupChannelListQueryHandler {
        void onResult(GroupChannelListQuery query, String queryToken, SendBirdException e);
    }
}
