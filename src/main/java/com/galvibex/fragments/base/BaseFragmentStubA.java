/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.galvibex.fragments.base;

public final class BaseFragmentStubA {
}
