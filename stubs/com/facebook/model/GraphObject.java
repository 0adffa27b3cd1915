// Stand-in for the Facebook SDK 3.x Graph result (com.facebook.model.GraphObject).
package com.facebook.model;

import java.util.Map;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();

    Map<String, Object> asMap();
}
