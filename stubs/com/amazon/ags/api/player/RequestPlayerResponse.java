// Stand-in for the GameCircle answer with the signed-in player (com.amazon.ags.api.player.RequestPlayerResponse).
package com.amazon.ags.api.player;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class RequestPlayerResponse extends RequestResponse {
    private final Player player;

    RequestPlayerResponse(ErrorCode error, Player player) {
        super(error);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
