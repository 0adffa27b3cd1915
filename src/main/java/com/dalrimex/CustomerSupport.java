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
    void destroy2();

    /**
     * Set or overrides the current user identifier.
     *
     * @param userId User ID.
     */
    void setUserId2(String userId);

    /**
     * Set extra tags.
     *
     * @param tags Tags to set.
     */
    void setExtraTags2(Collection<String> tags);

    /**
     * Set user data.
     *
     * @param data User data to set.
     */
    void setUserData2(Map<String, ?> data);

    /**
     * App resumes.
     */
    void resume2();

    /**
     * App pauses.
     */
    void pause2();

    /**
     * Launch Customer Support.
     */
    void launch2();

    /**
     * Query for notifications.
     */
    void queryNotifications2();
}
