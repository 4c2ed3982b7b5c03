/*
 * Declares an empty final class with no members, state or behavior.
 */
package com.galvibex.service;

public final class StreamingMarkerC {

}
