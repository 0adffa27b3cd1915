// Stand-in for the Facebook SDK 3.x Graph request (com.facebook.Request): answers me, me/<list> and
// POST me/feed from the stand-in account (FacebookStandIn), on the main thread.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod method;
    private Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method) {
        this(session, graphPath, parameters, method, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = method;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        FacebookStandIn.answer(new Runnable() {
            @Override
            public void run() {
                Response response;
                try {
                    response = answer();
                } catch (JSONException e) {
                    response = new Response(null, e.toString());
                }
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    private Response answer() throws JSONException {
        JSONObject account = FacebookStandIn.account;
        JSONObject me = account.optJSONObject("me");
        if (session == null || !session.isOpened() || me == null) {
            return new Response(null, "An open session is needed for " + graphPath);
        }
        if (method == HttpMethod.POST && graphPath.equals("me/feed")) {
            if (!session.getPermissions().contains("publish_actions")) {
                return new Response(null, "Posting needs the publish_actions permission");
            }
            return new Response(new JSONObject().put("id", FacebookStandIn.post(parameters)), null);
        }
        if (method == HttpMethod.GET && graphPath.equals("me")) {
            String fields = parameters.getString("fields");
            // When fields are given, only those the account's user has are copied, so id is left
            // out unless asked for; the Graph API returns id with every user object.
            JSONObject user = fields == null ? me : new JSONObject();
            for (String field : fields == null ? new String[0] : fields.split(",")) {
                if (me.has(field)) user.put(field, me.get(field));
            }
            return new Response(user, null);
        }
        String list = graphPath.substring(graphPath.indexOf('/') + 1);
        if (method == HttpMethod.GET && graphPath.startsWith("me/") && account.has(list)) {
            // The list comes back as data alone, without the paging object that the Graph API adds
            // to list answers.
            return new Response(new JSONObject().put("data", account.getJSONArray(list)), null);
        }
        return new Response(null, "Unknown request " + method + " " + graphPath);
    }
}
