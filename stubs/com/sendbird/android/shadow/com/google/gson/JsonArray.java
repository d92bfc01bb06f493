// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android.shadow.com.google.gson;

public class JsonArray extends JsonElement {
    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    JsonArray(com.google.gson.JsonArray array) {
        super(array);
    }

    private com.google.gson.JsonArray array() {
        return (com.google.gson.JsonArray) mElement;
    }

    public void add(String value) {
        array().add(value);
    }

    public int size() {
        return array().size();
    }

    public JsonElement get(int i) {
        return wrap(array().get(i));
    }
}
