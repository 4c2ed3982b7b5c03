/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.galvibex.net.api.twitter.streaming;

public final class StreamPlaceholder {
}
