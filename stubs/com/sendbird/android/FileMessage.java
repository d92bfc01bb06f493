// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

public class FileMessage extends BaseMessage {
    FileMessage() {
    }

    @Override
    String type() {
        return "file";
    }

    public Sender getSender() {
        return mSender;
    }

    public String getUrl() {
        return mFileUrl;
    }

    public String getRequestId() {
        return mRequestId;
    }
}
