// Stand-in for the chat SDK, written for this library's tests and example; not the vendor's code.
package com.sendbird.android.shadow.com.google.gson;

public class JsonParser {
    public JsonParser() {
    }

    /**
     * Parses with gson; any gson parse failure comes out as this package's JsonSyntaxException.
     */
    public JsonElement parse(String json) {
        try {
            return JsonElement.wrap(com.google.gson.JsonParser.parseString(json));
        } catch (com.google.gson.JsonParseException e) {
            throw new JsonSyntaxException(e.getMessage(), e);
        }
    }
}
