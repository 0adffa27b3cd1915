/*
 * Passes every call straight through to the wrapped CustomerSupport, turning array arguments into
 * the collections its interface expects: tags become a list, and a flat array of alternating keys
 * and values becomes a map.
 */
package com.dalrimex;

import static com.dalrimex.Utils.toMap;

import java.util.Arrays;

/**
 * Wrapper around {@link CustomerSupport} that accepts array arguments.
 *
 */
public class CustomerSupportClient {
    private CustomerSupport api;

    public CustomerSupportClient(final CustomerSupport api) {
        this.api = api;
    }

    public void destroy() {
        api.destroy();
    }

    public void launch() {
        api.launch();
    }

    public void pause() {
        api.pause();
    }

    public void queryNotifications() {
        api.queryNotifications();
    }

    public void resume() {
        api.resume();
    }

    public void setExtraTags(final String[] tags) {
        api.setExtraTags(Arrays.asList(tags));
    }

    /**
     * The array is read in pairs, so {"level", "7", "vip", "yes"} gives level=7 and vip=yes; an
     * odd length is rejected by toMap with IllegalArgumentException.
     */
    public void setUserData(final String[] data) {
        api.setUserData(toMap(data));
    }

    public void setUserId(final String userId) {
        api.setUserId(userId);
    }
}
