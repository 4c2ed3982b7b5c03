/*
 * Lists the three kinds of error passed to TwitterStreamListener.streamError.
 */
package com.galvibex.net.api.twitter.streaming;

public enum StreamError {
    RATELIMIT,
    UNAUTHORIZED,
    RETIRED
}
