/*
 * Stores three kinds of values in one private preferences file. These are a single channel
 * change-log token, a change-log token per channel url, and a message offset per channel url; the
 * last two sit under fixed key prefixes. init must run before getInstance, which otherwise throws
 * with error 810100, and each init replaces the instance. Every write uses apply: it is written to
 * disk asynchronously, while reads right after it already see the new value.
 */
package com.sendbird.syncmanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the change-log tokens and the message offsets in the app's SharedPreferences, so they
 * outlive a new setup.
 */
class SharedPreferencesManager {
    private static final String PREFERENCE_NAME = "com.sendbird.syncmanager.preferences";
    private static final String KEY_CHANNEL_CHANGE_LOG_TOKEN = "channel_change_log_token";
    private static final String KEY_MESSAGE_CHANGE_LOG_TOKEN_PREFIX = "message_change_log_token_";
    private static final String KEY_MESSAGE_OFFSET_PREFIX = "message_offset_";

    private static SharedPreferencesManager sInstance;

    /**
     * Opened once per init and used for every read and write below.
     */
    private SharedPreferences mPreferences;

    private SharedPreferencesManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    static void init(Context context) {
        sInstance = new SharedPreferencesManager(context);
    }

    static SharedPreferencesManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException(SyncManagerError.getException(810100));
        }
        return sInstance;
    }

    /**
     * Returns null until a token has been stored.
     */
    String getChannelChangeLogToken() {
        return mPreferences.getString(KEY_CHANNEL_CHANGE_LOG_TOKEN, null);
    }

    void setChannelChangeLogToken(String token) {
        mPreferences.edit().putString(KEY_CHANNEL_CHANGE_LOG_TOKEN, token).apply();
    }

    String getMessageChangeLogToken(String channelUrl) {
        return mPreferences.getString(KEY_MESSAGE_CHANGE_LOG_TOKEN_PREFIX + channelUrl, null);
    }

    void setMessageChangeLogToken(String channelUrl, String token) {
        mPreferences.edit().putString(KEY_MESSAGE_CHANGE_LOG_TOKEN_PREFIX + channelUrl, token).apply();
    }

    void removeMessageChangeLogToken(String channelUrl) {
        mPreferences.edit().remove(KEY_MESSAGE_CHANGE_LOG_TOKEN_PREFIX + channelUrl).apply();
    }

    /**
     * A new mutable map on each call: channel url to the last stored message offset.
     */
    Map<String, Long> getMessageOffsetMap() {
        Map<String, Long> offsetMap = new ConcurrentHashMap<>();
        // Keeps keys with the offset prefix and uses what follows the prefix as the channel url.
        // Values of any other type are skipped. For example, "message_offset_ch1" → 42L becomes
        // ch1 → 42.
        for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
            if (entry.getKey().startsWith(KEY_MESSAGE_OFFSET_PREFIX) && entry.getValue() instanceof Long) {
                offsetMap.put(entry.getKey().substring(KEY_MESSAGE_OFFSET_PREFIX.length()), (Long) entry.getValue());
            }
        }
        return offsetMap;
    }

    void setMessageOffsetMap(Map<String, Long> offsetMap) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Every stored offset is removed first, so a channel missing from the new map loses its
        // offset. Within one editor a key that is removed and then put again keeps the new value,
        // and all of it lands in one apply.
        for (String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(KEY_MESSAGE_OFFSET_PREFIX)) {
                editor.remove(key);
            }
        }
        for (Map.Entry<String, Long> entry : offsetMap.entrySet()) {
            editor.putLong(KEY_MESSAGE_OFFSET_PREFIX + entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    void clearCache() {
        // Removes every key of this file, tokens and offsets alike.
        mPreferences.edit().clear().apply();
    }
}
