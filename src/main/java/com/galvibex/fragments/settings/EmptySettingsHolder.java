/*
 * Declares a final class with no members of its own.
 */
package com.galvibex.fragments.settings;

public final class EmptySettingsHolder {

}
