/*
 * A SQLite cache for a chat sync layer. It keeps five tables: group channels, succeeded messages,
 * failed messages keyed by request id, message chunks (time ranges with sync flags) and saved
 * group channel list queries, and every row is scoped by a user id. Most package-level methods
 * start a new thread, call one or more synchronized private helpers that run the SQL, and report
 * through a handler, turning any exception into an error result. Upserts try an insert first and
 * fall back to an update when the insert returns -1. The singleton must be set up with init before
 * getInstance is called.
 */
package com.sendbird.syncmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.syncmanager.handler.CompletionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLiteOpenHelper opens the file lazily, on the first getReadableDatabase or getWritableDatabase
 * call, and that is when onCreate or onUpgrade runs, which here is inside a worker thread. Each
 * public operation gets its own thread, so two calls made back to back have no guaranteed order:
 * an upsert and a delete of the same row may run in either order.
 */
class DatabaseController extends SQLiteOpenHelper {

    private static final String TAG = DatabaseController.class.getSimpleName();

    private static final String DATABASE_NAME = "sync_manager.db";
    /**
     * When this number is raised, the helper calls onUpgrade with the stored version, while fresh
     * installs go through onCreate only. A schema change therefore has to appear both in onCreate
     * and in a new upgradeToVersionN step, or the two paths end with different tables.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * The one shared helper. Because the private helpers are synchronized instance methods, they
     * all lock on this object, so their SQL statements are serialized across the worker threads.
     */
    private static DatabaseController sInstance;

    private DatabaseController(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is not synchronized and does no lazy creation. Before init, or after deinit, it throws
     * a RuntimeException instead of returning null, so every call site depends on init having run
     * first.
     */
    static DatabaseController getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("DatabaseController hans't been initialized. Try DatabaseController.init first");
        }
        return sInstance;
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one helper. A later call
     * with another Context is ignored while an instance exists.
     */
    static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseController(context);
        }
    }

    /**
     * Only the static reference is dropped. Threads that already fetched the old instance keep
     * using it, and getInstance throws until init runs again.
     */
    static void deinit() {
        sInstance = null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key (channel_url, user_id) lets the same channel be cached once per user. A second
        // insert for that pair violates the key, which is the signal upsertChannels uses to switch
        // to an update.
        String createGroupChannelTableQuery = "CREATE TABLE IF NOT EXISTS group_channel (channel_url TEXT, user_id TEXT, created_at INTEGER, serialized_data BLOB, PRIMARY KEY (channel_url, user_id))";
        // is_deleted marks soft deletes, and is_visible hides rows from the read queries. Both are
        // stored as 0/1 integers, and the reads compare them with literal 0 and 1.
        String createMessageTableQuery = "CREATE TABLE IF NOT EXISTS message (message_id INTEGER, user_id TEXT, " +
                "created_at INTEGER, updated_at INTEGER, " +
                "channel_url TEXT, serialized_data BLOB, is_deleted INTEGER, is_visible INTEGER," +
                "PRIMARY KEY (message_id, user_id))";
        // Failed messages are keyed by request_id and not by message_id, because
        // upsertFailedMessages only stores messages whose id is not positive.
        String createFailedMessageTableQuery = "CREATE TABLE IF NOT EXISTS failed_message (user_id TEXT, request_id TEXT, " +
                "created_at INTEGER, updated_at INTEGER, " +
                "channel_url TEXT, serialized_data BLOB, " +
                "PRIMARY KEY (request_id, user_id))";
        // The sync flags default to 0, although insertChunkToDb writes both explicitly.
        // getAllMessageChunks treats only the value 1 as true.
        String createMessageChunkTableQuery = "CREATE TABLE IF NOT EXISTS message_chunk (chunk_id TEXT, user_id TEXT, " +
                "channel_url TEXT, " +
                "start_at INTEGER, end_at INTEGER, filter TEXT, " +
                "start_synced INTEGER DEFAULT 0, end_synced INTEGER DEFAULT 0, " +
                "PRIMARY KEY (chunk_id, user_id))";
        // The key combines user, concatenated custom types, include_empty and order code, so one
        // saved query and save point is kept per distinct filter and order for each user.
        String createGroupChannelListQueryQuery = "CREATE TABLE IF NOT EXISTS group_channel_list_query (user_id TEXT, " +
                "custom_types TEXT, include_empty INTEGER, " +
                "channel_order INTEGER, save_point TEXT, " +
                "serialized_data BLOB, " +
                "PRIMARY KEY (user_id, channel_order, custom_types, include_empty))";
        // Every statement uses IF NOT EXISTS and no table references another, so the order of
        // these calls doesn't matter and running onCreate on an existing file leaves the data
        // intact.
        db.execSQL(createGroupChannelTableQuery);
        db.execSQL(createMessageTableQuery);
        db.execSQL(createFailedMessageTableQuery);
        db.execSQL(createMessageChunkTableQuery);
        db.execSQL(createGroupChannelListQueryQuery);
    }

    /**
     * The steps are guarded by "oldVersion < n" and not by else-if, so they chain. A version 1
     * file runs steps 2, 3 and 4 in that order, and a version 3 file runs only step 4. Each new
     * step must come after the earlier ones because it may depend on their columns or tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d(TAG, "onUpgrade. oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        if (oldVersion < 2) {
            upgradeToVersion2(db);
        }

        if (oldVersion < 3) {
            upgradeToVersion3(db);
        }

        if (oldVersion < 4) {
            upgradeToVersion4(db);
        }

        Logger.d(TAG, "onUpgrade. finished.");
    }

    /**
     * Closes the helper when the instance is garbage collected, such as after deinit drops the
     * last reference.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Adds created_at to channels and updated_at to messages with default 0, then fills in real
     * values by deserializing each row's stored blob. The two backfill loops have separate try
     * blocks, so a failure in the channel loop still lets the message loop run. Rows after a
     * failing one keep the default 0.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        Logger.d(TAG, "upgradeToVersion2");
        // The ALTER statements must run before the loops, because the updates below write the new
        // columns. Without them the updates would fail and be swallowed by the catch blocks.
        String ALTER_GROUP_CHANNEL_TABLE = "ALTER TABLE group_channel ADD COLUMN created_at INTEGER DEFAULT 0;";
        String ALTER_MESSAGE_TABLE = "ALTER TABLE message ADD COLUMN updated_at INTEGER DEFAULT 0;";
        db.execSQL(ALTER_GROUP_CHANNEL_TABLE);
        db.execSQL(ALTER_MESSAGE_TABLE);

        Cursor groupChannelCursor = null;

        try {
            groupChannelCursor = db.query("group_channel", null, null, null, null, null, null);
            if (groupChannelCursor != null && groupChannelCursor.getCount() > 0) {
                while (groupChannelCursor.moveToNext()) {
                    String userId = groupChannelCursor.getString(groupChannelCursor.getColumnIndex("user_id"));
                    byte[] serializedData = groupChannelCursor.getBlob(groupChannelCursor.getColumnIndex("serialized_data"));
                    // The cast assumes every stored blob is a group channel. If it isn't, a
                    // ClassCastException is thrown, the catch below ends this loop and the
                    // remaining rows keep created_at 0.
                    GroupChannel groupChannel = (GroupChannel) GroupChannel.buildFromSerializedData(serializedData);

                    ContentValues values = new ContentValues();
                    values.put("created_at", groupChannel.getCreatedAt());
                    // The blob is written back from the deserialized object, so the stored bytes
                    // take the form the current serialize method produces.
                    values.put("serialized_data", groupChannel.serialize());

                    String selection = "channel_url = ? AND user_id = ?";
                    // The key comes from the deserialized channel's URL and not from the row's
                    // channel_url column, so the two must agree for the update to match a row.
                    String[] selectionArgs = {groupChannel.getUrl(), userId};

                    db.update("group_channel", values, selection, selectionArgs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (groupChannelCursor != null) {
                groupChannelCursor.close();
            }
        }

        // A separate cursor and try block, so the message backfill runs even when the channel
        // backfill threw.
        Cursor succeededMessageCursor = null;

        try {
            succeededMessageCursor = db.query("message", null, null, null, null, null, null);
            if (succeededMessageCursor != null && succeededMessageCursor.getCount() > 0) {
                while (succeededMessageCursor.moveToNext()) {
                    String userId = succeededMessageCursor.getString(succeededMessageCursor.getColumnIndex("user_id"));
                    byte[] serializedData = succeededMessageCursor.getBlob(succeededMessageCursor.getColumnIndex("serialized_data"));
                    BaseMessage message = BaseMessage.buildFromSerializedData(serializedData);

                    ContentValues values = new ContentValues();
                    // Only updated_at is set here. The message blob is left as stored, unlike the
                    // channel rows above.
                    values.put("updated_at", message.getUpdatedAt());

                    String selection = "message_id = ? AND user_id = ?";
                    String[] selectionArgs = {String.valueOf(message.getMessageId()), userId};

                    db.update("message", values, selection, selectionArgs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (succeededMessageCursor != null) {
                succeededMessageCursor.close();
            }
        }
    }

    /**
     * The CREATE statement must stay identical to the one in onCreate, so upgraded and freshly
     * created files end with the same table and key.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        String query = "CREATE TABLE IF NOT EXISTS group_channel_list_query (user_id TEXT, " +
                "custom_types TEXT, include_empty INTEGER, " +
                "channel_order INTEGER, save_point TEXT, " +
                "serialized_data BLOB, " +
                "PRIMARY KEY (user_id, channel_order, custom_types, include_empty))";
        db.execSQL(query);
    }

    /**
     * Same rule as upgradeToVersion3: this statement mirrors the failed_message table in onCreate,
     * and IF NOT EXISTS makes it harmless when the table is already there.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        String createFailedMessageTableQuery = "CREATE TABLE IF NOT EXISTS failed_message (user_id TEXT, request_id TEXT, " +
                "created_at INTEGER, updated_at INTEGER, " +
                "channel_url TEXT, serialized_data BLOB, " +
                "PRIMARY KEY (request_id, user_id))";
        db.execSQL(createFailedMessageTableQuery);
    }

    /*
     * Channel CRUD
     */
    void getAllChannels(final String userId, final ChannelContainer.GetChannelsHandler handler) {
        // Reads every cached channel for the user on a new thread, and the handler is called on
        // that thread. No rows gives an empty list with a null error, not null. Rows with a null
        // blob, or whose blob doesn't build a GroupChannel, are skipped. Any exception gives a
        // null list and the error for code 810001.
        Logger.d(TAG, "getAllChannels. userId = " + userId);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // The instance lock is held only while the query is built. Counting and
                    // iterating the cursor happen after the lock is released.
                    cursor = getAllChannelsFromDb(userId);
                    if (cursor == null || cursor.getCount() == 0) {
                        if (handler != null) {
                            handler.onResult(new ArrayList<GroupChannel>(), null);
                        }
                        return;
                    }

                    List<GroupChannel> channels = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        byte[] serializedData = cursor.getBlob(cursor.getColumnIndex("serialized_data"));
                        if (serializedData != null) {
                            BaseChannel baseChannel = BaseChannel.buildFromSerializedData(serializedData);
                            if (baseChannel instanceof GroupChannel) {
                                channels.add((GroupChannel) baseChannel);
                            }
                        }
                    }

                    if (handler != null) {
                        handler.onResult(channels, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Looks up one channel by user and URL, with the query limited to 1 row. A miss calls the
     * handler with two nulls, so callers must treat a null channel with a null error as "not
     * cached" and not as a failure.
     */
    void getChannel(final String userId, final String channelUrl, final ChannelContainer.GetChannelHandler handler) {
        Logger.d(TAG, "getChannel. userId = " + userId + " , channelUrl = " + channelUrl);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = getChannelFromDb(userId, channelUrl);
                    if (cursor == null || cursor.getCount() == 0) {
                        if (handler != null) {
                            handler.onResult(null, null);
                        }
                        return;
                    }

                    // A count above zero guarantees this move lands on the first row.
                    cursor.moveToNext();
                    byte[] serializedData = cursor.getBlob(cursor.getColumnIndex("serialized_data"));

                    if (handler != null) {
                        // The cast expects a group channel blob. Any other type throws, and the
                        // catch reports it as the 810001 error.
                        handler.onResult((GroupChannel)BaseChannel.buildFromSerializedData(serializedData), null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Upserts each channel in turn. A successful insert puts it in the inserted list, and an
     * insert returning -1 triggers an update, which puts it in the updated list only if a row
     * changed. A channel whose insert fails and whose update touches 0 rows appears in neither
     * list. The size is logged on the caller's thread, so a null list throws there before any
     * thread starts.
     */
    void upsertChannels(final String userId, final List<GroupChannel> channels, final ChannelContainer.UpsertChannelHandler handler) {
        Logger.d(TAG, "upsertChannels. userId = " + userId + " , channel list size = " + channels.size());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<GroupChannel> insertedChannels = new ArrayList<>();
                    List<GroupChannel> updatedChannels = new ArrayList<>();

                    for (GroupChannel channel : channels) {
                        // insertChannelToDb returns -1 for any insert failure, not only a key
                        // conflict, so the update is also tried after other errors.
                        long rowId = insertChannelToDb(userId, channel);
                        if (rowId == -1) {
                            // Unlike the message update, this one has no timestamp check, so an
                            // older channel object overwrites a newer cached copy.
                            int nAffectedRow = updateChannelToDb(userId, channel);
                            if (nAffectedRow > 0) {
                                updatedChannels.add(channel);
                            }
                        } else {
                            insertedChannels.add(channel);
                        }
                    }

                    if (handler != null) {
                        handler.onResult(insertedChannels, updatedChannels, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, null, SyncManagerError.getException(810001));
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Removes only the channel's row in group_channel. Its messages, failed messages and chunks
     * stay until they are removed separately. The handler gets null even when no row matched.
     */
    void deleteChannel(final String userId, final String channelUrl, final CompletionHandler handler) {
        Logger.d(TAG, "deleteChannel. userId = " + userId + " , channel url = " + channelUrl);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteChannelFromDb(userId, channelUrl);

                    if (handler != null) {
                        handler.onCompleted(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810001));
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Deletes each URL with a separate synchronized call, so other threads' statements may run
     * between them. If one delete throws, the earlier deletes stay done and the handler receives
     * the error.
     */
    void deleteChannels(final String userId, final List<String> channelUrls, final CompletionHandler handler) {
        Logger.d(TAG, "deleteChannels. userId = " + userId + " , channel url list size = " + channelUrls.size());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int totalNumberOfAffectedRow = 0;
                    for (String channelUrl : channelUrls) {
                        totalNumberOfAffectedRow += deleteChannelFromDb(userId, channelUrl);
                    }

                    if (handler != null) {
                        handler.onCompleted(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810001));
                    }
                }
            }
        });
        t.start();
    }

    /**
     * No ORDER BY, so the channels come back in whatever order SQLite returns them. Callers must
     * sort the list themselves if they need an order.
     */
    private synchronized Cursor getAllChannelsFromDb(String userId) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "user_id = ?";
        String[] selectionArgs = {userId};
        return db.query("group_channel", null, selection, selectionArgs, null, null, null);
    }

    private synchronized Cursor getChannelFromDb(String userId, String channelUrl) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "channel_url = ? AND user_id = ?";
        String[] selectionArgs = {channelUrl, userId};
        // The last argument is the LIMIT clause as a string, so at most one row is returned even
        // though the key already allows only one.
        return db.query("group_channel", null, selection, selectionArgs, null, null, null, "1");
    }

    /**
     * Writes the key pair plus created_at and the blob. insertOrThrow throws on a key conflict,
     * and the catch turns that, and any other failure, into -1, which the caller reads as "update
     * instead".
     */
    private synchronized long insertChannelToDb(String userId, GroupChannel channel) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("channel_url", channel.getUrl());
        values.put("created_at", channel.getCreatedAt());
        values.put("serialized_data", channel.serialize());

        try {
            return db.insertOrThrow("group_channel", null, values);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Only created_at and the blob change. The key columns are used just to find the row, so the
     * returned count is 0 or 1.
     */
    private synchronized int updateChannelToDb(String userId, GroupChannel channel) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("created_at", channel.getCreatedAt());
        values.put("serialized_data", channel.serialize());

        String selection = "channel_url = ? AND user_id = ?";
        String[] selectionArgs = {channel.getUrl(), userId};

        return db.update("group_channel", values, selection, selectionArgs);
    }

    /**
     * Because of the composite key, the returned count is 0 or 1.
     */
    private synchronized int deleteChannelFromDb(String userId, String channelUrl) {
        SQLiteDatabase db = getWritableDatabase();

        String selection = "channel_url = ? AND user_id = ?";
        String[] selectionArgs = {channelUrl, userId};

        return db.delete("group_channel", selection, selectionArgs);
    }

    /*
     * Message CRUD
     */
    void getMessagesByChunk(final String userId, final MessageChunk chunk, final MessageContainer.GetMessagesHandler handler) {
        // Returns the cached messages of the chunk's channel whose created_at lies within the
        // chunk's range, both ends included, oldest first, leaving out soft-deleted and invisible
        // rows. For a chunk of 100..200, messages created at 100, 150 and 200 are all returned.
        // Rows with a null blob are skipped, and no rows gives an empty list.
        Logger.d(TAG, "getMessagesByChunk. userId = " + userId + " , channelUrl = " + chunk.getChannelUrl());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // The chunk itself is read on the worker thread, so a chunk changed by the
                    // caller before the thread runs is read with its new values.
                    cursor = getMessagesBetweenTimestampFromDb(userId, chunk.getChannelUrl(), chunk.getStartAt(), chunk.getEndAt());
                    if (cursor == null || cursor.getCount() == 0) {
                        if (handler != null) {
                            handler.onResult(new ArrayList<BaseMessage>(), null);
                        }
                        return;
                    }

                    List<BaseMessage> messages = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        byte[] serializedData = cursor.getBlob(cursor.getColumnIndex("serialized_data"));
                        if (serializedData != null) {
                            messages.add(BaseMessage.buildFromSerializedData(serializedData));
                        }
                    }

                    if (handler != null) {
                        handler.onResult(messages, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Returns every visible, non-deleted message on one side of ts, the ts row included, oldest
     * first in both directions. With cached rows at 100, 300 and 500 and ts 300, isNext true gives
     * 300 and 500, and isNext false gives 100 and 300. There is no limit, so the whole cached side
     * is returned.
     */
    void getSucceededMessagesByTimestamp(final String userId, final String channelUrl, final long ts, final boolean isNext, final MessageContainer.GetMessagesHandler handler) {
        Logger.d(TAG, "getSucceededMessagesByTimestamp. userId = " + userId + " , channelUrl = " + channelUrl );
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = getSucceededMessagesByTimestampFromDb(userId, channelUrl, ts, isNext);
                    if (cursor == null || cursor.getCount() == 0) {
                        if (handler != null) {
                            handler.onResult(new ArrayList<BaseMessage>(), null);
                        }
                        return;
                    }

                    List<BaseMessage> messages = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        byte[] serializedData = cursor.getBlob(cursor.getColumnIndex("serialized_data"));
                        if (serializedData != null) {
                            messages.add(BaseMessage.buildFromSerializedData(serializedData));
                        }
                    }

                    if (handler != null) {
                        handler.onResult(messages, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Returns the newest visible, non-deleted message created at or before ts. With rows at 100,
     * 300 and 500 and ts 400, it yields the message at 300. When nothing qualifies, or the row's
     * blob is null, the handler gets a null message with a null error.
     */
    void getPreviousSucceededMessageByTimestamp(final String userId, final String channelUrl, final long ts, final MessageContainer.GetSingleMessageHandler handler) {
        Logger.d(TAG, "getPreviousSucceededMessageByTimestamp. userId = " + userId + ", channelUrl = " + channelUrl );
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = getPreviousSucceededMessageByTimestampFromDb(userId, channelUrl, ts);
                    if (cursor == null || cursor.getCount() == 0) {
                        if (handler != null) {
                            handler.onResult(null, null);
                        }
                        return;
                    }

                    BaseMessage message = null;
                    // A count above zero guarantees a first row, and the query's limit of 1 means
                    // there is no second.
                    cursor.moveToNext();
                    byte[] serializedData = cursor.getBlob(cursor.getColumnIndex("serialized_data"));
                    if (serializedData != null) {
                        message = BaseMessage.buildFromSerializedData(serializedData);
                    }

                    if (handler != null) {
                        handler.onResult(message, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Stores messages that have a server id. Each is inserted, or on conflict updated only if the
     * stored updated_at is not newer than the incoming one, so a stale copy never overwrites a
     * fresher one. A stale message lands in neither result list. The update doesn't touch
     * is_deleted, so a soft-deleted message stays hidden after being upserted again.
     */
    void upsertSucceededMessages(final String userId, final List<BaseMessage> messages, final boolean isVisible, final MessageContainer.UpsertMessageHandler handler) {
        Logger.d(TAG, "upsertSucceededMessages. userId = " + userId + " , message list size = " + messages.size() + " , isVisible = " + isVisible);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<BaseMessage> insertedMessages = new ArrayList<>();
                    List<BaseMessage> updatedMessages = new ArrayList<>();

                    for (BaseMessage message : messages) {
                        // An id of 0 is skipped, so such messages never enter this table.
                        if (message.getMessageId() == 0) {
                            continue;
                        }

                        long rowId = insertSucceededMessageToDb(userId, message, isVisible);
                        if (rowId == -1) {
                            // isVisible only raises visibility on update. A stored row at 1 stays
                            // at 1 when isVisible is false, and a row at 0 becomes 1 when
                            // isVisible is true.
                            int nAffectedRow = updateSucceededMessageToDb(userId, message, isVisible);
                            if (nAffectedRow > 0) {
                                updatedMessages.add(message);
                            }
                        } else {
                            insertedMessages.add(message);
                        }
                    }

                    if (handler != null) {
                        handler.onResult(insertedMessages, updatedMessages, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onResult(null, null, SyncManagerError.getException(810001));
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Soft-deletes each message by setting is_deleted, so the rows remain but drop out of every
     * read query. The result lists each message that had a cached row, built from its stored blob.
     * Ids of 0 are skipped. A null element fails on unboxing, and the handler then receives the
     * error.
     */
    void removeSucceededMessages(final String userId, final List<Long> messageIds, final MessageContainer.DeleteMessageHandler handler) {
        Logger.d(TAG, "removeSucceededMessages. userId = " + userId + " , message list size = " + messageIds.size());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<BaseMessage> deletedMessages = new ArrayList<>();

                    for (Long messageId : messageIds) {
                        // The Long is unboxed for this comparison, which throws for a null element
                        // and ends the loop in the catch.
                        if (messageId == 0) {
                            continue;
                        }

                        BaseMessage deletedMessage = removeSucceededMessageFromDb(userId, messageId);
                        if (deletedMessage != null) {
                            deletedMessages.add(deletedMessage);
                        }
                    }

                    if (handler != null) {
                        handler.onResult(deletedMessages, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onResult(null, SyncManagerError.getException(810001));
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Lists the user's failed messages for one channel, oldest first. This table has no deleted or
     * visible flags, so every stored row is returned except those with a null blob.
     */
    void getFailedMessages(final String userId, final String channelUrl, final MessageContainer.GetMessagesHandler handler) {
        Logger.d(TAG, "getFailedMessages. userId = " + userId + " , channelUrl = " + channelUrl);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = getFailedMessagesFromDb(userId, channelUrl);
                    if (cursor == null || cursor.getCount() == 0) {
                        if (handler != null) {
                            handler.onResult(new ArrayList<BaseMessage>(), null);
                        }
                        return;
                    }

                    List<BaseMessage> messages = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        byte[] serializedData = cursor.getBlob(cursor.getColumnIndex("serialized_data"));
                        if (serializedData != null) {
                            messages.add(BaseMessage.buildFromSerializedData(serializedData));
                        }
                    }

                    if (handler != null) {
                        handler.onResult(messages, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Stores messages whose id is 0 or negative, keyed by request id. The channelUrl parameter is
     * not used in the body. An insert that returns 0, meaning no request id, adds the message to
     * neither list. An insert that returns -1 falls back to an update, which only applies when the
     * stored updated_at is not newer.
     */
    void upsertFailedMessages(final String channelUrl, final String userId, final List<BaseMessage> messages, final MessageContainer.UpsertMessageHandler handler) {
        Logger.d(TAG, "upsertFailedMessages. userId = " + userId + " , message list size = " + messages.size());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<BaseMessage> insertedMessages = new ArrayList<>();
                    List<BaseMessage> updatedMessages = new ArrayList<>();

                    for (BaseMessage message : messages) {
                        if (message.getMessageId() > 0) {
                            continue;
                        }

                        long rowId = insertFailedMessageToDb(userId, message);
                        if (rowId == -1) {
                            int nAffectedRow = updateFailedMessageToDb(userId, message);
                            if (nAffectedRow > 0) {
                                updatedMessages.add(message);
                            }
                        } else if (rowId > 0) {
                            insertedMessages.add(message);
                        }
                    }

                    if (handler != null) {
                        handler.onResult(insertedMessages, updatedMessages, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onResult(null, null, SyncManagerError.getException(810001));
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Hard-deletes the user's failed messages by request id, skipping empty ids. The handler gets
     * null even when no row matched. A null element throws on isEmpty, and the handler then
     * receives the error.
     */
    void removeFailedMessages(final String userId, final List<String> requestIds, final CompletionHandler handler) {
        Logger.d(TAG, "removeFailedMessages. userId = " + userId + " , message list size = " + requestIds.size());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int resultCount = 0;
                    for (String requestId : requestIds) {
                        if (requestId.isEmpty()) {
                            continue;
                        }

                        resultCount += removeFailedMessageFromDb(userId, requestId);
                    }

                    if (handler != null) {
                        handler.onCompleted(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810001));
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Deletes the user's failed messages created before the retention window. The handler gets a
     * map from channel URL to the removed request ids, plus the created_at of the oldest failed
     * message left. The retention setting is read on the caller's thread, so the SyncManager must
     * already be set up when this is called.
     */
    void removeExpiredFailedMessages(final String userId, final MessageContainer.RemoveExpiredMessagesHandler handler) {
        Logger.d(TAG, "removeExpiredFailedMessages. userId = " + userId);

        final int retentionDays = SendBirdSyncManager.getInstance().getOptions().getFailedMessageRetentionDays();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor oldestFailedMessageCursor = null;
                Cursor expiredFailedMessageCursor = null;

                try {
                    Map<String, List<String>> removedMessageMap = new HashMap<>();
                    // The 1000L literal makes the product a long. With 30 days the window is 30 ×
                    // 86,400,000 = 2,592,000,000 ms, which is above the int maximum of
                    // 2,147,483,647 and would wrap in int arithmetic.
                    long expirationTime = System.currentTimeMillis() - retentionDays * (24 * 60 * 60 * 1000L);
                    expiredFailedMessageCursor = getExpiredFailedMessageFromDb(userId, expirationTime);
                    // When nothing has expired, the handler gets an empty map and the current
                    // time. The oldest remaining failed message is not looked up on this path.
                    if (expiredFailedMessageCursor == null || expiredFailedMessageCursor.getCount() == 0) {
                        if (handler != null) {
                            handler.onResult(removedMessageMap, System.currentTimeMillis(), null);
                        }
                        return;
                    }

                    while (expiredFailedMessageCursor.moveToNext()) {
                        String requestId = expiredFailedMessageCursor.getString(expiredFailedMessageCursor.getColumnIndex("request_id"));
                        String channelUrl = expiredFailedMessageCursor.getString(expiredFailedMessageCursor.getColumnIndex("channel_url"));

                        // Groups the request ids by channel. Two expired rows in one channel give
                        // a single key whose list holds both ids, in ascending created_at order.
                        if (!removedMessageMap.containsKey(channelUrl)) {
                            removedMessageMap.put(channelUrl, new ArrayList<String>());
                        }
                        removedMessageMap.get(channelUrl).add(requestId);
                    }

                    // The delete uses the same user and cut-off as the read above, with the same
                    // strict "<", so it targets the rows just collected into the map.
                    removeExpiredFailedMessagesFromDb(userId, expirationTime);

                    oldestFailedMessageCursor = getOldestFailedMessageFromDb(userId);
                    // Defaults to now when no failed messages remain, so the caller still gets a
                    // timestamp and never null on success.
                    long oldestFailedMessageTs = System.currentTimeMillis();

                    if (oldestFailedMessageCursor != null && oldestFailedMessageCursor.getCount() > 0 && oldestFailedMessageCursor.moveToNext()) {
                        oldestFailedMessageTs = oldestFailedMessageCursor.getLong(oldestFailedMessageCursor.getColumnIndex("created_at"));
                    }

                    if (handler != null) {
                        handler.onResult(removedMessageMap, oldestFailedMessageTs, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        // On failure both the map and the timestamp are null.
                        handler.onResult(null, null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (expiredFailedMessageCursor != null) {
                        expiredFailedMessageCursor.close();
                    }

                    if (oldestFailedMessageCursor != null) {
                        oldestFailedMessageCursor.close();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Hard-deletes the channel's succeeded and failed messages for the user. The helper it calls
     * is not synchronized, so it does not take the lock the other helpers share.
     */
    void removeAllMessagesInChannel(final String userId, final String channelUrl, final CompletionHandler handler) {
        Logger.d(TAG, "removeAllMessagesInChannel. userId = " + userId + ", channelUrl = " + channelUrl);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    removeAllMessagesInChannelFromDb(userId, channelUrl);

                    if (handler != null) {
                        handler.onCompleted(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810001));
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Trims a channel's failed messages to the configured maximum by deleting the oldest ones by
     * created_at, one request id at a time. At or under the limit, the handler gets an empty list.
     * Only ids whose delete removed a row are reported.
     */
    void removeExceedingMaxCountFailedMessages(final String userId, final String channelUrl, final MessageContainer.RemoveExceedingMessagesHandler handler) {
        Logger.d(TAG, "removeExceedingMaxCountFailedMessages. userId = " + userId + ", channelUrl = " + channelUrl);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;

                try {
                    // The maximum is read on the worker thread when it runs, not when the method
                    // is called.
                    int maxCount = SendBirdSyncManager.getInstance().getOptions().getMaxFailedMessageCountPerChannel();
                    long failedMessageCount = getFailedMessageCount(userId, channelUrl);
                    List<String> removedRequestIds = new ArrayList<>();
                    if(failedMessageCount > maxCount) {
                        // The limit is the surplus. With 12 failed messages and a maximum of 10,
                        // the cursor holds the two oldest rows, and both are removed.
                        cursor = getOldestFailedMessageOfChannelFromDb(userId, channelUrl, failedMessageCount - maxCount);
                        while (cursor != null && cursor.moveToNext()) {
                            String requestId = cursor.getString(cursor.getColumnIndex("request_id"));
                            // Each delete takes the lock separately, so a row removed by another
                            // thread in between counts 0 and is left out of the result.
                            int count = removeFailedMessageFromDb(userId, requestId);
                            if(count > 0) {
                                removedRequestIds.add(requestId);
                            }
                        }
                    }

                    if (handler != null) {
                        handler.onResult(removedRequestIds, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Hard-deletes the user's succeeded messages in the channel created at or before the offset.
     * With offset 1000, a message created at exactly 1000 is removed too. Failed messages are not
     * touched.
     */
    void removeMessagesBeforeMessageOffset(final String userId, final String channelUrl, final long messageOffset, final CompletionHandler handler) {
        Logger.d(TAG, "removeMessagesBeforeMessageOffset. userId = " + userId + ", channelUrl = " + channelUrl + ", messageOffset : " + messageOffset);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    removeAllMessagesInChannelBeforeOffsetFromDb(userId, channelUrl, messageOffset);

                    if (handler != null) {
                        handler.onCompleted(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810001));
                    }
                }
            }
        });
        t.start();
    }

    private synchronized Cursor getMessagesBetweenTimestampFromDb(String userId, String channelUrl, long startAt, long endAt) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "channel_url = ? AND user_id = ? AND created_at >= ? AND created_at <= ? AND is_deleted = 0 AND is_visible = 1";
        // The timestamps are bound as text. Because created_at has INTEGER affinity, SQLite
        // converts them to integers before comparing, so the range checks are numeric and not
        // string order.
        String[] selectionArgs = {channelUrl, userId, String.valueOf(startAt), String.valueOf(endAt)};
        return db.query("message", null, selection, selectionArgs, null, null, "created_at ASC");
    }

    private synchronized Cursor getSucceededMessagesByTimestampFromDb(String userId, String channelUrl, long ts, boolean isNext) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "channel_url = ? AND user_id = ? AND is_deleted = 0 AND is_visible = 1 AND " +
                (isNext ? "created_at >= ?" : "created_at <= ?");
        String[] selectionArgs = {channelUrl, userId, String.valueOf(ts)};
        return db.query("message", null, selection, selectionArgs, null, null, "created_at ASC");
    }

    private synchronized Cursor getPreviousSucceededMessageByTimestampFromDb(String userId, String channelUrl, long ts) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "channel_url = ? AND user_id = ? AND is_deleted = 0 AND is_visible = 1 AND created_at <= ?";
        String[] selectionArgs = {channelUrl, userId, String.valueOf(ts)};
        // Sorting newest first with a limit of "1" picks the single latest row at or before ts.
        return db.query("message", null, selection, selectionArgs, null, null, "created_at DESC", "1");
    }

    /**
     * A new row always starts with is_deleted 0. is_visible is taken from the caller's flag.
     */
    private synchronized long insertSucceededMessageToDb(String userId, BaseMessage message, boolean isVisible) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("channel_url", message.getChannelUrl());
        values.put("user_id", userId);
        values.put("message_id", message.getMessageId());
        values.put("created_at", message.getCreatedAt());
        values.put("updated_at", message.getUpdatedAt());
        values.put("serialized_data", message.serialize());
        values.put("is_deleted", 0);
        values.put("is_visible", isVisible ? 1 : 0);

        try {
            return db.insertOrThrow("message", null, values);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The "updated_at <= ?" condition makes this update conditional. A stored 200 with an incoming
     * 200 updates, but a stored 200 with an incoming 150 affects 0 rows and the caller reports the
     * message as neither inserted nor updated. is_deleted is never written here.
     */
    private synchronized int updateSucceededMessageToDb(String userId, BaseMessage message, boolean isVisible) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("channel_url", message.getChannelUrl());
        values.put("message_id", message.getMessageId());
        values.put("created_at", message.getCreatedAt());
        values.put("updated_at", message.getUpdatedAt());
        values.put("serialized_data", message.serialize());
        if (isVisible) {
            values.put("is_visible", 1);
        }

        String selection = "message_id = ? AND user_id = ? AND updated_at <= ?";
        String[] selectionArgs = {String.valueOf(message.getMessageId()), userId, String.valueOf(message.getUpdatedAt())};

        return db.update("message", values, selection, selectionArgs);
    }

    /**
     * Marks the row deleted and then reads it back under the same key, so the returned message
     * comes from the stored blob. A message that was already soft-deleted is still returned. Both
     * statements run under one hold of the lock.
     */
    private synchronized BaseMessage removeSucceededMessageFromDb(String userId, Long messageId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);

        String selection = "message_id = ? AND user_id = ?";
        String[] selectionArgs = {String.valueOf(messageId), userId};
        db.update("message", values, selection, selectionArgs);

        Cursor cursor = db.query("message", null, selection, selectionArgs, null, null, "created_at ASC");

        BaseMessage baseMessage = null;
        if (cursor != null) {
            // A message that isn't cached yields no row.
            if (cursor.moveToNext()) {
                byte[] serializedData = cursor.getBlob(cursor.getColumnIndex("serialized_data"));
                baseMessage = BaseMessage.buildFromSerializedData(serializedData);
            }

            cursor.close();
        }

        return baseMessage;
    }

    /**
     * Ascending created_at, so the caller receives failed messages oldest first.
     */
    private synchronized Cursor getFailedMessagesFromDb(String userId, String channelUrl) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "channel_url = ? AND user_id = ?";
        String[] selectionArgs = {channelUrl, userId};
        return db.query("failed_message", null, selection, selectionArgs, null, null, "created_at ASC");
    }

    /**
     * The count becomes the LIMIT clause. Ordering oldest first makes the limit pick the rows that
     * have waited longest.
     */
    private synchronized Cursor getOldestFailedMessageOfChannelFromDb(String userId, String channelUrl, long count) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "channel_url = ? AND user_id = ?";
        String[] selectionArgs = {channelUrl, userId};
        return db.query("failed_message", null, selection, selectionArgs, null, null, "created_at ASC", String.valueOf(count));
    }

    /**
     * The oldest failed message across all of the user's channels, which
     * removeExpiredFailedMessages reports back as its timestamp.
     */
    private synchronized Cursor getOldestFailedMessageFromDb(String userId) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "user_id = ?";
        String[] selectionArgs = {userId};
        return db.query("failed_message", null, selection, selectionArgs, null, null, "created_at ASC", "1");
    }

    private synchronized long getFailedMessageCount(String userId, String channelUrl) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "channel_url = ? AND user_id = ?";
        String[] selectionArgs = {channelUrl, userId};
        // queryNumEntries runs a COUNT with this filter and returns a long, so no cursor has to be
        // closed.
        return DatabaseUtils.queryNumEntries(db, "failed_message", selection, selectionArgs);
    }

    private synchronized Cursor getExpiredFailedMessageFromDb(String userId, long expirationTs) {
        SQLiteDatabase db = getWritableDatabase();

        // The strict "<" keeps a message created exactly at the cut-off.
        // removeExpiredFailedMessagesFromDb uses the same comparison so the read and the delete
        // agree.
        String selection = "user_id = ? AND created_at < ?";
        String[] selectionArgs = {userId, String.valueOf(expirationTs)};
        return db.query("failed_message", null, selection, selectionArgs, null, null, "created_at ASC");
    }

    private synchronized long insertFailedMessageToDb(String userId, BaseMessage message) {
        String requestId = SyncManagerUtils.getRequestId(message);
        // Without a request id there is no key value, so nothing is written and 0 is returned. The
        // caller falls back to an update only on -1 and lists an insert only on a row id.
        if (requestId.isEmpty()) {
            return 0;
        }

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("channel_url", message.getChannelUrl());
        values.put("user_id", userId);
        values.put("request_id", requestId);
        values.put("created_at", message.getCreatedAt());
        values.put("updated_at", message.getUpdatedAt());
        values.put("serialized_data", message.serialize());

        try {
            // Any failure, a key conflict included, is printed and returned as -1, which the
            // caller takes as a cue to try the conditional update.
            return db.insertOrThrow("failed_message", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Unlike most helpers here it is neither private nor synchronized, so a direct call runs right
     * away on the caller's thread.
     */
    int removeAllMessagesInChannelFromDb(String userId, String channelUrl) {
        // Deletes the user's rows of the channel from both message tables. It returns the sum of
        // both counts.
        SQLiteDatabase db = getWritableDatabase();

        String failedSelection = "channel_url = ? AND user_id = ?";
        String[] failedSelectionArgs = {channelUrl, userId};
        // Failed rows go first. If the second delete throws, the failed rows are already gone and
        // the exception reaches the caller.
        int failedDeletedRowCount = db.delete("failed_message", failedSelection, failedSelectionArgs);

        String succeededSelection = "channel_url = ? AND user_id = ?";
        String[] succeededSelectionArgs = {channelUrl, userId};
        int succeededDeletedRowCount = db.delete("message", succeededSelection, succeededSelectionArgs);

        return failedDeletedRowCount + succeededDeletedRowCount;
    }

    /**
     * Also unsynchronized and package-visible. The "<=" makes the offset inclusive, and only the
     * message table is affected.
     */
    int removeAllMessagesInChannelBeforeOffsetFromDb(String userId, String channelUrl, long offset) {
        SQLiteDatabase db = getWritableDatabase();
        String succeededSelection = "channel_url = ? AND user_id = ? AND created_at <= ?";
        String[] succeededSelectionArgs = {channelUrl, userId, String.valueOf(offset)};
        return db.delete("message", succeededSelection, succeededSelectionArgs);
    }

    /**
     * Mirrors insertFailedMessageToDb's handling of an empty request id, returning 0 so the
     * message is reported in neither list. The timestamp condition stops an older copy from
     * replacing a newer stored one. user_id appears only in the selection.
     */
    private synchronized int updateFailedMessageToDb(String userId, BaseMessage message) {
        String requestId = SyncManagerUtils.getRequestId(message);
        if (requestId.isEmpty()) {
            return 0;
        }

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("channel_url", message.getChannelUrl());
        values.put("request_id", requestId);
        values.put("created_at", message.getCreatedAt());
        values.put("updated_at", message.getUpdatedAt());
        values.put("serialized_data", message.serialize());

        String selection = "request_id = ? AND user_id = ? AND updated_at <= ?";
        String[] selectionArgs = {requestId, userId, String.valueOf(message.getUpdatedAt())};

        return db.update("failed_message", values, selection, selectionArgs);
    }

    /**
     * The composite key (request_id, user_id) means the count is 0 or 1, which callers use to
     * decide whether to report the id as removed.
     */
    private synchronized int removeFailedMessageFromDb(String userId, String requestId) {
        SQLiteDatabase db = getWritableDatabase();
        String selection = "request_id = ? AND user_id = ?";
        String[] selectionArgs = {requestId, userId};
        return db.delete("failed_message", selection, selectionArgs);
    }

    private synchronized int removeExpiredFailedMessagesFromDb(String userId, long expirationTs) {
        SQLiteDatabase db = getWritableDatabase();

        String selection = "user_id = ? AND created_at < ?";
        String[] selectionArgs = {userId, String.valueOf(expirationTs)};
        // Matches getExpiredFailedMessageFromDb's condition exactly, so the set read there is the
        // set deleted here.
        return db.delete("failed_message", selection, selectionArgs);
    }

    /*
     * Chunk CRUD
     */
    void getAllMessageChunks(final String userId, final MessageChunkContainer.GetMessageChunksHandler handler) {
        // Rebuilds MessageChunk objects column by column, with the filter rebuilt from its stored
        // JSON text. A sync flag is true only when the stored integer is exactly 1. No rows gives
        // an empty list, and the chunks come back in unspecified order.
        Logger.d(TAG, "getAllMessageChunks. userId = " + userId);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;

                try {
                    cursor = getAllMessageChunksFromDb(userId);
                    if (cursor == null || cursor.getCount() == 0) {
                        if (handler != null) {
                            handler.onResult(new ArrayList<MessageChunk>(), null);
                        }
                        return;
                    }

                    List<MessageChunk> messageChunks = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        String chunkId = cursor.getString(cursor.getColumnIndex("chunk_id"));
                        String channelUrl = cursor.getString(cursor.getColumnIndex("channel_url"));
                        long startAt = cursor.getLong(cursor.getColumnIndex("start_at"));
                        long endAt = cursor.getLong(cursor.getColumnIndex("end_at"));
                        String filter = cursor.getString(cursor.getColumnIndex("filter"));
                        boolean isStartSynced = cursor.getInt(cursor.getColumnIndex("start_synced")) == 1;
                        boolean isEndSynced = cursor.getInt(cursor.getColumnIndex("end_synced")) == 1;

                        messageChunks.add(new MessageChunk(chunkId, channelUrl, startAt, endAt, new MessageFilter(filter), isStartSynced, isEndSynced));
                    }

                    if (handler != null) {
                        handler.onResult(messageChunks, null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Insert first, and on -1 an unconditional update keyed by chunk id and user. The update's row
     * count is not checked, so the handler gets null even if it changed nothing.
     */
    void upsertChunk(final String userId, final MessageChunk chunk, final CompletionHandler handler) {
        Logger.d(TAG, "upsertChunk. userId = " + userId + " , channelUrl = " + chunk.getChannelUrl());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long rowId = insertChunkToDb(userId, chunk);
                    if (rowId == -1) {
                        updateChunkToDb(userId, chunk);
                    }

                    if (handler != null) {
                        handler.onCompleted(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810001));
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Each chunk is deleted by its id alone. Channel and range appear only in the log lines. A
     * failure partway leaves the earlier chunks deleted and reports the error.
     */
    void deleteChunks(final String userId, final List<MessageChunk> chunks, final CompletionHandler handler) {
        Logger.d(TAG, "deleteChunks. userId = " + userId + " , chunk list size = " + chunks.size());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int nAffectedRow = 0;

                    for (MessageChunk chunk : chunks) {
                        Logger.d(TAG, "deleting chunk : " + chunk.getChannelUrl() +
                                ", startat : " + chunk.getStartAt() +
                                ", endat: " + chunk.getEndAt());
                        nAffectedRow += deleteChunkFromDb(userId, chunk);
                    }

                    Logger.d(TAG, "deleteChunks. deletedCount : " + nAffectedRow);

                    if (handler != null) {
                        handler.onCompleted(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810001));
                    }
                }
            }
        });
        t.start();
    }

    private synchronized Cursor getAllMessageChunksFromDb(String userId) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "user_id = ?";
        String[] selectionArgs = {userId};
        return db.query("message_chunk", null, selection, selectionArgs, null, null, null);
    }

    private synchronized long insertChunkToDb(String userId, MessageChunk chunk) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("chunk_id", chunk.getChunkId());
        values.put("channel_url", chunk.getChannelUrl());
        values.put("start_at", chunk.getStartAt());
        values.put("end_at", chunk.getEndAt());
        // The filter is stored as its JSON text, which getAllMessageChunks parses back with new
        // MessageFilter(filter).
        values.put("filter", chunk.getFilter().toJson());
        values.put("start_synced", chunk.isStartSynced() ? 1 : 0);
        values.put("end_synced", chunk.isEndSynced() ? 1 : 0);

        try {
            return db.insertOrThrow("message_chunk", null, values);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Rewrites every column, key columns included, with the values of the chunk found by chunk_id
     * and user_id. Nothing guards against a stale chunk replacing a newer one.
     */
    private synchronized int updateChunkToDb(String userId, MessageChunk chunk) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("chunk_id", chunk.getChunkId());
        values.put("channel_url", chunk.getChannelUrl());
        values.put("start_at", chunk.getStartAt());
        values.put("end_at", chunk.getEndAt());
        values.put("filter", chunk.getFilter().toJson());
        values.put("start_synced", chunk.isStartSynced() ? 1 : 0);
        values.put("end_synced", chunk.isEndSynced() ? 1 : 0);

        String selection = "chunk_id = ? AND user_id = ?";
        String[] selectionArgs = {chunk.getChunkId(), userId};

        return db.update("message_chunk", values, selection, selectionArgs);
    }

    private synchronized int deleteChunkFromDb(String userId, MessageChunk chunk) {
        SQLiteDatabase db = getWritableDatabase();

        String selection = "chunk_id = ? AND user_id = ?";
        String[] selectionArgs = {chunk.getChunkId(), userId};

        return db.delete("message_chunk", selection, selectionArgs);
    }

    /*
     * GroupChannelListQuery
     */
    void getGroupChannelListQueryFromDb(final String userId, final List<String> customTypes, final boolean includeEmpty, final GroupChannelListQuery.Order order, final ChannelContainer.GetGroupChannelListQueryHandler handler) {
        // Looks up the saved query whose custom types, include_empty and order match exactly. The
        // key allows at most one such row. A miss gives three nulls, and a hit gives the rebuilt
        // query and its save point, which may itself be null if stored that way.
        Logger.d(TAG, "getGroupChannelListQueryFromDb. customTypes = " + customTypes + ", includeEmpty = " + includeEmpty);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;

                try {
                    cursor = getGroupChannelListQueryFromDb(userId, customTypes, includeEmpty, order);
                    if (cursor == null || cursor.getCount() == 0) {
                        if (handler != null) {
                            handler.onResult(null, null, null);
                        }
                        return;
                    }

                    if (cursor.moveToNext()) {
                        byte[] serializedData = cursor.getBlob(cursor.getColumnIndex("serialized_data"));
                        String savePoint = cursor.getString(cursor.getColumnIndex("save_point"));
                        GroupChannelListQuery query = GroupChannelListQuery.buildFromSerializedData(serializedData);
                        if (handler != null) {
                            handler.onResult(query, savePoint, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.onResult(null, null, SyncManagerError.getException(810001));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });

        t.start();
    }

    /**
     * Stores the query under the key derived from its own filters and order. An existing row for
     * that key is overwritten with the new blob and save point.
     */
    void upsertGroupChannelListQuery(final String userId, final GroupChannelListQuery query, final String savePoint, final CompletionHandler handler) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long rowId = insertGroupChannelListQueryToDb(userId, query, savePoint);
                    if (rowId == -1) {
                        updateGroupChannelListToDb(userId, query, savePoint);
                    }

                    if (handler != null) {
                        handler.onCompleted(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810001));
                    }
                }
            }
        });
        t.start();
    }

    /**
     * The delete matches user, custom types and include_empty but not order, so saved queries for
     * the same filter under every order are removed together. With two orders stored for one
     * filter, both rows go.
     */
    void deleteGroupChannelListQuery(final String userId, final GroupChannelListQuery query, final CompletionHandler handler) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    deleteGroupChannelListQueryFromDb(userId, query.getCustomTypesFilter(), query.isIncludeEmpty());

                    if (handler != null) {
                        handler.onCompleted(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    if (handler != null) {
                        handler.onCompleted(SyncManagerError.getException(810001));
                    }
                }
            }
        });
        t.start();
    }

    private synchronized Cursor getGroupChannelListQueryFromDb(String userId, List<String> customTypes, boolean includeEmpty, GroupChannelListQuery.Order order) {
        SQLiteDatabase db = getReadableDatabase();
        String selection = "user_id = ? AND custom_types = ? AND include_empty = ? AND channel_order = ?";
        // The custom types list is turned into one string by
        // SyncManagerUtils.concatenateCustomTypes, and the insert and update paths use the same
        // call. include_empty is matched as "1" or "0".
        String[] selectionArgs = {userId, SyncManagerUtils.concatenateCustomTypes(customTypes), String.valueOf(includeEmpty ? 1 : 0), String.valueOf(SyncManagerUtils.orderToCode(order))};
        return db.query("group_channel_list_query", null, selection, selectionArgs, null, null, null);
    }

    private synchronized long insertGroupChannelListQueryToDb(String userId, GroupChannelListQuery query, String savePoint) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("custom_types", SyncManagerUtils.concatenateCustomTypes(query.getCustomTypesFilter()));
        values.put("include_empty", query.isIncludeEmpty() ? 1 : 0);
        values.put("channel_order", SyncManagerUtils.orderToCode(query.getOrder()));
        values.put("serialized_data", query.serialize());
        values.put("save_point", savePoint);

        try {
            return db.insertOrThrow("group_channel_list_query", null, values);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The stored row is found through the same four key values that are rewritten, so the key
     * stays the same and the count is 0 or 1.
     */
    private synchronized int updateGroupChannelListToDb(String userId, GroupChannelListQuery query, String savePoint) {
        SQLiteDatabase db = getWritableDatabase();

        String customTypes = SyncManagerUtils.concatenateCustomTypes(query.getCustomTypesFilter());

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("custom_types", SyncManagerUtils.concatenateCustomTypes(query.getCustomTypesFilter()));
        values.put("include_empty", query.isIncludeEmpty() ? 1 : 0);
        values.put("channel_order", SyncManagerUtils.orderToCode(query.getOrder()));
        values.put("serialized_data", query.serialize());
        values.put("save_point", savePoint);

        String selection = "user_id = ? AND custom_types = ? AND include_empty = ? AND channel_order = ?";
        // The selection recomputes include_empty and the order code from the query, so it matches
        // the row insertGroupChannelListQueryToDb wrote for this query.
        String[] selectionArgs = {userId, customTypes, String.valueOf(query.isIncludeEmpty() ? 1 : 0), String.valueOf(SyncManagerUtils.orderToCode(query.getOrder()))};

        return db.update("group_channel_list_query", values, selection, selectionArgs);
    }

    private synchronized int deleteGroupChannelListQueryFromDb(String userId, List<String> customTypes, boolean includeEmpty) {
        SQLiteDatabase db = getWritableDatabase();

        String selection = "user_id = ? AND custom_types = ? AND include_empty = ?";
        // Order is absent from this filter, unlike the read and update selections.
        String[] selectionArgs = {userId, SyncManagerUtils.concatenateCustomTypes(customTypes), String.valueOf(includeEmpty ? 1 : 0)};

        return db.delete("group_channel_list_query", selection, selectionArgs);
    }

    /*
     * Utils
     */
    synchronized void clearCache() {
        // A null selection makes each delete remove every row, for every user, in all five tables.
        // The tables and schema are kept. The deletes run one by one, so a failure partway leaves
        // the earlier tables emptied.
        SQLiteDatabase db = getWritableDatabase();

        String groupChannelTableSelection = null;
        String messageTableSelection = null;
        String chunkTableSelection = null;
        String queryTableSelection = null;
        String failedMessageTableSelection = null;

        db.delete("group_channel", groupChannelTableSelection, null);
        db.delete("message", messageTableSelection, null);
        db.delete("message_chunk", chunkTableSelection, null);
        db.delete("group_channel_list_query", queryTableSelection, null);
        db.delete("failed_message", failedMessageTableSelection, null);
    }

    /**
     * Same five deletes limited to one user, with one argument array shared by all of them. Being
     * synchronized, it holds the instance lock throughout, so the other synchronized helpers wait
     * until all five deletes finish.
     */
    synchronized void clearCache(String userId) {
        SQLiteDatabase db = getWritableDatabase();

        String[] selectionArgs = {userId};
        String groupChannelTableSelection = "user_id = ?";
        String messageTableSelection = "user_id = ?";
        String chunkTableSelection = "user_id = ?";
        String queryTableSelection = "user_id = ?";
        String failedMessageTableSelection = "user_id = ?";

        db.delete("group_channel", groupChannelTableSelection, selectionArgs);
        db.delete("message", messageTableSelection, selectionArgs);
        db.delete("message_chunk", chunkTableSelection, selectionArgs);
        db.delete("group_channel_list_query", queryTableSelection, selectionArgs);
        db.delete("failed_message", failedMessageTableSelection, selectionArgs);
    }
}
