// Stand-in for the GameCircle player client (com.amazon.ags.api.player.PlayerClient): the stand-in's
// signed-in "player" (GameCircleStandIn), or NOT_SIGNED_IN.
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.GameCircleStandIn;

import org.json.JSONObject;

public class PlayerClient {
    public AGResponseHandle<RequestPlayerResponse> getLocalPlayer(Object... userData) {
        JSONObject player = GameCircleStandIn.state.optJSONObject("player");
        return new AGResponseHandle<RequestPlayerResponse>(player == null
                ? new RequestPlayerResponse(ErrorCode.NOT_SIGNED_IN, null) : new RequestPlayerResponse(null, new Player(player)));
    }
}
