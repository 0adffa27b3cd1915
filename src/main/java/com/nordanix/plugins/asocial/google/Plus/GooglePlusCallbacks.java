/*
 * Events the Google+ connection reports to the game: connecting, failing, disconnecting, and the
 * loaded friends as SocialUser entries.
 */
package com.nordanix.plugins.asocial.google.Plus;

import com.nordanix.plugins.asocial.SocialUser;

import java.util.ArrayList;

/**
 * What GooglePlus reports to the game.
 */
public interface GooglePlusCallbacks {

    void onConnectedToPlus();

    void onConnectionFailedToPlus();

    void onDisconnectedFromPlus();

    void onFriendsDataLoaded(ArrayList<SocialUser> friends);
}
