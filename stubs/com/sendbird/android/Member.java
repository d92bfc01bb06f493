// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

public class Member extends User {
    public enum MemberState { NONE, INVITED, JOINED }

    MemberState mState;

    Member(String userId, String nickname, MemberState state) {
        super(userId, nickname);
        mState = state;
    }
}
