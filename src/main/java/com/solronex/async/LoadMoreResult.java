package com.solronex.async;

/**
 * What a load-more task hands to its onPostExecute: either the loaded data, with whether it is
 * appended to what is shown, or the error that stopped the load.
 */
public class LoadMoreResult<T> {

    public final T result;
    public final boolean isAppending;
    private final Throwable error;

    public LoadMoreResult(T result) {
        this(result, false);
    }

    public LoadMoreResult(T result, boolean isAppending) {
        this.result = result;
        this.isAppending = isAppending;
        this.error = null;
    }

    public LoadMoreResult(Throwable error) {
        this.result = null;
        this.isAppending = false;
        this.error = error;
    }

    /**
     * Keeps the append flag and error of source, with other data in place of its result (for
     * example the same page after filtering).
     */
    public LoadMoreResult(LoadMoreResult<?> source, T result) {
        this.result = result;
        this.isAppending = source.isAppending;
        this.error = source.error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
