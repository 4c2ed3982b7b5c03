/*
 * Declares an empty final class with no fields or methods.
 */
package com.galvibex.fragments.uberbarfragments;

public final class MediaLoaderHolder
{
}
