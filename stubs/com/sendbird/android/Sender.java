// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android;

public class Sender extends User {
    Sender(String userId, String nickname) {
        super(userId, nickname);
    }
}
