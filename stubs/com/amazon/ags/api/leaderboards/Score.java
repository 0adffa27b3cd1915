// Stand-in for a GameCircle leaderboard score (com.amazon.ags.api.leaderboards.Score).
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.player.Player;

public class Score {
    private final long value;
    private final int rank;
    private final Player player;

    Score(long value, int rank, Player player) {
        this.value = value;
        this.rank = rank;
        this.player = player;
    }

    public long getScoreValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }

    public Player getPlayer() {
        return player;
    }
}
