// Stand-in for the Amazon GameCircle service behind the GameCircle client (com.amazon.ags.*): the state a
// run or test gives it, as JSON:
//   status         absent: the service comes up ready; else the AmazonGamesStatus it reports as not ready
//   player         the signed-in player ({"id", "alias", "avatar"}); absent: nobody is signed in
//   achievements   {"<id>": {"title", "progress" (percent), "hidden"}}; unlocked at 100 percent
//   leaderboards   {"<id>": [{"id", "alias", "score"}, ...]}; every filter answers from this one board
// Scores and progress sent land in this state; "popup" holds the pop-up location set.
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameCircleStandIn {
    public static JSONObject state = new JSONObject();

    /** Why a feature's request for id fails, or null: the feature is off, or the state has no such id. */
    public static ErrorCode check(boolean enabled, String section, String id) {
        JSONObject items = state.optJSONObject(section);
        return !enabled ? ErrorCode.FEATURE_NOT_ENABLED : items == null || !items.has(id) ? ErrorCode.NOT_FOUND : null;
    }

    public static void state(String json) throws JSONException {
        state = new JSONObject(json);
    }

    public static void stateFile(String path) throws Exception {
        state(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
