package com.dalrimex;

import java.util.Collection;
import java.util.Map;

/**
 * Customer Support API.
 *
 */
public interface CustomerSupport {
    /**
     * Callback for processing notification.
     */
    interface NotificationCallback {
        /**
         * Called when notification count has changed.
         *
         * @param count Number of unread notifications.
         */
        void onCountChanged(int count);
    }

    /**
     * Destroy helpshift.
     */
    void destroy();

    /**
     * Set or overrides the current user identifier.
     *
     * @param userId User ID.
     */
    void setUserId(String userId);

    /**
     * Set extra tags.
     *
     * @param tags Tags to set.
     */
    void setExtraTags(Collection<String> tags);

    /**
     * Set user data.
     *
     * @param data User data to set.
     */
    void setUserData(Map<String, ?> data);

    /**
     * App resumes.
     */
    void resume();

    /**
     * App pauses.
     */
    void pause();

    /**
     * Launch Customer Support.
     */
    void launch();

    /**
     * Query for notifications.
     */
    void queryNotifications();
}
