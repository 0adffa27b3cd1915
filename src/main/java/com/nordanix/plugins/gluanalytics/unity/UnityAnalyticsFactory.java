package com.nordanix.plugins.gluanalytics.unity;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsFactory;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

/**
 * Needs UnityPlayer.currentActivity to be set when constructed, since its application context is
 * read here.
 */
public class UnityAnalyticsFactory {
    private final AnalyticsFactory factory;

    public UnityAnalyticsFactory() {
        factory = new AnalyticsFactory(UnityPlayer.currentActivity.getApplicationContext());
    }

    public Analytics createAnalytics(String[] config, boolean packageAware, int[] levelNumbers, String[] levelNames) {
        final Map<Integer, String> levelNameLookup = CollectionUtil.createMap();
        // levelNames must be at least as long as levelNumbers; a repeated level number keeps the
        // last name.
        for (int i = 0, len = levelNumbers.length; i < len; i++) {
            levelNameLookup.put(levelNumbers[i], levelNames[i]);
        }

        Map<String, String> configMap = UnityAnalyticsUtil.toMap(config);
        // An empty or missing config gives null from toMap, so an empty map is passed on instead.
        if (configMap == null) configMap = CollectionUtil.createMap();

        return factory.createAnalytics(configMap, packageAware, levelNameLookup);
    }
}
