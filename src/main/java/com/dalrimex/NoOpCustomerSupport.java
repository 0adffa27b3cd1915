package com.dalrimex;

import java.util.Collection;
import java.util.Map;

/**
 * Customer support that ignores every call, used when Helpshift is unsupported or not configured.
 *
 */
public class NoOpCustomerSupport implements CustomerSupport {
    /**
     * Every method returns at once and keeps no state, so calls in any order, after destroy too,
     * do nothing.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void setUserId(final String userId) {
    }

    @Override
    public void setExtraTags(final Collection<String> tags) {
    }

    @Override
    public void setUserData(final Map<String, ?> data) {
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void launch() {
    }

    @Override
    public void queryNotifications() {
    }
}
