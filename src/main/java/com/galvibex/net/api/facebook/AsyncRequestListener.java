/*
 * Abstract type with no members, so it adds no behaviour and cannot be instantiated directly.
 */
package com.galvibex.net.api.facebook;

public abstract class AsyncRequestListener {
}
