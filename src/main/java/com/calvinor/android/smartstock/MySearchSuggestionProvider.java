/*
 * Provides recent-query search suggestions through the platform's SearchRecentSuggestionsProvider
 * under this authority.
 */
package com.calvinor.android.smartstock;

import android.content.SearchRecentSuggestionsProvider;

public class MySearchSuggestionProvider extends SearchRecentSuggestionsProvider
{
    public final static String AUTHORITY = "com.calvinor.android.smartstockcn.MySearchSuggestionProvider";

    /**
     * Query-only mode: each saved suggestion is just the query text.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public MySearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
