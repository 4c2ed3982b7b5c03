/*
 * Small working replacement for the swipyrefreshlayout library's SwipyRefreshLayoutDirection
 * (com.orangegangsters.github.swipyrefreshlayout.library), written from the app's callers: the
 * edge a refresh is pulled from.
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP,
    BOTTOM,
    BOTH
}
