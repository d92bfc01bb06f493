// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

public class SendBirdException extends Exception {
    private final int mCode;

    public SendBirdException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
