package com.priribex.mytelanganastore;

import android.app.SearchManager;
import android.app.SearchableInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's global search lists no searchables here, where Robolectric's search service
 * answers null.
 */
@Implements(SearchManager.class)
public class GlobalSearchShadow extends ShadowSearchManager {

    @Implementation
    protected List<SearchableInfo> getSearchablesInGlobalSearch() {
        return new ArrayList<>();
    }
}
