// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android.shadow.com.google.gson;

/**
 * Thin wrapper that hands every call on to a real gson element, so errors match gson's.
 */
public class JsonElement {
    final com.google.gson.JsonElement mElement;

    JsonElement(com.google.gson.JsonElement element) {
        mElement = element;
    }

    static JsonElement wrap(com.google.gson.JsonElement element) {
        if (element == null) {
            return null;
        }
        if (element.isJsonObject()) {
            return new JsonObject(element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            return new JsonArray(element.getAsJsonArray());
        }
        return new JsonElement(element);
    }

    public String getAsString() {
        return mElement.getAsString();
    }

    public JsonObject getAsJsonObject() {
        return new JsonObject(mElement.getAsJsonObject());
    }

    public JsonArray getAsJsonArray() {
        return new JsonArray(mElement.getAsJsonArray());
    }

    @Override
    public String toString() {
        return mElement.toString();
    }
}
