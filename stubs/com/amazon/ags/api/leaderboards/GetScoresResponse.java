// Stand-in for the GameCircle answer with a leaderboard's scores (com.amazon.ags.api.leaderboards.GetScoresResponse).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.RequestResponse;

import java.util.List;

public class GetScoresResponse extends RequestResponse {
    private final List<Score> scores;

    GetScoresResponse(ErrorCode error, List<Score> scores) {
        super(error);
        this.scores = scores;
    }

    public int getNumScores() {
        return scores.size();
    }

    public List<Score> getScores() {
        return scores;
    }
}
