// Stand-in for the GameCircle leaderboards client (com.amazon.ags.api.leaderboards.LeaderboardsClient): keeps
// each player's best score in the stand-in's "leaderboards" (GameCircleStandIn), ranked from the highest;
// an unknown id answers NOT_FOUND. The filter does not narrow the one board.
package com.amazon.ags.api.leaderboards;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.GameCircleStandIn;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardsClient {
    private final boolean enabled;

    public LeaderboardsClient(boolean enabled) {
        this.enabled = enabled;
    }

    private ErrorCode check(String id) {
        return GameCircleStandIn.check(enabled, "leaderboards", id);
    }

    /** The board's scores, highest first, ranked from 1. */
    private static List<Score> ranked(String id) {
        JSONArray board = GameCircleStandIn.state.optJSONObject("leaderboards").optJSONArray(id);
        List<JSONObject> entries = new ArrayList<JSONObject>();
        for (int i = 0; i < board.length(); i++) entries.add(board.optJSONObject(i));
        Collections.sort(entries, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("score"), a.optLong("score"));
            }
        });
        List<Score> scores = new ArrayList<Score>();
        for (JSONObject entry : entries) scores.add(new Score(entry.optLong("score"), scores.size() + 1, new Player(entry)));
        return scores;
    }

    public AGResponseHandle<SubmitScoreResponse> submitScore(String id, long score, Object... userData) {
        JSONObject player = GameCircleStandIn.state.optJSONObject("player");
        ErrorCode error = player == null ? ErrorCode.NOT_SIGNED_IN : check(id);
        if (error == null) {
            JSONArray board = GameCircleStandIn.state.optJSONObject("leaderboards").optJSONArray(id);
            try {
                JSONObject mine = null;
                for (int i = 0; i < board.length(); i++) {
                    if (board.getJSONObject(i).optString("id").equals(player.optString("id"))) mine = board.getJSONObject(i);
                }
                if (mine == null) board.put(mine = new JSONObject(player.toString()).put("score", score));
                mine.put("score", Math.max(mine.optLong("score"), score));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new AGResponseHandle<SubmitScoreResponse>(new SubmitScoreResponse(error));
    }

    /** Rank 0 and score 0 while the player has no score on the board. */
    public AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(String id, LeaderboardFilter filter, Object... userData) {
        ErrorCode error = check(id);
        Score mine = new Score(0, 0, null);
        JSONObject player = GameCircleStandIn.state.optJSONObject("player");
        for (Score score : error != null || player == null ? new ArrayList<Score>() : ranked(id)) {
            if (score.getPlayer().getPlayerId().equals(player.optString("id"))) mine = score;
        }
        return new AGResponseHandle<GetPlayerScoreResponse>(new GetPlayerScoreResponse(error, mine));
    }

    public AGResponseHandle<GetScoresResponse> getScores(String id, LeaderboardFilter filter, Object... userData) {
        ErrorCode error = check(id);
        return new AGResponseHandle<GetScoresResponse>(new GetScoresResponse(error, error != null ? null : ranked(id)));
    }

    /**
     * Only logs here, while GameCircle shows its leaderboards overlay.
     */
    public void showLeaderboardsOverlay(Object... userData) {
        Log.i("GameCircle", "leaderboards overlay: " + GameCircleStandIn.state.optJSONObject("leaderboards"));
    }
}
