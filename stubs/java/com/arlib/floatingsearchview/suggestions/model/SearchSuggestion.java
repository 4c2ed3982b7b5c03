/*
 * Stand-in for the floatingsearchview library's SearchSuggestion (com.arlib.floatingsearchview),
 * written from the app's callers: the type only appears in FloatingSearchView.OnSearchListener.
 * The small FloatingSearchView here shows no suggestion list, so no member is needed.
 */
package com.arlib.floatingsearchview.suggestions.model;

public interface SearchSuggestion {
}
