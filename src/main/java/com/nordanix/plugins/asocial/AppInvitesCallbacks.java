package com.nordanix.plugins.asocial;

/**
 * What AppInvites reports to the game.
 */
public interface AppInvitesCallbacks {

    void onInviteReceived(String invitationId);

    /**
     * All ids of a send arrive in one array, not one call per id.
     */
    void onInviteSuccess(String[] invitationIds);
}
