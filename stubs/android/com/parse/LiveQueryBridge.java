/*
 * Stand-in support, not part of the Parse SDK: the one place where the LiveQuery stand-in
 * (com.parse.livequery) reaches the SDK's package-private parts.
 */
package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveQueryBridge {

    private LiveQueryBridge() {
    }

    public static String applicationId() {
        return ParsePlugins.get().applicationId();
    }

    public static String serverUrl() {
        return ParseRESTCommand.server.toString();
    }

    public static String sessionToken() {
        return ParseUser.getCurrentSessionToken();
    }

    /** The query's constraints as the REST API writes them. */
    public static JSONObject where(ParseQuery<?> query) throws JSONException {
        String where = ParseRESTQueryCommand.encode(query.getBuilder().build(), false).get("where");
        return where == null ? new JSONObject() : new JSONObject(where);
    }

    /** A whole object as the server sends it, with its className. */
    public static <T extends ParseObject> T object(JSONObject json) {
        return ParseObject.fromJSON(json, json.optString("className"), ParseDecoder.get());
    }
}
