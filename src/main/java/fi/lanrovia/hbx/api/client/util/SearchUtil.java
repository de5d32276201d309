/*
 * Connects the action bar's search widget to the system search framework, so that queries typed
 * there are routed to SearchActivity. SetupSearch finds the widget through getSearchActionView and
 * gives it the searchable info that SearchManager holds for that activity. The menu must already
 * be inflated with the search item before either method runs.
 */
package fi.lanrovia.hbx.api.client.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.Menu;

import androidx.appcompat.widget.SearchView;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.search.SearchActivity;

public class SearchUtil {

    /**
     * Points the SearchView of the search menu item at the searchable configuration of
     * SearchActivity, so a submitted query starts that activity with ACTION_SEARCH.
     */
    public static void SetupSearch(Activity activity, Menu menu) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = getSearchActionView(activity, menu);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(new ComponentName(activity, SearchActivity.class)));
    }

    /**
     * The action view of the search menu item; the menu must already hold that item.
     */
    public static SearchView getSearchActionView(Activity activity, Menu menu) {
        // findItem gives null when the menu lacks R.id.action_search, and the cast needs the
        // item's action view to be an appcompat SearchView.
        return (SearchView) menu.findItem(R.id.action_search).getActionView();
    }
}
