// Stand-in for the GameCircle answer with the player's own score (com.amazon.ags.api.leaderboards.GetPlayerScoreResponse).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

public class GetPlayerScoreResponse extends RequestResponse {
    private final Score score;

    GetPlayerScoreResponse(ErrorCode error, Score score) {
        super(error);
        this.score = score;
    }

    public int getRank() {
        return score.getRank();
    }

    public long getScoreValue() {
        return score.getScoreValue();
    }
}
