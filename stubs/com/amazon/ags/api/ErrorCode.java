// Stand-in for the GameCircle error codes (com.amazon.ags.api.ErrorCode).
package com.amazon.ags.api;

public enum ErrorCode {
    NOT_FOUND, FEATURE_NOT_ENABLED, NOT_SIGNED_IN
}
