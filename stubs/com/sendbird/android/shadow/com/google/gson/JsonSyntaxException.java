// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android.shadow.com.google.gson;

public class JsonSyntaxException extends RuntimeException {
    public JsonSyntaxException(String message) {
        super(message);
    }

    public JsonSyntaxException(String message, Throwable cause) {
        super(message, cause);
    }
}
