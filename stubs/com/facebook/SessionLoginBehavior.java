// Stand-in for the Facebook SDK 3.x login behaviours (com.facebook.SessionLoginBehavior).
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK
}
