/*
 * Why a failed message changed, sent along with each failed-message event.
 */
package com.sendbird.syncmanager;

public enum FailedMessageEventActionReason {
    NONE,
    UPDATE_RESEND_FAILED,
    REMOVE_UNKNOWN,
    REMOVE_RESEND_SUCCEEDED,
    REMOVE_MANUAL_ACTION,
    REMOVE_EXPIRED,
    REMOVE_EXCEEDED_MAX_COUNT
}
