package com.config;

/**
 * The advertising id and the limit-ad-tracking flag, as read from Play Services.
 */
class AdvertisingInfo {
  final String id;

  final boolean optOut;

  /**
   * Both fields are final, so one instance is one reading; a new reading needs a new object.
   */
  AdvertisingInfo(String id, boolean optOut) {
    this.id = id;
    this.optOut = optOut;
  }
}
