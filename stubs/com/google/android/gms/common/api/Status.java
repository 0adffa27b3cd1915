// Stand-in for Google Play services' Status (com.google.android.gms.common.api.Status): a status code,
// 0 for success.
package com.google.android.gms.common.api;

public class Status implements Result {
    public static final int INTERRUPTED = 14, CANCELED = 16;
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int getStatusCode() {
        return code;
    }

    /**
     * Only 0 succeeds; Play services also treats negative codes as success.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isCanceled() {
        return code == CANCELED;
    }

    public boolean isInterrupted() {
        return code == INTERRUPTED;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
