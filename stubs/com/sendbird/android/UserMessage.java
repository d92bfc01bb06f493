// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

public class UserMessage extends BaseMessage {
    public enum RequestState { PENDING, FAILED, SUCCEEDED }

    UserMessage() {
    }

    @Override
    String type() {
        return "user";
    }

    public Sender getSender() {
        return mSender;
    }

    public String getMessage() {
        return mText;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public RequestState getRequestState() {
        return RequestState.valueOf(mStatus.name());
    }
}
