/*
 * Declares an empty final class with no fields or methods.
 */
package com.galvibex.activity;

public final class EmptyPlaceholderH
{
}
