/*
 * Bridges Unity callers to AnalyticsFactory by turning array arguments into maps: the parallel int
 * keys and string values become one map, and the flat config array becomes a string map. The
 * factory is built from the current Unity activity's application context, so that activity must
 * already be set when this class is constructed.
 */
package com.nordanix.plugins.gluanalytics.unity;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsFactory;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class UnityAnalyticsFactory {
    private final AnalyticsFactory factory;

    public UnityAnalyticsFactory() {
        factory = new AnalyticsFactory(UnityPlayer.currentActivity.getApplicationContext());
    }

    public Analytics createAnalytics(String[] config, boolean qaEnvironment, int[] dataKeys, String[] dataValues) {
        final Map<Integer, String> data = CollectionUtil.createMap();
        // dataValues must be at least as long as dataKeys; a repeated key keeps the last
        // value.
        for (int i = 0, len = dataKeys.length; i < len; i++) {
            data.put(dataKeys[i], dataValues[i]);
        }

        Map<String, String> configMap = UnityAnalyticsUtil.toMap(config);
        // UnityAnalyticsUtil.toMap returns null for a null or empty array, so this substitutes an
        // empty map and the factory never receives null config.
        if (configMap == null) configMap = CollectionUtil.createMap();

        return factory.createAnalytics(configMap, qaEnvironment, data);
    }
}
