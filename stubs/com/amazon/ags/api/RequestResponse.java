// Stand-in for a GameCircle answer (com.amazon.ags.api.RequestResponse): an error code, or none.
package com.amazon.ags.api;

public class RequestResponse {
    private final ErrorCode error;

    public RequestResponse(ErrorCode error) {
        this.error = error;
    }

    public boolean isError() {
        return error != null;
    }

    public ErrorCode getError() {
        return error;
    }
}
