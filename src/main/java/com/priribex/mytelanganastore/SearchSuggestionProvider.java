package com.priribex.mytelanganastore;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent search queries that SearchQueryResultsActivity saves and offers them as
 * suggestions in the search box.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public SearchSuggestionProvider() {
        setupSuggestions("com.priribex.mytelanganastore", DATABASE_MODE_QUERIES);
    }
}
