/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.galvibex.model.twitter;

public final class TwitterModelMarker {}
