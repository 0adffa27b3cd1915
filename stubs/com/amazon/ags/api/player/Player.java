// Stand-in for a GameCircle player (com.amazon.ags.api.player.Player).
package com.amazon.ags.api.player;

import org.json.JSONObject;

public class Player {
    private final JSONObject player;

    public Player(JSONObject player) {
        this.player = player;
    }

    public String getPlayerId() {
        return player.optString("id");
    }

    public String getAlias() {
        return player.optString("alias");
    }

    public String getAvatarUrl() {
        return player.optString("avatar");
    }
}
