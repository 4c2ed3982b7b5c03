/*
 * Empty final class with no members, state or behavior.
 */
package com.galvibex.ui.adapter;

public final class AdapterMarkerC {
}
