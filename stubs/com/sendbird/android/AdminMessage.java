// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

public class AdminMessage extends BaseMessage {
    AdminMessage() {
    }

    @Override
    String type() {
        return "admin";
    }

    public String getMessage() {
        return mText;
    }
}
