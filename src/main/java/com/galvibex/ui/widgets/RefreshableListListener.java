/*
 * Callback invoked when forward scrolling brings a list's last item into view.
 */
package com.galvibex.ui.widgets;

public interface RefreshableListListener {
    void bottomReached();
}
