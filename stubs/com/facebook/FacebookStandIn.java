// Stand-in for the Facebook service behind the Facebook SDK 3.x (com.facebook.*): the account a run or
// test gives it, as JSON:
//   me                             the user who signs in ({"id", "name", ...}); absent: every login is refused
//   token                          the access token a login gets
//   grants                         the permissions the user grants when asked (absent: all that are asked)
//   friends, invitable_friends     the lists that me/friends and me/invitable_friends answer with
//   native_app                     true when the Facebook app is there for the native share dialogs
//   dialogs                        what the user does in each dialog, in turn: "ok", "cancel" or an error
//                                  message (none left: "ok")
// Every post lands in the account's "feed". Answers come on the main thread, as the SDK's do.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookStandIn {
    public static JSONObject account = new JSONObject();

    /** What the Facebook app answered to the last native dialog, for the host activity to hand on as its result. */
    public static android.content.Intent reply;

    public static void account(String json) throws JSONException {
        account = new JSONObject(json);
        reply = null;
    }

    public static void accountFile(String path) throws Exception {
        account(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    public static void answer(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static String nextDialog() {
        JSONArray dialogs = account.optJSONArray("dialogs");
        return dialogs == null || dialogs.length() == 0 ? "ok" : (String) dialogs.remove(0);
    }

    static boolean grants(String permission) {
        JSONArray grants = account.optJSONArray("grants");
        if (grants == null) return true;
        for (int i = 0; i < grants.length(); i++) {
            if (permission.equals(grants.optString(i))) return true;
        }
        return false;
    }

    public static JSONArray friends() {
        JSONArray friends = account.optJSONArray("friends");
        return friends == null ? new JSONArray() : friends;
    }

    /** Adds a post with these fields to the user's feed; returns its id. */
    public static String post(Bundle fields) {
        try {
            JSONObject post = new JSONObject();
            for (String key : fields.keySet()) post.put(key, String.valueOf(fields.get(key)));
            JSONArray feed = account.optJSONArray("feed");
            if (feed == null) account.put("feed", feed = new JSONArray());
            feed.put(post);
            return account.getJSONObject("me").getString("id") + "_" + feed.length();
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
    }
}
