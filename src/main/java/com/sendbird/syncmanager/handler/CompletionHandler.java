/*
 * Reports that an asynchronous operation ended, with its exception if any.
 */
package com.sendbird.syncmanager.handler;

import com.sendbird.android.SendBirdException;

public interface CompletionHandler {
    void onCompleted(SendBirdException e);
}
