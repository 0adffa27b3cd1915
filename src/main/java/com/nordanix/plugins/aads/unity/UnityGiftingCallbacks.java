/*
 * Forwards gifting events to a Unity game object by sending one message per event, naming a
 * handler method and passing the event's string as the parameter; the closed event sends an empty
 * string.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.gifting.Gifting;
import com.unity3d.player.UnityPlayer;

class UnityGiftingCallbacks implements Gifting.Callbacks {
	/**
	 * Name of the Unity game object that receives every message, fixed at construction.
	 */
	private final String gameObject;

	public UnityGiftingCallbacks(final String gameObject) {
		this.gameObject = gameObject;
	}

	private static void unitySendMessage(final String gameObject, final String methodName, final String parameter) {
		// Messages are dropped while there is no Unity activity.
		if (UnityPlayer.currentActivity != null) { 
			UnityPlayer.UnitySendMessage(gameObject, methodName, parameter);
		}
	}

	// --------------------------------------------------------------------
    // Gifting.Callbacks

    @Override
	public void onCampaignClicked(final String campaignName) {
		unitySendMessage(gameObject, "HandleCampaignClicked", campaignName);
	}

	@Override
	public void onCloseGifting() {
		unitySendMessage(gameObject, "HandleGiftingClosed", "");		
	}

	@Override
	public void onGiftingFailure(final String error) {
		unitySendMessage(gameObject, "HandleGiftingFailure", error);
	}

	@Override
	public void onGiftingSuccess(final String giftData) {
		unitySendMessage(gameObject, "HandleGiftingSuccess", giftData);
	}

} // class UnityGiftingCallbacks
