// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android.shadow.com.google.gson;

public class JsonObject extends JsonElement {
    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    JsonObject(com.google.gson.JsonObject object) {
        super(object);
    }

    private com.google.gson.JsonObject object() {
        return (com.google.gson.JsonObject) mElement;
    }

    public void addProperty(String property, String value) {
        object().addProperty(property, value);
    }

    public void add(String property, JsonElement value) {
        object().add(property, value == null ? null : value.mElement);
    }

    public JsonElement get(String memberName) {
        return wrap(object().get(memberName));
    }
}
