// Stand-in for the Facebook SDK 3.x access token (com.facebook.AccessToken): a token and its permissions.
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {
    final String token;
    final List<String> permissions;

    private AccessToken(String token, List<String> permissions) {
        this.token = token;
        this.permissions = permissions == null ? new ArrayList<String>() : permissions;
    }

    /**
     * This stub drops the expiry, refresh time and source; the SDK keeps them in the token.
     */
    public static AccessToken createFromExistingAccessToken(String token, Date expirationTime, Date lastRefreshTime,
            AccessTokenSource source, List<String> permissions) {
        return new AccessToken(token, permissions);
    }
}
