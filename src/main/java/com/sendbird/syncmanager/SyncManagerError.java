/*
 * Maps each of the library's error codes to a SendBirdException with a fixed message. Only the
 * database error, code 810001, appends the cause's message.
 */
package com.sendbird.syncmanager;

import com.sendbird.android.SendBirdException;

/**
 * Builds the SendBirdException for each of the library's own error codes.
 */
class SyncManagerError {
    static SendBirdException getException(int code) {
        return getException(code, null);
    }

    static SendBirdException getException(int code, Exception cause) {
        String message;
        switch (code) {
            case 810001:
                message = "Database error." + (cause == null ? "" : " " + cause.getMessage());
                break;
            case 810100:
                message = "SendBirdSyncManager is not set up yet. Call setup first.";
                break;
            case 810200:
                message = "Loading is already in progress.";
                break;
            case 810210:
                message = "Change logs are being applied.";
                break;
            case 810300:
                message = "setup needs a context and a user id.";
                break;
            // A code not listed gets the generic message but keeps its own code in the exception.
            default:
                message = "Unknown error.";
        }
        return new SendBirdException(message, code);
    }
}
