package com.nordanix.plugins.aads;

/** A reward an ad network grants; the game hands in its own rewards. */
public interface Reward {
}
