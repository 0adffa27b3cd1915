package com.dalrimex;

import java.util.Collection;
import java.util.Map;

/**
 * Customer support that ignores every call, used when Helpshift is unsupported or not configured.
 *
 */
public class NoOpCustomerSupport implements CustomerSupport {
    @Override
    public void destroy2() {
    }

    @Override
    public void setUserId2(final String userId) {
    }

    @Override
    public void setExtraTags2(final Collection<String> tags) {
    }

    @Override
    public void setUserData2(final Map<String, ?> data) {
    }

    @Override
    public void resume2() {
    }

    @Override
    public void pause2() {
    }

    @Override
    public void launch2() {
    }

    @Override
    public void queryNotifications2() {
    }
}
