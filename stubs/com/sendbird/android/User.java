// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

public class User {
    String mUserId;
    String mNickname;

    User(String userId, String nickname) {
        mUserId = userId;
        mNickname = nickname;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getNickname() {
        return mNickname;
    }
}
