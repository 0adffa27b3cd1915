// Stand-in for the GameCircle client (com.amazon.ags.api.AmazonGamesClient): comes up ready, or not ready
// with the stand-in's "status" (GameCircleStandIn), on the main thread; its clients serve only the features
// asked for.
package com.amazon.ags.api;

import android.app.Activity;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

import org.json.JSONException;

public class AmazonGamesClient {
    private final EnumSet<AmazonGamesFeature> features;

    private AmazonGamesClient(EnumSet<AmazonGamesFeature> features) {
        this.features = features;
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback, final EnumSet<AmazonGamesFeature> features) {
        GameCircleStandIn.answer(new Runnable() {
            @Override
            public void run() {
                String status = GameCircleStandIn.state.optString("status", null);
                if (status != null) {
                    callback.onServiceNotReady(AmazonGamesStatus.valueOf(status));
                } else {
                    callback.onServiceReady(new AmazonGamesClient(EnumSet.copyOf(features)));
                }
            }
        });
    }

    /**
     * This stub only logs, whereas the real release shuts the client down.
     */
    public static void release() {
        Log.i("GameCircle", "release");
    }

    public AchievementsClient getAchievementsClient() {
        return new AchievementsClient(features.contains(AmazonGamesFeature.Achievements));
    }

    public LeaderboardsClient getLeaderboardsClient() {
        return new LeaderboardsClient(features.contains(AmazonGamesFeature.Leaderboards));
    }

    public PlayerClient getPlayerClient() {
        return new PlayerClient();
    }

    public void setPopUpLocation(PopUpLocation location) {
        try {
            GameCircleStandIn.state.put("popup", location.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
