// Stand-in for the GameCircle service states (com.amazon.ags.api.AmazonGamesStatus).
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    CANNOT_AUTHORIZE, NOT_AUTHORIZED, SERVICE_NOT_OPTED_IN
}
