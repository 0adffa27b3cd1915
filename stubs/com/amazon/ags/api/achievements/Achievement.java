// Stand-in for a GameCircle achievement (com.amazon.ags.api.achievements.Achievement): unlocked at 100 percent.
package com.amazon.ags.api.achievements;

import org.json.JSONObject;

public class Achievement {
    private final JSONObject achievement;

    Achievement(JSONObject achievement) {
        this.achievement = achievement;
    }

    public String getTitle() {
        return achievement.optString("title");
    }

    public float getProgress() {
        return (float) achievement.optDouble("progress", 0);
    }

    public boolean isHidden() {
        return achievement.optBoolean("hidden");
    }

    public boolean isUnlocked() {
        return getProgress() >= 100;
    }
}
