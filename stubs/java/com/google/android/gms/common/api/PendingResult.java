// Stand-in for Google Play services' PendingResult (play-services-basement): a result that is
// already known, handed to the callback at once.
package com.google.android.gms.common.api;

public class PendingResult {
    private final Result result;

    public PendingResult(Result result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback callback) {
        callback.onResult(result);
    }
}
