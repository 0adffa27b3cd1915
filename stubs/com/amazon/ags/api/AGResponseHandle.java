// Stand-in for a pending GameCircle request (com.amazon.ags.api.AGResponseHandle): hands its answer to the
// callback on the main thread.
package com.amazon.ags.api;

public class AGResponseHandle<T extends RequestResponse> {
    private final T response;

    public AGResponseHandle(T response) {
        this.response = response;
    }

    public void setCallback(final AGResponseCallback<T> callback) {
        GameCircleStandIn.answer(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(response);
            }
        });
    }
}
