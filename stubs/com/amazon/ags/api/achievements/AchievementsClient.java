// Stand-in for the GameCircle achievements client (com.amazon.ags.api.achievements.AchievementsClient): reads
// and raises the stand-in's "achievements" (GameCircleStandIn); an unknown id answers NOT_FOUND.
package com.amazon.ags.api.achievements;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.GameCircleStandIn;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementsClient {
    private final boolean enabled;

    public AchievementsClient(boolean enabled) {
        this.enabled = enabled;
    }

    private ErrorCode check(String id) {
        return GameCircleStandIn.check(enabled, "achievements", id);
    }

    public AGResponseHandle<GetAchievementResponse> getAchievement(String id, Object... userData) {
        ErrorCode error = check(id);
        return new AGResponseHandle<GetAchievementResponse>(new GetAchievementResponse(error,
                error != null ? null : new Achievement(GameCircleStandIn.state.optJSONObject("achievements").optJSONObject(id))));
    }

    /** Progress only goes up. */
    public AGResponseHandle<UpdateProgressResponse> updateProgress(String id, float percentComplete, Object... userData) {
        ErrorCode error = check(id);
        if (error == null) {
            JSONObject achievement = GameCircleStandIn.state.optJSONObject("achievements").optJSONObject(id);
            try {
                achievement.put("progress", Math.max(achievement.optDouble("progress", 0), percentComplete));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(error));
    }

    /**
     * Only logs here, while GameCircle shows its achievements overlay.
     */
    public void showAchievementsOverlay(Object... userData) {
        Log.i("GameCircle", "achievements overlay: " + GameCircleStandIn.state.optJSONObject("achievements"));
    }
}
