// Stand-in for Google Play services' OptionalPendingResult
// (com.google.android.gms.common.api.OptionalPendingResult): a result that may be there at once.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    private final boolean done;

    public OptionalPendingResult(R result, boolean done) {
        super(result);
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public R get() {
        // Play services throws unless done.
        return result;
    }
}
