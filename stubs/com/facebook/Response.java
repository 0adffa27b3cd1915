// Stand-in for the Facebook SDK 3.x Graph response (com.facebook.Response): a JSON object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Response {
    private final JSONObject json;
    private final FacebookRequestError error;

    Response(JSONObject json, String errorMessage) {
        this.json = json;
        this.error = errorMessage == null ? null : new FacebookRequestError(errorMessage);
    }

    public FacebookRequestError getError() {
        return error;
    }

    public GraphObject getGraphObject() {
        if (json == null) return null;
        return new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return json;
            }

            @Override
            public Map<String, Object> asMap() {
                // A copy in this stub; the SDK's map writes through to the JSON.
                Map<String, Object> map = new HashMap<String, Object>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.opt(key));
                }
                return map;
            }
        };
    }
}
