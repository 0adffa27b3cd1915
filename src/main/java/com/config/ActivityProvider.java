package com.config;

import android.app.Activity;

/**
 * Hands the current activity to {@link DeviceInfo}; the caller (Unity's C#) implements it.
 */
public interface ActivityProvider {
  Activity getActivity();
}
