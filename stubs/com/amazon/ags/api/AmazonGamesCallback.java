// Stand-in for the GameCircle start-up callback (com.amazon.ags.api.AmazonGamesCallback).
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);

    void onServiceReady(AmazonGamesClient client);
}
