// Stand-in for the GameCircle answer callback (com.amazon.ags.api.AGResponseCallback).
package com.amazon.ags.api;

public interface AGResponseCallback<T extends RequestResponse> {
    void onComplete(T result);
}
