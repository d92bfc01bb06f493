/*
 * Reports the end of a fetch, whether more remains, and any error.
 */
package com.sendbird.syncmanager.handler;

import com.sendbird.android.SendBirdException;

public interface FetchCompletionHandler {
    void onCompleted(boolean hasMore, SendBirdException e);
}
